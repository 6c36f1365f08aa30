/*
 * Exercises SessionService's retry of uploads that failed while the backend was unreachable, using
 * BackendServer, a simulator data file and Robolectric's alarm, notification and service shadows.
 * recordAndSaveWhileBackendDown is the shared setup: it records through the service's messenger,
 * saves, and waits for the failed-upload notification, leaving one pending session. The tests then
 * bring the backend back and trigger a retry either by a connectivity broadcast or by a boot
 * broadcast followed by its alarm, or they check that the alarm cancels itself when nothing waits.
 * setUp starts the backend; tearDown destroys every built service, stops the backend and resets
 * process state through AppDriver.
 */
package com.lorvidex.neurozoid.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.lorvidex.neurozoid.AppDriver;
import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.activity.SettingsMain;
import com.lorvidex.neurozoid.backend.WcfHandler;
import com.lorvidex.neurozoid.data.BluetoothDeviceInfo;
import com.lorvidex.neurozoid.data.EcgSession;
import com.lorvidex.neurozoid.data.NeuroZoidDatabase;
import com.lorvidex.neurozoid.service.SessionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ecgdevice.EcgDeviceStandIn;
import stubs.backend.BackendServer;

/** Uploads that wait for the network or a reboot (issue 9). */
@RunWith(RobolectricTestRunner.class)
public class PendingUploadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every SessionService a test builds is added here so tearDown can destroy it.
     */
    private final List<ServiceController<SessionService>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppDriver.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        // Services are destroyed while the backend still runs; only then are the backend stopped
        // and the process state reset.
        for (ServiceController<SessionService> service : services)
            service.destroy();
        BackendServer.stop();
        AppDriver.freshProcess();
    }

    /** A login of an earlier run of the app: the tokens saved in prefs, the subjects stored. */
    private void earlierLogin() {
        WcfHandler wh = WcfHandler.getInstance(app);
        // The login must succeed, because the subjects stored next are what
        // recordAndSaveWhileBackendDown loads from the database.
        assertTrue(wh.auth("anna@example.com", "anna-pass1").isSuccess());
        new NeuroZoidDatabase(app).storeSubjects(wh.getSubjects().getSubjects());
    }

    private List<EcgSession> pending() {
        // The tests treat this list as the sessions still waiting for upload: one after a failed
        // run, none after a successful one.
        return new NeuroZoidDatabase(app).loadEcgSessions(false);
    }

    private Notification uploadFailedNotice() {
        // Matches on the failed-upload text resource and returns null when no such notification is
        // posted, so callers can both wait for the notice and assert it is gone.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (app.getString(R.string.uploader_notify_failed_text).equals(n.extras.getString(Notification.EXTRA_TEXT)))
                return n;
        return null;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Hands the service intent the app started to a new SessionService, as the host would. */
    private void hostStartsService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // The started intent must target SessionService and carry EXTRA_NETWORK_CHANGED_ONLINE as
        // true before a new service is created for it with start id 1.
        assertEquals(SessionService.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(SessionService.EXTRA_NETWORK_CHANGED_ONLINE, false));
        ServiceController<SessionService> service = Robolectric.buildService(SessionService.class, intent).create().startCommand(0, 1);
        services.add(service);
    }

    /**
     * Records a few seconds from the simulator through SessionService, as Record drives it, stops
     * and saves; with the backend down the upload run that follows fails.
     */
    private File recordAndSaveWhileBackendDown() throws Exception {
        // The backend goes down before recording, so the upload that follows the save fails; per
        // setDown, the port closes but logins are kept.
        BackendServer.setDown(true);
        File sim = EcgDeviceStandIn.writeSimulatorFile(new File(app.getCacheDir(), "sim.dat"), 70, 60);
        AppDriver.setPref("simulator_on", true);
        AppDriver.setPref(SettingsMain.PREF_SIMULATOR_DATA_FILE, sim.getPath());
        Intent intent = new Intent(app, SessionService.class);
        ServiceController<SessionService> service = Robolectric.buildService(SessionService.class, intent).create();
        // The service is only created here, not started, and is driven through its binder; it is
        // registered for tearDown.
        services.add(service);
        Messenger messenger = new Messenger(service.get().onBind(intent));
        List<Integer> replies = new ArrayList<>();
        Message register = Message.obtain(null, SessionService.MSG_REGISTER_CLIENT);
        // The reply handler keeps only each reply's what code, which is enough for the wait on the
        // session's end below.
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> replies.add(m.what)));
        messenger.send(register);

        Bundle data = new Bundle();
        data.putInt("session_type", 1);
        // The first subject in the database; the caller must have stored at least one beforehand.
        data.putSerializable("subject", new NeuroZoidDatabase(app).loadSubjects().get(0));
        data.putSerializable("deviceAddress", new BluetoothDeviceInfo(app.getString(R.string.main_simulator_device), ""));
        Message start = Message.obtain(null, SessionService.MSG_SESSION_START);
        start.setData(data);
        messenger.send(start);
        File[] recording = new File[1];
        // Recording counts as under way once exactly one formatCPlus file exists and holds more
        // than 1000 bytes; recording[0] carries the file out of the lambda so a caller can later
        // check that it was deleted.
        AppDriver.waitUntil("recorded data", 20000, () -> {
            File[] files = app.getFilesDir().listFiles((dir, name) -> name.startsWith("formatCPlus"));
            recording[0] = files != null && files.length == 1 ? files[0] : null;
            return recording[0] != null && recording[0].length() > 1000;
        });
        messenger.send(Message.obtain(null, SessionService.MSG_SESSION_STOP));
        // The session's end reaches clients as MSG_SESSION_ERROR, so the wait is for that reply.
        AppDriver.waitUntil("session end", 10000, () -> replies.contains(SessionService.MSG_SESSION_ERROR));
        // the service keeps the ended session's data right after telling its clients; Record asks the user first
        Thread.sleep(300);
        messenger.send(Message.obtain(null, SessionService.MSG_SESSION_SAVE_DATA));
        // With the backend down, the save's upload run must end in the failed-upload notification;
        // waitForAppTasks then lets the app's remaining background work finish before the tests
        // inspect the database and alarms.
        AppDriver.waitUntil("failed upload", 20000, () -> uploadFailedNotice() != null);
        AppDriver.waitForAppTasks();
        return recording[0];
    }

    @Test
    public void failedUploadRunNotifiesAndSetsTheAlarm() throws Exception {
        earlierLogin();
        recordAndSaveWhileBackendDown();

        assertEquals(1, pending().size());
        // The notice title must begin with the subject's name.
        assertTrue(uploadFailedNotice().extras.getString(Notification.EXTRA_TITLE).startsWith("Upload failed: Anna Berg, "));
        // The alarm-init broadcast comes first, then the alarm it schedules, which repeats every 5
        // * 60 * 1000 = 300000 ms, that is five minutes.
        AppDriver.waitUntil("alarm init", 5000, () -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> SessionService.ACTION_ALARM_INIT.equals(i.getAction())));
        AppDriver.waitUntil("alarm", 5000, () -> alarms().peekNextScheduledAlarm() != null);
        assertEquals(5 * 60 * 1000, alarms().peekNextScheduledAlarm().interval);
    }

    @Test
    public void sessionSavedWhileBackendDownIsUploadedWhenTheNetworkComesBack() throws Exception {
        AppDriver.startLoggedIn("anna@example.com", "anna-pass1");
        File recording = recordAndSaveWhileBackendDown();
        assertEquals(1, pending().size());
        BackendServer.setDown(false);
        // Cleared so that the next started service read below is the one caused by the
        // connectivity broadcast, not an earlier start.
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast to its receiver before the started-service
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        // the service still runs, so the host hands the intent to it
        Intent intent = shadowOf(app).getNextStartedService();
        assertTrue(intent.getBooleanExtra(SessionService.EXTRA_NETWORK_CHANGED_ONLINE, false));
        // The intent goes to the service still running from the recording, with start id 2, rather
        // than to a new instance.
        services.get(0).get().onStartCommand(intent, 0, 2);

        // The retry counts as done when no session is pending and the recording file has been
        // deleted.
        AppDriver.waitUntil("upload", 20000, () -> pending().isEmpty() && !recording.exists());
        List<Map<String, String>> uploads = BackendServer.uploads();
        assertEquals(1, uploads.size());
        // The upload carries the subject's id and the trace type that session_type 1 produces; a
        // successful retry must leave no failed-upload notice.
        assertEquals("101", uploads.get(0).get("subject_id"));
        assertEquals("Fatigue", uploads.get(0).get("trace_type"));
        assertNull(uploadFailedNotice());
    }

    @Test
    public void afterRebootTheAlarmUploadsThePendingSessionAndCancelsItself() throws Exception {
        earlierLogin();
        recordAndSaveWhileBackendDown();
        // reboot: the process and its alarms are gone, the backend is back
        services.remove(0).destroy();
        AppDriver.freshProcess();
        while (alarms().getNextScheduledAlarm() != null);
        BackendServer.setDown(false);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot broadcast must schedule exactly one alarm; sending its PendingIntent fires it,
        // and the host then hands the resulting service intent to a new SessionService.
        assertEquals(1, alarms().getScheduledAlarms().size());
        alarms().peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        hostStartsService();

        AppDriver.waitUntil("upload", 20000, () -> pending().isEmpty());
        assertEquals("Fatigue", BackendServer.uploads().get(0).get("trace_type"));
        // Once the upload is done, the alarm must be cancelled, which empties the schedule.
        AppDriver.waitUntil("alarm cancelled", 5000, () -> alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmWithNothingPendingCancelsItself() throws Exception {
        // There is no login and no recording here: the boot alarm still fires, but with nothing
        // pending it must start no service and must cancel itself.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        alarms().peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
