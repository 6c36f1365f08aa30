/*
 * Draws subject 0's samples as one white trace, centered vertically with one sample every 300 /
 * deviceFrameRate pixels. Only the newest samples that fit the width are shown. When more than
 * half of the frame's list is off screen, those samples are removed from both the frame copy and
 * the shared data under the lock, and counted in eventsIndexShift.
 */
package com.lorvidex.neurozoid.draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.lorvidex.neurozoid.data.live.LiveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EcgDrawThread extends DrawThread {

    /**
     * The range is ±2184, so scaleY is height / 4368.
     */
    private int maxValue = 2184;
    private int minValue = maxValue * -1;

    /**
     * Running count of samples removed from the front of subject 0's list.
     */
    private int eventsIndexShift = 0;

    public EcgDrawThread(SurfaceHolder surfaceHolder) {
        super(surfaceHolder);
    }

    @Override
    public void drawGraph(final Canvas canvas, final HashMap<Integer, List<LiveData>> drawData,
                          final int[] hexColors) {
        if (drawData == null || drawData.isEmpty())
            return;

        List<LiveData> ecgData;
        if (drawData.containsKey(0))
            ecgData = drawData.get(0);
        else
            ecgData = new ArrayList<LiveData>();

        Rect bounds = canvas.getClipBounds();
        //Calculate scale coefficient to draw on canvas
        int centerY = bounds.centerY();

        // At the default 1000 Hz this is 0.3 px per sample, so 1000 px holds about 3333 samples.
        float scaleX = (10 * 30f) / (1f * deviceFrameRate);
        float scaleY = ((1f * bounds.height()) / (maxValue - minValue));

        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(displayDpiScale);

        int idx = 0; //draw only the last values that fit into bounds width

        if (ecgData.size() > (bounds.width() / scaleX)) {
            // For example 5000 samples on a 1000 px canvas give idx 1666, which is not yet more
            // than half.
            idx = (int) (ecgData.size() - (bounds.width() / scaleX));
        }

        // Once more than half are off screen, they leave this frame's copy and the kept samples.
        if ((idx * 2) > (ecgData.size())) {
            synchronized (surfaceHolder) {
                ecgData = ecgData.subList(idx, ecgData.size());
                drawData.put(0, ecgData);
                List<LiveData> kept = data.get(0);
                if (kept != null && kept.size() >= idx) kept.subList(0, idx).clear();
                eventsIndexShift += idx;
                idx = 0;
            }
        }

        if (ecgData != null && ecgData.size() > 0) {
            // Event marks span the full ±maxValue range.
            drawDataGraph(canvas, ecgData, bounds,
                    idx, 0, scaleX, centerY, scaleY, linePaint, false,
                    centerY - (scaleY * maxValue), centerY - (scaleY * minValue));
        }

        Paint lineEvent = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineEvent.setColor(eventLineColor);
        lineEvent.setStrokeWidth(displayDpiScale);
    }
}
