/*
 * Checks the main settings screen under Robolectric. Each test first sets up Main, which the
 * comment below says sets the release build type and the logger path, and then opens SettingsMain
 * and takes its PreferenceFragment from android.R.id.content. Helpers press list rows as a user
 * would and idle the main looper so dialogs and handlers run. pref returns null for any preference
 * the screen left out, which is how the tests see hidden options. Hidden options unlock after five
 * clicks or five long clicks on the version row and stay unlocked, so tests call open() again to
 * check a later visit.
 */
package com.lorvidex.neurozoid.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.backend.WcfHandler;
import com.lorvidex.neurozoid.util.Logger;
import com.lorvidex.neurozoid.util.ProcessException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsMainTest {
    /**
     * Both fields are replaced on each open(), and every helper acts on the latest screen.
     */
    private SettingsMain activity;
    private PreferenceFragment fragment;

    @Before
    public void startFromMain() {
        // Main reads the release build type and points the logger at external storage.
        Robolectric.buildActivity(Main.class).setup();
        open();
    }

    private void open() {
        activity = Robolectric.buildActivity(SettingsMain.class).setup().get();
        // Idles so the fragment is attached before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference pref(int key) {
        return fragment.findPreference(activity.getString(key));
    }

    private int position(ListView list, Preference p) {
        shadowOf(Looper.getMainLooper()).idle();
        // Matches the row by identity. It throws if the preference is not a row, which makes the
        // call a check that the row is shown.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == p) return i;
        }
        throw new AssertionError("not shown: " + p.getKey());
    }

    private void click(int key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        int i = position(list, pref(key));
        // Passes the row index as both position and id, then idles so the click's dialog or toast
        // is shown.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void longClick(int key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        int i = position(list, pref(key));
        // Calls the list's long-click listener directly with a freshly built row view; the looper
        // is not idled afterwards.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
    }

    private void choose(int key, int index) {
        click(key);
        // Picks the entry at this 0-based index in the dialog that the ListPreference opened.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void unlockLogOptions() {
        // Five clicks on the version row unlock the log options, as
        // fiveClicksAddLogOptionsThatStayOnNextVisit shows.
        for (int i = 0; i < 5; i++) click(R.string.pref_key_about_version);
    }

    @Test
    public void chosenSessionTimesAreWhatSessionsRead() {
        // Index 3 on both lists gives 5 minutes for fatigue and 20 for recovery, which the getters
        // and summaries must report.
        choose(R.string.pref_key_session_time, 3);
        choose(R.string.pref_key_session_time_recovery, 3);

        assertEquals(5, SettingsMain.getFatigueSessionTime(activity));
        assertEquals(20, SettingsMain.getRecoverySessionTime(activity));
        assertEquals("5 minutes", pref(R.string.pref_key_session_time).getSummary());
        assertEquals("20 minutes", pref(R.string.pref_key_session_time_recovery).getSummary());
    }

    @Test
    public void releaseBuildShowsUserServerUrlAndVersionButNoFrameRateOrFilter() {
        WcfHandler.getInstance().setUsername("ann@example.org"); // as Login does
        // The screen is opened again after the username is set, so the summary reflects it.
        open();
        assertEquals("ann@example.org", pref(R.string.pref_key_signed_in_as).getSummary());
        assertTrue(ProcessException.isReleaseBuild());
        assertNull(pref(R.string.pref_key_frame_rate));
        assertNull(pref(R.string.pref_key_high_pass_filter));
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Fails if the server URL row is not shown.
        position(list, pref(R.string.pref_key_server_url));
        assertEquals(WcfHandler.getInstance().getUrl(), pref(R.string.pref_key_server_url).getSummary());
        // the release server's host is "app", so no host follows the version
        assertEquals(ProcessException.getApplicationVersion(), pref(R.string.pref_key_about_version).getSummary());
    }

    @Test
    public void fiveClicksAddLogOptionsThatStayOnNextVisit() {
        assertNull(pref(R.string.pref_key_turn_on_log));
        // After four clicks the toast counts one click left and the options are still hidden; the
        // fifth click unlocks them, and they appear on the next open().
        for (int i = 0; i < 4; i++) click(R.string.pref_key_about_version);
        assertEquals("You have 1 clicks to open extra options.", ShadowToast.getTextOfLatestToast());
        assertNull(pref(R.string.pref_key_turn_on_log));
        click(R.string.pref_key_about_version);

        open();
        assertNotNull(pref(R.string.pref_key_turn_on_log));
        assertNotNull(pref(R.string.pref_key_log_level));
        assertNotNull(pref(R.string.pref_key_clear_data_dir));
        // The log unlock leaves the developer options hidden.
        assertNull(pref(R.string.pref_key_web_socket_lib));
    }

    @Test
    public void fiveLongClicksAddDeveloperOptionsThatStayOnNextVisit() {
        for (int i = 0; i < 4; i++) longClick(R.string.pref_key_about_version);
        assertEquals("You have 1 long clicks to open developer options.", ShadowToast.getTextOfLatestToast());
        assertNull(pref(R.string.pref_key_web_socket_lib));
        longClick(R.string.pref_key_about_version);

        open();
        ListPreference lib = (ListPreference) pref(R.string.pref_key_web_socket_lib);
        assertArrayEquals(new String[] {"AndroidAsync", "Java-WebSocket", "CodeButler"},
                new String[] {lib.getEntries()[0].toString(), lib.getEntries()[1].toString(), lib.getEntries()[2].toString()});
        // The third entry, at index 2, reads back as 3.
        choose(R.string.pref_key_web_socket_lib, 2);
        assertEquals(3, SettingsMain.getWebSocketLib(activity));
        click(R.string.pref_key_simulator_screen);
        // The simulator entry starts SettingsSimulator.
        assertEquals(SettingsSimulator.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(pref(R.string.pref_key_server_version));
    }

    @Test
    public void turningLogOnWritesTheLogFile() throws Exception {
        unlockLogOptions();
        click(R.string.pref_key_turn_on_log);
        assertTrue(SettingsMain.getEnableLog(activity));
        longClick(R.string.pref_key_about_version); // logs the long click

        File log = new File(Logger.getFullPathForExternalStorage("log.txt"));
        // Polls up to 50 times at 100 ms, about 5 s, until the log file has content.
        for (int i = 0; i < 50 && log.length() == 0; i++) Thread.sleep(100);
        assertTrue(log.length() > 0);
    }

    @Test
    public void clearDataKeepsTheLogAndDeletesTheRestOnYesOnly() throws Exception {
        File dir = new File(Logger.getFullPathForExternalStorage(""));
        dir.mkdirs();
        File log = new File(dir, "log.txt");
        File data = new File(dir, "session.dat");
        assertTrue(log.createNewFile() && data.createNewFile());
        unlockLogOptions();

        click(R.string.pref_key_clear_data_dir);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.settings_clear_data_warning),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No keeps both files.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.exists() && data.exists());

        click(R.string.pref_key_clear_data_dir);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.exists());
        assertTrue(!data.exists());
    }
}
