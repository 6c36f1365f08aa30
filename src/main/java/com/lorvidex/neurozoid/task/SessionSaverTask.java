/*
 * Stores a finished ECG session and its packet list in the local database on an AsyncTask worker
 * thread, with an indeterminate notification shown meanwhile. The constructor copies all session
 * settings from SessionTaskData. doInBackground builds an EcgSession, derives a data file name
 * from the capture time when none is given, and writes the session with its data. Cancellation is
 * checked before and after that write, and a session already written is deleted when cancellation
 * comes afterwards. The finally block calls callback.onTaskEnded once, when a callback is set,
 * with success meaning no error; a cancelled task is always reported as SessionCancelledException.
 */
package com.lorvidex.neurozoid.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.callback.SessionSaverTaskCallback;
import com.lorvidex.neurozoid.data.BluetoothDeviceInfo;
import com.lorvidex.neurozoid.data.EcgPacket;
import com.lorvidex.neurozoid.data.EcgSession;
import com.lorvidex.neurozoid.data.NeuroZoidDatabase;
import com.lorvidex.neurozoid.data.SessionTaskData;
import com.lorvidex.neurozoid.data.Subject;
import com.lorvidex.neurozoid.exception.SessionCancelledException;
import com.lorvidex.neurozoid.util.Logger;
import com.lorvidex.neurozoid.util.NotifyBuilder;
import com.lorvidex.neurozoid.util.NotifyManager;

import java.util.Date;
import java.util.List;

public class SessionSaverTask extends AsyncTask<Void, Void, Void> {

	// pre-execute parameters
	private Context context = null;
	private SessionSaverTaskCallback callback = null;

	private BluetoothDeviceInfo btDeviceInfo = null;
	private Subject subject = null;
	private Date capturedAt = null;
	/**
	 * These defaults are always replaced by the constructor with values from SessionTaskData.
	 */
	private int frameRate = 1000;
	private int sessionType = 1;
	private boolean sessionLive = false;
	private int filterSetting = 10;

	private int dataSettings = 2;
	private String dataFilename = null;
	private List<EcgPacket> sessionData = null;
	/**
	 * First exception caught in doInBackground. null means the save succeeded.
	 */
	private Exception error = null;

	/**
	 * Reads every setting from sessionTaskData here, so later changes to that object are not seen
	 * by the task.
	 */
	public SessionSaverTask(SessionTaskData sessionTaskData, Context context, SessionSaverTaskCallback callback) {
		super();
		this.context = context;
		this.callback = callback;

		this.btDeviceInfo = sessionTaskData.getBtDeviceInfo();
		this.subject = sessionTaskData.getSubject();
		this.capturedAt = sessionTaskData.getCaptureAt();
		this.frameRate = sessionTaskData.getFrameRate();
		this.sessionType = sessionTaskData.getSessionType();
		this.sessionLive = sessionTaskData.isSessionLive();
		this.filterSetting = sessionTaskData.getFilterSetting();
		this.dataSettings = sessionTaskData.getDataSettings();
		this.dataFilename = sessionTaskData.getDataFilename();
		this.sessionData = sessionTaskData.getData();
	}

	public Subject getSubject() {
		return subject;
	}
	
	public Date getCapturedAt() {
		return capturedAt;
	}
	
	/**
	 * Runs on the worker thread. Any failure, including missing subject, device info or data, is
	 * caught and reported through the callback instead of being thrown.
	 */
	@Override
	protected Void doInBackground(Void... arg0) {

		Logger.log("started.");
		Thread.currentThread().setName("SessionSaver");
		try {

			// The values logged here are dereferenced, so a null subject, device info or data list
			// fails at this point.
			Logger.log(String.format("Creating session: subjectId - %d, deviceName - %s, capturedAt - %tc, frameRate - %d, data.size - %d",
					subject.getId(),
					btDeviceInfo.getName(),
					capturedAt,
					frameRate,
					sessionData.size()));
			
			NotifyManager notifyManager = NotifyManager.getInstance();
			
			// Id 0 is passed for a session that does not yet exist in the database.
			EcgSession ecgSession = new EcgSession(0, subject.getSubjectId(), 
					btDeviceInfo.getName(),
					capturedAt, frameRate, false, sessionType, 
					filterSetting, dataSettings, dataFilename);

	        NeuroZoidDatabase db = new NeuroZoidDatabase(context);
	        
			int notifyId = 0;
			
	        try {

	        	Resources res = context.getResources();
				// The notification title is formatted with the subject name and capture time. The
				// progress is indeterminate because the write gives no steps.
				notifyId = ((NotifyBuilder) notifyManager.createNotify(
						String.format(res.getString(R.string.record_save_data_title), subject.getName(), capturedAt),
						res.getString(R.string.record_save_data_text)).setProgress(0, 0, true)).getNotifyId();
				notifyManager.show(notifyId);
				
				// Checked before the long database write, so a cancelled task skips the write
				// completely.
				if (isCancelled() == true) {
					throw new SessionCancelledException("");
				}

				// no data file name given - build one from the capture time
				if (dataFilename == null || "".equals(dataFilename.trim())) {
					// Builds the file name under the app's files directory with the capture date
					// and time inserted. The session object is updated as well, because it was
					// built with the empty name.
					dataFilename = context.getFilesDir() + "/" + Logger.addDateTimeIntoFileName("formatCPlus.dat", capturedAt);
					ecgSession.setDataFileName(dataFilename);
				}
	        	
				// saving data into database takes a lot of moment, user can cancel recording and we have to check it before and after this long operation 
	        	int sessionId = db.createEcgSessionWithData(ecgSession, sessionData);

	        	if (isCancelled() == true) {
	        		
					// delete record and full session data because user cancelled this session
	        		if (sessionId > 0) {
	        			// Only a positive id is treated as a stored session that can be deleted.
	        			db.deleteEcgSessionAndData(sessionId);
	        		}
	        		throw new SessionCancelledException("");
				}
	        }
	        finally {
	        	// close notification
	        	if (notifyId > 0) {
	        		// Closes the notification after success, cancellation or failure. notifyId
	        		// stays 0 when no notification was created.
	        		notifyManager.close(notifyId); 
	        	}
	        }
		}
		catch (Exception e) {			
			Logger.log(e);
			// Kept for the callback in the finally block below.
			error = e;
		}
		finally {
			Logger.log("ended.");
			if (callback != null) {
				// Cancellation overrides any other error, so a database failure after cancel is
				// still reported as SessionCancelledException.
				if (isCancelled() == true && (error == null || SessionCancelledException.class.isInstance(error) == false)) {
					error = new SessionCancelledException("");
				}
				// Passes the task itself so the receiver can read getSubject and getCapturedAt.
				callback.onTaskEnded(error == null, error, SessionSaverTask.this);
			}
		}
		// The outcome is delivered only through the callback above.
		return null;
	} 
}
