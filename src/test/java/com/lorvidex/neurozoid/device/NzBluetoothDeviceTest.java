/*
 * Drives NzBluetoothDevice against an ECG device paired through EcgDeviceStandIn, with traffic
 * carried by the socket shadow named in the Config annotation. Each test pairs first and stops the
 * paired device in a finally block, so the next test starts unpaired. The main path runs connect,
 * initSession, read, endSession and close in that order and checks the values initSession reads
 * back. The failure cases are a malformed version reply, which must surface as
 * NzDeviceInitializationException, and a disabled adapter, which must surface as
 * NzDeviceConnectionException.
 */
package com.lorvidex.neurozoid.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.lorvidex.neurozoid.data.BluetoothDeviceInfo;
import com.lorvidex.neurozoid.exception.NzDeviceConnectionException;
import com.lorvidex.neurozoid.exception.NzDeviceInitializationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ecgdevice.EcgDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcgDeviceStandIn.Socket.class)
public class NzBluetoothDeviceTest {
    private static final String ADDRESS = "00:80:25:0A:1B:2C";

    @Test
    public void pairedDeviceStartsStreamsAndStops() throws Exception {
        EcgDeviceStandIn standIn = EcgDeviceStandIn.pair("ECG", ADDRESS, 75);
        try {
            NzBluetoothDevice device = new NzBluetoothDevice(new BluetoothDeviceInfo("ECG", ADDRESS));
            device.setDeviceFrameRate(100);
            device.connect();
            device.initSession();
            assertEquals(1160, device.getDeviceFirmwareVersion());
            assertEquals(8, device.getProtocolHi());
            assertEquals(94, device.getPacketLength());

            byte[] packet = new byte[94];
            // read can return fewer bytes than asked, so the loop advances the offset n by each
            // returned count until all 94 bytes of one packet are filled; 94 is the length
            // getPacketLength reported.
            for (int n = 0; n < packet.length; ) {
                n += device.read(packet, n, packet.length - n);
            }
            assertEquals((byte) 0xCF, packet[0]);
            assertEquals((byte) 0xCF, packet[1]);
            assertEquals(8, packet[3]);
            assertEquals(1, packet[4]);

            // endSession must report success, and the last command it sends must be the one the
            // version-failure test expects as the third command, so both paths end with the same
            // command.
            assertTrue(device.endSession());
            assertEquals("wbaoms", standIn.commands().get(standIn.commands().size() - 1));
            device.close();
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void deviceOfferingOneOtherServiceUuidIsConnectedThroughIt() throws Exception {
        // The extra argument gives the pairing a single different service UUID; connect must still
        // reach the device through it, and close must then succeed.
        EcgDeviceStandIn standIn = EcgDeviceStandIn.pair("ECG", ADDRESS, 75, "00001102-0000-1000-8000-00805f9b34fb");
        try {
            NzBluetoothDevice device = new NzBluetoothDevice(new BluetoothDeviceInfo("ECG", ADDRESS));
            device.connect();
            device.close();
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void unreadableVersionIsAnInitializationError() throws Exception {
        for (String version : new String[]{"11A00008", "1"}) {
            EcgDeviceStandIn standIn = EcgDeviceStandIn.pair("ECG", ADDRESS, 75);
            standIn.versionInfo = version;
            NzBluetoothDevice device = new NzBluetoothDevice(new BluetoothDeviceInfo("ECG", ADDRESS));
            try {
                device.connect();
                device.initSession();
                fail();
            } catch (NzDeviceInitializationException e) {
                // For each malformed version, the third command the device received must be that
                // same end command; finally closes the device and unpairs before the next string
                // is tried.
                assertEquals("wbaoms", standIn.commands().get(2));
            } finally {
                device.close();
                standIn.stop();
            }
        }
    }

    @Test
    public void bluetoothOffIsReported() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        try {
            new NzBluetoothDevice(new BluetoothDeviceInfo("ECG", ADDRESS)).connect();
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof NzDeviceConnectionException);
            assertTrue(e.getMessage().startsWith("Bluetooth adapter is OFF now"));
        }
    }
}
