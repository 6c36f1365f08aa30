/*
 * Uploads stored ECG sessions in the background while the device is online and the task is not
 * cancelled. It holds a partial wake lock throughout. Each loop pass reloads pending sessions from
 * NeuroZoidDatabase, picks one by a rotating index and sends its data file through WcfHandler.
 * Upload progress goes to a notification and to the optional callback. Sessions that upload, or
 * have no data, are deleted with their file; failures are counted per session id. After the loop
 * it either posts a failure notification and broadcasts ALARM_INIT, or cancels the alarm through
 * BootCompleteReceiver, then reports onTaskEnded.
 */
package com.lorvidex.neurozoid.task;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;

import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.backend.HttpEntityProgressListener;
import com.lorvidex.neurozoid.backend.WcfHandler;
import com.lorvidex.neurozoid.backend.result.SendEcgDataResult;
import com.lorvidex.neurozoid.callback.UploadTaskCallback;
import com.lorvidex.neurozoid.data.EcgDataResponse;
import com.lorvidex.neurozoid.data.EcgSession;
import com.lorvidex.neurozoid.data.NeuroZoidDatabase;
import com.lorvidex.neurozoid.data.Subject;
import com.lorvidex.neurozoid.receiver.BootCompleteReceiver;
import com.lorvidex.neurozoid.receiver.NetworkChangeReceiver;
import com.lorvidex.neurozoid.service.SessionService;
import com.lorvidex.neurozoid.util.Logger;
import com.lorvidex.neurozoid.util.NotifyBuilder;
import com.lorvidex.neurozoid.util.NotifyManager;
import com.lorvidex.neurozoid.util.TokenManager;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class UploadTask extends AsyncTask<Void, Void, Void> {

	private Context context = null;
	/**
	 * May be null; every use below checks for null first.
	 */
	private UploadTaskCallback callback = null;

	/**
	 * Set by the background loop and cleared after each pass; the accessors are synchronized so
	 * another thread reading it sees the current value.
	 */
	private EcgSession uploadingSession = null;

	public UploadTask(Context ctx, UploadTaskCallback callback) {
		context = ctx;
		this.callback = callback;
	}

	public synchronized EcgSession getUploadingSession() {
		return uploadingSession;
	}
	
	public synchronized void setUploadingSession(EcgSession uploadingSession) {
		this.uploadingSession = uploadingSession;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Logger.log("started.");

		Thread.currentThread().setName("SessionService");
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off; it is released in the
		// outer finally.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		try {
			wl.acquire();

			NotifyManager notifyManager = NotifyManager.getInstance();
			// Builds a notification under the same key used for the failure notice at the end,
			// only to get its id and close any such notice left from an earlier run.
			notifyManager.close(notifyManager.createNotify("", "", "notify_upload_failed").getNotifyId());

			int index = 0;
			int sessionsProcessed = 0;
			// Keyed by session id; it only lives for this run, so counts start again each time the
			// task runs.
			HashMap<Long, Integer> sessionFailureCounter = new HashMap<Long, Integer>();

			while (!this.isCancelled() && NetworkChangeReceiver.isOnline(context)) {
				try {
					NeuroZoidDatabase db = new NeuroZoidDatabase(context);

					List<Subject> subjects = db.loadSubjects();
					Logger.log("Subjects loaded: " + subjects.size());

					List<EcgSession> sessions = db.loadEcgSessions(false);
					Logger.log("Sessions loaded: " + sessions.size());
					if (sessions.size() > 0) {
						// Past the end of the list, a pass is finished. For example, with 3
						// sessions and 2 handled in that pass, the index wraps to 0; if none were
						// handled, the loop stops instead of spinning.
						if (index >= sessions.size()) {
							if (sessionsProcessed == 0)
								break;
							index = 0;
						}
						Logger.log("Index: " + index);
						
						if (index == 0)
							sessionsProcessed = 0;

						EcgSession session = sessions.get(index);
						Logger.log("Session: " + session.getId() + ", Time: " + session.getCapturedAt() + ", Subject: " + session.getSubjectId());

						setUploadingSession(session);
						if (callback != null) {
							callback.sendMessageToClients(SessionService.MSG_RESULT_UPLOADING, (int)session.getId(), 0);
						}
						
						int failureCount = sessionFailureCounter.containsKey(session.getId()) ? sessionFailureCounter.get(session.getId()) : 0;
						Logger.log("Session: " + session.getId() + ", failureCount: " + failureCount);
						
						// A session that has already failed five times throws here, before the
						// inner try. The outer catch skips it without counting it as processed, so
						// a pass made only of such sessions ends the loop.
						if (failureCount > 4) {
							throw new Exception("Failures are over for session: " + session.getId()); 
						}
						
						long subjectId = session.getSubjectId();

						Subject subject = null;
						for (Subject _subject : subjects) {
							if (_subject.getSubjectId() == subjectId) {
								subject = _subject;
								break;
							}
						}

						Logger.log("Session: " + session.getId() + ", Time: " + session.getCapturedAt() + ", Subject: " + (subject != null ? subject.getName() : ""));

						Resources res = context.getResources();
						Date capturedAt = session.getCapturedAt();
						NotifyBuilder builder = notifyManager.createNotify(
								String.format(res.getString(R.string.uploader_notify_title), subject != null ? subject.getName() : "", capturedAt),
								String.format(res.getString(R.string.uploader_notify_text), failureCount + 1, sessions.size() - index));
						builder.setProgress(100, 0, false);
						
						final int notifyId = builder.getNotifyId();
						final int sessionId = (int)session.getId();
						
						notifyManager.show(notifyId);
						Logger.log("Session: " + session.getId() + ", Data.size: " );

						File dataFile = null;
						boolean uploaded = false;
						try {
							SendEcgDataResult result = null;
							WcfHandler wh = WcfHandler.getInstance(context);
							String dataFileName = session.getDataFileName();
							if (dataFileName != null && !"".equals(dataFileName))
								dataFile = new File(dataFileName);
							
							if (dataFile != null && dataFile.exists() && dataFile.length() > 0) {
								if (wh.isTokenEmpty() && !TokenManager.initializeWcfHandlerToken(context))
									break;
								
								result = wh.sendEcdData(session, null, new HttpEntityProgressListener() {
									
									private int lastProgress = 0;
									
									@Override
									public void transferred(int num, int total) {
										// Multiplying as long avoids int overflow on large byte
										// counts. For example, 50,000 of 200,000 gives 25.
										int progress = (int) ((long) num * 100 / total);
										// Progress only moves forward, so the notification and
										// clients are updated at most once per percent.
										if (progress > lastProgress) {
											lastProgress = progress;
											notifyManager.setProgress(notifyId, 100, progress, false);
											notifyManager.show(notifyId);
											if (callback != null) {
												callback.sendMessageToClients(SessionService.MSG_RESULT_UPLOADING, sessionId, progress);
											}
										}
									}
								});
								uploaded = result.isSuccess();
								Logger.log("Session: " + session.getId() + ", Send result: " + uploaded);
								if (!uploaded) {
									// The server reporting ORA-20607 counts as a successful upload
									String msg = result.getLastErrorMessage();
									if (msg != null) {
										if (msg.trim().toLowerCase().startsWith("ora-20607:"))
											uploaded = true;
									}
								}
							} else {
								Logger.log("Session: " + session.getId() + ", data size - 0, skipping...");
								// A missing or empty data file is treated as done, so the session
								// record is still deleted; result stays null and no finish message
								// is sent.
								uploaded = true;
							}

							if (uploaded) {
								// Finish messages need the server result, so they are only sent
								// after a real upload.
								if (callback != null && result != null) {
									EcgDataResponse ecgResult = result.getEcgDataResponse();
									Bundle data = new Bundle();
									if (ecgResult != null)
										data.putSerializable("nz_ecg_result", ecgResult);
									data.putLong("nz_tm_start", session.getCapturedAt().getTime());
									callback.sendMessageToClients(SessionService.MSG_RESULT_UPLOAD_FINISHED, (int)session.getId(), data);
									callback.onUploadResult((int)session.getId(), session.getCapturedAt(), ecgResult);
								}

								Logger.log("Session: " + session.getId() + ", Deleting data...");
								try {
									session.getDataFileName();
									db.deleteEcgSessionAndData(session.getId());
									if (dataFile != null && dataFile.exists())
										dataFile.delete();
								} catch (Exception e) {
									Logger.log(e);
									// If deletion fails, the session stays in the database, so it
									// is counted as a failure and retried later.
									uploaded = false;
								}
							}
							if (!uploaded) {
								failureCount += 1;
								sessionFailureCounter.put(session.getId(), failureCount);
								if (callback != null) {
									callback.sendMessageToClients(SessionService.MSG_RESULT_UPLOAD_ERROR, (int)session.getId(), 0);
									callback.onUploadResult((int)session.getId(), session.getCapturedAt(), null);
								}
							}
							// Counts failures as well as successes, so a pass that only fails
							// still keeps the loop going until failure limits end it.
							sessionsProcessed++;
						} catch (Exception e) {
							Logger.log(e);
						} finally {
							// The per-session notification is closed whether the upload succeeded,
							// failed or threw.
							notifyManager.close(notifyId);
						}
					} else {
						break;
					}
				} catch (Exception e) {
					Logger.log(e);
				} finally {
					setUploadingSession(null);
				}

				// Runs after every pass, including one that ended in an exception, so one bad
				// session does not block the rest.
				index++;
			}

			// Without a token nothing is scheduled or shown; sessions are left for a later run.
			if (!WcfHandler.getInstance().isTokenEmpty()) {
				try {
					NeuroZoidDatabase db = new NeuroZoidDatabase(context);
					List<EcgSession> sessions = db.loadEcgSessions(false);
					// Sessions still waiting: show a notice whose tap restarts SessionService with
					// nz_online, and ask for the alarm to be set up. None left: the alarm is
					// cancelled.
					if (sessions.size() > 0) {
						Resources res = context.getResources();

						Intent uploaderIntent = new Intent(context, SessionService.class);
						uploaderIntent.putExtra("nz_online", true);
						PendingIntent pIntent = PendingIntent.getService(context, 1000, uploaderIntent, 0);

						EcgSession session = sessions.get(0);
						Subject subject = null;
						List<Subject> subjects = db.loadSubjects();
						for (Subject _subject : subjects) {
							if (_subject.getSubjectId() == session.getSubjectId()) {
								subject = _subject;
								break;
							}
						}

						NotifyBuilder builder = notifyManager.createNotify(
								String.format(res.getString(R.string.uploader_notify_failed_title), subject != null ? subject.getName() : "",
										session.getCapturedAt()),
								res.getString(R.string.uploader_notify_failed_text, "notify_upload_failed"),
								"notify_upload_failed");
						builder.setContentIntent(pIntent);
						builder.setAutoCancel(true);

						int notifyId = builder.getNotifyId();
						notifyManager.show(notifyId);

						Intent iAlarmInit = new Intent();
						iAlarmInit.setAction("com.lorvidex.neurozoid.action.ALARM_INIT");
						context.sendBroadcast(iAlarmInit);
					} else {
						BootCompleteReceiver.cancelAlarm(context);
					}
				} catch (Exception e) {
					Logger.log(e);
				}
			}
		} catch (Exception e) {
			Logger.log(e);
		} finally {
			// Paired with the acquire above; onTaskEnded is reported even when the task fails.
			wl.release();
			Logger.log("ended.");
			if (callback != null) {
				callback.onTaskEnded();
			}
		}

		return null;
	}
}
