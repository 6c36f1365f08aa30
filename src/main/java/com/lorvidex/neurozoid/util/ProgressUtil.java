/*
 * Runs one background job at a time behind a modal progress dialog, through a shared singleton.
 * startProgressTask shows the dialog and starts a WaitTask on the thread pool; its background step
 * calls the handler's Run. Its post-execute step, back on the UI thread, dismisses the dialog,
 * clears the task and calls Finish. Cancelling the dialog, by the back key or cancelTask, instead
 * interrupts the task and calls Cancel. Progress updates travel as messages to mHandler, which
 * moves the dialog's bar.
 */
package com.lorvidex.neurozoid.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvidex.neurozoid.R;

public class ProgressUtil{
	
	private static ProgressUtil mInstance = null;
	
	/**
	 * Keys of the Bundle that mHandler reads from each message's data.
	 */
	public static String CURRENT_PROGRESS = "CurrentProgress";
	public static String CURRENT_ITEM_ID = "CurrentItemId";
	public static String IS_SECONDARY = "isSecondary";
	
	public Context context = null;
	
	/**
	 * The first call creates the instance, and mHandler binds to that thread's Looper, so a first
	 * call from a thread without a Looper throws.
	 */
	public static ProgressUtil getInstance(){
		if(mInstance == null)
			mInstance = new ProgressUtil();
		return mInstance;
	}
	
	/**
	 * All three are set when a job starts and cleared when it ends or is cancelled; a non-null
	 * fProgressDialog marks a job in progress.
	 */
	private ProgressUtilRunnable fHandler = null;
	private ProgressDialog fProgressDialog = null;
	private WaitTask fTask = null;
	
	public void startProgressTask(Activity context, int MessageId, ProgressUtilRunnable handler){
		startProgressTask(context, context.getString(MessageId), 0, 0, handler);
	}
	public void startProgressTask(Activity context, String message, ProgressUtilRunnable handler){
		startProgressTask(context, message, 0, 0, handler);
	}
	public void startProgressTask(Activity context, ProgressUtilRunnable handler){
		startProgressTask(context, R.string.loading_please_wait, handler);
	}
	
	public void startProgressTask(Activity context, int MessageId, long Progress, long Length, ProgressUtilRunnable handler){
		startProgressTask(context, context.getString(MessageId), Progress, Length, handler);
	}
	
	/**
	 * A call while a dialog is still showing is ignored entirely, its handler included.
	 */
	public void startProgressTask(Activity context, String message, long Progress, long Length, ProgressUtilRunnable handler){
		if(fProgressDialog == null){
			fHandler = handler;
			this.context = context;
			fProgressDialog = new ProgressDialog(context);
			fProgressDialog.setMessage(message);
			fProgressDialog.setOwnerActivity(context);
			fProgressDialog.setCancelable(true);
			fProgressDialog.setCanceledOnTouchOutside(false);
			fProgressDialog.setOnCancelListener(DialogCancelListener);
			
			// A positive Length gives a horizontal bar with that maximum, otherwise a spinner; the
			// int cast wraps values above Integer.MAX_VALUE.
			if(Length > 0){
				fProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				fProgressDialog.setMax((int)Length);
			}
			
			Logger.logd("show progress dialog.");
			fProgressDialog.show();
	        
	        fTask = new WaitTask();
	        fTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	private class WaitTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			Log.i("easishare", "async task start.");
			if(fHandler != null)
				fHandler.Run();
				
			return null;
		}
		
		@Override
	     protected void onPostExecute(Void result) {
			try{
				// Not reached once the task was cancelled, so a job ends with either Finish or
				// Cancel from the listener, not both.
				if(fProgressDialog != null) {
					// dismiss throws once the owner's window is gone; the task still ends here
					try {
						fProgressDialog.dismiss();
					} catch(Exception ex){ProcessException.DoProcess(ex);}
					fProgressDialog = null;
				}
				
				// WaitTask Instance has finished execution, no need for referencing it anymore
				fTask = null;
				
				// notify the handler that the task has finished
				if (fHandler != null)
					fHandler.Finish();
			}catch(Exception ex){
				ProcessException.DoProcess(ex);
			}
		 }

	}
	
	public void cancelTask() {
		try {
			if(fProgressDialog != null) {
				// cancel also fires DialogCancelListener, which stops the task and calls Cancel.
				// The field is cleared here as well, so a new job can start right away.
				fProgressDialog.cancel();
				fProgressDialog = null;
			}

		} catch(Exception ex) {
			ProcessException.DoProcess(ex);
		}
	}
	
	private DialogInterface.OnCancelListener DialogCancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			try
			{
				// Cleared first so startProgressTask accepts a new job. cancel(true) interrupts
				// the thread running Run, and onPostExecute then does not run.
				fProgressDialog = null;
				if(fTask != null)
				{
					fTask.cancel(true);
					fTask = null;
				}
				
				if(fHandler != null)
				{
					fHandler.Cancel();
					fHandler = null;
				}
			}
			catch(Exception ex){ProcessException.DoProcess(ex);}
		}
	};
	
	private void sendMessage(int progress)
	{
		try
		{
			if(mHandler != null)
			{
				Message msg = mHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putInt(CURRENT_PROGRESS, progress);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
		} catch(Exception ex){ProcessException.DoProcess(ex);}
		
	}
	
	/**
	 * Built with the no-argument constructor, so messages are handled on the thread that created
	 * the singleton.
	 */
	final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try{
				if(fProgressDialog != null)
					{
					int current = msg.getData().getInt(CURRENT_PROGRESS);
					boolean isSecondary = msg.getData().getBoolean(IS_SECONDARY);
					// Values above the maximum set in startProgressTask are clamped by the dialog.
					fProgressDialog.setProgress(current);
				} }catch(Exception ex){ProcessException.DoProcess(ex);}
		}
	};
	
	public void setProgressMessage(final String message)
	{
		// Callable from any thread. The update is posted to the owner activity's UI thread and
		// checked again there, since the job may have ended in between.
		if(fProgressDialog != null)
		{
			fProgressDialog.getOwnerActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(fProgressDialog != null)
						fProgressDialog.setMessage(message);
				}
			});
		}
	}
	
	public Handler getHandler()
	{
		return mHandler;
	}
}
