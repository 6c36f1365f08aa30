/*
 * Checks the simulator settings path. From SettingsMain with developer options on, the test opens
 * SettingsSimulator, switches the simulator on, and picks its data file in FileBrowser; the chosen
 * path comes back into the pref and its summary. A second test opens FileBrowser after the
 * external storage directory has been removed. Helpers idle the main looper so fragments and
 * clicks settle, and read FileBrowser's rows by file name.
 */
package com.lorvidex.neurozoid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorvidex.neurozoid.AppDriver;
import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.data.DirItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ecgdevice.EcgDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsSimulatorTest {

    private static PreferenceFragment fragment(Activity a) {
        // Idles first, so a newly set-up activity has its fragment attached before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Preference click(Activity a, int key) {
        ListView list = fragment(a).getView().findViewById(android.R.id.list);
        Preference p = fragment(a).findPreference(a.getString(key));
        // Clicks every row holding p. If p is not shown, nothing is clicked, and p is still
        // returned, possibly null.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == p) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return p;
    }

    private static List<String> rows(FileBrowser browser) {
        List<String> names = new ArrayList<>();
        ListAdapter rows = browser.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) names.add(((DirItem) rows.getItem(i)).fileName);
        return names;
    }

    private static void open(FileBrowser browser, String name) {
        ListView list = browser.getListView();
        // Clicks the row view built for name; the name must be among the rows.
        list.getAdapter().getView(rows(browser).indexOf(name), null, list).performClick();
    }

    @Test
    public void simulatorIsSwitchedOnAndItsDataFilePickedInTheFileBrowser() throws Exception {
        Robolectric.buildActivity(Main.class).setup(); // the release build type, as the app starts
        File storage = Environment.getExternalStorageDirectory();
        assertTrue(new File(storage, "sim").mkdirs());
        File data = EcgDeviceStandIn.writeSimulatorFile(new File(storage, "sim/ecg.dat"), 60, 1);
        // A folder and a plain file are placed beside "sim" to check how the listing is ordered.
        assertTrue(new File(storage, "Zeta").mkdir() && new File(storage, "notes.txt").createNewFile());
        // The simulator entry is a developer option: shown after five long clicks on the version
        // (SettingsMainTest), which stays so on later visits.
        AppDriver.setPref(SettingsMain.PREF_ENABLE_DEV_OPTIONS_VISIBLE, true);
        SettingsMain settings = Robolectric.buildActivity(SettingsMain.class).setup().get();
        click(settings, R.string.pref_key_simulator_screen);
        ActivityController<SettingsSimulator> simulator = AppDriver.follow(settings, SettingsSimulator.class);

        click(simulator.get(), R.string.pref_key_simulator_on);
        assertTrue(SettingsMain.getSimulatorEnabled(simulator.get()));

        Preference dataFile = click(simulator.get(), R.string.pref_key_simulator_data);
        assertEquals(simulator.get().getString(R.string.pref_summary_simulator_data), dataFile.getSummary());
        ActivityController<FileBrowser> browser = AppDriver.follow(simulator.get(), FileBrowser.class);
        List<String> top = rows(browser.get());
        // ".." comes first, then the folders with "Zeta" before "sim", then files.
        assertEquals(Arrays.asList("..", "Zeta", "sim", "notes.txt"), top); // folders first
        open(browser.get(), "sim");
        assertEquals(Arrays.asList("..", "ecg.dat"), rows(browser.get()));
        // ".." goes back to the same listing as before.
        open(browser.get(), "..");
        assertEquals(top, rows(browser.get()));
        open(browser.get(), "sim");
        open(browser.get(), "ecg.dat");
        // Choosing a file ends FileBrowser with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(browser.get()).getResultCode());

        // Delivers the chosen path to SettingsSimulator, which stores it in the pref and shows it
        // as the summary.
        AppDriver.returnResult(browser, simulator.get());
        assertEquals(data.getAbsolutePath(), SettingsMain.getSimulatorDataFilePath(simulator.get()));
        assertEquals(data.getAbsolutePath(), dataFile.getSummary());
        // A fresh SettingsSimulator shows the same path, so the summary is read back from the
        // stored pref.
        SettingsSimulator again = Robolectric.buildActivity(SettingsSimulator.class).setup().get();
        assertEquals(data.getAbsolutePath(), fragment(again).findPreference(again.getString(R.string.pref_key_simulator_data)).getSummary());
    }

    @Test
    public void fileBrowserOpensWithoutExternalStorage() {
        assertTrue(Environment.getExternalStorageDirectory().delete()); // not mounted
        Intent pick = new Intent(AppDriver.context(), FileBrowser.class).putExtra("Mode", "selectFile");
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, pick).setup().get();
        // FileBrowser must stay open even when there is no storage directory to list.
        assertFalse(browser.isFinishing());
    }
}
