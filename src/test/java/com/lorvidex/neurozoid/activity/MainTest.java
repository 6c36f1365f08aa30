/*
 * Checks Main's lists and navigation. Subjects, session types and devices depend on the account,
 * and the start click passes its extras to Record. A stored login skips Login on restart, and
 * backing out of Login finishes Main. A login the backend no longer accepts sends Main back to
 * Login. setUp turns the simulator on, so the device list starts with the simulator entry unless a
 * test turns it off.
 */
package com.lorvidex.neurozoid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Spinner;

import com.lorvidex.neurozoid.AppDriver;
import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.data.BluetoothDeviceInfo;
import com.lorvidex.neurozoid.data.Subject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ecgdevice.EcgDeviceStandIn;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.startBackend();
        AppDriver.setPref("simulator_on", true);
    }

    @After
    public void tearDown() throws Exception {
        BackendServer.stop();
    }

    private static String item(Main main, int spinner, int position) {
        // String.valueOf turns a null item into "null", so a missing entry fails the comparison
        // instead of throwing.
        return String.valueOf(((Spinner) main.findViewById(spinner)).getItemAtPosition(position));
    }

    @Test
    public void logsInListsSubjectsAndStartsAFatigueSession() {
        Main main = AppDriver.startLoggedIn("anna@example.com", "anna-pass1");

        Spinner subjects = (Spinner) main.findViewById(R.id.spn_subject);
        assertEquals(1, subjects.getCount());
        assertEquals("Anna Berg", item(main, R.id.spn_subject, 0));
        // anna may record fatigue, stress and recovery, not read the streams of others
        Spinner types = (Spinner) main.findViewById(R.id.spn_session_type);
        // Anna gets three session types; the coach account gets four.
        assertEquals(3, types.getCount());
        assertEquals("Fatigue", item(main, R.id.spn_session_type, 0));
        assertEquals(main.getString(R.string.main_simulator_device), item(main, R.id.spn_device, 0));

        main.btnStart_Click(null);

        Intent record = shadowOf(main).getNextStartedActivity();
        assertEquals(Record.class.getName(), record.getComponent().getClassName());
        // The first entry, Fatigue, maps to session type 1.
        assertEquals(1, record.getIntExtra("session_type", 0));
        assertEquals("Anna Berg", ((Subject) record.getSerializableExtra("subject")).getName());
        assertTrue(record.getSerializableExtra("deviceAddress") instanceof BluetoothDeviceInfo);
        assertTrue(record.hasExtra("countdown"));
    }

    @Test
    public void storedTokenSkipsLoginAfterRestart() {
        Main first = AppDriver.startLoggedIn("coach@example.com", "coach-pass1");
        assertEquals(3, ((Spinner) first.findViewById(R.id.spn_subject)).getCount());
        assertEquals(4, ((Spinner) first.findViewById(R.id.spn_session_type)).getCount());

        // Turned off before the second Main so that, with nothing paired, its device list is
        // empty.
        AppDriver.setPref("simulator_on", false);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main again = controller.get();
        AppDriver.waitUntil("subjects", 15000, () -> ((Spinner) again.findViewById(R.id.spn_subject)).getCount() == 3);
        // A stored token means the new Main loads its lists itself and starts no Login.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(0, ((Spinner) again.findViewById(R.id.spn_device)).getCount());

        // back from the settings with the simulator turned on, Main offers it
        again.btnSettings_Click(null);
        // Stopped while on the settings screen; the preference changes before Main restarts, and
        // the device list is rebuilt on return.
        controller.pause().stop();
        AppDriver.setPref("simulator_on", true);
        controller.restart().start().resume();
        assertEquals(1, ((Spinner) again.findViewById(R.id.spn_device)).getCount());
    }

    @Test
    public void leavingLoginClosesTheApp() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // With no stored login, Main's first act is to start Login.
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());

        shadowOf(main).receiveResult(login, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void startedAgainAfterAFailedLoginMainOpensOneLoginAndAnExpiredLoginBringsItBack() throws Exception {
        Main first = Robolectric.buildActivity(Main.class).setup().get();
        // Peeked, not taken, so the same intent can be handed back to Main with Login's result
        // code.
        Intent toLogin = shadowOf(first).peekNextStartedActivityForResult().intent;
        Login login = AppDriver.logIn(first, "anna@example.com", "wrong-pass");
        login.onBackPressed();
        shadowOf(first).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
        assertTrue(first.isFinishing());

        // launched again in the same process
        EcgDeviceStandIn device = EcgDeviceStandIn.pair("NZ-1001", "00:80:25:0A:1B:2C", 75);
        Main again = AppDriver.startLoggedIn("anna@example.com", "anna-pass1");
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals("My belt", String.valueOf(((Spinner) again.findViewById(R.id.spn_device)).getItemAtPosition(0)));

        // the backend restarted: the stored login is no longer accepted when Main asks for the device's alias
        BackendServer.start(0);
        AppDriver.setPref("server_url", BackendServer.getBaseUrl());
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog closing marks the end of the alias lookup.
        AppDriver.waitUntil("alias lookup", 15000, () -> !loading.isShowing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.pause().resume();
        // Login is not opened right after the failed lookup; it appears only once Main is paused
        // and resumed.
        assertEquals(Login.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // Stopped by hand because this class has no teardown for paired devices.
        device.stop();
    }
}
