package com.lorvidex.neurozoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;

import com.lorvidex.neurozoid.activity.Login;
import com.lorvidex.neurozoid.activity.Main;
import com.lorvidex.neurozoid.backend.WcfHandler;
import com.lorvidex.neurozoid.util.NotifyManager;
import com.lorvidex.neurozoid.util.ProgressUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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
}
