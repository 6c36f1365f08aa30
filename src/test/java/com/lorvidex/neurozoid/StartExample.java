/*
 * Boots Main under Robolectric against the local backend and dumps to standard output what each
 * screen it reaches shows. With the example.user property set, it logs in through Login and waits
 * for Main's lists to fill. Without it, whatever Main started first is printed, then Main. The
 * backend is stopped in a finally block, so a failed run does not leave it running.
 */
package com.lorvidex.neurozoid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvidex.neurozoid.activity.Login;
import com.lorvidex.neurozoid.activity.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;

/**
 * Example: starts the app as its host (Robolectric) would, with the backend stand-in, and prints
 * what the screens show. With -Dexample.user and -Dexample.password it logs in at Login first.
 * Run: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Started before Main is built, so any request Main makes while it is set up finds the
        // server running.
        AppDriver.startBackend();
        try {
            Main main = Robolectric.buildActivity(Main.class).setup().get();
            String user = System.getProperty("example.user");
            if (user != null) {
                AppDriver.logIn(main, user, System.getProperty("example.password", ""));
                // The lists fill asynchronously after login, so Main is printed only once the
                // subject spinner has at least one entry, or after 15 s the wait gives up.
                AppDriver.waitUntil("Main's lists", 15000, () -> ((Spinner) main.findViewById(R.id.spn_subject)).getCount() > 0);
            } else if (shadowOf(main).peekNextStartedActivity() != null) {
                print(AppDriver.follow(main, Login.class).get());
            }
            print(main);
        } finally {
            BackendServer.stop();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first walk: a hidden view is skipped along with all its children. Button and EditText
     * are TextViews, so they print their text and nothing more. Spinner comes before ViewGroup
     * because a Spinner is itself a ViewGroup; checked the other way round, its item rows would be
     * walked instead of its list entries. A TextView with empty text prints nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; i < spinner.getCount(); i++) System.out.println("  list item: " + spinner.getItemAtPosition(i));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
