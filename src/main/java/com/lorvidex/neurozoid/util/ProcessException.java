/*
 * Holds process-wide build flags and reports exceptions to the user. initApplication should run
 * first with the main activity: it stores that activity as the default context, reads the version
 * name and label, derives the build type from manifest meta-data, and turns dialogs on for
 * debuggable packages and off for the rest. Each shorter DoProcess overload fills its missing
 * arguments from this shared state and passes them on to the five-argument form. That form posts
 * work to the UI thread, which picks a message, may show an alert and writes the exception to the
 * Android log.
 */
package com.lorvidex.neurozoid.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.callback.ProcessExceptionCallback;

@SuppressLint("DefaultLocale")
public class ProcessException {
	/**
	 * Meta-data key read by initBuildType; its value is lowercased before it is compared, so
	 * "Release" matches the release name below.
	 */
	public static final String META_BUILD_TYPE				= "com.lorvidex.neurozoid.BuildType";
	public static final String META_BUILD_TYPE_DEV			= "debug";
	public static final String META_BUILD_TYPE_TEST			= "test";
	public static final String META_BUILD_TYPE_RELEASE		= "release";
	/**
	 * Compared against the versionFlavor string resource, not the meta-data, and sets sBuildLocal
	 * rather than sBuildType.
	 */
	public static final String META_BUILD_TYPE_INTERNAL		= "internal";

	public static final int BUILD_TYPE_DEV					= 1;
	public static final int BUILD_TYPE_TEST					= 2;
	public static final int BUILD_TYPE_RELEASE				= 3;
	public static final int BUILD_TYPE_INTERNAL				= 4;

	/**
	 * Default for the beSilent argument of DoProcess; dialogs stay suppressed until
	 * initApplication or setKeepSilence changes it.
	 */
	private static boolean sIsKeepSilence					= true;
	/**
	 * Set from the package's FLAG_DEBUGGABLE. When true, a non-generic exception's own message is
	 * shown and dialogs gain a Details button.
	 */
	private static boolean sIsDebuggable					= false;
	private static boolean sIsLogEnabled					= false;
	// This value is configured in the Manifest via the meta-data tag
	// android:name="com.lorvidex.neurozoid.BuildType"
	// with "debug", "test" or "release"
	private static int sBuildType							= BUILD_TYPE_DEV;
	// This value is taken from the string resource "versionFlavor"
	private static boolean sBuildLocal						= false;
	
	/**
	 * Default activity for the DoProcess overloads without a context argument, held statically
	 * once initApplication or setContext sets it.
	 */
	private static Activity fContext						= null;
	/**
	 * Both stay "Unknown" if the package lookup in initApplication fails; the name also labels
	 * clipboard data copied from the details dialog.
	 */
	private static String fApplicationVersion				= "Unknown";
	private static String fApplicationName					= "Unknown";

	public static boolean isDevBuild() {
		return sBuildType == BUILD_TYPE_DEV ? true : false;
	}
	
	public static boolean isTestBuild() {
		return sBuildType == BUILD_TYPE_TEST ? true : false;
	}
	
	public static boolean isReleaseBuild() {
		return sBuildType == BUILD_TYPE_RELEASE ? true : false;
	}
	
	/**
	 * The application's version flavor is "internal"
	 */
	public static boolean isInternalBuild() {
		// Only initBuildType sets this, and only when the BuildType meta-data key is present;
		// otherwise it stays false.
		return sBuildLocal;
	}
	
	/**
	 * Overrides the value from initBuildType. Any int is accepted, so 4 or a value outside 1–4
	 * makes isDevBuild, isTestBuild and isReleaseBuild all false.
	 */
	public static void setBuildType(int buildType) {
		sBuildType = buildType;
	}
	
	public static void setKeepSilence(boolean keepSilence) {
		sIsKeepSilence = keepSilence;
	}

	public static boolean isDebuggable() { return sIsDebuggable; }
	public static boolean isLogEnabled() { return sIsLogEnabled; }

	public static void setLogEnabled(boolean aValue) { sIsLogEnabled = aValue; }

	public static void setContext(Activity context) { fContext = context; }

	public static String getApplicationVersion() { return fApplicationVersion; }

	public static String getApplicationName() { return fApplicationName; }

	public static void initApplication(Activity mainActivity) {
		setContext(mainActivity);
		try {
			String packageName = fContext.getPackageName();
			PackageManager pm = fContext.getPackageManager();
			// GET_META_DATA is needed for applicationInfo.metaData to be filled, which
			// initBuildType reads.
			PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			fApplicationVersion = pi.versionName;
			fApplicationName = pi.applicationInfo.loadLabel(pm).toString();
			// init build type
			initBuildType(pi);
			// Is Debuggable
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
			sIsDebuggable = (0 != (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE));
			// Debuggable packages show dialogs by default; other packages stay silent unless a
			// caller passes beSilent false.
			sIsKeepSilence = sIsDebuggable ? false : true;
			// init logger with package name
			Logger.getInstance().setDebuggable(sIsDebuggable);
			Logger.getInstance().initLogger(packageName);
		} catch(PackageManager.NameNotFoundException ex) {
			Logger.log(ex);
		}
	}

	/**
	 * Get the build type configured by the AndroidManifest file
	 * and the version flavor from the string resources
	 */
	private static void initBuildType(PackageInfo packageInfo) {
		Logger.log("start");
		// access the meta-data - BuildType
		Bundle metaData = packageInfo.applicationInfo.metaData;
		Logger.log("metaData: " + metaData);
		// Without the key, sBuildType and sBuildLocal keep their current values, and versionFlavor
		// is not read at all.
		if (metaData != null && metaData.containsKey(META_BUILD_TYPE)) {
			// the meta-data is configured
			String metaBuildType = metaData.getString(META_BUILD_TYPE);
			Logger.log("metaBuildType: " + metaBuildType);
			if (metaBuildType != null) {
				// Starts from the current value, so an unrecognized string such as "staging"
				// leaves the build type unchanged.
				int buildType = sBuildType;
				if (metaBuildType.toLowerCase().equals(META_BUILD_TYPE_DEV)) {
					buildType = BUILD_TYPE_DEV;
				} else if (metaBuildType.toLowerCase().equals(META_BUILD_TYPE_TEST)) {
					buildType = BUILD_TYPE_TEST;
				} else if (metaBuildType.toLowerCase().equals(META_BUILD_TYPE_RELEASE)) {
					buildType = BUILD_TYPE_RELEASE;
				}
				sBuildType = buildType;
			}
			// access the string resource versionFlavor
			Resources res = fContext.getResources();
			// A versionFlavor string resource must exist: getIdentifier returns 0 for a missing
			// name and getString then throws Resources.NotFoundException.
			int versionFlavorId = res.getIdentifier("versionFlavor", "string", packageInfo.packageName);
			String versionFlavor = res.getString(versionFlavorId);
			// Case-insensitive, so "Internal" and "INTERNAL" both set sBuildLocal true.
			sBuildLocal = (versionFlavor != null && versionFlavor.toLowerCase().equals(META_BUILD_TYPE_INTERNAL));
			Logger.log("buildType: " + sBuildType + " (" + metaBuildType + "), buildLocal: " + sBuildLocal);
		}
	}

	public static void DoProcess(Exception ex){
		DoProcess(ex, null, fContext, null);
	}
	
	public static void DoProcess(Exception ex, String message){
		DoProcess(ex, message, fContext, null);
	}
	
	public static void DoProcess(Exception ex, String message, ProcessExceptionCallback callback){
		DoProcess(ex, message, fContext, callback);
	}
	
	public static void DoProcess(Exception ex, Activity context){
		DoProcess(ex, null, context, null);
	}
	
	public static void DoProcess(final Exception ex, final String message, 
			final Activity context, final ProcessExceptionCallback callback){
		DoProcess(ex, message, context, sIsKeepSilence, callback);
	}
	
	/**
	 * Logs once on the caller's thread, then does all dialog work inside runOnUiThread, so callers
	 * may be on background threads. An exception on either side is logged and not rethrown.
	 */
	public static void DoProcess(final Exception ex, final String message, final Activity context,
			final boolean beSilent, final ProcessExceptionCallback callback){
		try
		{
			Logger.log("start: ex - " + (ex != null ? ex.getClass().getName() + ": " + ex.getMessage() : "<null>") + 
					", message - " + message + ", context: " + context.getLocalClassName() + ", beSelent: " +
					beSilent + ", callback: " + (callback != null ? callback.getClass().getName() : "<null>"));
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Logger.log("start: ex - " + (ex != null ? ex.getClass().getName() + ": " + ex.getMessage() : "<null>") + 
								", message - " + message + ", context: " + context.getLocalClassName() + ", beSelent: " +
								beSilent + ", callback: " + (callback != null ? callback.getClass().getName() : "<null>"));
						// A non-empty caller message wins. Otherwise a subclass of Exception on a
						// non-debuggable build gets the fixed connection text, while a plain
						// Exception, or any exception on a debuggable build, shows its own message
						// and falls back to the fixed text when that is null or empty. For
						// example, an IOException in a release build shows the fixed text, but new
						// Exception("Bad input") shows "Bad input".
						String errorMessage = message;
						if((errorMessage == null) || ("".equals(errorMessage))){
							if (!Exception.class.equals(ex.getClass()) && !sIsDebuggable) {
								// the error message is not readable
								// an default one is used for client
								errorMessage = "Internet disconnects. Please try again.";
							} else {
								errorMessage = ex.getMessage();
								if((errorMessage == null) || ("".equals(errorMessage)))
									errorMessage = "Internet disconnects. Please try again.";
							}
						}
						// When silent, no dialog appears and onClosed fires at once, so callers
						// waiting on the callback still go on.
						if(!beSilent)
						{
							if(context != null)
							{
								AlertDialog.Builder dlg = new AlertDialog.Builder(context)
								.setTitle("Oops!")
								.setMessage(errorMessage)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int id) {
										if(callback != null)
											callback.onClosed();
									}
								});
								// The Details listener also gets the callback, so onClosed fires
								// from the second dialog instead of this one.
								if (sIsDebuggable)
								{
									dlg.setNeutralButton(R.string.details, new DetailsButtonClickListener(context, ex, callback));
								}
								// Exceptions from show, such as when the activity's window is
								// gone, are ignored; no button is then pressed and the callback
								// does not run.
								try{
									dlg.show();
								}catch(Exception ex1){};
							}
						}
						else if(callback != null)
							callback.onClosed(); // nothing to close when silent
						// Written whether or not a dialog was shown, with the trace formatted by
						// getStackTrace.
						Log.e("easishare", "ProcessException: " + ex.getClass().getName() + " - " + ex.getMessage() + "\nStackTrace: " + getStackTrace(ex));
						// Only the chosen user-facing text goes to Logger, and only after
						// setLogEnabled(true).
						if (sIsLogEnabled) Logger.log(errorMessage);
					} catch(Exception ex) {
						// process exception in a UI thread
						Logger.log(ex);
					}
				}
			});
		}
		catch(Exception e)
		{
			Logger.log(e);
		}
	}
	
	/**
	 * Adds one line per frame as "file: class.method - line", each preceded by a newline. The
	 * result therefore starts with a newline, and a trace with no frames gives an empty string.
	 */
	private static String getStackTrace(Exception ex){
		StackTraceElement[] stes = ex.getStackTrace();
		String res = "";
		for(int i=0;i<stes.length;i++){
			res += "\n"+stes[i].getFileName()+": "+stes[i].getClassName()+"."+stes[i].getMethodName()+" - " + stes[i].getLineNumber();
		}
		return res;
	}

	/**
	 * OnClickListener for button View details in dialog
	 * of error
	 */
	private static class DetailsButtonClickListener implements DialogInterface.OnClickListener {
		
		/**
		 * Per-dialog values from the constructor; this fContext shadows the outer static one
		 * inside the listener.
		 */
		private Activity fContext 							= null;
		private Exception fException 						= null;
		private ProcessExceptionCallback fCallback			= null;
		/**
		 * Constructor
		 * @param context
		 * Instance of parent activity
		 * @param ex
		 * Exception need to see detail
		 */
		public DetailsButtonClickListener(Activity context, Exception ex, ProcessExceptionCallback callback) {
			super();
			fContext = context;
			fException = ex;
			fCallback = callback;
		}
		
		/**
		 * Invoked when this button is clicked
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(DialogInterface di, int which) {
			// Closes the first alert before the details alert replaces it.
			di.dismiss();
			final String title = "Error details";
			String details = " * error: " + fException.getMessage()
					+ "\n * in: " + fContext.getClass().getName()
					+ "\n * ex: " + fException.getClass().getName();
			// If building the trace fails, the failure is logged and the details are shown without
			// it.
			try {
				if (sIsDebuggable) {
					details += "\n * stacktrace: " + ProcessException.getStackTrace(fException);
				}
			} catch (Exception ex) {
				Logger.log(ex);
			}
			// A final copy so the anonymous listeners below can read the finished text, trace
			// included.
			final String msg = details;
			// Each of the three buttons calls onClosed, so the callback runs once for whichever
			// button closes this dialog.
			AlertDialog.Builder dialog = new AlertDialog.Builder(fContext)
					.setTitle(title).setMessage(details)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(fCallback != null)
								fCallback.onClosed();
						}
					})
					.setNegativeButton(R.string.copy, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// ClipData and content.ClipboardManager exist from Honeycomb on; older
							// devices use the text.ClipboardManager, hence the suppressed
							// deprecation warning on onClick.
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
								android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) 
										fContext.getSystemService(Context.CLIPBOARD_SERVICE);
								android.content.ClipData clipData = android.content.ClipData
										.newPlainText(fApplicationName, msg);
								clipboardManager.setPrimaryClip(clipData);
							} else {
								android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) 
										fContext.getSystemService(Context.CLIPBOARD_SERVICE);
								clipboardManager.setText(msg);
							}
							if(fCallback != null)
								fCallback.onClosed();
						}
					})
					.setNeutralButton(R.string.save_to_log, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Logger.log(msg);
							if(fCallback != null)
								fCallback.onClosed();
						}
					});
			dialog.show();
		}
	}
}
