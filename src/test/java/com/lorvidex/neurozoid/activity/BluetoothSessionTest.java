/*
 * Records sessions from paired Bluetooth devices of EcgDeviceStandIn with the simulator off. Each
 * test pairs devices, logs in and starts Record from Main, then follows Record to Result or to its
 * dialogs. It checks the device names Main lists, the last command each device received, what is
 * saved to the database and what the backend reports after an upload. setUp starts the backend,
 * turns the simulator off, sets the session time and hosts the session service. tearDown stops
 * every paired device, then the service, then the backend. The devices list is the state that lets
 * tearDown stop devices even after a failure.
 */
package com.lorvidex.neurozoid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvidex.neurozoid.AppDriver;
import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.data.NeuroZoidDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ecgdevice.EcgDeviceStandIn;
import stubs.backend.BackendServer;

/** Sessions recorded from a paired Bluetooth device (the device stand-in), simulator off. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcgDeviceStandIn.Socket.class)
public class BluetoothSessionTest {
    /**
     * The same address is shown under a different alias for each account: "Belt red" for the
     * coach, "My belt" for anna.
     */
    private static final String ADDRESS = "00:80:25:0A:1B:2C";

    /**
     * Every device paired through pair() is kept here so tearDown can stop it, whatever the test's
     * outcome.
     */
    private final List<EcgDeviceStandIn> devices = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppDriver.startBackend();
        AppDriver.setPref("simulator_on", false);
        // Session time "1" keeps a fatigue session short enough to run to its natural end within
        // the test's 90 s wait.
        AppDriver.setPref("session_time", "1");
        AppDriver.hostSessionService();
    }

    @After
    public void tearDown() throws Exception {
        for (EcgDeviceStandIn device : devices) device.stop();
        AppDriver.destroySessionService();
        BackendServer.stop();
    }

    /**
     * Use this rather than EcgDeviceStandIn.pair directly, or the device is never stopped.
     */
    private EcgDeviceStandIn pair(String name, String address, int bpm) {
        EcgDeviceStandIn device = EcgDeviceStandIn.pair(name, address, bpm);
        devices.add(device);
        return device;
    }

    /**
     * Entries in spinner order, as strings; the list is empty when nothing is paired, since the
     * simulator is off.
     */
    private static List<String> devices(Main main) {
        Spinner spinner = (Spinner) main.findViewById(R.id.spn_device);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) names.add(String.valueOf(spinner.getItemAtPosition(i)));
        return names;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ActivityController<Record> startRecord(Main main) {
        // Main starts Record from its current spinner selections; follow then builds that started
        // Record.
        main.btnStart_Click(null);
        return AppDriver.follow(main, Record.class);
    }

    /** Stops a session early and leaves Record through the too-short warning, as the user would. */
    private static void stopEarly(ActivityController<Record> controller) {
        Record record = controller.get();
        AppDriver.stopSession(record);
        // The check clicks the main looper forward by 100 ms each time, so a delayed post on that
        // clock can come due.
        AppDriver.waitUntil("the short-session warning", 15000, () -> {
            // the warning is posted with a delay of the main looper's clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && record.getString(R.string.record_stop_short_session_warning)
                    .equals(shadowOf(dialog).getMessage().toString());
        });
        // The negative button is the choice that leaves Record, not the one that keeps recording.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.waitUntil("Record closed", 5000, record::isFinishing);
        // Torn down only once Record is finishing, in the order the system would use.
        controller.pause().stop().destroy();
    }

    @Test
    public void mainListsPairedDevicesUnderTheirAliases() {
        pair("NZ-1001", ADDRESS, 75);
        // This second address has no alias on the backend, so it is listed under its Bluetooth
        // name.
        pair("ECG-77", "00:80:25:0A:1B:77", 75);

        Main main = AppDriver.startLoggedIn("coach@example.com", "coach-pass1");

        List<String> names = devices(main);
        assertEquals(2, names.size());
        assertTrue(names.toString(), names.contains("Belt red"));
        assertTrue(names.toString(), names.contains("ECG-77"));
    }

    @Test
    public void fatigueSessionRecordsToTheEndSavesAndUploads() {
        EcgDeviceStandIn device = pair("NZ-1001", ADDRESS, 75);
        Main main = AppDriver.startLoggedIn("anna@example.com", "anna-pass1");
        // Same address as in the coach test, but a different alias, so aliases are looked up per
        // account.
        assertEquals("[My belt]", devices(main).toString());
        // offline, the recording waits on the phone until the network is back
        AppDriver.setOnline(false);

        ActivityController<Record> controller = startRecord(main);
        Record record = controller.get();
        // "75" is the rate given at pairing; seeing it means samples are flowing from the device.
        AppDriver.waitUntil("BPM", 15000, () -> "75".equals(text(record, R.id.txt_bpm)));

        // No stop is issued: Record starting another activity marks the end of the session by its
        // own time.
        AppDriver.waitUntil("the session's end", 90000, () -> shadowOf(record).peekNextStartedActivity() != null);
        List<String> commands = device.commands();
        // At the natural end the last command equals the one sent by an early stop when
        // turn_off_device is unset.
        assertEquals("wbaoms", commands.get(commands.size() - 1));
        Result result = AppDriver.follow(record, Result.class).get();
        // While offline, Result reports that there is no internet instead of showing figures.
        assertEquals(result.getString(R.string.result_info_no_internet), text(result, R.id.txt_result_info));
        NeuroZoidDatabase db = new NeuroZoidDatabase(result);
        // Saving runs asynchronously, so the row is awaited rather than read at once.
        AppDriver.waitUntil("the saved session", 10000, () -> db.loadEcgSessions(false).size() == 1);
        File file = new File(db.loadEcgSessions(false).get(0).getDataFileName());
        // about a minute at 100 Hz: 240 packets of 25 samples, each with a 4-byte header and 50 ECG bytes
        assertTrue(file.length() + " bytes", file.length() >= 230 * 54);

        AppDriver.setOnline(true);
        AppDriver.waitUntil("the upload's figures", 30000,
                () -> result.findViewById(R.id.layout_upload_results).getVisibility() == View.VISIBLE);
        // the backend computed them from the RR intervals and signal of the uploaded file
        assertEquals(75.0, Double.parseDouble(text(result, R.id.txt_hr).replace(',', '.')), 1.0);
        // Commas are swapped for dots because the figures may be formatted with a comma as the
        // decimal separator.
        assertEquals(100.0, Double.parseDouble(text(result, R.id.txt_ecg_quality).replace(',', '.')), 0.1);
        // the row goes after the figures are sent
        AppDriver.waitUntil("the uploaded session deleted", 5000, () -> db.loadEcgSessions(false).isEmpty());
        controller.pause().stop().destroy();
    }

    @Test
    public void stopSendsStopCommandOrTurnsTheDeviceOff() {
        // 120 bpm differs from the default 75, so the shown rate is known to come from this
        // device.
        EcgDeviceStandIn device = pair("NZ-1001", ADDRESS, 120);
        Main main = AppDriver.startLoggedIn("coach@example.com", "coach-pass1");

        ActivityController<Record> first = startRecord(main);
        AppDriver.waitUntil("BPM", 15000, () -> "120".equals(text(first.get(), R.id.txt_bpm)));
        stopEarly(first);
        assertEquals("wbaoms", device.commands().get(device.commands().size() - 1));

        // With this preference set, the last command sent at stop changes; the same device and
        // Main are reused for a second session.
        AppDriver.setPref("turn_off_device", true);
        ActivityController<Record> second = startRecord(main);
        AppDriver.waitUntil("BPM", 20000, () -> "120".equals(text(second.get(), R.id.txt_bpm)));
        stopEarly(second);
        assertEquals("wbaom0", device.commands().get(device.commands().size() - 1));
    }

    @Test
    public void lostDeviceOffersToSaveWhatWasRecorded() {
        EcgDeviceStandIn device = pair("NZ-1001", ADDRESS, 75);
        Main main = AppDriver.startLoggedIn("coach@example.com", "coach-pass1");
        AppDriver.setOnline(false);
        ActivityController<Record> controller = startRecord(main);
        Record record = controller.get();
        AppDriver.waitUntil("BPM", 15000, () -> "75".equals(text(record, R.id.txt_bpm)));

        // After this, Record must notice the lost link by itself and ask whether to keep the data.
        device.stop(); // switched off: the link drops
        AppDriver.waitUntil("the save question", 30000, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && record.getString(R.string.record_stop_save_confirm)
                    .equals(shadowOf(dialog).getMessage().toString());
        });
        // The positive button saves; one saved row is then expected before Result is followed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NeuroZoidDatabase db = new NeuroZoidDatabase(record);
        AppDriver.waitUntil("the saved session", 10000, () -> db.loadEcgSessions(false).size() == 1);
        AppDriver.follow(record, Result.class);
        controller.pause().stop().destroy();
    }

    @Test
    public void bluetoothOffIsReportedAndRecordCanBeLeft() {
        pair("NZ-2001", ADDRESS, 75);
        Main main = AppDriver.startLoggedIn("guest@example.com", "guest-pass1");
        // the guest's backend has no alias for it
        assertEquals("[NZ-2001]", devices(main).toString());

        // The adapter is disabled before Record starts, so the session task fails at connection
        // time.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<Record> controller = startRecord(main);
        Record record = controller.get();
        // The failure is checked through the log under the tag "easishare", where the message text
        // is written.
        AppDriver.waitUntil("the error report", 15000, () -> ShadowLog.getLogsForTag("easishare").stream()
                .anyMatch(log -> log.msg.contains("Bluetooth adapter is OFF now, please turn it ON and try again.")));

        // Stopping without a recording still closes Record; it is awaited before teardown.
        AppDriver.stopSession(record);
        AppDriver.waitUntil("Record closed", 5000, record::isFinishing);
        controller.pause().stop().destroy();
    }
}
