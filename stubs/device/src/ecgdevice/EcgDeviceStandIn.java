/*
 * Stand-in for the ECG device (a paired Bluetooth device under Robolectric, and the writer of the
 * simulator's data files); see the class comment below.
 */
package ecgdevice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ECG device. Under Robolectric it is a paired Bluetooth device that answers, on
 * the RFCOMM socket the app opens to it, the CR-ended text commands NzBluetoothDevice sends, and
 * then streams packets of a synthetic ECG (EcgPacketGenerator) in real time. A test registers the
 * socket shadow that hands the app's socket to the device on connect:
 * {@code @Config(shadows = EcgDeviceStandIn.Socket.class)}. It also writes data files for the
 * simulator.
 */
public class EcgDeviceStandIn {
    /** Firmware 1160, protocol 08. */
    public static final String VERSION_INFO = "11600008";
    public static final String BUILD_DATE = "20170601";
    private static final String SPP_UUID = "00001101-0000-1000-8000-00805f9b34fb";
    private static final Map<String, EcgDeviceStandIn> PAIRED = new ConcurrentHashMap<>();

    private final int bpm;
    /** What the device answers to wbainf. */
    public volatile String versionInfo = VERSION_INFO;
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private final Thread thread = new Thread(this::run, "EcgDeviceStandIn");
    private volatile boolean on = true;
    private volatile Socket link = null;

    // device state, touched by its thread only
    private int rate = 500;
    private int packetLength = 70;
    private EcgPacketGenerator generator = null;
    private long due;

    private EcgDeviceStandIn(int bpm) {
        this.bpm = bpm;
    }

    /** Bonds a device with this name and address, switches Bluetooth on and turns the device on. */
    public static EcgDeviceStandIn pair(String name, String address, int bpm) {
        return pair(name, address, bpm, SPP_UUID);
    }

    /** As above, the device offering its serial service under this UUID only. */
    public static EcgDeviceStandIn pair(String name, String address, int bpm, String uuid) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowDevice.setUuids(new ParcelUuid[]{ParcelUuid.fromString(uuid)});
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) bonded.addAll(adapter.getBondedDevices());
        bonded.remove(device);
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);

        EcgDeviceStandIn standIn = new EcgDeviceStandIn(bpm);
        EcgDeviceStandIn old = PAIRED.put(address, standIn);
        if (old != null) old.stop();
        standIn.thread.setDaemon(true);
        standIn.thread.start();
        return standIn;
    }

    /** Turns the device off: it stops answering and connecting to it fails. */
    public void stop() {
        on = false;
        thread.interrupt();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The commands received so far, without their CR. */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /**
     * Writes a data file for the simulator: raw 70-byte packets at 100 Hz (the rate of every
     * recording session type), 4 a second, numbered from 1, enough for a session of that many
     * seconds.
     */
    public static File writeSimulatorFile(File file, int bpm, int seconds) throws IOException {
        EcgPacketGenerator generator = new EcgPacketGenerator(bpm, 100, 70, 8);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < seconds * 100 / EcgPacketGenerator.SAMPLES; i++) {
                out.write(generator.next());
            }
        }
        return file;
    }

    private void run() {
        StringBuilder line = new StringBuilder();
        Socket current = null;
        while (on) {
            try {
                if (link != current) {
                    current = link;
                    line.setLength(0);
                }
                if (current == null || !current.socket.isConnected()) {
                    Thread.sleep(10);
                    continue;
                }
                InputStream in = current.getOutputStreamSink();
                while (in.available() > 0) {
                    int c = in.read();
                    if (c != 13) {
                        line.append((char) c);
                    } else {
                        answer(current, line.toString());
                        line.setLength(0);
                    }
                }
                if (generator != null && System.nanoTime() - due >= 0) {
                    send(current, generator.next());
                    due += EcgPacketGenerator.SAMPLES * 1000000000L / rate;
                } else {
                    Thread.sleep(2);
                }
            } catch (IOException e) {
                // the app's end of the socket is gone; wait for the next connection
                if (link == current) link = null;
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void answer(Socket socket, String command) throws IOException {
        commands.add(command);
        switch (command) {
            case "wbainf":
                send(socket, (versionInfo + "\r").getBytes());
                break;
            case "wbaind":
                send(socket, (BUILD_DATE + "\r").getBytes());
                break;
            case "wbafst":
                setRate(100, 94);
                break;
            case "wbafs4":
                setRate(250, 76);
                break;
            case "wbafs2":
                setRate(500, 70);
                break;
            case "wbafs1":
                setRate(1000, 64);
                break;
            case "wbaom5":
                start(socket, 8);
                break;
            case "wbaom1":
                start(socket, 7);
                break;
            case "wbaom3":
                start(socket, 6);
                break;
            case "wbaoms":
            case "wbaom0":
                generator = null;
                send(socket, "wbaack\r".getBytes());
                break;
        }
    }

    private void setRate(int rate, int packetLength) {
        this.rate = rate;
        this.packetLength = packetLength;
    }

    /** The start command names the data protocol: wbaom5 8, wbaom1 7, wbaom3 6. */
    private void start(Socket socket, int protocolHi) throws IOException {
        send(socket, "wbaack\r".getBytes());
        generator = new EcgPacketGenerator(bpm, rate, packetLength, protocolHi);
        due = System.nanoTime() + EcgPacketGenerator.SAMPLES * 1000000000L / rate;
    }

    private static void send(Socket socket, byte[] bytes) throws IOException {
        socket.getInputStreamFeeder().write(bytes);
        // wakes the app's read at once instead of within its 1 s poll
        socket.getInputStreamFeeder().flush();
    }

    /** The app's socket: on connect it is joined to the stand-in paired under its address. */
    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        @RealObject
        private BluetoothSocket socket;

        @Implementation
        @Override
        protected void connect() throws IOException {
            EcgDeviceStandIn device = PAIRED.get(socket.getRemoteDevice().getAddress());
            if (device != null && !device.on) {
                throw new IOException("read failed, socket might closed or timeout, read ret: -1");
            }
            // as Android, which finds the service by its UUID among those the device offers
            ParcelUuid uuid = ReflectionHelpers.getField(socket, "mUuid");
            if (device != null && !Arrays.asList(socket.getRemoteDevice().getUuids()).contains(uuid)) {
                throw new IOException("Service discovery failed");
            }
            super.connect();
            if (device != null) device.link = this;
        }
    }
}
