package com.lorvidex.neurozoid.util;

import android.content.Context;

import com.lorvidex.neurozoid.backend.EcgDataEntity;
import com.lorvidex.neurozoid.data.EcgPacket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * Static class which provides an interface to save session data into the file in different formats
 */
public class DataSaver {
    /**
     * Save session data as raw data to the file
     *
     * @param context     Calling context
     * @param rawFileName Name of the file
     * @param rawData     Raw data
     * @param rawDataSize Size of the raw data in bytes
     */
    private static void saveRawData(Context context,
                                    String rawFileName,
                                    byte[] rawData, int rawDataSize) {
        // Any failure, including a missing directory, is only logged. The caller gets no signal.
        try {
            Logger.log("FileName: " + rawFileName);
            FileOutputStream fOut = new FileOutputStream(rawFileName);

            // At most rawData.length bytes are written, so an oversized rawDataSize is clamped. A
            // negative size throws, and that is only logged.
            try {
                fOut.write(rawData, 0, rawDataSize > rawData.length ? rawData.length : rawDataSize);
                fOut.flush();
            } finally {
                fOut.close();
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /**
     * Save session data as C format to the file
     *
     * @param context        Calling context
     * @param rawFileName    Name of the file
     * @param odEngineOutput Output data
     */
    private static void saveFormatC(Context context,
                                    String rawFileName,
                                    List<EcgPacket> odEngineOutput) {
        // A null list writes nothing and creates no file. An empty list creates an empty file.
        if (odEngineOutput != null) {

            try {

                Logger.log("FileName: " + rawFileName);
                @SuppressWarnings("resource")
                FileOutputStream fOut = new FileOutputStream(rawFileName);

                // Each sample becomes an 8-byte record. Only bytes 0 and 1 are set, low byte
                // first, and bytes 2 to 7 stay zero.
                byte buf[] = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
                for (int i = 0; i < odEngineOutput.size(); i++) {
                    EcgPacket _dataItem = odEngineOutput.get(i);

                    int _dataPoints[] = _dataItem.getEcgData();

                    for (int j = 0; j < _dataPoints.length; j++) {

                        int _dataPoint = _dataPoints[j];

                        buf[0] = (byte) (_dataPoint & 0x00ff);
                        // This holds bits 8 to 15; for example, 0x1234 gives buf[0]=0x34 and
                        // buf[1]=0x12. Bits above 15 are dropped.
                        buf[1] = (byte) ((_dataPoint & 0x00ff00) / 256);

                        fOut.write(buf);
                    }
                }

                fOut.flush();
                fOut.close();

            } catch (Exception e) {
                Logger.log(e);
            }
        }
    }

    /**
     * Save session data as C text format to the file
     *
     * @param context        Calling context
     * @param rawFileName    Name of the file
     * @param odEngineOutput Output data
     */
    private static void saveFormatCText(Context context,
                                        String rawFileName,
                                        List<EcgPacket> odEngineOutput
    ) {
        if (odEngineOutput != null) {
            try {
                Logger.log("FileName: " + rawFileName);
                FileOutputStream fOut = new FileOutputStream(rawFileName);
                // Uses the platform default charset, and every line ends in CRLF.
                OutputStreamWriter osw = new OutputStreamWriter(fOut);

                for (int i = 0; i < odEngineOutput.size(); i++) {
                    EcgPacket _dataItem = odEngineOutput.get(i);

                    // Bit 0 of the flag marks a beat. Such packets get a " * interval, absolute"
                    // line before their samples.
                    boolean _hasBeat = (_dataItem.getFlag() & EcgPacket.FLAG_RR) != 0;
                    if (_hasBeat) {
                        int _interval = _dataItem.getRrInterval();
                        int total_samples_absolute = _dataItem.getRrAbsolute();
                        osw.write(String.format(" * %d, %d\r\n", _interval, total_samples_absolute));
                    }

                    int _dataPoints[] = _dataItem.getEcgData();

                    for (int j = 0; j < _dataPoints.length; j++) {
                        int _dataPoint = _dataPoints[j];
                        osw.write(String.valueOf(_dataPoint) + "\r\n");
                    }
                }

                // The writer buffers text, so it must be flushed before the stream closes or the
                // tail is lost.
                osw.flush();
                fOut.flush();

                fOut.close();
            } catch (Exception e) {
                Logger.log(e);
            }
        }
    }

    /**
     * Save session data as C plus format to the file
     *
     * @param context        Calling context
     * @param rawFileName    Name of the file
     * @param odEngineOutput Output data
     */
    private static void saveFormatCPlus(Context context,
                                        String rawFileName,
                                        List<EcgPacket> odEngineOutput
    ) {
        if (odEngineOutput != null) {
            try {
                Logger.log("FileName: " + rawFileName);
                FileOutputStream fOut = new FileOutputStream(rawFileName);
                // The finally block flushes and closes the file even if the write throws.
                try {
                    EcgDataEntity.writeCPlusDataToStream(odEngineOutput, fOut, null, 2, null);
                } finally {
                    try {
                        fOut.flush();
                        fOut.close();
                    } catch (Exception e) {
                        Logger.log(e);
                    }
                }
            } catch (Exception e) {
                Logger.log(e);
            }
        }
    }

    /**
     * Copy file from src to dst
     *
     * @param src Path to source
     * @param dst Path to destination
     */
    public static void copy(File src, File dst) {
        // Copies from position 0 for the source's current size, overwriting any existing dst.
        // Exceptions are logged and not rethrown.
        try {
            FileInputStream inStream = new FileInputStream(src);
            try {
                FileOutputStream outStream = new FileOutputStream(dst);
                try {
                    FileChannel inChannel = inStream.getChannel();
                    FileChannel outChannel = outStream.getChannel();
                    inChannel.transferTo(0, inChannel.size(), outChannel);
                } finally {
                    outStream.close();
                }
            } finally {
                inStream.close();
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }
}
