package com.lorvidex.neurozoid.simulator;

import com.lorvidex.neurozoid.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Wraps another stream and slows its reads so that roughly blockSize bytes arrive per interval,
 * imitating a live source.
 */
public class SimulatorInputStream extends InputStream {
    private int blockSize = 100;                // size of single block (in bytes)
    private long interval = 0;                  // the interval between two blocks [ns]
    private InputStream inStr = null;           // input stream to read from
    private long lastRead = 0;                  // time when last read finished
    private long timeStart = System.nanoTime(); // start reading time
    private long position = 0;                  // current position (in bytes)

    /**
     * The interval is in milliseconds. For example, blockSize 100 and interval 50 give 100 bytes
     * every 50 ms.
     */
    public SimulatorInputStream(int blockSize, int interval, InputStream inStr) {
        super();

        this.blockSize = blockSize;
        // convert interval from milliseconds to nanoseconds
        this.interval = interval * 1000L * 1000L;
        this.inStr = inStr;
        this.lastRead = 0;
    }

    @Override
    public int read() throws IOException {
        // A single byte is owed interval / blockSize ns after the previous read. For example, 50
        // ms / 100 = 500,000 ns.
        long byteInterval = interval / blockSize;
        // check, if we have to sleep for this read
        long tmNanoNow = System.nanoTime();
        long remainNano = byteInterval - (tmNanoNow - lastRead);
        if (remainNano > 0) {
            // we need to sleep
            long tmSleepMillis = remainNano / 1000L / 1000L;
            // Thread.sleep takes the sub-millisecond part separately, in the range 0..999,999. For
            // example, 1,250,000 ns sleeps 1 ms plus 250,000 ns.
            int tmSleepNanos = (int) (remainNano - tmSleepMillis * 1000L * 1000L);

            try {
                Thread.sleep(tmSleepMillis, tmSleepNanos);
            } catch (InterruptedException e) {
                Logger.log(e);
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }

        // Stamped before the underlying read, so time spent inside inStr.read counts toward the
        // next gap.
        lastRead = System.nanoTime();
        int res = inStr.read();
        position++;

        return res;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int count = buffer.length;

        if (count > blockSize)
            count = blockSize;

        // The wait scales with the bytes asked for, capped at one block. For example, 40 bytes at
        // 100 per 50 ms waits 20 ms.
        long byteInterval = (interval * count) / blockSize;

        // check, if we have to sleep for this read
        long tmNanoNow = System.nanoTime();
        long remainNano = byteInterval - (tmNanoNow - lastRead);
        if (remainNano > 0) {
            // we need to sleep
            long tmSleepMillis = remainNano / 1000L / 1000L;
            int tmSleepNanos = (int) (remainNano - tmSleepMillis * 1000L * 1000L);

            try {
                Thread.sleep(tmSleepMillis, tmSleepNanos);
            } catch (InterruptedException e) {
                Logger.log(e);
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }

        lastRead = System.nanoTime();
        int res = inStr.read(buffer, 0, count);
        position += res;

        return res;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int count = byteCount;

        if (count > blockSize)
            count = blockSize;

        // check, if we have to sleep for this read
        long tmNanoNow = System.nanoTime();
        // Paces against a fixed schedule from timeStart rather than the last read, so lateness
        // does not pile up. The call waits until the block holding position + count is due. For
        // example, position 150 and count 100 give block 2, due at timeStart + 2 * interval.
        long dueTime = timeStart + ((position + count) / blockSize) * interval;

        long remainNano = dueTime - tmNanoNow;
        if (remainNano > 0) {
            // we need to sleep
            long tmSleepMillis = remainNano / 1000L / 1000L;
            int tmSleepNanos = (int) (remainNano - tmSleepMillis * 1000L * 1000L);

            try {
                Thread.sleep(tmSleepMillis, tmSleepNanos);
            } catch (InterruptedException e) {
                Logger.log(e);
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }

        lastRead = System.nanoTime();
        int res = inStr.read(buffer, byteOffset, count);
        position += res;

        return res;
    }

    @Override
    public void close() throws IOException {
        inStr.close();
    }

}
