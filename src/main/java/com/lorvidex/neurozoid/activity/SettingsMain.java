package com.lorvidex.neurozoid.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.backend.WcfHandler;
import com.lorvidex.neurozoid.backend.result.Functions;
import com.lorvidex.neurozoid.util.Logger;
import com.lorvidex.neurozoid.util.ProcessException;
import com.google.gson.Gson;

import java.io.File;
import java.util.Date;

/**
 * Settings activity class.
 */
public class SettingsMain extends ActivityBase {
    
    /**
     * Preference name for pause session end time.
     */
    public static final String PREF_LAST_SESSION_END_TIME = "last_session_end_time";
    
    /**
     * Preference name for functions supported by server.
     */
    public static final String PREF_FUNCTIONS_SUPPORTED = "functions_supported"; 
    
    /**
     * Full ECG data option value.
     */
    public static final int DATA_FULL_ECG = 0;
    
    /**
     * Only RR intervals option value.
     */
    public static final int DATA_RR_INTERVALS = 1;
    
    /**
     * Full ECG and RR intervals option value.
     */
    public static final int DATA_FULL_ECG_AND_RR_INTERVALS = 2;
    
    /**
     * Preference name for turn on log visible state.
     */
    public static final String PREF_ENABLE_LOG_VISIBLE = "turn_on_log_visible"; 
    
    /**
     * Preference name for turn on developer options visible state.
     */
    public static final String PREF_ENABLE_DEV_OPTIONS_VISIBLE = "turn_on_dev_options_visible";
    
    /**
     * Preference name for simulator data file.
     */
    public static final String PREF_SIMULATOR_DATA_FILE = "simulator_data_file"; 
    
    /**
     * Fragment showing the application preferences.
     */
    public static class SettingsFragment extends PreferenceFragment
            implements AdapterView.OnItemLongClickListener {
        
        /**
         * A preference value change listener that updates the preference's summary
         * to reflect its new value.
         */
        private static Preference.OnPreferenceChangeListener preferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                // A null value becomes the string "null".
                final String stringValue = String.valueOf(value);

                if (preference instanceof ListPreference) {
                    // For list preferences, look up the correct display value in
					// the preference's 'entries' list.
                    ListPreference listPreference = (ListPreference) preference;
                    // index is -1 when the value is not among the entry values. The summary then
                    // keeps its previous text.
                    final int index = listPreference.findIndexOfValue(stringValue);

                    // Set the summary to reflect the new value.
                    if (index >= 0){ 
                    	preference.setSummary(
                        index >= 0
                              ? listPreference.getEntries()[index]
                              : null);
                    }
                } else if (!(preference instanceof CheckBoxPreference)) {
                    // For all other preferences, set the summary to the value's
					// simple string representation.
                    preference.setSummary(stringValue);
                }
                // Returning true accepts the change, so the new value is persisted.
                return true;
            }
        };
        
        /**
         * General preference category.
         */
        private PreferenceCategory prefCategoryGeneral = null;
        
        /**
         * About preference category.
         */
        private PreferenceCategory prefCategoryAbout = null;
        
        /**
         * Developer preference category.
         */
        private PreferenceCategory prefCategoryDev = null;     
        
        /**
         * Frame rate list preference.
         */
        private ListPreference prefFrameRate = null;  
        
        /**
         * Turn on log checkbox preference.
         */
        private CheckBoxPreference prefEnableLog = null;
        
        /**
         * Log level list preference.
         */
        private ListPreference prefLogLevel = null;
        
        /**
         * WebSocket library list preference.
         */
        private ListPreference prefWebSocketLib = null;
        
        /**
         * Clear data preference.
         */
        private PreferenceScreen prefClearData = null;
        
        /**
         * Simulator preference.
         */
        private PreferenceScreen prefSimulator = null;
        
        /**
         * High pass filter list preference.
         */
        private ListPreference prefHighPassFilter = null;
        
        /**
         * Turn off device checkbox preference.
         */
        private CheckBoxPreference prefTurnOfDevice = null;
        
        /**
         * Application version preference.
         */
        private PreferenceScreen prefAboutVersion = null;
        
        /**
         * Application login info preference.
         */
        private PreferenceScreen prefSignedInAs = null;
      
        /**
         * Click counter to configure logging.
         */
        private int aboutClickCounter = 0;
        
        /**
         * Last time of click.
         */
        private long aboutClickLastTime = 0;
        
        /**
         * Long click counter to configure developer options.
         */
        private int aboutLongClickCounter = 0;
        
        /**
         * Last time of long click.
         */
        private long aboutLongClickLastTime = 0;
      
        /**
         * Click event listener for version preference option.
         */
        private Preference.OnPreferenceClickListener aboutClickListener =
        		new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Counting runs only while the About category holds at most one
						// preference. Once the log options have been added it holds more, so later
						// clicks do nothing.
						if (prefCategoryAbout.getPreferenceCount() <= 1) {						
							long now = new Date().getTime();
							// A click counts if it is the first ever or comes within 1000 ms of
							// the previous one. A slower click is not counted but still becomes
							// the new reference time; the counter is never reset. For example,
							// clicks at 0, 500, 2000 and 2400 ms give counts 1, 2, 2 and 3.
							if ((aboutClickLastTime == 0) || ((now - aboutClickLastTime) < 1000)) {
	    						++aboutClickCounter;
	    					}
	    					aboutClickLastTime = now;
	    					// Counts 2 to 4 show the remaining clicks as 5 minus the count. A
	    					// count of 2 shows 3.
	    					if ((aboutClickCounter >= 2) && (aboutClickCounter < 5)) {
	    						Toast.makeText(getActivity(), String.format("You have %d clicks to open extra options.", 5 - aboutClickCounter), Toast.LENGTH_SHORT).show();
	    					}	    				                    
		                    // The fifth counted click re-adds the log preferences removed in
		                    // setup, plus the simulator on debuggable builds. It persists the
		                    // visible flag so setup keeps them from then on.
		                    if (aboutClickCounter >= 5) {			                   
		                        //show extra options here
		                    	prefCategoryAbout.addPreference(prefEnableLog);
		                    	prefCategoryAbout.addPreference(prefLogLevel);
		                    	prefCategoryAbout.addPreference(prefClearData);
                                if (ProcessException.isDebuggable()) {
                                    prefCategoryAbout.addPreference(prefSimulator);
                                }
			                    setEnableLogVisible(getActivity(), true);
			                }
						}
						
						// Returning false lets the preference's default click handling continue.
						return false;
					}
				};
				
		/**
         * Change event listener for "turn on log" preference option.
         */
        private Preference.OnPreferenceChangeListener enableLogChangeListener =
        		new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// switch logging on/off
						boolean isEnabledLog = (boolean) newValue;
						// A CheckBoxPreference delivers a Boolean, so the unboxing cast holds for
						// this preference.
						Logger.getInstance().setDebuggable(isEnabledLog);
						preferenceSummaryToValueListener.onPreferenceChange(preference, newValue);						
						return true;
					}
				};
				
		/**
         * Change event listener for "log level" preference option.
         */
        private Preference.OnPreferenceChangeListener logLevelChangeListener =
        		new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// If the value cannot be parsed, the exception is logged and level 0 is
						// applied.
						int value = 0;
						try {
							if (Integer.class.isInstance(newValue)) {
								value = (int)newValue;
							} else {
								value = Integer.valueOf(""+newValue);
							}
						} catch (Exception e) {
							Logger.log(e);
						}
						Logger.getInstance().setLogLevel(value);
						// A preference holds one change listener. This one replaced the summary
						// listener, so it updates the summary itself.
						preferenceSummaryToValueListener.onPreferenceChange(preference, newValue);						
						return true;
					}
				};
				
		/**
         * Click event listener for "clear data" preference option.
         */
        private Preference.OnPreferenceClickListener clearDataClickListener =
        		new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The dialog cannot be dismissed without choosing. Only "yes" deletes
						// files; "no" just closes it.
						new AlertDialog.Builder(getActivity())
	                    .setIcon(android.R.drawable.ic_dialog_alert)
	                    .setTitle(R.string.app_name)
	                    .setMessage(R.string.settings_clear_data_warning)
	                    .setCancelable(false)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										clearData();
									}
								}
						)
						.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}
					    )
					    .show();       	                   
                    	                    						
						// The click is consumed once the dialog is shown.
						return true;
					}
				};
		
		/**
		 * Override for long click handling.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
			// Preference has no long-click callback, so long clicks are taken from the fragment's
			// list view. If the view or list is missing, no long-click handling is attached.
			View result = super.onCreateView(inflater, container, savedInstanceState);
            if (result != null) {
            	View lv = result.findViewById(android.R.id.list);
                if (lv instanceof ListView) {
                	((ListView)lv).setOnItemLongClickListener(this);
                }
            }
            return result;
        }

		/**
         * Set up the preferences screen.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            setupPreferencesScreen();
        }
        
        /**
         * Initialize local and add ui preference elements.
         */
        private void setupPreferencesScreen() {
        	// The XML must be loaded before any findPreference lookup below.
        	addPreferencesFromResource(R.xml.pref_general);
        	
        	Resources res = getResources();        	
        	
        	// Categories and items are kept in fields even after removal from the screen, so the
        	// click handlers can add them back later.
        	prefCategoryGeneral = (PreferenceCategory)findPreference(getResources().getString(R.string.pref_key_category_general));
        	prefCategoryAbout = (PreferenceCategory)findPreference(getResources().getString(R.string.pref_key_category_about));
        	prefCategoryDev = (PreferenceCategory)findPreference(getResources().getString(R.string.pref_key_category_dev));
        	
        	prefFrameRate = (ListPreference)findPreference(res.getString(R.string.pref_key_frame_rate));
        	prefHighPassFilter = (ListPreference)findPreference(res.getString(R.string.pref_key_high_pass_filter));
        	prefTurnOfDevice = (CheckBoxPreference)findPreference(res.getString(R.string.pref_key_turn_off_device));
        	prefEnableLog = (CheckBoxPreference)findPreference(res.getString(R.string.pref_key_turn_on_log));
        	prefLogLevel = (ListPreference)findPreference(res.getString(R.string.pref_key_log_level));
        	prefWebSocketLib = (ListPreference) findPreference(res.getString(R.string.pref_key_web_socket_lib));
        	prefClearData = (PreferenceScreen)findPreference(res.getString(R.string.pref_key_clear_data_dir));
            prefSimulator = (PreferenceScreen)findPreference(res.getString(R.string.pref_key_simulator_screen));
        	prefAboutVersion = (PreferenceScreen)findPreference(res.getString(R.string.pref_key_about_version));
        	prefSignedInAs = (PreferenceScreen)findPreference(res.getString(R.string.pref_key_signed_in_as));
            
        	// Release builds drop frame rate and high pass filter from the screen; only other
        	// builds get their summaries bound.
        	if (ProcessException.isReleaseBuild()) {
        		//frame rate and high pass filter are not shown in release builds
        		prefCategoryGeneral.removePreference(prefFrameRate);
        		prefCategoryGeneral.removePreference(prefHighPassFilter);
        	} else {
        		bindPreferenceSummaryToValue(prefFrameRate);
        		bindPreferenceSummaryToValue(prefHighPassFilter);
        	}

            //set server url from the backend handler
            EditTextPreference prefServerUrl = (EditTextPreference)findPreference(res.getString(R.string.pref_key_server_url));
            // setText persists the handler's URL into shared preferences. It must run before
            // bindPreferenceSummaryToValue(prefServerUrl), which reads the stored string for the
            // summary.
            prefServerUrl.setText(WcfHandler.getInstance().getUrl());
        	
        	bindPreferenceSummaryToValue(findPreference(res.getString(R.string.pref_key_session_time)));
            bindPreferenceSummaryToValue(findPreference(res.getString(R.string.pref_key_session_time_recovery)));
        	bindPreferenceSummaryToValue(prefServerUrl);
        	bindPreferenceSummaryToValue(prefTurnOfDevice);
        	
        	boolean isEnableLogVisible = getEnableLogVisible(getActivity());
        	boolean isEnableLog = getEnableLog(getActivity());
        	// Log settings are removed only when they were never unlocked, logging is off and the
        	// build is not debuggable. The objects stay in their fields so aboutClickListener can
        	// add them back.
        	if (!isEnableLogVisible && !isEnableLog && !ProcessException.isDebuggable()) { //not show log settings if it is not enabled or visible
        		prefCategoryAbout.removePreference(prefEnableLog);
        		prefCategoryAbout.removePreference(prefLogLevel);
        		prefCategoryAbout.removePreference(prefClearData);
        	}

            boolean isEnableDevOptionsVisible = getEnableDevOptionsVisible(getActivity());
            // Developer options stay hidden unless they were unlocked earlier or the build is
            // debuggable. When they are shown, prefCategoryDev is set to null. onItemLongClick
            // reads null as "already shown", so the long-click counter never re-adds the category.
            if (!isEnableDevOptionsVisible && !ProcessException.isDebuggable()) {
                //not show developer options if it is not enabled or visible
                getPreferenceScreen().removePreference(prefCategoryDev);
            } else {
                //always visible developer options, so processed group category is null
                prefCategoryDev = null;

                //bind value for web socket library settings
                if (prefWebSocketLib != null) {
                    bindPreferenceSummaryToValue(prefWebSocketLib);
                }
            }

        	if (prefAboutVersion != null) {
        		String appVersion = ProcessException.getApplicationVersion();
                String buildName = WcfHandler.getInstance().getUrl();
                buildName = buildName != null ? buildName.toLowerCase() : "";
                if (buildName.startsWith("http://")) {
                    buildName = buildName.substring(7);
                } else if (buildName.startsWith("https://")) {
                    buildName = buildName.substring(8);
                }
                // The separators are tried in order '.', ':', '/', and the first kind found wins
                // even if another kind comes earlier. "localhost:8080/x" has no '.', so it is cut
                // at ':' to "localhost".
                int p = buildName.indexOf('.');
                if (p == -1) {
                    p = buildName.indexOf(':');
                }
                if (p == -1) {
                    p = buildName.indexOf('/');
                }
                if (p != -1) {
                    buildName = buildName.substring(0, p);
                }
                // A host named "app" and an empty or null URL both leave the version without a
                // suffix.
                if ("app".equals(buildName)) { //no build name shown for the "app" host
                    buildName = "";
                }
                if (!"".equals(buildName)) {
                    appVersion += " (" + buildName + ")";
                }
        		prefAboutVersion.setSummary(appVersion);
        		prefAboutVersion.setOnPreferenceClickListener(aboutClickListener);
        	}

            if (prefSignedInAs != null) {
                prefSignedInAs.setSummary(WcfHandler.getInstance().getUsername());
            }
        	
        	if (prefEnableLog != null) {
        		prefEnableLog.setOnPreferenceChangeListener(enableLogChangeListener);
        	}
        	
        	if (prefLogLevel != null) {
        		prefLogLevel.setOnPreferenceChangeListener(logLevelChangeListener);
        		// The log level is not bound through bindPreferenceSummaryToValue, so its summary
        		// is set here once from the stored value or the resource default.
        		preferenceSummaryToValueListener.onPreferenceChange(prefLogLevel,
        				PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(res.getString(R.string.pref_key_log_level), res.getString(R.string.pref_default_log_level)));
			}
			
        	if (prefClearData != null) {
        		prefClearData.setOnPreferenceClickListener(clearDataClickListener);
        	}
		}
		
		/**
		 * Processing listview item long click events.
		 */
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			Logger.log("Parent: " + parent.getClass().getName() + ", View: " + view.getClass().getName() + ", position: " + position + ", id: " + id);
			if (parent instanceof ListView) {
				ListView lv = (ListView)parent;
				ListAdapter la = lv.getAdapter();
				if (la != null) {
					// The adapter item at this position is the Preference shown in that row.
					// Category headers are items too, so position counts them.
					Preference pref = (Preference)la.getItem(position);
					if (pref != null) {
						Logger.log("Preference: " + pref.getClass().getName());
						if (pref instanceof PreferenceScreen && pref == prefAboutVersion) {
							// A null category means developer options are already on screen,
							// either from setup or from an earlier unlock, so long clicks on the
							// version item are ignored.
							if (prefCategoryDev != null) {
								long now = new Date().getTime();								
								// Long clicks use a 3000 ms window with the same rule as the click
								// counter: slower ones are not counted, and the count never
								// resets.
								if (aboutLongClickLastTime == 0 || (now - aboutLongClickLastTime) < 3000) {
									aboutLongClickCounter++;
								}
								aboutLongClickLastTime = now;
								// Counts 1 to 4 show 5 minus the count. The first long click shows
								// 4.
								if (aboutLongClickCounter >= 1 && aboutLongClickCounter < 5) {
									Toast.makeText(getActivity(), String.format("You have %d long clicks to open developer options.", 5 - aboutLongClickCounter), Toast.LENGTH_SHORT).show();
								}
								// The fifth counted long click adds the category back and nulls
								// the field so it cannot be added twice. It also persists the flag
								// so setupPreferencesScreen keeps the category on the next visit.
								if (aboutLongClickCounter >= 5) {
									getPreferenceScreen().addPreference(prefCategoryDev);
									prefCategoryDev = null;
									setEnableDevOptionsVisible(getActivity(), true);
								}
							}
						}
					}
				}
			}
			// The long click is reported as not consumed.
			return false;
		}
		
        /**
         * Bind preference summary.
         * @param preference Preference
         */
        public static void bindPreferenceSummaryToValue(Preference preference) {
            // Set the listener to watch for value changes.
            preference.setOnPreferenceChangeListener(preferenceSummaryToValueListener);

            // Trigger the listener immediately with the preference's
            // current value.
            if (preference instanceof CheckBoxPreference) {
                // A checkbox value is stored as a boolean. Reading it with getString would throw
                // ClassCastException, so it is read with getBoolean, defaulting to false.
                preferenceSummaryToValueListener.onPreferenceChange(preference,
                        PreferenceManager
                                .getDefaultSharedPreferences(preference.getContext())
                                .getBoolean(preference.getKey(), false));
            } else {
                // A missing key gives "". For a list preference that matches no entry, so the
                // summary is left unchanged.
                preferenceSummaryToValueListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
            }
        }
        
        /**
         * Clear all data folder files. 
         */
        private void clearData() {
        	try {
        		String dataDirFullpath = Logger.getFullPathForExternalStorage(""); 
		        File dataDir = new File(dataDirFullpath);
		        if (dataDir.exists()) {
		            File[] files = dataDir.listFiles();
		            for (int i = 0; i < files.length; i++) {
		            	// Each file has its own try, so one failed delete does not stop the rest.
		            	try {
		            		File file = files[i];
			                //skip log file
			                if (!file.getAbsolutePath().endsWith("/log.txt")) {
			                	file.delete();
			                }
		            	} catch (Exception e) {
		            		Logger.log(e);
		            	}
		            }
		        }
        	} catch (Exception e) {
        		Logger.log(e);
        	}
        }
    }
    
    /**
     * Get frame rate from settings by context.
     * @param context Context
     * @return (int) Frame rate
     */
    public static int getFrameRate(Context context) {
        Resources res = context.getResources();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);        
        // Values are stored as strings and parsed here. A missing key uses the resource default,
        // and a non-numeric value throws NumberFormatException. The other int getters follow the
        // same rule.
        return Integer.valueOf(sharedPref.getString(res.getString(R.string.pref_key_frame_rate),
        		res.getString(R.string.pref_default_frame_rate)));        
    }

    /**
     * Get session time from settings by context.
     * @param context Context
     * @return (int) Session time
     */
    public static int getFatigueSessionTime(Context context) {
        Resources res = context.getResources();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.valueOf(sharedPref.getString(res.getString(R.string.pref_key_session_time),
                res.getString(R.string.pref_default_session_time)));
    }

    /**
     * Get session time from settings by context.
     * @param context Context
     * @return (int) Session time
     */
    public static int getRecoverySessionTime(Context context) {
        Resources res = context.getResources();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.valueOf(sharedPref.getString(res.getString(R.string.pref_key_session_time_recovery),
                res.getString(R.string.pref_default_session_time_recovery)));
    }
    
    /**
     * Get data settings from settings by context.
     * @param context Context
     * @return (int) Data settings
     */
    public static int getDataSettings(Context context) {
        Resources res = context.getResources();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.valueOf(sharedPref.getString(res.getString(R.string.pref_key_data_settings),
        		res.getString(R.string.pref_default_data_settings)));
    }
    
    /**
     * Get high pass filter from settings by context.
     * @param context Context
     * @return (int) High pass filter
     */
    public static int getHighPassFilter(Context context) {
        Resources res = context.getResources();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        
        return Integer.valueOf(sharedPref.getString(res.getString(R.string.pref_key_high_pass_filter),
        		res.getString(R.string.pref_default_high_pass_filter)));
    }
    
    /**
     * Get turn off device from settings by context.
     * @param context Context
     * @return boolean Turn off device
     */
    public static boolean getTurnOffDevice(Context context) {
        Resources res = context.getResources();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);        
        // False when the key has never been stored.
        return sharedPref.getBoolean(res.getString(R.string.pref_key_turn_off_device), false);
    }
    
    /**
     * Get server version from settings by context.
     * @param context Context
     * @return (int) Server version
     */
    public static int getServerVersion(Context context) {
        Resources res = context.getResources();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.valueOf(sharedPref.getString(res.getString(R.string.pref_key_server_version),
        		res.getString(R.string.pref_default_server_version)));
    }
    
    /**
     * Get log enable status by context.
     * @param context Context
     * @return boolean Log enable status
     */
	public static boolean getEnableLog(Context context) {
        Resources res = context.getResources();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);        
        return sharedPref.getBoolean(res.getString(R.string.pref_key_turn_on_log), false);		
	}

    /**
     * Get log visible status by context.
     * @param context Context
     * @return boolean Log visible status
     */
    public static boolean getEnableLogVisible(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(PREF_ENABLE_LOG_VISIBLE, false);
    }

    /**
     * Set log visible status by context.
     * @param context Context
     * @param value (boolean) Log visible status
     */
    public static void setEnableLogVisible(Context context, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PREF_ENABLE_LOG_VISIBLE, value);
        // commit writes synchronously, so the flag is on disk before setup next reads it.
        editor.commit();
    }

    /**
     * Get developer options visible state by context.
     * @param context Context
     * @return boolean Developer options visible status
     */
    public static boolean getEnableDevOptionsVisible(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(PREF_ENABLE_DEV_OPTIONS_VISIBLE, false);
    }

    /**
     * Set developer options visible status by context.
     * @param context Context
     * @param value (boolean) Developer options visible status
     */
    public static void setEnableDevOptionsVisible(Context context, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PREF_ENABLE_DEV_OPTIONS_VISIBLE, value);
        editor.commit();
    }

    /**
     * Get simulator enabled status by context.
     * @param context Context
     * @return boolean Simulator enabled status
     */
    public static boolean getSimulatorEnabled(Context context) {
        Resources res = context.getResources();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(res.getString(R.string.pref_key_simulator_on), false);
    }

    /**
     * Get simulator data file by context.
     * @param context Context
     * @return String Simulator data file path
     */
    public static String getSimulatorDataFilePath(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString(PREF_SIMULATOR_DATA_FILE, "");
    }

    /**
     * Get server url by context.
     * @param context Context
     * @return String Server url
     */
    public static String getServerUrl(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString(context.getResources().getString(R.string.pref_key_server_url), "");
    }

    /**
     * Get log level by context.
     * @param context Context
     * @return int Log level
     */
    public static int getLogLevel(Context context) {
        Resources res = context.getResources();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.valueOf(sharedPref.getString(res.getString(R.string.pref_key_log_level),
        		res.getString(R.string.pref_default_log_level)));
    }

    /**
     * Get web socket library by context.
     * @param context Context
     * @return int Web socket library
     */
    public static int getWebSocketLib(Context context) {
        Resources res = context.getResources();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.valueOf(sharedPref.getString(res.getString(R.string.pref_key_web_socket_lib),
                res.getString(R.string.pref_default_web_socket_lib)));
    }
	
	/**
	 * Get session pause time by application context.
	 * @param context Application context
	 * @return (long) Session pause time by time in milliseconds.
	 */
	public static long getLastSessionEndTime(Context context) {
		SharedPreferences sharedPref =
        		PreferenceManager.getDefaultSharedPreferences(context);
        // 0 means no end time has been stored.
        long value = sharedPref.getLong(PREF_LAST_SESSION_END_TIME, 0);
        Logger.log("value - " + value);
        return value;
	}
	
	/**
	 * Set session pause time by application context.
	 * @param context Application context
	 * @param value Session pause time by time in milliseconds.
	 */
	public static void setLastSessionEndTime(Context context, long value) {
		Logger.log("value - " + value);
		SharedPreferences sharedPref =
        		PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(PREF_LAST_SESSION_END_TIME, value);
        editor.commit();        
	}
    
    /**
     * Get functions object from shared preferences.
     * @param context Application context
     * @return (boolean) Event supported
     */
    public static boolean getEventSupported(Context context) {
        String value = PreferenceManager.
        		getDefaultSharedPreferences(context).
        		getString(PREF_FUNCTIONS_SUPPORTED, "{}");
        Logger.log("functions - " + value);
        Functions functions = new Gson().fromJson(value, Functions.class);
        return functions.isCanMark();
    }
    
    /**
     * Get functions object from shared preferences.
     * @param context Application context
     * @return Functions object
     */
    public static Functions getFunctionsSupported(Context context) {
        String value = PreferenceManager.
        		getDefaultSharedPreferences(context).
        		getString(PREF_FUNCTIONS_SUPPORTED, "{}");
        Logger.log("functions - " + value);
        Functions functions = new Gson().fromJson(value, Functions.class);
        // Gson returns null for empty or blank JSON. In that case new Functions(true) is used.
        if (functions == null) {
        	functions = new Functions(true); //default
        }
        return functions;
    }
    
    /**
     * Set functions object to shared preferences.
     * @param context Application context
     * @param functions Functions object
     */
    public static void setFunctionsSupported(Context context, Functions functions) {
    	Logger.log("functions - " + functions);
    	// The whole object is stored as one JSON string under PREF_FUNCTIONS_SUPPORTED, which the
    	// two getters above read back.
    	String value = new Gson().toJson(functions);
    	Logger.log("functions - " + functions);
    	SharedPreferences sharedPref =
        		PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREF_FUNCTIONS_SUPPORTED, value);
        editor.commit();    	
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // replace, not add, so a fragment restored after recreation is swapped out instead of
        // being stacked under a new one.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
  
}
