/*
 * Runs live sessions with the simulator reading a data file written to a temporary folder. Stress
 * (type 2) and recovery (type 3) write to the backend's websocket; the reader (type 4) watches
 * another writer. The "web_socket_lib" preference selects library "1", "2" or "3". Helpers play
 * the system's part: open starts Record and collects every countdown label, and surface fires the
 * graph's SurfaceHolder callbacks. close destroys the surface before the activity, and stop
 * answers the Confirm screen. The graph's private state is read by reflection. The SessionService
 * from setUp stays in service so the reader test can run a writer task of its own against it.
 */
package com.lorvidex.neurozoid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvidex.neurozoid.AppDriver;
import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.callback.SessionTaskCallback;
import com.lorvidex.neurozoid.data.LiveStream;
import com.lorvidex.neurozoid.data.SessionTaskData;
import com.lorvidex.neurozoid.draw.CvtDrawThread;
import com.lorvidex.neurozoid.draw.DrawThread;
import com.lorvidex.neurozoid.service.SessionService;
import com.lorvidex.neurozoid.task.SessionTask_NzDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ecgdevice.EcgDeviceStandIn;
import stubs.backend.BackendServer;

/** Live sessions (stress 2, recovery 3) and the reader (4) against the backend stand-in's websocket. */
@RunWith(RobolectricTestRunner.class)
public class LiveSessionTest {
    /**
     * Holds the simulator data file; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SessionService service;
    /**
     * Every text the countdown label took since the last open; open clears it.
     */
    private final List<String> labels = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppDriver.startBackend();
        AppDriver.setPref("simulator_on", true);
        // A fresh simulator file for every test, written with the figures 75 and 90; the reader
        // test expects a heart rate near 75.
        AppDriver.setPref(SettingsMain.PREF_SIMULATOR_DATA_FILE, EcgDeviceStandIn.writeSimulatorFile(tmp.newFile(), 75, 90).getPath());
        service = AppDriver.hostSessionService();
    }

    @After
    public void tearDown() throws Exception {
        // the app's tasks (sessions, saving, upload) end before the next test, also after a failure
        AppDriver.destroySessionService();
        BackendServer.stop();
    }

    /** Starts Record from Main, keeping every label it shows while it waits for the session. */
    private ActivityController<Record> open(Main main, int sessionType, String lib) {
        AppDriver.setPref("web_socket_lib", lib);
        // Zero clears the stored end time of any earlier session before each Record is started.
        SettingsMain.setLastSessionEndTime(main, 0);
        ActivityController<Record> controller = AppDriver.startRecord(main, sessionType);
        // Cleared before the listener is added, so labels from an earlier Record in the same test
        // are dropped.
        labels.clear();
        ((TextView) controller.get().findViewById(R.id.txt_countdown_label)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { labels.add(s.toString()); }
        });
        // AppDriver.startRecord leaves Record created but not started. The watcher is therefore in
        // place before start and resume, and it catches the labels shown while Record connects.
        return controller.start().resume().visible();
    }

    /** Plays the system for a Record that finished or went under Result: its surface goes, then the activity. */
    private static void close(ActivityController<Record> controller) {
        // The surface goes first, as on a real device, so Record's callbacks see surfaceDestroyed
        // before the activity's own teardown.
        surface(controller.get(), false);
        controller.pause().stop().destroy();
    }

    /** Plays the system: the graph's surface is created (or destroyed) for the callbacks Record registered. */
    private static void surface(Record record, boolean created) {
        SurfaceView view = (SurfaceView) record.findViewById(R.id.surface_diagram);
        // Every callback Record registered gets the same event, in registration order, with the
        // view's own holder.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (created) callback.surfaceCreated(view.getHolder());
            else callback.surfaceDestroyed(view.getHolder());
        }
    }

    private static String text(Record record, int id) {
        return ((TextView) record.findViewById(id)).getText().toString();
    }

    private static boolean shown(Record record, int id) {
        return record.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static DrawThread graph(Record record) {
        return ReflectionHelpers.getField(record, "drawThread");
    }

    private static int samples(Record record, int subjectId) {
        Map<Integer, List<?>> data = ReflectionHelpers.getField(graph(record), "data");
        // -1 means there is no entry for the subject, which differs from an entry with 0 samples.
        // The writer's own graph uses key 0; a watched subject uses its id, 101 here.
        return data.containsKey(subjectId) ? data.get(subjectId).size() : -1;
    }

    /** Stop, confirmed on the Confirm screen, which must ask the given question. */
    private static void stop(Record record, int question) {
        record.btnStop_Click(null);
        // getNextStartedActivity consumes the Confirm intent, so a later peek in resultInfo sees
        // only what Record starts afterwards.
        Intent confirm = shadowOf(record).getNextStartedActivity();
        assertEquals(question, confirm.getIntExtra(Record.REQUEST_CONFIRM_MSG_PARAM, 0));
        // RESULT_CODE_YES answers the question as if the user had confirmed.
        shadowOf(record).receiveResult(confirm, Record.RESULT_CODE_YES, null);
    }

    private static String resultInfo(Record record, long timeoutMs) {
        // Record starting any activity is taken as the move to Result, which follow then builds
        // and returns.
        AppDriver.waitUntil("Result", timeoutMs, () -> shadowOf(record).peekNextStartedActivity() != null);
        Result result = AppDriver.follow(record, Result.class).get();
        return ((TextView) result.findViewById(R.id.txt_result_info)).getText().toString();
    }

    @Test
    public void stressWriterShowsLiveFiguresAndStops() {
        Main main = AppDriver.startLoggedIn("coach@example.com", "coach-pass1");
        ActivityController<Record> controller = open(main, 2, "1");
        Record record = controller.get();

        // Until a figure arrives the field holds non-numeric text; matching digits only waits for
        // the first real value.
        AppDriver.waitUntil("live stress", 20000, () -> text(record, R.id.txt_live_data_stress).matches("\\d+"));
        assertTrue(labels.contains(record.getString(R.string.record_connecting_server_txt)));
        int stress = Integer.parseInt(text(record, R.id.txt_live_data_stress));
        // Stress is expected on a 1 to 100 scale.
        assertTrue(stress >= 1 && stress <= 100);
        assertTrue(Float.parseFloat(text(record, R.id.txt_live_data_cvt)) > 0);
        AppDriver.waitUntil("heart rate", 10000, () -> text(record, R.id.txt_live_data_hr).matches("\\d+"));
        assertTrue(shown(record, R.id.layout_live_data_stress) && !shown(record, R.id.layout_live_data_cvt));
        // The graph is checked only after the surface is reported as created.
        surface(record, true);
        assertTrue(graph(record) instanceof CvtDrawThread);
        assertEquals(record.getResources().getColor(R.color.graph_stress), (int) graph(record).getColors().get(0));
        AppDriver.waitUntil("graph", 10000, () -> samples(record, 0) > 0);

        // Each click swaps the stress and cvt panels; the button then names the view it would go
        // back to.
        record.btnChangeView_Click(null);
        assertTrue(shown(record, R.id.layout_live_data_cvt) && !shown(record, R.id.layout_live_data_stress));
        assertEquals(record.getString(R.string.button_record_view_stress), text(record, R.id.btn_change_view));
        record.btnChangeView_Click(null);
        assertTrue(shown(record, R.id.layout_live_data_stress));

        stop(record, R.string.confirm_msg_stop);
        assertEquals(record.getString(R.string.result_info_stress), resultInfo(record, 15000));
        close(controller);
    }

    @Test
    public void recoveryEndsAtItsTimeSetting() {
        // Recovery length is taken from its own setting, so the session can end without a stop.
        AppDriver.setPref("session_time_recovery", "1");
        Main main = AppDriver.startLoggedIn("coach@example.com", "coach-pass1");
        ActivityController<Record> controller = open(main, 3, "3");
        Record record = controller.get();

        AppDriver.waitUntil("live cvt", 20000, () -> text(record, R.id.txt_live_data_cvt).matches("[\\d.,]+"));
        assertTrue(shown(record, R.id.layout_live_data_cvt) && !shown(record, R.id.layout_live_data_stress));
        surface(record, true);
        assertEquals(record.getResources().getColor(R.color.graph_recovery), (int) graph(record).getColors().get(0));
        assertEquals(DrawThread.MODE_CVT, graph(record).getMode());
        AppDriver.waitUntil("graph", 10000, () -> samples(record, 0) > 0);

        // No stop is sent: Result appears once the recovery time runs out, hence the 75 s wait.
        assertEquals(record.getString(R.string.result_info_recovery), resultInfo(record, 75000));
        close(controller);
    }

    /** Opens the select-streams dialog (ReaderLiveStreamsLoader) once GetAvailableStreams has answered. */
    private static AlertDialog streamsDialog(Record reader) {
        // The dialog shown before the click is kept so the wait can tell a new dialog from an old
        // one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        reader.btnSelStreams_Click(null);
        AppDriver.waitUntil("streams dialog", 10000, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // A ProgressDialog shows while the streams are fetched; only a non-progress dialog
            // that is showing counts as the answer.
            return d != before && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Ticks or unticks the only stream listed, confirms, and waits for the legend to follow. */
    private static void toggleStream(Record reader, int legendSize) {
        AlertDialog dialog = streamsDialog(reader);
        assertEquals("Anna Berg", dialog.getListView().getAdapter().getItem(0).toString());
        // clickOnItem toggles the single entry, so the same call ticks or unticks it.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // legendSize is 1 after ticking and 0 after unticking.
        AppDriver.waitUntil("legend", 5000, () -> legend(reader).getCount() == legendSize);
    }

    private static GridView legend(Record reader) {
        return (GridView) reader.findViewById(R.id.grid_view_legend);
    }

    @Test
    public void readerWatchesAWriterWithEachLibrary() {
        Main main = AppDriver.startLoggedIn("coach@example.com", "coach-pass1");
        // One Main serves all three libraries; each pass opens and closes its own Record.
        for (int lib = 1; lib <= 3; lib++) {
            ActivityController<Record> controller = open(main, 4, String.valueOf(lib));
            Record reader = controller.get();
            AppDriver.waitUntil("reading", 10000, () -> shown(reader, R.id.surface_diagram));
            assertTrue(labels.contains(reader.getString(R.string.record_connecting_server_txt)));
            surface(reader, true);
            // Only in the first pass is the empty-list message checked.
            if (lib == 1) {
                AlertDialog none = streamsDialog(reader);
                assertEquals(reader.getString(R.string.main_no_live_streams_avail), shadowOf(none).getMessage().toString());
                none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }

            // Anna Berg's (101) stress session meanwhile: a second session task, as the service makes it
            // from what Record gets from Main
            ((Spinner) main.findViewById(R.id.spn_session_type)).setSelection(1);
            main.btnStart_Click(null);
            // The extras Main put in Record's intent are reused so the writer task runs the stress
            // session Record would have run.
            Bundle extras = shadowOf(main).getNextStartedActivity().getExtras();
            // Stored as an int in the extras, unlike the string preference.
            extras.putInt("web_socket_lib", lib);
            // Synchronized because the task's callbacks run off the test thread while the waits
            // poll the list.
            List<Integer> writer = Collections.synchronizedList(new ArrayList<>());
            SessionTask_NzDevice writerTask = new SessionTask_NzDevice(extras, service, new SessionTaskCallback() {
                public void sendMessageToClients(int what, int arg1, int arg2) { writer.add(what); }
                public void sendMessageToClients(int what, int arg1, Bundle data) { writer.add(what); }
                // -1 marks the task's end in the same list as the message codes.
                public void onTaskEnded(boolean success, SessionTaskData data, Exception error) { writer.add(-1); }
            });
            // The thread pool lets this task run alongside the app's own tasks instead of queuing
            // behind them on AsyncTask's serial executor.
            writerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Message code 2 from the task is taken as the writer being live before the reader
            // selects its stream.
            AppDriver.waitUntil("writer recording", 15000, () -> writer.contains(2));

            toggleStream(reader, 1);
            int[] readerColors = reader.getResources().getIntArray(R.array.reader_colors);
            // The first selected stream takes the first colour of reader_colors.
            assertEquals(readerColors[0], ((LiveStream) legend(reader).getAdapter().getItem(0)).getColor());
            // A legend row is built from the adapter to read the subject name it shows.
            View row = legend(reader).getAdapter().getView(0, null, legend(reader));
            assertEquals("Anna Berg", ((TextView) row.findViewById(R.id.txt_legend_subject_name)).getText().toString());
            // the stand-in's figures from the RR frames the writer sent: 75 bpm from the RR times
            AppDriver.waitUntil("live heart rate", 15000, () -> text(reader, R.id.txt_live_data_hr).matches("\\d+"));
            int hr = Integer.parseInt(text(reader, R.id.txt_live_data_hr));
            // A range of 70 to 80 allows for rounding around 75.
            assertTrue("heart rate " + hr, hr >= 70 && hr <= 80);
            int stress = Integer.parseInt(text(reader, R.id.txt_live_data_stress));
            assertTrue(stress >= 1 && stress <= 100);
            AppDriver.waitUntil("graph", 5000, () -> samples(reader, 101) > 0);
            toggleStream(reader, 0);
            // Unticked and ticked again, so selecting a stream a second time must bring the legend
            // back.
            toggleStream(reader, 1);

            writerTask.abort(); // close_writer: the stand-in sends liveClose
            // Both must hold: the reader's legend empties and the writer task reports its end.
            AppDriver.waitUntil("liveClose", 10000, () -> legend(reader).getCount() == 0 && writer.contains(-1));

            stop(reader, R.string.confirm_msg_stop_reading);
            assertEquals(reader.getString(R.string.result_info_reader), resultInfo(reader, 15000));
            close(controller);
        }
    }

    @Test
    public void unreachableServerStressRecordsOfflineAndReaderStops() throws Exception {
        Main main = AppDriver.startLoggedIn("coach@example.com", "coach-pass1");
        // The backend goes after login, so the token and lists exist but no session can reach the
        // server.
        BackendServer.stop();
        for (int lib = 1; lib <= 3; lib++) {
            ActivityController<Record> controller = open(main, 2, String.valueOf(lib));
            Record stress = controller.get();
            String offline = stress.getString(R.string.record_offline) + " Stress - ";
            // Offline stress recording puts record_offline plus " Stress - " at the start of the
            // title and shows a numeric bpm.
            AppDriver.waitUntil("offline recording, library " + lib, 20000, () -> text(stress, R.id.txt_titlebar).startsWith(offline)
                    && text(stress, R.id.txt_bpm).matches("\\d+"));
            // Offline, only the bpm layout is shown; the live-data layout stays hidden.
            assertTrue(shown(stress, R.id.layout_bpm) && !shown(stress, R.id.layout_live_data));
            stop(stress, R.string.confirm_msg_stop);
            AppDriver.waitUntil("stress stopped", 10000, stress::isFinishing);
            // too short to keep: left without a warning on the closing screen
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Either no dialog exists, or the latest one is not the short-session warning.
            assertTrue(dialog == null || !stress.getString(R.string.record_stop_short_session_warning).equals(String.valueOf(shadowOf(dialog).getMessage())));
            close(controller);
        }

        for (int lib = 1; lib <= 3; lib++) {
            ActivityController<Record> controller = open(main, 4, String.valueOf(lib));
            Record reader = controller.get();
            // An unreachable reader never passes the connecting label, so seeing it is enough
            // before stopping.
            AppDriver.waitUntil("connecting", 10000, () -> labels.contains(reader.getString(R.string.record_connecting_server_txt)));
            stop(reader, R.string.confirm_msg_stop_reading);
            AppDriver.waitUntil("reader stopped", 10000, reader::isFinishing);
            close(controller);
        }
    }
}
