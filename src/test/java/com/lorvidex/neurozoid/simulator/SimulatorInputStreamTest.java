/*
 * Checks that SimulatorInputStream, while pacing its bytes, answers an interrupt during a read's
 * wait with InterruptedIOException and returns no data.
 */
package com.lorvidex.neurozoid.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InterruptedIOException;

@RunWith(RobolectricTestRunner.class)
public class SimulatorInputStreamTest {

    @Test
    public void byteReadInterruptedWhilePacedReadsNothing() throws Exception {
        // a byte a minute: the second read waits
        SimulatorInputStream in = new SimulatorInputStream(1, 60000, new ByteArrayInputStream(new byte[]{1, 2}));
        assertEquals(1, in.read());

        // The interrupt flag is set before the second read, which would otherwise wait about a
        // minute; Thread.interrupted() then confirms the flag is still set and clears it for later
        // tests.
        Thread.currentThread().interrupt();
        try {
            in.read();
            fail();
        } catch (InterruptedIOException e) {
            assertTrue(Thread.interrupted());
        }
    }
}
