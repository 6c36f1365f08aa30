/*
 * Shows the outcome of a finished recording session and, for recorded sessions, follows that
 * session's upload through a bound SessionService. onCreate reads the session from the launching
 * Intent. onPause saves it to default SharedPreferences, and onResume reads it back so the screen
 * can be rebuilt. Live sessions (types 2, 3, and 4, which is forced live) only show a fixed info
 * text and never bind. Other sessions start and bind the service, register a reply Messenger, and
 * then let IncomingHandler route upload progress, completion and error messages to the updateState
 * methods. Those methods redraw only when the message's session ID matches this screen's.
 */
package com.lorvidex.neurozoid.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.backend.WcfHandler;
import com.lorvidex.neurozoid.backend.result.Functions;
import com.lorvidex.neurozoid.data.EcgDataResponse;
import com.lorvidex.neurozoid.data.LiveStream;
import com.lorvidex.neurozoid.data.NeuroZoidDatabase;
import com.lorvidex.neurozoid.data.Subject;
import com.lorvidex.neurozoid.receiver.NetworkChangeReceiver;
import com.lorvidex.neurozoid.service.SessionService;
import com.lorvidex.neurozoid.util.Constants;
import com.lorvidex.neurozoid.util.Logger;
import com.lorvidex.neurozoid.util.ProcessException;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Result extends ActivityBaseNoActionBar {

	public static final String	EXTRA_SUBJECT		= "res_subject";
	public static final String	EXTRA_ECG_RESULT	= "res_ecg_result";
	public static final String	EXTRA_TM_START		= "res_tm_start";
	public static final String	EXTRA_SESSSION_ID	= "res_session_id";
	public static final String	EXTRA_SESSION_TYPE	= "session_type";
	public static final String	EXTRA_SESSION_LIVE	= "session_live";

	/**
	 * Null when the session came with a subject list, in which case getSubjectLabel builds the
	 * title from that list instead.
	 */
	private Subject				subject				= null;
	private long				sessionStartTime	= 0;
	/**
	 * Zero means the ID is not known yet. It is filled by a database lookup in getSessionId, by a
	 * reply matching the start time, or from saved preferences.
	 */
	private int					sessionId			= 0;
	private int					sessionType			= 0;
	private boolean				sessionLive			= false;
	/**
	 * Only read from the Intent for session type 4 and left null otherwise.
	 */
	private ArrayList<LiveStream> subjectsList			= null;
	/**
	 * Last upload result for this session, kept so onPause can save it and onResume can show it
	 * again without asking the service.
	 */
	private EcgDataResponse		ecgResult			= null;

	// --------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);

		Intent intent = getIntent();

		// These extras are read under "subject" and "tm_start", not under the EXTRA_ constants
		// used as preference keys.
		subject = (Subject) intent.getSerializableExtra("subject");
		sessionStartTime = intent.getLongExtra("tm_start", 0);
		sessionType = intent.getIntExtra(EXTRA_SESSION_TYPE, 0);
		sessionLive = intent.getBooleanExtra(EXTRA_SESSION_LIVE, false);
		// reader session
		if (sessionType == 4) {
			// Type 4 counts as live whatever the Intent's live flag says, so it never binds the
			// service.
			sessionLive = true;
			subjectsList = (ArrayList<LiveStream>) intent.getSerializableExtra("subjects_list");
		}

		TextView tv = (TextView) findViewById(R.id.txt_result_title);
		tv.setText(getSubjectLabel());
		
		// Starts on the uploading panel; the results panel appears only after
		// updateStateUploadFinished.
		findViewById(R.id.layout_upload_results).setVisibility(View.GONE);
		findViewById(R.id.layout_uploading).setVisibility(View.VISIBLE);
		
		TextView tvInfo = (TextView) findViewById(R.id.txt_result_info);
		ProgressBar pbar = (ProgressBar) findViewById(R.id.progress_uploading);
		
		if (sessionLive) {
			pbar.setVisibility(View.GONE);
			if (sessionType == 2) {
				tvInfo.setText(R.string.result_info_stress);
			} else if (sessionType == 3) {
				tvInfo.setText(R.string.result_info_recovery);
			} else if (sessionType == 4) {
				tvInfo.setText(R.string.result_info_reader);
			}
		} else {
			if (NetworkChangeReceiver.isOnline(this)) {
				tvInfo.setText(R.string.result_info_waiting_for_upload);
				pbar.setIndeterminate(true);
			} else {
				tvInfo.setText(R.string.result_info_no_internet);
				pbar.setVisibility(View.GONE);
			}
			// Binding happens only on this non-live path, which matches the unbind condition in
			// onDestroy.
			bindSessionService();
		}
	}

	// --------------------------------------------------------------------------------------------
	private String getSubjectLabel() {
		// With no single subject, the list items are joined by their toString with commas and the
		// type name is appended. For example, items A and B with type 4 give "A,B (" plus the name
		// ")".
		return subject != null ? subject.getName()
				: TextUtils.join(",", subjectsList) + " (" + WcfHandler.getInstance().getSessionTypeName(sessionType) + ")";
	}

	// --------------------------------------------------------------------------------------------
	@Override
    protected void onResume() {
        super.onResume();
        
		// restore subject saved instance
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.contains(EXTRA_SUBJECT)) {
        	String subjectJson = prefs.getString(EXTRA_SUBJECT, null);
        	if (subjectJson != null) {
        		subject = new Gson().fromJson(subjectJson, Subject.class);
        	}
        }
        if (prefs.contains(EXTRA_TM_START)) {
        	sessionStartTime = prefs.getLong(EXTRA_TM_START, 0);
        }
        if (prefs.contains(EXTRA_SESSSION_ID)) {
        	sessionId = prefs.getInt(EXTRA_SESSSION_ID, 0);
        }
        if (prefs.contains(EXTRA_SESSION_TYPE)) {
        	sessionType = prefs.getInt(EXTRA_SESSION_TYPE, 0);
        }
        if (prefs.contains(EXTRA_ECG_RESULT)) {
        	String ecgResultJson = prefs.getString(EXTRA_ECG_RESULT, null);
        	if (ecgResultJson != null) {
        		ecgResult = new Gson().fromJson(ecgResultJson, EcgDataResponse.class);
        	}
        }
        
		if (subject != null) {
			TextView tv = (TextView) findViewById(R.id.txt_result_title);
			tv.setText(getSubjectLabel());
		}

		TextView tvInfo = (TextView) findViewById(R.id.txt_result_info);
		ProgressBar pbar = (ProgressBar) findViewById(R.id.progress_uploading);

		// This branch picks texts for types 2 and 3 only, so a type 4 screen keeps the text
		// onCreate set.
		if (sessionLive) {
			pbar.setVisibility(View.GONE);
			if (sessionType == 2) {
				tvInfo.setText(R.string.result_info_stress);
			} else if (sessionType == 3) {
				tvInfo.setText(R.string.result_info_recovery);
			}
		} else {
			// With both an ID and a saved result, the results are redrawn at once instead of
			// waiting for the service.
			if (sessionId != 0 && ecgResult != null) {
				updateStateUploadFinished(sessionId, ecgResult);
				// request result state update
				sendMessageToService(SessionService.MSG_RESULT_UPDATE_STATE, sessionId, null);
			} else {
				findViewById(R.id.layout_upload_results).setVisibility(View.GONE);
				findViewById(R.id.layout_uploading).setVisibility(View.VISIBLE);

				if (NetworkChangeReceiver.isOnline(this)) {
					tvInfo.setText(R.string.result_info_waiting_for_upload);
					pbar.setIndeterminate(true);
				} else {
					tvInfo.setText(R.string.result_info_no_internet);
					pbar.setVisibility(View.GONE);
				}
			}
		}
	}

	// --------------------------------------------------------------------------------------------
	@Override
    protected void onPause() {
        super.onPause();
        
        // save subject instance
        SharedPreferences.Editor editor;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// Subject and result are written only when non-null, so an older stored value stays in
    	// place otherwise. sessionLive is not saved at all.
    	editor = prefs.edit();
    	if (subject != null) {
	    	editor.putString(EXTRA_SUBJECT, new Gson().toJson(subject));
    	}
    	editor.putLong(EXTRA_TM_START, sessionStartTime);
    	editor.putInt(EXTRA_SESSSION_ID, sessionId);
    	editor.putInt(EXTRA_SESSION_TYPE, sessionType);
    	if (ecgResult != null) {
    		editor.putString(EXTRA_ECG_RESULT, new Gson().toJson(ecgResult));
    	}
    	// commit writes synchronously before the screen goes to the background, so the next
    	// onResume can read the values.
    	editor.commit();
	}

	// --------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Every non-live session is unbound here, as onCreate binds for each of them.
		if (!sessionLive) {
			unbindSessionService();
		}
	}

	// --------------------------------------------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean isHandled = true;
		// Back is consumed and behaves like the new-session button. It closes the screen without
		// setting a result code.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			btnNewSession_Click(null);
		} else {
			isHandled = super.onKeyDown(keyCode, event);
		}

		return isHandled;
	}

	// --------------------------------------------------------------------------------------------
	public void btnCloseApp_Click(View btn) {
		// Only this path sets RESULT_OK, which separates closing the app from starting a new
		// session.
		setResult(RESULT_OK);
		finish();
	}

	// --------------------------------------------------------------------------------------------
	public void btnNewSession_Click(View btn) {
		finish();
	}

	// --------------------------------------------------------------------------------------------
	private void sendMessageToService(int type, int arg1, Bundle bundle) {
		try {
			Message message = new Message();
			message.what = type;
			message.arg1 = arg1;
			if (bundle != null) {
				message.setData(bundle);
			}
			// Before the connection exists, or after it is lost, the message is discarded rather
			// than queued.
			if (serviceMessenger != null) {
				serviceMessenger.send(message);
			}
		} catch (RemoteException e) {
			Logger.log(e); 
		}
	}

	// ---------------------------------------------------------------------------------------------
	private ServiceConnection connection = new ServiceConnection() {

		// ---------------------------------------------------------------------------------------------
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			serviceMessenger = new Messenger(service);
			// Registration must come first, since it hands the service the reply Messenger that
			// the state request below is answered through.
			registerMessenger();
			// The lookup resolves the ID from the stored start time. Without a row (already uploaded
			// and deleted), the service finds the ID by the start time sent along.
			if (sessionType == 1) {
				// The return value is unused; the call only fills the sessionId field if it is
				// still 0.
				getSessionId();
				Bundle bundle = new Bundle();
				bundle.putLong(SessionService.EXTRA_TM_START, sessionStartTime);
				// request result state update
				sendMessageToService(SessionService.MSG_RESULT_UPDATE_STATE, sessionId, bundle);
			}
		}

		// ---------------------------------------------------------------------------------------------
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Unregistering before clearing the messenger matters, because unregisterMessenger
			// sends through serviceMessenger.
			unregisterMessenger();
			serviceMessenger = null;
		}
	};

	// ---------------------------------------------------------------------------------------------
	private void bindSessionService() {
		try {
			boolean isRunning = SessionService.isRunning();
			final Intent intent = new Intent(getApplicationContext(), SessionService.class);
			// Starting the service before binding keeps it running after this screen unbinds, so
			// an upload can go on once the screen has closed.
			if (!isRunning) {
				startService(intent);
			}
			// BIND_ABOVE_CLIENT asks the system to treat the service as more important than this
			// activity when reclaiming memory.
			bindService(intent, connection, BIND_ABOVE_CLIENT);
		} catch (Exception e) {
			ProcessException.DoProcess(e);
		}
	}

	// ---------------------------------------------------------------------------------------------
	private void unbindSessionService() {
		try {
			if (serviceMessenger != null) {
				unregisterMessenger();
				serviceMessenger = null;
			}
			boolean isRunning = SessionService.isRunning();
			// Unbinding is skipped when the service reports it is not running. Any exception here
			// goes to ProcessException rather than crashing onDestroy.
			if (isRunning) {
				unbindService(connection);
			}
		} catch (Exception e) {
			ProcessException.DoProcess(e);
		}
	}

	// --------------------------------------------------------------------------------------------
	public void registerMessenger() {
		try {
			Message message = new Message();
			// register client
			message.what = Constants.MSG_REGISTER_CLIENT;
			// replyTo lets the service keep this Messenger and send upload messages back to
			// IncomingHandler.
			message.replyTo = messenger;
			serviceMessenger.send(message);
		} catch (Exception e) {
			Logger.log(e);
		}
	}

	// --------------------------------------------------------------------------------------------
	public void unregisterMessenger() {
		try {
			Message message = new Message();
			// unregister client
			message.what = Constants.MSG_UNREGISTER_CLIENT;
			message.replyTo = messenger;
			serviceMessenger.send(message);
		} catch (Exception e) {
			Logger.log(e);
		}
	}

	// --------------------------------------------------------------------------------------------
	final Messenger	messenger			= new Messenger(new IncomingHandler(this));
	Messenger				serviceMessenger	= null;

	// --------------------------------------------------------------------------------------------
	static class IncomingHandler extends Handler {
		WeakReference<Result> activityRef;

		IncomingHandler(Result activity) {
			activityRef = new WeakReference<Result>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Result activity = activityRef.get();
			Bundle recvBundle = msg.getData();
			Logger.log("Message: what - " + msg.what);
			Logger.log("Message: data - " + (recvBundle != null ? recvBundle.toString() : "<null>"));
			if (activity != null) {
				// A reply for this screen's start time names its session ID, whose row may be gone.
				if (activity.sessionId == 0 && recvBundle.containsKey(SessionService.EXTRA_TM_START)
						&& recvBundle.getLong(SessionService.EXTRA_TM_START) / 1000 == activity.sessionStartTime / 1000) {
					activity.sessionId = msg.arg1;
				}
				switch (msg.what) {
					// The state request's reply only logs here; any ID it carries was already
					// taken by the start-time check above.
					case SessionService.MSG_RESULT_UPDATE_STATE: {
						Logger.log("MSG_RESULT_UPDATE_STATE");
						break;
					}
					case SessionService.MSG_RESULT_UPLOADING: {
						Logger.log("MSG_RESULT_UPLOADING");
						activity.updateStateUploading(msg.arg1, msg.arg2);
						break;
					}
					case SessionService.MSG_RESULT_UPLOAD_FINISHED: {
						Logger.log("MSG_RESULT_UPLOAD_FINISHED");
						EcgDataResponse ecgResult = (EcgDataResponse) recvBundle.getSerializable("nz_ecg_result");
						// A missing result is replaced by an empty one so the finish path still
						// switches panels.
						if (ecgResult == null) {
							ecgResult = new EcgDataResponse();
						}
						activity.updateStateUploadFinished(msg.arg1, ecgResult);
						break;
					}
					case SessionService.MSG_RESULT_UPLOAD_ERROR: {
						Logger.log("MSG_RESULT_UPLOAD_ERROR");
						activity.updateStateUploadError(msg.arg1);
						break;
					}
					default:
						break;
				}
			}
		}
	};

	// --------------------------------------------------------------------------------------------
	// get session ID by start time
	// --------------------------------------------------------------------------------------------
	private int getSessionId() {
		// The lookup runs only while the ID is still 0, so later calls return the cached value. A
		// new database object is opened for each lookup.
		if (sessionId == 0) {
			try {
				NeuroZoidDatabase database = new NeuroZoidDatabase(this);
				sessionId = database.getEcgSessionIdByStartTime(sessionStartTime);
			} catch (Exception ex) {
				// A failed lookup is logged and leaves sessionId at 0, which makes the updateState
				// methods ignore incoming messages.
				Logger.log(ex);
			}
		}
		return sessionId;
	}

	// --------------------------------------------------------------------------------------------
	// service message handler
	// --------------------------------------------------------------------------------------------
	private void updateStateUploading(int sessionId, int progress) {
		// Each handler resolves the ID first, then drops messages for unknown or other sessions.
		// arg1 of every upload message carries the session ID it refers to.
		getSessionId();
		if (this.sessionId != 0) {
			if (this.sessionId == sessionId) {
				findViewById(R.id.layout_upload_results).setVisibility(View.GONE);
				findViewById(R.id.layout_uploading).setVisibility(View.VISIBLE);

				TextView tvInfo = (TextView) findViewById(R.id.txt_result_info);
				// Offline, the previous info text stays while the bar still moves.
				if (NetworkChangeReceiver.isOnline(this)) {
					tvInfo.setText(R.string.result_info_uploading);
				}
				ProgressBar pbar = (ProgressBar) findViewById(R.id.progress_uploading);
				pbar.setVisibility(View.VISIBLE);
				pbar.setIndeterminate(false);
				// The bar is determinate now. A progress of 40 fills 40 of the bar's maximum,
				// which is 100 unless the layout changes it.
				pbar.setProgress(progress);
			}
		}
	}

	// --------------------------------------------------------------------------------------------
	// service message handler
	// --------------------------------------------------------------------------------------------
	private void updateStateUploadFinished(int sessionId, EcgDataResponse ecgResult) {
		getSessionId();
		if (this.sessionId != 0) {
			if (this.sessionId == sessionId) {
				// Stored before the view check so onPause saves the result even when results may
				// not be viewed.
				this.ecgResult = ecgResult;
				Functions functionsSupported = SettingsMain.getFunctionsSupported(this);
				if (functionsSupported.isViewResults()) {
					findViewById(R.id.layout_upload_results).setVisibility(View.VISIBLE);
					findViewById(R.id.layout_uploading).setVisibility(View.GONE);

					TextView tvCardiac = (TextView) findViewById(R.id.txt_cardiac_reserve);
					TextView tvCvt = (TextView) findViewById(R.id.txt_cvt);
					TextView tvHr = (TextView) findViewById(R.id.txt_hr);
					TextView tvEcgQ = (TextView) findViewById(R.id.txt_ecg_quality);

					// Each value has one decimal in the default locale, for example 72.345 shows
					// as "72.3".
					tvCardiac.setText(String.format("%.1f", ecgResult.getCardiacReserve()));
					tvCvt.setText(String.format("%.1f", ecgResult.getCvt()));
					tvHr.setText(String.format("%.1f", ecgResult.getHr()));
					tvEcgQ.setText(String.format("%.1f", ecgResult.getConfidence()));
				} else {
					TextView tvInfo = (TextView) findViewById(R.id.txt_result_info);
					ProgressBar pbar = (ProgressBar) findViewById(R.id.progress_uploading);
					tvInfo.setText(R.string.result_info_fatigue_no_view);
					pbar.setVisibility(View.GONE);
				}
			}
		}
	}

	// --------------------------------------------------------------------------------------------
	// service message handler
	// --------------------------------------------------------------------------------------------
	private void updateStateUploadError(int sessionId) {
		getSessionId();
		if (this.sessionId != 0) {
			if (this.sessionId == sessionId) {
				findViewById(R.id.layout_upload_results).setVisibility(View.GONE);
				findViewById(R.id.layout_uploading).setVisibility(View.VISIBLE);

				TextView tvInfo = (TextView) findViewById(R.id.txt_result_info);
				ProgressBar pbar = (ProgressBar) findViewById(R.id.progress_uploading);
				// Every upload error shows the no-internet text, whatever its cause.
				tvInfo.setText(R.string.result_info_no_internet);
				pbar.setVisibility(View.GONE);
			}
		}
	}
}
