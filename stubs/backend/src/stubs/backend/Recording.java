/*
 * Part of the stand-in for the app's backend server (see BackendServer): reads the app's recording
 * format ("C+", written by EcgDataEntity.convertPacketToCPlus) and computes the figures.
 *
 * Each record: flag byte, 3-byte packet number (low byte first); unless flag bit 1 (packet missing)
 * is set: 50 ECG bytes unless bit 4 (no ECG) is set, then 6 RR bytes if bit 0 (RR) is set
 * (2-byte interval in ms, 4-byte absolute time in ms, low bytes first). Bit 2 is weak ECG, bit 3 RR
 * error, bit 5 an event mark. A live frame is one such record.
 *
 * The figures are plain stand-ins, not the real algorithms:
 *   hrMean         = 60000 / mean RR interval
 *   cvt            = ln(RMSSD of the RR intervals in ms)
 *   confidence     = % of packets neither missing nor weak
 *   cardiacReserve = coefficient of variation of the RR intervals, in %
 *   crChange       = cardiacReserve of the second half of the intervals minus that of the first
 *   live stress    = 100 - RMSSD (ms) of the recent intervals, kept within 1..100
 */
package stubs.backend;

import java.util.ArrayList;
import java.util.List;

final class Recording {

    static final int FLAG_RR = 1, FLAG_MISSING = 2, FLAG_WEAK = 4, FLAG_RR_ERROR = 8, FLAG_NO_ECG = 16, FLAG_EVENT = 32;

    /** One record: flag, packet number, RR interval, RR absolute. A truncated last record is dropped. */
    static List<int[]> parse(byte[] b, int off, int len) {
        List<int[]> records = new ArrayList<>();
        int i = off, end = off + len;
        while (i + 4 <= end) {
            int flag = b[i] & 0xff;
            int number = (b[i + 1] & 0xff) | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff) << 16;
            int size = 4, rrInt = 0, rrAbs = 0;
            if ((flag & FLAG_MISSING) == 0) {
                if ((flag & FLAG_NO_ECG) == 0)
                    size += 50;
                if ((flag & FLAG_RR) != 0) {
                    int r = i + size;
                    if (r + 6 > end)
                        break;
                    rrInt = (b[r] & 0xff) | (b[r + 1] & 0xff) << 8;
                    rrAbs = (b[r + 2] & 0xff) | (b[r + 3] & 0xff) << 8 | (b[r + 4] & 0xff) << 16 | (b[r + 5] & 0xff) << 24;
                    size += 6;
                }
            }
            if (i + size > end)
                break;
            records.add(new int[] {flag, number, rrInt, rrAbs});
            i += size;
        }
        return records;
    }

    /** A usable RR interval: RR flag set, no RR error, a positive interval. */
    static boolean hasRr(int[] record) {
        return (record[0] & FLAG_RR) != 0 && (record[0] & FLAG_RR_ERROR) == 0 && record[2] > 0;
    }

    static double mean(List<Integer> rr) {
        double sum = 0;
        for (int v : rr)
            sum += v;
        return rr.isEmpty() ? 0 : sum / rr.size();
    }

    static double rmssd(List<Integer> rr) {
        double sum = 0;
        for (int i = 1; i < rr.size(); i++)
            sum += Math.pow(rr.get(i) - rr.get(i - 1), 2);
        return rr.size() < 2 ? 0 : Math.sqrt(sum / (rr.size() - 1));
    }

    /** Coefficient of variation in %. */
    static double cv(List<Integer> rr) {
        double m = mean(rr), sum = 0;
        for (int v : rr)
            sum += (v - m) * (v - m);
        return rr.size() < 2 ? 0 : 100 * Math.sqrt(sum / rr.size()) / m;
    }

    /** The upload figures of a whole recording file. */
    static double[] figures(byte[] file) {
        List<Integer> rr = new ArrayList<>();
        int packets = 0, clean = 0;
        for (int[] record : parse(file, 0, file.length)) {
            packets++;
            if ((record[0] & (FLAG_MISSING | FLAG_WEAK)) == 0)
                clean++;
            if (hasRr(record))
                rr.add(record[2]);
        }
        double mean = mean(rr), rmssd = rmssd(rr);
        int half = rr.size() / 2;
        return new double[] {
                rmssd > 0 ? Math.log(rmssd) : 0,                             // cvt
                packets > 0 ? 100.0 * clean / packets : 0,                    // confidence
                mean > 0 ? 60000 / mean : 0,                                  // hrMean
                cv(rr),                                                       // cardiacReserve
                cv(rr.subList(half, rr.size())) - cv(rr.subList(0, half))};   // crChange
    }

    /** Live stress and cvt (x100, as the app divides it) of the recent intervals; 0 when too few. */
    static int[] live(List<Integer> recent) {
        double rmssd = rmssd(recent);
        if (rmssd <= 0)
            return new int[] {0, 0};
        return new int[] {(int) Math.max(1, Math.min(100, Math.round(100 - rmssd))), (int) Math.max(1, Math.round(100 * Math.log(rmssd)))};
    }
}
