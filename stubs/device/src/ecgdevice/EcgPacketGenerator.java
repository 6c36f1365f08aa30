/*
 * Part of the stand-in for the ECG device: the packets it sends, from a synthetic ECG.
 */
package ecgdevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

/**
 * Stand-in for the ECG device: the data packets it sends, made from a synthetic ECG at a given
 * heart rate. Each packet holds 25 samples, so 4 packets a second at 100 Hz and 40 at 1000 Hz.
 * Layout, little-endian, as SessionDataReaderThread reads it at every packet length:
 * 0-1 CF CF, 2 protocol low (0), 3 protocol high, 4-6 packet number from 1, 7 flag (0x01 RR,
 * 0x08 ECG weak, 0x20 RR error, 0xC0 battery level 0..3), 8-57 25 int16 samples, 58-59 RR
 * interval in ms (int16), 60-63 R peak time in ms since the start (uint32); the bytes from 64 up
 * to the packet length (70, 76 or 94) are not read by the app and stay 0.
 */
public class EcgPacketGenerator {
    public static final int SAMPLES = 25;

    private final double rrMs;
    private final int rate;
    private final int packetLength;
    private final int protocolHi;
    /** Beats near the current packet: {R peak time ms, RR interval ms (0 for the first beat)}. */
    private final ArrayDeque<double[]> beats = new ArrayDeque<>();
    private int beatCount = 0;
    private int number = 0;

    public EcgPacketGenerator(int bpm, int rate, int packetLength, int protocolHi) {
        this.rrMs = 60000.0 / bpm;
        this.rate = rate;
        this.packetLength = packetLength;
        this.protocolHi = protocolHi;
    }

    public byte[] next() {
        double t0 = number * SAMPLES * 1000.0 / rate;
        double t1 = t0 + SAMPLES * 1000.0 / rate;
        number++;
        while (beats.isEmpty() || beats.peekLast()[0] < t1 + 500) {
            addBeat();
        }
        while (beats.peekFirst()[0] < t0 - 1000) {
            beats.removeFirst();
        }

        ByteBuffer p = ByteBuffer.allocate(packetLength).order(ByteOrder.LITTLE_ENDIAN);
        p.put((byte) 0xCF).put((byte) 0xCF).put((byte) 0).put((byte) protocolHi);
        p.put((byte) number).put((byte) (number >> 8)).put((byte) (number >> 16));
        double[] beat = null;
        for (double[] b : beats) {
            if (b[0] >= t0 && b[0] < t1 && b[1] > 0) beat = b;
        }
        p.put((byte) (0xC0 | (beat != null ? 0x01 : 0))); // battery full
        for (int k = 0; k < SAMPLES; k++) {
            double t = t0 + k * 1000.0 / rate;
            double v = 40 * Math.sin(2 * Math.PI * t / 4000); // baseline wander with breathing
            for (double[] b : beats) {
                v += wave(t - b[0]);
            }
            p.putShort((short) Math.round(v));
        }
        if (beat != null) {
            p.putShort((short) Math.round(beat[1])).putInt((int) Math.round(beat[0]));
        }
        return p.array();
    }

    /** The RR interval swings by 3% over four beats, as with breathing. */
    private void addBeat() {
        if (beatCount == 0) {
            beats.add(new double[]{300, 0});
        } else {
            double rr = rrMs * (1 + 0.03 * Math.sin(Math.PI * beatCount / 2));
            beats.add(new double[]{beats.peekLast()[0] + rr, rr});
        }
        beatCount++;
    }

    /** P, Q, R, S and T waves around an R peak, dt ms away. */
    private static double wave(double dt) {
        return g(dt, -180, 25, 100) + g(dt, -25, 8, -120) + g(dt, 0, 10, 1100)
                + g(dt, 28, 9, -220) + g(dt, 250, 45, 280);
    }

    private static double g(double dt, double at, double width, double amp) {
        double x = (dt - at) / width;
        return amp * Math.exp(-x * x / 2);
    }
}
