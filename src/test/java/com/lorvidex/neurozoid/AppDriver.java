package com.lorvidex.neurozoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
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

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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

    /** Creates SessionService and lets the app's bindService calls connect to it; destroy it after the test. */
    public static ServiceController<SessionService> bindSessionService() {
        ServiceController<SessionService> service = Robolectric.buildService(SessionService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), SessionService.class), service.get().onBind(null));
        return service;
    }

    /** Presses Stop on Record and Yes on the Confirm it opens, and hands the answer back to Record. */
    public static void stopSession(Record record) {
        record.btnStop_Click(null);
        Intent intent = shadowOf(record).peekNextStartedActivityForResult().intent;
        Confirm confirm = follow(record, Confirm.class).get();
        confirm.btnYes_Click(null);
        shadowOf(record).receiveResult(intent, shadowOf(confirm).getResultCode(), null);
    }

    /** Hands the app's startService calls to the service's onStartCommand, as Android would. */
    public static void deliverServiceStarts(ServiceController<SessionService> service) {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            service.withIntent(intent).startCommand(0, 0);
        }
    }

    /** Connects or disconnects the network and broadcasts the change, as Android would. */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
