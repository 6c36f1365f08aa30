/*
 * Writes raw and C+ data blocks to their session files on a dedicated thread. Producers hand byte
 * arrays to the add methods, which copy them into DataFileBlock entries in a shared queue. run
 * takes the entries one by one and appends each to the stream for its type. setFinished marks the
 * end; run then drains what is queued, and flushes and closes both streams. The constructor opens
 * only the files whose bits are set in blockTypes, and start must be called for anything to be
 * written.
 */
package com.lorvidex.neurozoid.task;

import android.content.Context;

import com.lorvidex.neurozoid.data.DataFileBlock;
import com.lorvidex.neurozoid.list.BlockingQueue;
import com.lorvidex.neurozoid.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;

/**
 * Background task for writing Data into the files
 */
public class DataFileSaverTask extends Thread {
    // private fields
    private BlockingQueue<DataFileBlock> blocksQueue = new BlockingQueue<DataFileBlock>(1000);

    /**
     * Left null when the constructor's blockTypes lacks the matching bit; run then drops blocks of
     * that type without writing them.
     */
    private FileOutputStream rawFileStream = null;
    private FileOutputStream cplusFileStream = null;
    private String cplusFileName = null;

    private volatile boolean isFinished = false;
    private boolean isRunning = false;

    // constructor
    public DataFileSaverTask(Date sesstionStartTime, Context context, int blockTypes) throws FileNotFoundException {
        // init stuff
        String rawFileName = Logger.getFullPathForExternalStorage("raw.dat", sesstionStartTime);
        // The raw file goes under the external storage path from Logger and the C+ file under the
        // app's private files directory; only the raw file's parent directory is created here.
        cplusFileName = context.getFilesDir().getAbsolutePath() + "/" + Logger.addDateTimeIntoFileName("formatCPlus.dat", sesstionStartTime);

        File rawFile = new File(rawFileName);
        File parentDir = rawFile.getParentFile();
        if (!parentDir.exists())
            parentDir.mkdirs();

        // create the requested files (bit 1 - raw, bit 2 - C+)
        if ((blockTypes & DataFileBlock.BLOCK_RAW) != 0)
            rawFileStream = new FileOutputStream(rawFile);

        if ((blockTypes & DataFileBlock.BLOCK_C_PLUS) != 0)
            cplusFileStream = new FileOutputStream(cplusFileName);
    }

    public String getCplusFileName() {
        return cplusFileName;
    }

    /**
     * run writes the blocks still queued, then ends. The empty block wakes a run that waits on an
     * empty queue. The flag is volatile, not guarded by the monitor that a producer blocked in put
     * holds.
     */
    public void setFinished() {
        this.isFinished = true;
        addRawBlockToQueue(0, 0, null);
    }

    private boolean isFinished() {
        return this.isFinished;
    }

    /**
     * True only while run's body executes: false before the thread starts and false again after
     * both streams are closed.
     */
    public boolean isRunning() {
        return this.isRunning;
    }

    /**
     * Synchronized on this task, so the two add methods and setFinished enqueue one at a time. The
     * copy lets the caller reuse its buffer at once; a null array becomes an empty one, which run
     * skips.
     */
    public synchronized void addRawBlockToQueue(int blockIndex, long blockOffset, byte[] blockData) {
        try {
            Logger.log("+++ addRawBlock: index - " + blockIndex +
                    ", offset - " + blockOffset +
                    ", length - " + (blockData != null ? blockData.length : "<NULL>"));

            // In case (blockData != null) make copy of the array
            blocksQueue.put(
                    new DataFileBlock(DataFileBlock.BLOCK_RAW, blockIndex, blockOffset, (blockData != null ? Arrays.copyOf(blockData, blockData.length) : new byte[0]))
            );
        } catch (InterruptedException e) {
            Logger.log(e);
            // do nothing
        }
    }

    public synchronized void addCPlusBlockToQueue(int blockIndex, long blockOffset, byte[] blockData) {
        try {
            Logger.log("+++ addCPlusBlock: index - " + blockIndex +
                    ", offset - " + blockOffset +
                    ", length - " + (blockData != null ? blockData.length : "<NULL>"));

            // In case (blockData != null) make copy of the array
            blocksQueue.put(
                    new DataFileBlock(DataFileBlock.BLOCK_C_PLUS, blockIndex, blockOffset, (blockData != null ? Arrays.copyOf(blockData, blockData.length) : new byte[0]))
            );
        } catch (InterruptedException e) {
            Logger.log(e);
            // do nothing
        }
    }

    @Override
    public void run() {
        Logger.log("started.");
        Thread.currentThread().setName("RawFileSaver");

        try {
            isRunning = true;

            // Running byte counts per file, used only in the log line; after raw blocks of 100 and
            // 50 bytes, the next raw block logs fileOffset 150.
            long rawFileOffset = 0;
            long cplusFileOffset = 0;

            // Stops on interrupt, or once setFinished has been called and the queue is empty; an
            // exception thrown by take leaves the loop through the outer catch and still reaches
            // the finally block.
            while (!isInterrupted() && !(isFinished() && blocksQueue.size() == 0)) {
                DataFileBlock block = blocksQueue.take();
                try {
                    byte[] data = block.getBlockData();
                    int blockType = block.getBlockType();

                    long fileOffset = blockType == DataFileBlock.BLOCK_RAW ? rawFileOffset : cplusFileOffset;

                    Logger.log("=== writeBlock: type - " + (blockType == DataFileBlock.BLOCK_RAW ? "RAW" : "C_PLUS") +
                            ", index - " + block.getBlockIndex() +
                            ", blockOffset - " + block.getBlockOffset() +
                            ", fileOffset - " + fileOffset +
                            ", length - " + (data != null ? data.length : "<NULL>"));

                    // Empty blocks, such as the one setFinished enqueues, write nothing and leave
                    // the offsets unchanged.
                    if (data != null && data.length > 0) {
                        if (rawFileStream != null && blockType == DataFileBlock.BLOCK_RAW) {
                            rawFileStream.write(data);
                            rawFileOffset += data.length;
                        } else if (cplusFileStream != null && blockType == DataFileBlock.BLOCK_C_PLUS) {
                            cplusFileStream.write(data);
                            cplusFileOffset += data.length;
                        }
                    }
                } catch (Exception e) {
                    // A failed write only skips that block; the loop goes on with the next one.
                    Logger.log(e);
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        } finally {
            Logger.log("ended.");

            // Each stream is flushed and closed in its own try, so a failure on the raw file does
            // not keep the C+ file open.
            try {
                if (rawFileStream != null) {
                    rawFileStream.flush();
                    rawFileStream.close();
                }
            } catch (Exception e) {
                Logger.log(e);
            }

            try {
                if (cplusFileStream != null) {
                    cplusFileStream.flush();
                    cplusFileStream.close();
                }
            } catch (Exception e) {
                Logger.log(e);
            }

            isRunning = false;
        }
    }
}
