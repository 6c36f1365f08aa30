/*
 * Checks that DataFileSaverTask ends after setFinished in two cases, with blocks still queued and
 * while waiting on an empty queue, and that in the first case it writes every queued block before
 * ending.
 */
package com.lorvidex.neurozoid.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lorvidex.neurozoid.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Date;

/** The recording file's writer at a session's end. */
@RunWith(RobolectricTestRunner.class)
public class DataFileSaverTaskTest {

    @Test
    public void finishedWriterWritesWhatIsQueuedAndEnds() throws Exception {
        DataFileSaverTask saver = new DataFileSaverTask(new Date(1000000), AppDriver.context(), 2);
        for (int i = 0; i < 999; i++) saver.addCPlusBlockToQueue(i, 0, new byte[10]);
        saver.setFinished();
        saver.start();
        saver.join(10000);
        assertFalse(saver.isAlive());
        // 999 blocks of 10 bytes each give a 9990-byte file, so nothing queued before setFinished
        // is dropped.
        assertEquals(9990, new File(saver.getCplusFileName()).length());

        // a writer waiting on an empty queue
        DataFileSaverTask idle = new DataFileSaverTask(new Date(2000000), AppDriver.context(), 2);
        idle.start();
        // Waiting for isRunning makes setFinished reach a thread that is already running on an
        // empty queue, not one that has not started yet.
        AppDriver.waitUntil("the writer", 5000, idle::isRunning);
        idle.setFinished();
        idle.join(10000);
        assertFalse(idle.isAlive());
    }
}
