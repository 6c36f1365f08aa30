/*
 * Hosts the simulator settings screen as a preference fragment. Clicking the data-file preference
 * opens FileBrowser for a result. The chosen file name is then saved in the default shared
 * preferences under "simulator_data_file" and shown as that preference's summary. On startup the
 * summary shows the stored path only while the simulator is enabled.
 */
package com.lorvidex.neurozoid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.lorvidex.neurozoid.R;

public class SettingsSimulator extends ActivityBase {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The fragment replaces the window's content root, so the preference list fills the whole
        // activity.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsSimulatorFragment()).commit();
    }

    /**
     * commit() writes synchronously, so the path is stored before the caller updates the summary.
     */
    private static void setSimulatorDataFilePath(Context context, String filePath) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("simulator_data_file", filePath);
        editor.commit();
    }
    
    
    
    
    public static class SettingsSimulatorFragment extends PreferenceFragment {

        /**
         * Identifies the file browser's reply in onActivityResult; other request codes are ignored
         * there.
         */
        private final int REQUEST_SELECT_FILE = 1;
        /**
         * Stays null if the preference XML has no entry for the key, which is why every use is
         * null-checked.
         */
        private PreferenceScreen prefSimulatorData = null;
      
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            setupPreferencesScreen();
        }
        
        private void setupPreferencesScreen() {
            addPreferencesFromResource(R.xml.pref_simulator);
            Resources res = getResources();
            
            // The cast assumes the key is declared as a PreferenceScreen in pref_simulator.
            this.prefSimulatorData = (PreferenceScreen) findPreference(res.getString(R.string.pref_key_simulator_data));
            SettingsMain.SettingsFragment.bindPreferenceSummaryToValue(findPreference(res.getString(R.string.pref_key_simulator_on)));
            
            if(prefSimulatorData != null) {
                prefSimulatorData.setOnPreferenceClickListener(dataFileClickListener);
            
                // If the simulator is off or no path is stored, the summary from the XML is left
                // as is.
                boolean isSimulatorOn = SettingsMain.getSimulatorEnabled(getActivity());
                if(isSimulatorOn) {
                    String filePath = SettingsMain.getSimulatorDataFilePath(getActivity());
                    if(filePath != null && !"".equals(filePath))
                        prefSimulatorData.setSummary(filePath);
                }
            }
        }
        
        /**
         * As a field initializer this runs when the fragment is constructed, so the listener
         * already exists when onCreate attaches it.
         */
        private Preference.OnPreferenceClickListener dataFileClickListener = new Preference.OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
                
                Resources res = getResources();
                // The extras ask the browser to pick a single file; the result comes back as the
                // "FileName" extra.
                Intent i = new Intent(getActivity(), FileBrowser.class);
                i.putExtra("Mode", "selectFile");
                i.putExtra("Key", Main.class.getName());
                i.putExtra("Title", res.getString(R.string.activity_file_browser_title));
                startActivityForResult(i, REQUEST_SELECT_FILE);
                
                return false;
            }
        };

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled pick or an empty file name leaves the stored path and the summary
            // unchanged.
            if(requestCode == REQUEST_SELECT_FILE) {
                if(resultCode == Activity.RESULT_OK) {
                    // This assumes the browser always returns a data Intent with RESULT_OK.
                    String fileName = data.getStringExtra("FileName");
                    if(fileName != null && !"".equals(fileName)) {
                        SettingsSimulator.setSimulatorDataFilePath(getActivity(), fileName);
                        
                        if(prefSimulatorData != null)
                            prefSimulatorData.setSummary(fileName);
                    }
                }
            }
        }
    }
        
}
