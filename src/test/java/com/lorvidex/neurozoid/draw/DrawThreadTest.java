/*
 * Checks two parts of EcgDrawThread's drawing on a bitmap-backed canvas: a trace must start at the
 * left edge of its bounds, and drawGraph must trim the thread's stored samples to what fits the
 * canvas width. LEGACY graphics mode is what lets the canvas shadow be cast to ShadowLegacyCanvas,
 * which records the lines drawn.
 */
package com.lorvidex.neurozoid.draw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.lorvidex.neurozoid.data.live.LiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class DrawThreadTest {

    @Test
    public void traceStartsAtTheLeftEdgeOfItsBounds() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888));
        List<LiveData> samples = Arrays.asList(new LiveData(0, 10, 0, false), new LiveData(1, 20, 0, false));

        new EcgDrawThread(null).drawDataGraph(canvas, samples, new Rect(20, 0, 320, 100), 0, 0, 3, 50, 1,
                new Paint(), false, 0, 100);

        // The bounds start at x=20, so the first line must begin there rather than at the bitmap's
        // x=0; the delta of 0 demands an exact match.
        assertEquals(20, ((ShadowLegacyCanvas) shadowOf(canvas)).getDrawnLine(0).startX, 0);
    }

    @Test
    public void ecgKeepsOnlyTheSamplesThatFitTheWidth() {
        EcgDrawThread thread = new EcgDrawThread(null);
        thread.setDeviceFrameRate(100); // 3 px a sample: 100 fit in 300 px
        thread.addSubject(0);
        for (int i = 0; i < 1000; i++) {
            thread.addData(new LiveData(i, i % 50, 0, false), 0);
        }
        HashMap<Integer, List<LiveData>> frame = new HashMap<>();
        // The frame gets its own copy, so the size check below reads the thread's list and not the
        // one being drawn.
        frame.put(0, new ArrayList<>(thread.data.get(0)));

        thread.drawGraph(new Canvas(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888)), frame, null);

        // 1000 samples at 3 px each would need 3000 px; with 300 px only 100 of them may remain.
        assertEquals(100, thread.data.get(0).size());
    }
}
