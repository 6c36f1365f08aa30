/*
 * Drives SessionService through its Messenger as a registered client would, recording from a
 * simulator file. setUp resets the process, points the prefs at a fresh simulator file, binds the
 * service AppDriver hosts and registers a reply handler; every reply is collected in replies for
 * the tests to poll. A session's end arrives as MSG_SESSION_ERROR with a start time, which ends()
 * separates from other replies.
 */
package com.lorvidex.neurozoid.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.lorvidex.neurozoid.AppDriver;
import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.activity.SettingsMain;
import com.lorvidex.neurozoid.data.BluetoothDeviceInfo;
import com.lorvidex.neurozoid.data.Subject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ecgdevice.EcgDeviceStandIn;

/** SessionService's sessions as a client (Record) drives them through its messenger, on the simulator. */
@RunWith(RobolectricTestRunner.class)
public class SessionServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the registered reply handler.
     */
    private final List<Message> replies = new ArrayList<>();
    private Messenger service;

    @Before
    public void setUp() throws Exception {
        AppDriver.freshProcess();
        File sim = EcgDeviceStandIn.writeSimulatorFile(new File(app.getCacheDir(), "sim.dat"), 70, 60);
        AppDriver.setPref("simulator_on", true);
        AppDriver.setPref(SettingsMain.PREF_SIMULATOR_DATA_FILE, sim.getPath());
        service = new Messenger(AppDriver.hostSessionService().onBind(null));
        Message register = Message.obtain(null, SessionService.MSG_REGISTER_CLIENT);
        // Message.obtain(m) copies each reply, because the looper recycles the original message
        // once the handler returns.
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> replies.add(Message.obtain(m))));
        service.send(register);
    }

    @After
    public void tearDown() throws Exception {
        AppDriver.destroySessionService();
    }

    /**
     * data may be null; the stop messages below pass null.
     */
    private void send(int what, Bundle data) throws Exception {
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        service.send(msg);
    }

    private Bundle fatigue() {
        Bundle data = new Bundle();
        data.putInt("session_type", 1);
        data.putSerializable("subject", new Subject(1, "Anna Berg", 101));
        // The device entry uses the simulator's display name and an empty address.
        data.putSerializable("deviceAddress", new BluetoothDeviceInfo(app.getString(R.string.main_simulator_device), ""));
        return data;
    }

    private long count(int what) {
        // Counts the replies whose what code equals the argument; the tests wait on code 2
        // reaching one per started session.
        return replies.stream().filter(m -> m.what == what).count();
    }

    /** The ends that a session task told (message 10 with its start time), not the answers to a stop without a session. */
    private List<Bundle> ends() {
        List<Bundle> ends = new ArrayList<>();
        for (Message m : replies) if (m.what == SessionService.MSG_SESSION_ERROR && m.getData().containsKey("nz_tm_start")) ends.add(m.getData());
        return ends;
    }

    @Test
    public void sessionWithoutSubjectEndsWithItsError() throws Exception {
        Bundle data = fatigue();
        data.remove("subject");
        send(SessionService.MSG_SESSION_START, data);
        AppDriver.waitUntil("the session's end", 10000, () -> ends().size() == 1);
        // The error travels in the end bundle as the serializable nz_error, and its message names
        // the missing subject.
        assertEquals("Subject info not specified!", ((Exception) ends().get(0).getSerializable("nz_error")).getMessage());
    }

    @Test
    public void sessionStartedRightAfterAStopCanBeStopped() throws Exception {
        send(SessionService.MSG_SESSION_START, fatigue());
        AppDriver.waitUntil("recording", 15000, () -> count(2) == 1);
        // Stop and start are sent back to back, without waiting for the first session's end.
        send(SessionService.MSG_SESSION_STOP, null);
        send(SessionService.MSG_SESSION_START, fatigue());
        AppDriver.waitUntil("the stopped session's end, the new one recording", 15000, () -> ends().size() == 1 && count(2) == 2);

        // The second session must still answer a stop, which produces the second end.
        send(SessionService.MSG_SESSION_STOP, null);
        AppDriver.waitUntil("the new session's end", 10000, () -> ends().size() == 2);
    }
}
