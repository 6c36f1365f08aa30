/*
 * Drives fatigue sessions end to end under Robolectric. A logged-in Main starts Record on a
 * simulator data file, the session service hosted by AppDriver records it, and Record then starts
 * Result, which saves the session and uploads it to the local backend. setUp turns the simulator
 * on, sets a one-minute session time, starts the backend and the service, and writes a 60 bpm file
 * and a 90 bpm file; tearDown stops the service and then the backend. start must come first in a
 * test, because confirm, dialog and result act on the Record controller it returns. Helpers catch
 * changing view texts with TextWatchers, read notifications, and count event marks in the saved
 * recording.
 */
package com.lorvidex.neurozoid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.lorvidex.neurozoid.AppDriver;
import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.data.EcgSession;
import com.lorvidex.neurozoid.data.NeuroZoidDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ecgdevice.EcgDeviceStandIn;
import stubs.backend.BackendServer;

/** Fatigue sessions (type 1) from Main on the simulator, through Record and the service to Result. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordTest.HostSurface.class)
public class RecordTest {
    /**
     * Written anew before each test into the app's files dir: slow at 60 bpm and fast at 90 bpm,
     * both with 70 as the third argument; start hands one of them to the session through the
     * data-file pref.
     */
    private File slow, fast;

    /** The host's part of a shown SurfaceView: a surface to draw on, which records the drawing. */
    @Implements(SurfaceView.class)
    public static class HostSurface extends ShadowSurfaceView {
        /**
         * A real 600x300 ARGB bitmap backs the canvas, so Record can draw on it and the test can
         * count the drawn lines through the canvas shadow's line-paint history.
         */
        final Canvas canvas = new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888));
        /**
         * Only lockCanvas is overridden, so every lock returns the same recording canvas; the
         * callback list and all other holder behaviour come from FakeSurfaceHolder.
         */
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return canvas;
            }
        };

        /**
         * Record's SurfaceView gets this holder, so any callback Record adds lands in
         * holder.getCallbacks(), where surface() can reach it.
         */
        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        /** Tells the callbacks that the surface came or went, as the host does. */
        void surface(boolean created) {
            // Loops over a copy, so a callback that adds or removes itself while it runs cannot
            // throw ConcurrentModificationException.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (created) callback.surfaceCreated(holder);
                else callback.surfaceDestroyed(holder);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        AppDriver.startBackend();
        // The session-time value "1" shows as a clock counting down from about 60 s, which is what
        // the 55, 28 and 00:xx checks below rely on.
        AppDriver.setPref("simulator_on", true);
        AppDriver.setPref("session_time", "1");
        AppDriver.hostSessionService();
        File dir = AppDriver.context().getFilesDir();
        // Both files are written before any session starts; start later picks one of them for each
        // run.
        slow = EcgDeviceStandIn.writeSimulatorFile(new File(dir, "ecg60.dat"), 60, 70);
        fast = EcgDeviceStandIn.writeSimulatorFile(new File(dir, "ecg90.dat"), 90, 70);
    }

    @After
    public void tearDown() throws Exception {
        AppDriver.destroySessionService();
        BackendServer.stop();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Every text the view shows from now on. */
    private static List<String> texts(Activity a, int id) {
        // Catches only changes made after this call, so it must be set up before the view is
        // updated; each onTextChanged adds the whole new text.
        List<String> seen = new ArrayList<>();
        ((TextView) a.findViewById(id)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                seen.add(s.toString());
            }
            public void afterTextChanged(Editable s) {}
        });
        return seen;
    }

    private static List<String> notifications() {
        NotificationManager nm = (NotificationManager) AppDriver.context().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Each notice becomes "title: text"; a missing extra prints as "null" through string
            // concatenation. notified and result compare against this form.
            titles.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return titles;
    }

    private static boolean notified(String prefix) {
        // Matches a prefix, so a notice whose text keeps changing can be checked by its fixed
        // start.
        for (String n : notifications()) if (n.startsWith(prefix)) return true;
        return false;
    }

    private static List<EcgSession> savedSessions() {
        // A session row stays in the database until its upload succeeds, so an empty list here is
        // how the tests tell that a session was uploaded.
        return new NeuroZoidDatabase(AppDriver.context()).loadEcgSessions(false);
    }

    /** Seconds left on Record's clock. */
    private static int remaining(Record r) {
        String t = text(r, R.id.txt_time_remaining);
        // Reads mm:ss: "00:47" gives 0*60+47 = 47. Any text without a colon, before the clock
        // starts, gives 99, which is above any real remainder, so a wait on remaining < 99 means
        // the clock is running.
        return t.contains(":") ? Integer.parseInt(t.substring(0, 2)) * 60 + Integer.parseInt(t.substring(3)) : 99;
    }

    /** Starts a session from Main on the data file and waits until it records. */
    private ActivityController<Record> start(Main main, File data) {
        // The pref is set before the click, so the session that the click starts uses this file.
        AppDriver.setPref(SettingsMain.PREF_SIMULATOR_DATA_FILE, data.getAbsolutePath());
        // Record's intent is not launched by Robolectric; it is taken from Main's shadow just
        // below.
        main.btnStart_Click(null);
        // created first so that its labels are watched before the service connects
        ActivityController<Record> rc = Robolectric.buildActivity(Record.class, shadowOf(main).getNextStartedActivity()).create();
        Record r = rc.get();
        // Collects every countdown label from here on, which the order check below relies on.
        List<String> labels = texts(r, R.id.txt_countdown_label);
        // Takes the rest of the lifecycle in the usual order, so the service connection and the
        // countdown begin only after the watcher is in place.
        rc.start().postCreate(null).resume().visible();
        // Recording is under way once the countdown layout is gone and the clock shows mm:ss.
        AppDriver.waitUntil("recording", 15000, () -> visibility(r, R.id.layout_countdown) == View.GONE && remaining(r) < 99);
        int connecting = labels.indexOf(r.getString(R.string.record_connecting_txt));
        // The connecting label must come before the calibrating one. If calibrating never appears,
        // indexOf returns -1 and the check fails.
        assertTrue(labels.toString(), connecting >= 0 && connecting < labels.indexOf(r.getString(R.string.record_calibrating_txt)));
        assertTrue(r.findViewById(R.id.btn_restart).isEnabled());
        assertEquals(View.GONE, visibility(r, R.id.txt_frame_rate)); // release build
        assertEquals(View.GONE, visibility(r, R.id.btn_change_view)); // offline session
        // The title bar starts with the offline marker followed by " Fatigue - ", because these
        // sessions run on the simulator.
        assertTrue(text(r, R.id.txt_titlebar).startsWith(r.getString(R.string.record_offline) + " Fatigue - "));
        return rc;
    }

    /** Answers the Confirm that Record opened last and checks its question. */
    private static void confirm(ActivityController<Record> rc, int question, boolean yes) {
        // follow builds the Confirm that Record started, so the question text can be read and
        // answered.
        ActivityController<Confirm> cc = AppDriver.follow(rc.get(), Confirm.class);
        assertEquals(rc.get().getString(question), text(cc.get(), R.id.txt_confirm_message));
        if (yes) cc.get().btnYes_Click(null);
        else cc.get().btnNo_Click(null);
        // Hands Confirm's result back to Record, which acts on Yes or No only at this point.
        AppDriver.returnResult(cc, rc.get());
    }

    private static AlertDialog dialog(Activity owner, int message) {
        // The dialog appears some time after the Confirm answer, so this polls until the latest
        // AlertDialog carries exactly this message; String.valueOf turns the CharSequence into
        // text for the comparison.
        AppDriver.waitUntil(owner.getString(message), 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && owner.getString(message).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Opens the Result that Record started, the network being off: checks the saved session, then
     * brings the network back for the upload.
     */
    private static ActivityController<Result> result(ActivityController<Record> rc, int events) throws Exception {
        // Record starts Result on its own when the session ends. It is then paused and stopped, as
        // the system would do when Result comes to the front.
        AppDriver.waitUntil("Result", 5000, () -> shadowOf(rc.get()).peekNextStartedActivity() != null);
        rc.pause().stop();
        ActivityController<Result> res = AppDriver.follow(rc.get(), Result.class);
        Result r = res.get();
        // The callers turn the network off before the session ends, so Result has to report that
        // there is no internet.
        assertEquals(r.getString(R.string.result_info_no_internet), text(r, R.id.txt_result_info));
        // The "Upload failed: " notice shows that the upload was put off while offline.
        AppDriver.waitUntil("upload put off", 15000, () -> notified("Upload failed: "));
        List<EcgSession> saved = savedSessions();
        // The single row and its recording file stay in place until the upload succeeds.
        assertEquals(1, saved.size());
        File recording = new File(saved.get(0).getDataFileName());
        // The recording must be longer than 30*4*60 = 7200 bytes.
        assertTrue(recording.length() > 30 * 4 * 60);
        assertEquals(events, events(recording));

        AppDriver.setOnline(true);
        // The upload has finished when the row is gone and Result shows either the figures or the
        // fatigue no-view text.
        AppDriver.waitUntil("upload", 15000, () -> savedSessions().isEmpty() && (visibility(r, R.id.layout_upload_results) == View.VISIBLE
                || text(r, R.id.txt_result_info).equals(r.getString(R.string.result_info_fatigue_no_view))));
        // the upload deletes the file and closes its notice after the row
        AppDriver.waitUntil("recording deleted", 5000, () -> !recording.exists());
        // At the end only the service's notice is left: the app name as title and an empty text.
        AppDriver.waitUntil("only the service's notice", 5000, () -> notifications().equals(Arrays.asList(r.getString(R.string.app_name) + ": ")));
        return res;
    }

    /** Event marks in a recording: records of flag, number, 50 ECG bytes unless flag 0x10, 6 RR bytes with flag 0x01. */
    private static int events(File recording) throws Exception {
        byte[] b = Files.readAllBytes(recording.toPath());
        int n = 0;
        // The step length is 4 header bytes, plus 50 unless flag bit 0x10 is set, plus 6 if bit
        // 0x01 is set. For example, flag 0x21 gives 60 bytes and is counted, and flag 0x10 gives 4
        // bytes.
        for (int i = 0; i < b.length; i += 4 + ((b[i] & 0x10) == 0 ? 50 : 0) + ((b[i] & 0x01) != 0 ? 6 : 0)) {
            // Flag bit 0x20 marks an event.
            if ((b[i] & 0x20) != 0) n++;
        }
        return n;
    }

    private static String[] figures(Result r) {
        assertEquals(View.VISIBLE, visibility(r, R.id.layout_upload_results));
        // The order is cardiac reserve, CVT, HR and ECG quality; the tests read index 2 for HR and
        // index 3 for quality.
        return new String[] {text(r, R.id.txt_cardiac_reserve), text(r, R.id.txt_cvt), text(r, R.id.txt_hr), text(r, R.id.txt_ecg_quality)};
    }

    private static void assertBpmNear(int bpm, List<String> shown) {
        // Needs more than five readings, and each reading except the "-" placeholder must lie
        // within 4 of bpm: for 60, a reading of 56 passes and 55 fails.
        assertTrue(shown.toString(), shown.size() > 5);
        for (String s : shown) {
            if (!s.equals("-")) assertTrue(shown.toString(), Math.abs(Integer.parseInt(s) - bpm) <= 4);
        }
    }

    @Test
    public void sessionEndsAtTheFatigueTimeOrOnStopAndResultShowsTheUploadedFigures() throws Exception {
        Main main = AppDriver.startLoggedIn("coach@example.com", "coach-pass1");

        // 60 bpm, to the end
        ActivityController<Record> rc = start(main, slow);
        Record record = rc.get();
        // Both watchers are added right after start, so they see every reading taken during the
        // session.
        List<String> bpm = texts(record, R.id.txt_bpm);
        List<String> time = texts(record, R.id.txt_time_remaining);
        assertEquals(View.VISIBLE, visibility(record, R.id.btn_event)); // canMark
        AppDriver.waitUntil("bpm", 5000, () -> !bpm.isEmpty());
        // Sets one event mark, which result(rc, 1) later finds in the saved recording.
        record.btnEvent_Click(null);
        HostSurface surface = (HostSurface) org.robolectric.shadow.api.Shadow.extract(record.findViewById(R.id.surface_diagram));
        // Once the surface is announced, Record's callback starts drawing; more than 100 drawn
        // lines count as the ECG trace.
        surface.surface(true);
        AppDriver.waitUntil("ECG drawn", 5000, () -> shadowOf(surface.canvas).getLinePaintHistoryCount() > 100);
        surface.surface(false);
        // While recording, a notice is up whose text starts with "Remaining: 0".
        assertTrue(notifications().toString(), notified("Recording Anna Berg: Remaining: 0"));
        // The network goes off before the end, so Result takes the offline path that result()
        // expects.
        AppDriver.setOnline(false);
        // Allows 70 s for a session of about a minute.
        AppDriver.waitUntil("session end", 70000, () -> shadowOf(record).peekNextStartedActivity() != null);
        assertBpmNear(60, bpm);
        // The clock counted down: 00:30 was shown, and 00:50 came before 00:10.
        assertTrue(time.toString(), time.contains("00:30") && time.indexOf("00:50") < time.indexOf("00:10"));
        // The recording notice is gone once the session has ended.
        assertFalse(notified("Recording"));
        ActivityController<Result> res = result(rc, 1);
        String[] first = figures(res.get());
        assertEquals(60, Double.parseDouble(first[2]), 3);
        // The uploaded heart rate must be within 3 of the file's 60 bpm.
        assertEquals("100.0", first[3]); // no weak or missing packets

        // New Session returns through Record to Main, which stays open for the next run.
        res.get().btnNewSession_Click(null);
        AppDriver.returnResult(res, record);
        AppDriver.returnResult(rc, main);
        assertFalse(main.isFinishing());

        // 90 bpm, stopped after half a minute: No carries on, Yes stops and the session is saved
        rc = start(main, fast);
        Record second = rc.get();
        List<String> bpm2 = texts(second, R.id.txt_bpm);
        second.btnStop_Click(null);
        // Answering No to the stop question keeps the session recording.
        confirm(rc, R.string.confirm_msg_stop, false);
        // A remainder under 28 s means more than half a minute has been recorded.
        AppDriver.waitUntil("half a minute", 40000, () -> remaining(second) < 28);
        assertBpmNear(90, bpm2);
        second.btnStop_Click(null);
        confirm(rc, R.string.confirm_msg_stop, true);
        // Answering Yes to the save question saves the session. The network is back on since
        // result(), so the upload happens right away.
        dialog(second, R.string.record_stop_save_confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // online: uploaded, and its row deleted, before Result connects to the service
        AppDriver.waitUntil("Result", 5000, () -> shadowOf(second).peekNextStartedActivity() != null);
        // The second upload reaches the backend and its row is deleted before Result is followed.
        AppDriver.waitUntil("second upload", 20000, () -> BackendServer.uploads().size() == 2 && savedSessions().isEmpty());
        rc.pause().stop();
        res = AppDriver.follow(second, Result.class);
        Result shown = res.get();
        AppDriver.waitUntil("figures", 5000, () -> visibility(shown, R.id.layout_upload_results) == View.VISIBLE);
        String[] other = figures(shown);
        assertEquals(90, Double.parseDouble(other[2]), 3);
        // The two sessions must not produce the same figures.
        assertNotEquals(Arrays.toString(first), Arrays.toString(other));

        // Close App goes back through Record and finishes Main.
        res.get().btnCloseApp_Click(null);
        AppDriver.returnResult(res, second);
        AppDriver.returnResult(rc, main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void restartStartsOverAndStoppedDataIsClearedOnNo() throws Exception {
        Main main = AppDriver.startLoggedIn("guest@example.com", "guest-pass1");
        ActivityController<Record> rc = start(main, slow);
        Record record = rc.get();
        assertEquals(View.GONE, visibility(record, R.id.btn_event)); // guest may not mark
        // Watched before Restart, so this list holds only the countdown that follows the restart.
        List<String> countdown = texts(record, R.id.txt_countdown_value);
        // A remainder under 55 s means about 5 s have been recorded before the restart.
        AppDriver.waitUntil("5 s", 10000, () -> remaining(record) < 55);

        record.btnRestart_Click(null);
        confirm(rc, R.string.confirm_msg_restart, true);
        AppDriver.waitUntil("countdown", 10000, () -> visibility(record, R.id.layout_countdown) == View.VISIBLE);
        // Recording has started over when the countdown has ended again and the clock is back at
        // 55 s or more.
        AppDriver.waitUntil("recording again", 20000, () -> visibility(record, R.id.layout_countdown) == View.GONE
                && remaining(record) >= 55 && remaining(record) < 99);
        // A full countdown from 5 down to 1, shown exactly once.
        assertEquals(Arrays.asList("5", "4", "3", "2", "1"), countdown);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // only "Stopping…" was shown
        assertFalse(record.isFinishing());

        // Records for half a minute, so that stopping brings the save question rather than the
        // short-session warning.
        AppDriver.waitUntil("half a minute", 40000, () -> remaining(record) < 28);
        record.btnStop_Click(null);
        confirm(rc, R.string.confirm_msg_stop, true);
        // Answering No to saving discards the data: Record finishes and no row is left.
        dialog(record, R.string.record_stop_save_confirm).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.waitUntil("Record gone", 5000, record::isFinishing);
        AppDriver.returnResult(rc, main);
        assertFalse(main.isFinishing());
        assertTrue(savedSessions().isEmpty());
    }

    @Test
    public void shortSessionIsClearedAndResultOnlyTellsTheUploadWithoutViewResults() throws Exception {
        Main main = AppDriver.startLoggedIn("guest@example.com", "guest-pass1");
        ActivityController<Record> rc = start(main, slow);
        Record record = rc.get();
        // Stopping right after recording begins brings the short-session warning instead of the
        // save question.
        record.btnStop_Click(null);
        confirm(rc, R.string.confirm_msg_stop, true);
        // Answering No to the warning clears the short session, so nothing is saved.
        dialog(record, R.string.record_stop_short_session_warning).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.waitUntil("Record gone", 5000, record::isFinishing);
        AppDriver.returnResult(rc, main);
        assertTrue(savedSessions().isEmpty());

        rc = start(main, fast);
        Record second = rc.get();
        AppDriver.waitUntil("half a minute", 40000, () -> remaining(second) < 28);
        second.btnStop_Click(null);
        confirm(rc, R.string.confirm_msg_stop, true);
        AlertDialog save = dialog(second, R.string.record_stop_save_confirm);
        // The network goes off after the save question appears but before Yes, so Result starts
        // offline, as result() requires.
        AppDriver.setOnline(false);
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // No events are expected, because this account cannot mark.
        Result result = result(rc, 0).get();
        // For this account Result only reports the upload, and the figures stay hidden.
        assertEquals(result.getString(R.string.result_info_fatigue_no_view), text(result, R.id.txt_result_info));
        assertEquals(View.GONE, visibility(result, R.id.layout_upload_results));
    }
}
