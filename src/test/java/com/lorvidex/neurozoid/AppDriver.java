package com.lorvidex.neurozoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;

import com.lorvidex.neurozoid.activity.Confirm;
import com.lorvidex.neurozoid.activity.Login;
import com.lorvidex.neurozoid.activity.Main;
import com.lorvidex.neurozoid.activity.Record;
import com.lorvidex.neurozoid.backend.WcfHandler;
import com.lorvidex.neurozoid.service.SessionService;
import com.lorvidex.neurozoid.util.NotifyManager;
import com.lorvidex.neurozoid.util.ProgressUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

/**
 * Does the host's part in tests: points the app at the backend stand-in, plays the user at Login,
 * and runs the main looper while the app's background work goes on.
 */
public class AppDriver {

    /** Each test runs as in a new app process: the app's singletons start empty. */
    public static void freshProcess() throws Exception {
        for (Class<?> type : new Class<?>[] { WcfHandler.class, ProgressUtil.class, NotifyManager.class }) {
            Field instance = type.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    public static void startBackend() throws Exception {
        freshProcess();
        BackendServer.start(0);
        setPref("server_url", BackendServer.getBaseUrl());
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setPref(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context()).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, String.valueOf(value));
        editor.commit();
    }

    private static ServiceController<SessionService> sessionService;

    /**
     * Plays the host for SessionService: creates it, connects every bindService of the app to it
     * and, while waitUntil runs, hands the intents of startService to its onStartCommand.
     */
    public static SessionService hostSessionService() {
        Application app = RuntimeEnvironment.getApplication();
        sessionService = Robolectric.buildService(SessionService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SessionService.class), sessionService.get().onBind(null));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on Android
        return sessionService.get();
    }

    /** Stops the session if one still runs (a test failed in it) and destroys the service. */
    public static void destroySessionService() throws Exception {
        if (sessionService == null) return;
        new Messenger(sessionService.get().onBind(null)).send(Message.obtain(null, SessionService.MSG_SESSION_STOP));
        // the app's tasks (session, saving, upload) end before the next test
        waitForAppTasks();
        sessionService.destroy();
        sessionService = null;
    }

    /**
     * Waits until the app's background tasks (session, saving, upload) have ended: the pool stays idle
     * for half a second, as one task hands on to the next through the main looper.
     */
    public static void waitForAppTasks() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long[] idleSince = {0};
        waitUntil("the app's tasks", 20000, () -> {
            boolean idle = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
            idleSince[0] = !idle ? 0 : idleSince[0] != 0 ? idleSince[0] : System.currentTimeMillis();
            return idle && System.currentTimeMillis() - idleSince[0] >= 500;
        });
    }

    /** Switches the network on or off; on, it tells the app's receivers as Android would. */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(!online ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        if (online) context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Runs the main looper until the condition holds, failing after the timeout. The looper's clock
     * keeps up with real time, so delayed posts run when due.
     */
    public static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        for (long last = System.currentTimeMillis(), now; ; last = now) {
            now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            // Robolectric lists bound intents here too; onStartCommand acts on nz_online only.
            for (Intent i; sessionService != null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                sessionService.withIntent(i).startCommand(0, 1);
            }
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the activity that the given one started last, as Android would. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Finishes what Android does once the given activity finished: it goes, and its result reaches
     * the activity that started it.
     */
    public static void returnResult(ActivityController<?> finished, Activity to) {
        Activity from = finished.get();
        assertTrue(from.isFinishing());
        finished.close(); // the lifecycle steps still due, up to destroy
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Types the credentials into the Login that Main opened and hands its result back to Main. */
    public static Login logIn(Main main, String user, String password) {
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        Login login = follow(main, Login.class).get();
        ((EditText) login.findViewById(R.id.txt_email_address)).setText(user);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.btnLogin_Click(null);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil("login", 15000, () -> !progress.isShowing());
        if (login.isFinishing()) {
            shadowOf(main).receiveResult(intent, shadowOf(login).getResultCode(), null);
        }
        return login;
    }

    /** Starts Main and logs in, then waits until Main lists the user's subjects. */
    public static Main startLoggedIn(String user, String password) {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        logIn(main, user, password);
        waitUntil("subjects", 15000, () -> ((Spinner) main.findViewById(R.id.spn_subject)).getCount() > 0);
        return main;
    }

    /** Presses Stop on Record and Yes on the Confirm it opens, and hands the answer back to Record. */
    public static void stopSession(Record record) {
        record.btnStop_Click(null);
        Intent intent = shadowOf(record).peekNextStartedActivityForResult().intent;
        Confirm confirm = follow(record, Confirm.class).get();
        confirm.btnYes_Click(null);
        shadowOf(record).receiveResult(intent, shadowOf(confirm).getResultCode(), null);
    }

    /**
     * Picks the session type (1..4, all allowed) and the last device and starts Record; it comes back
     * created only, so the caller can watch it before it starts up (start().resume().visible()).
     */
    public static ActivityController<Record> startRecord(Main main, int sessionType) {
        ((Spinner) main.findViewById(R.id.spn_session_type)).setSelection(sessionType - 1);
        Spinner devices = (Spinner) main.findViewById(R.id.spn_device);
        devices.setSelection(devices.getCount() - 1);
        main.btnStart_Click(null);
        return Robolectric.buildActivity(Record.class, shadowOf(main).getNextStartedActivity()).create();
    }
}
