/*
 * Drives the start screen: onCreate sets up the process-wide singletons, then either loads data
 * with the stored token or opens Login. onActivityResult loads data after a successful login, and
 * closes the screen when Login is left without RESULT_OK or a recording returns RESULT_OK.
 * loadData fetches subjects and device aliases on a progress task and stores them in
 * NeuroZoidDatabase. showData then rebuilds the three spinners and fills subjects, devices and
 * sessionTypes in spinner order, so btnStart_Click can map each selected position back to an
 * object for the Record intent.
 */
package com.lorvidex.neurozoid.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.backend.WcfHandler;
import com.lorvidex.neurozoid.backend.result.Functions;
import com.lorvidex.neurozoid.backend.result.GetDeviceAliasResult;
import com.lorvidex.neurozoid.backend.result.GetSubjectsResult;
import com.lorvidex.neurozoid.data.BluetoothDeviceAlias;
import com.lorvidex.neurozoid.data.BluetoothDeviceInfo;
import com.lorvidex.neurozoid.data.NeuroZoidDatabase;
import com.lorvidex.neurozoid.data.Subject;
import com.lorvidex.neurozoid.receiver.NetworkChangeReceiver;
import com.lorvidex.neurozoid.util.Logger;
import com.lorvidex.neurozoid.util.NotifyManager;
import com.lorvidex.neurozoid.util.ProcessException;
import com.lorvidex.neurozoid.util.ProgressUtil;
import com.lorvidex.neurozoid.util.ProgressUtilRunnable;
import com.lorvidex.neurozoid.util.TokenManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Start screen: logs in when needed, lists the subjects, the devices and the session types the
 * user may record, and starts Record.
 */
public class Main extends ActivityBase {
    /**
     * Login's result decides in onActivityResult between loading the data and finishing Main.
     */
    public static final int REQUEST_CODE_LOGIN = 1;
    public static final int REQUEST_CODE_RECORD = 2;

    /**
     * Each of these lists runs parallel to one spinner's items: entry i belongs to position i,
     * which btnStart_Click relies on.
     */
    private List<Subject> subjects = new ArrayList<>();
    private List<BluetoothDeviceInfo> devices = new ArrayList<>();
    /**
     * Holds the session type numbers 1..4 of the allowed functions, in the order fatigue, stress,
     * recovery, trainer.
     */
    private List<Integer> sessionTypes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ProcessException.initApplication(this);
        // initApplication resets the logger, so the stored log settings are applied after it.
        Logger.getInstance().setDebuggable(SettingsMain.getEnableLog(this));
        Logger.getInstance().setLogLevel(SettingsMain.getLogLevel(this));
        WcfHandler wcfHandler = WcfHandler.getInstance(this);
        // A Main started again in a living process replaces the context the handler was made with.
        wcfHandler.setContext(this);
        // These are the same names that showData shows in the session type spinner.
        wcfHandler.setSessionTypeNames(getResources().getStringArray(R.array.session_type_names));
        NotifyManager.getInstance().setContext(this);

        // A failure while checking for crashes is only logged, so startup goes on.
        try {
            checkForCrashes();
        } catch (Exception e) {
            Logger.log(e);
        }

        NetworkChangeReceiver.checkStartUploader(this, false);

        // With a token set up in the handler the data loads at once; otherwise loadData waits for
        // Login's RESULT_OK in onActivityResult.
        if (TokenManager.initializeWcfHandlerToken(this)) {
            loadData();
        } else {
            startLogin();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ProcessException.setContext(this);

        // Without a token Login is open already (from onCreate, logout or an earlier relogin).
        if (WcfHandler.getInstance().isRelogin() && !WcfHandler.getInstance().isTokenEmpty()) {
            // Relogin acts only while a token is still set: it is cleared here and Login opened,
            // as at logout.
            TokenManager.clearToken(this, true);
            startLogin();
        } else if (!WcfHandler.getInstance().isTokenEmpty()) {
            // the settings (simulator) or the paired devices may have changed meanwhile
            showData();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any Login result other than RESULT_OK finishes Main, so the start screen is not left
        // open without a login.
        if (requestCode == REQUEST_CODE_LOGIN) {
            if (resultCode == RESULT_OK) {
                loadData();
            } else {
                finish();
            }
        } else if (requestCode == REQUEST_CODE_RECORD && resultCode == RESULT_OK) {
            finish();
        }
    }

    private void startLogin() {
        startActivityForResult(new Intent(this, Login.class), REQUEST_CODE_LOGIN);
    }

    /**
     * Fetches the subjects when none are stored and the aliases of the paired devices, then shows
     * the lists.
     */
    private void loadData() {
        // The network calls run in the task's Run, and showData, which touches views, is posted
        // back with runOnUiThread; Finish and Cancel have nothing to do.
        ProgressUtil.getInstance().startProgressTask(this, R.string.processing, new ProgressUtilRunnable() {
            @Override
            public void Run() {
                NeuroZoidDatabase db = new NeuroZoidDatabase(Main.this);

                // Subjects are fetched only while the table is empty, so this method never
                // refreshes a stored list; a null or failed result leaves it empty and the next
                // loadData tries again.
                if (db.loadSubjects().isEmpty()) {
                    GetSubjectsResult result = WcfHandler.getInstance().getSubjects();
                    if (result != null && result.isSuccess()) {
                        db.storeSubjects(result.getSubjects());
                    }
                }

                // Bonded device names serve as serial numbers and are sent as one string, e.g.
                // "A1" and "B2" give "A1,B2"; with no bonded device no alias request is made.
                List<String> serials = new ArrayList<>();
                for (BluetoothDevice device : getBondedDevices()) {
                    serials.add(device.getName());
                }
                if (!serials.isEmpty()) {
                    GetDeviceAliasResult result = WcfHandler.getInstance().getDeviceAlias(TextUtils.join(",", serials));
                    if (result != null && result.isSuccess()) {
                        db.storeDeviceAlias(result.getDeviceAliases());
                    }
                }

                // showData runs even when both requests failed, so the spinners still show what is
                // stored.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showData();
                    }
                });
            }

            @Override
            public void Finish() {
            }

            @Override
            public void Cancel() {
            }
        });
    }

    /**
     * Returns an empty list when there is no Bluetooth adapter or no bonded set, so callers can
     * loop without null checks.
     */
    private List<BluetoothDevice> getBondedDevices() {
        List<BluetoothDevice> result = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.getBondedDevices() != null) {
            result.addAll(adapter.getBondedDevices());
        }
        return result;
    }

    private void showData() {
        NeuroZoidDatabase db = new NeuroZoidDatabase(this);

        subjects = db.loadSubjects();
        List<String> subjectNames = new ArrayList<>();
        for (Subject subject : subjects) {
            subjectNames.add(subject.getName());
        }
        setItems(R.id.spn_subject, subjectNames);

        List<BluetoothDeviceAlias> aliases = db.loadDeviceAlias();
        devices = new ArrayList<>();
        List<String> deviceNames = new ArrayList<>();
        for (BluetoothDevice device : getBondedDevices()) {
            String name = device.getName();
            // The loop does not stop at a match, so when several aliases share a serial the last
            // one wins; only the shown name changes, while BluetoothDeviceInfo keeps the real name
            // and address.
            for (BluetoothDeviceAlias alias : aliases) {
                if (alias.getSerialNo().equals(device.getName())) {
                    name = alias.getAlias();
                }
            }
            devices.add(new BluetoothDeviceInfo(device.getName(), device.getAddress()));
            deviceNames.add(name);
        }
        // The simulator replays its data file and ignores the device.
        if (SettingsMain.getSimulatorEnabled(this)) {
            String simulator = getString(R.string.main_simulator_device);
            // The simulator entry has an empty address and is always the last item, after the
            // bonded devices.
            devices.add(new BluetoothDeviceInfo(simulator, ""));
            deviceNames.add(simulator);
        }
        setItems(R.id.spn_device, deviceNames);

        Functions functions = SettingsMain.getFunctionsSupported(this);
        // The index into allowed sets the type number: fatigue at 0 gives 1, up to trainer as 4.
        // With only stress and trainer allowed, sessionTypes is [2, 4] and the spinner shows
        // typeNames[1] and typeNames[3].
        boolean[] allowed = { functions.isFatigue(), functions.isStress(), functions.isRecovery(), functions.isTrainer() };
        String[] typeNames = getResources().getStringArray(R.array.session_type_names);
        sessionTypes = new ArrayList<>();
        List<String> sessionTypeNames = new ArrayList<>();
        for (int i = 0; i < allowed.length; i++) {
            if (allowed[i]) {
                sessionTypes.add(i + 1);
                sessionTypeNames.add(typeNames[i]);
            }
        }
        setItems(R.id.spn_session_type, sessionTypeNames);
    }

    private void setItems(int spinnerId, List<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) findViewById(spinnerId)).setAdapter(adapter);
    }

    /**
     * getSelectedItemPosition is -1 on an empty spinner, so without any allowed session type the
     * click does nothing.
     */
    public void btnStart_Click(View btn) {
        int subject = ((Spinner) findViewById(R.id.spn_subject)).getSelectedItemPosition();
        int device = ((Spinner) findViewById(R.id.spn_device)).getSelectedItemPosition();
        int type = ((Spinner) findViewById(R.id.spn_session_type)).getSelectedItemPosition();
        if (type < 0) {
            return;
        }

        int sessionType = sessionTypes.get(type);
        // The reader watches the streams of others and needs no subject or device.
        if (sessionType != 4 && (subject < 0 || device < 0)) {
            return;
        }

        Intent intent = new Intent(this, Record.class);
        intent.putExtra("session_type", sessionType);
        // For type 4 no subject or device is put, so Record gets only session_type and countdown.
        if (sessionType != 4) {
            // These lookups by spinner position hold only because showData filled the lists in
            // spinner order.
            intent.putExtra("subject", subjects.get(subject));
            intent.putExtra("deviceAddress", devices.get(device));
        }
        intent.putExtra("countdown", true);
        // The request code lets onActivityResult finish Main once Record returns RESULT_OK.
        startActivityForResult(intent, REQUEST_CODE_RECORD);
    }

    public void btnSettings_Click(View btn) {
        startActivity(new Intent(this, SettingsMain.class));
    }

    /**
     * Logout clears the token with false, where relogin in onResume passes true; Login's result is
     * then handled as at startup.
     */
    public void btnLogout_Click(View btn) {
        TokenManager.clearToken(this, false);
        startLogin();
    }
}
