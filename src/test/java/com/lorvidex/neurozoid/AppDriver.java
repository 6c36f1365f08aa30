package com.lorvidex.neurozoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;

import com.lorvidex.neurozoid.activity.Login;
import com.lorvidex.neurozoid.activity.Main;
import com.lorvidex.neurozoid.activity.Record;
import com.lorvidex.neurozoid.service.SessionService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

/**
 * Does the host's part in tests: points the app at the backend stand-in, plays the user at Login,
 * and runs the main looper while the app's background work goes on.
 */
public class AppDriver {

    public static void startBackend() throws Exception {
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

    /** Runs the main looper, its clock kept in step with real time, until the condition holds; fails after the timeout. */
    public static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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

    /** Does the host's part for SessionService: creates it and hands its binder to every bindService. */
    public static ServiceController<SessionService> createSessionService() {
        ServiceController<SessionService> service = Robolectric.buildService(SessionService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), SessionService.class), service.get().onBind(null));
        return service;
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
