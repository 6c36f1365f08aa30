/*
 * Draws each subject's samples as line graphs against a time axis on a surface canvas. The canvas
 * gets gray axes, Y grid lines with labels, and X ticks every 5 seconds. drawGraph works in four
 * steps: it picks a start time timeMin shared by all subjects, trims lists that lag far behind it,
 * finds the Y maximum, then draws the grid with drawAxisGrid and each subject's line with the base
 * drawDataGraph. timeMin and truncated persist between frames, so once truncation begins the
 * window only moves forward. Sequence values are read as milliseconds, since timeMin / 1000
 * becomes the axis start in seconds.
 */
package com.lorvidex.neurozoid.draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.lorvidex.neurozoid.data.live.LiveData;
import com.lorvidex.neurozoid.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Plots each subject's samples against a time axis that is MAX_TIME_VALUE seconds wide. The Y
 * range depends on the mode: percent in MODE_STRESS, CVT values scaled by 1/100 in MODE_CVT.
 */
public class CvtDrawThread extends DrawThread {

    /**
     * Width of the time axis in seconds; drawGraph divides the plot width by it to get pixels per
     * second.
     */
    public static final int MAX_TIME_VALUE = 180;
    /**
     * Fallback maximum in MODE_CVT when no sample has a CVT above 0. It is in axis units times
     * 100, so 80 becomes 0.8, then 1, then a 10-unit axis.
     */
    public static final int MAX_CVT_VALUE = 80;
    /**
     * Fallback in MODE_STRESS, where the sample maximum is never tracked, so with data present the
     * axis tops out at 100%.
     */
    public static final int MAX_STRESS_VALUE = 100;

    /**
     * Set once the window is first pushed forward; after that timeMin is no longer lowered to an
     * earlier first sample.
     */
    private boolean truncated = false;
    /**
     * Chosen by setMode and 0 until setMode runs.
     */
    private int maxValue = 0;
    /**
     * Bottom of both Y scales; it stays 0 in this class.
     */
    private int minValue = 0;

    /**
     * Base sizes, multiplied by the display scale in setDisplayDpiScale.
     */
    private static final int PADDING_X = 30;
    private static final int PADDING_Y = 20;
    private static final int PADDING_TOP = 5;
    private static final int PADDING_RIGHT = 5;
    private static final int AXIS_GRID_LINE_LEN = 1;

    /**
     * paddingX is the left margin for Y labels and also where the plot starts; paddingY is the
     * bottom margin for time labels.
     */
    private int paddingX;
    private int paddingY;
    private int paddingTop;
    private int paddingRight;
    private int axisGridLineLen; //in pixels

    /**
     * Earliest sequence value shown on the time axis, kept across frames; -1 means it is not yet
     * set.
     */
    private int timeMin = -1;

    public CvtDrawThread(final SurfaceHolder surfaceHolder) {
        super(surfaceHolder);
        // displayDpiScale is still the base default of 1 here, so paddings keep their base sizes
        // until a caller passes the real scale.
        setDisplayDpiScale(displayDpiScale); //set padding depending on display DPI scale
    }

    @Override
    public void setDisplayDpiScale(float displayDpiScale) {
        super.setDisplayDpiScale(displayDpiScale);
        // Results are truncated to whole pixels; for example 20 * 2.75 gives 55.
        paddingX = (int) (PADDING_X * displayDpiScale);
        paddingY = (int) (PADDING_Y * displayDpiScale);
        paddingTop = (int) (PADDING_TOP * displayDpiScale);
        paddingRight = (int) (PADDING_RIGHT * displayDpiScale);

        axisGridLineLen = (int) (AXIS_GRID_LINE_LEN * displayDpiScale);
    }

    @Override
    public void setMode(int mode) {
        // The base call stores the mode only when it changes, but maxValue is chosen from
        // this.mode afterwards, so it is also set when the mode is unchanged; other mode values
        // leave it as it was.
        super.setMode(mode);
        if (this.mode == MODE_STRESS)
            maxValue = MAX_STRESS_VALUE;
        else if (this.mode == MODE_CVT)
            maxValue = MAX_CVT_VALUE;
    }

    @Override
    public void drawGraph(final Canvas canvas, final HashMap<Integer, List<LiveData>> drawData, final int[] hexColors) {
        // Left edge of the time axis in whole seconds; it stays 0 when there is no data.
        int minX = 0;
        int maxDataValue = 0;

        Rect bounds = canvas.getClipBounds();
        //axe 0 coordinate
        final int centerY = bounds.height() - paddingY;

        //calculate scale coefficient
        int widthX = bounds.width() - paddingX - paddingRight;
        //maxTimeValue seconds for X axe
        float scaleX = ((1f * widthX) / (MAX_TIME_VALUE));

        //common check to get desired timeMin
        if (drawData != null && drawData.size() > 0) {
            // Largest last sequence value across subjects; each list's first and last elements
            // serve as its minimum and maximum, so lists are read as ascending.
            int timeMax = -1;
            for (int subjId : drawData.keySet()) {
                List<LiveData> data = drawData.get(subjId);
                if (data != null && !data.isEmpty()) {
                    int curMin = data.get(0).getSeq();
                    int curMax = data.get(data.size() - 1).getSeq();

                    // The first subject with data sets timeMin; until truncation, it follows the
                    // earliest first sample.
                    if (timeMin == -1 || (!truncated && timeMin > curMin))
                        timeMin = curMin;
                    if (timeMax < curMax)
                        timeMax = curMax;
                }
            }
            // widthX / scaleX gives back about 180, so this is about 0.95 * 180 * 1000 = 171000
            // sequence units, roughly 171 seconds, whatever the width.
            int timeDelta = Math.round(0.95F * widthX / scaleX * 1000f); // 95% less then widthX

            //custom truncate on first value
            if ((timeMax - timeMin) > timeDelta) {
                // The start jumps so the span becomes half the window, leaving about half the axis
                // free on the right for new data; for example timeMax 200000 gives timeMin 200000
                // - 85500 = 114500.
                timeMin = timeMax - timeDelta / 2;
                truncated = true;
            }
            // Integer division, so 114500 becomes 114.
            minX = timeMin / 1000;

            //find right idx to truncate cvtData, convert to seconds to find idx
            int idx;
            // For each subject: find the first sample at or after timeMin, drop older samples if
            // the list lags far behind, set the mode on each sample and track the CVT maximum.
            for (int subjectId : drawData.keySet()) {
                idx = 0;
                if (drawData.containsKey(subjectId)) {
                    List<LiveData> cvtData = drawData.get(subjectId);

                    // With timeMin at -1 or 0 the scan is skipped and idx stays 0.
                    if (timeMin > 0) {
                        for (; idx < cvtData.size(); idx++) {
                            if (cvtData.get(idx).getSeq() >= timeMin)
                                break;
                        }
                    }

                    // Trims only when the subject's first sample is more than timeDelta before
                    // timeMin, and removes only the samples before idx.
                    if (cvtData.size() > 0 && (timeMin - cvtData.get(0).getSeq()) > timeDelta) {
                        Logger.logd(String.format("TRUNCATE cvtData, idx - %d, cvtData.size - %d", idx, cvtData.size()));
                        synchronized (surfaceHolder) {
                            cvtData = cvtData.subList(idx, cvtData.size());
                            Logger.logd(String.format("Truncating cvtData, cvtData.size - %s", cvtData.toString()));

                            try {
                                // The shortened view goes back into this frame's map, so the
                                // drawing loop below starts from it; the base class's data lists
                                // are not changed.
                                drawData.put(subjectId, cvtData);
                            } catch (ClassCastException cce) {
                                Logger.log(cce);
                            }

                            idx = 0;//reset index on new list
                        }
                    }

                    if (cvtData != null) {
                        for (LiveData dataValue : cvtData) {
                            // Each sample gets the current mode before drawDataGraph reads its
                            // value.
                            dataValue.setMode(mode);
                            // The maximum is tracked only in MODE_CVT. In MODE_STRESS it stays 0 and
                            // falls back to maxValue.
                            if (mode == MODE_CVT && dataValue.getCvt() > maxDataValue)
                                maxDataValue = dataValue.getCvt();
                        }
                    }
                }
            }

            // This also applies when every CVT value is 0 or below.
            if (maxDataValue == 0)
                maxDataValue = maxValue;
        }

        // Converts to axis units and rounds up to a multiple of stepY. Example in MODE_CVT: 4567
        // becomes 45.67, then 46, then 50, and maxDataValue becomes 5000. With no data, maxY is 0
        // and no horizontal grid lines are drawn.
        int maxY = (int) (Math.ceil((1f * maxDataValue) / ((mode == MODE_STRESS) ? 1 : 100)));
        int stepY = 10;
        maxY = (int) (Math.ceil(1f * maxY / stepY) * stepY);

        // Back to raw units so scaleY maps raw sample values to pixels; for example axis 50 in
        // MODE_CVT gives 5000, and a 300 px plot gives 0.06 px per unit.
        maxDataValue = maxY * ((mode == MODE_STRESS) ? 1 : 100);
        //Calculate scale coefficient
        float scaleY = ((1f * (bounds.height() - paddingY - paddingTop)) / (maxDataValue - minValue));

        // The grid is drawn before bounds is shifted, because drawAxisGrid positions everything
        // from paddingX itself.
        drawAxisGrid(canvas, bounds, centerY, stepY, maxY, minX, scaleX, MAX_TIME_VALUE);
        // After the shift, bounds.left in drawDataGraph lines up with the Y axis at paddingX.
        bounds.set(bounds.left + paddingX, bounds.top, bounds.right, bounds.bottom);

        if (drawData != null && drawData.size() > 0) {
            int idx;
            for (int subjectId : drawData.keySet()) {
                if (drawData.containsKey(subjectId)) {
                    List<LiveData> cvtData = drawData.get(subjectId);

                    // The start index is searched again, since the first pass kept it only per
                    // subject.
                    idx = 0;
                    if (timeMin > 0) {
                        for (; idx < cvtData.size(); idx++) {
                            if (cvtData.get(idx).getSeq() >= timeMin)
                                break;
                        }
                    }
                    Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    linePaint.setColor(getColor(subjectId));
                    linePaint.setStrokeWidth(displayDpiScale);

                    if (cvtData != null && cvtData.size() > 0) {

                        // Leading samples whose value is 0 are skipped, so the line begins at the
                        // first nonzero sample.
                        for (; idx < cvtData.size() &&
                                cvtData.get(idx).getValue() == 0; idx++) {
                        }
                        // Samples are placed by their time; event marks span from the time axis at
                        // centerY up to paddingTop.
                        drawDataGraph(canvas, cvtData, bounds,
                                idx, minX, scaleX, centerY, scaleY, linePaint,
                                true, centerY, paddingTop);
                    }
                }
            }
        }
    }

    /**
     * Draws both axes, horizontal grid lines every stepY axis units up to maxY, and time ticks
     * every 5 seconds across maxTimeValue seconds. Ticks are counted from minX rounded down to a
     * multiple of 5. Its scaleY works in axis units rather than raw values, which matches
     * drawGraph's scale.
     */
    private void drawAxisGrid(final Canvas canvas,
                              final Rect bounds, final int centerY,
                              final int stepY, final int maxY,
                              final int minX, final float scaleX,
                              final int maxTimeValue) {
        int xStep = 5; // 5 seconds
        // minX / xStep is already integer division, so for example minX 114 gives 22 and then 110.
        int xMin = (int) (Math.floor(minX / xStep) * xStep);

        Paint lineAxe = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineAxe.setColor(Color.GRAY);
        lineAxe.setStrokeWidth(displayDpiScale);

        //axe 0 coordinates
        float xStart = paddingX - (3 * displayDpiScale);
        // The time axis starts 3 dp left of the Y axis and ends after maxTimeValue seconds.
        float xEnd = paddingX + (maxTimeValue * scaleX);

        // Unlabeled tick stubs reach 3 dp below the axis; labeled ticks reach a further 3 dp down
        // to yLblStart.
        float yStart = centerY + (3 * displayDpiScale);
        float yLblStart = yStart + (3 * displayDpiScale);

        canvas.drawLine(paddingX, yStart, //Y axe
                paddingX, paddingTop, lineAxe);
        canvas.drawLine(xStart, centerY, //time axe
                xEnd, centerY, lineAxe);

        Paint lineGrid = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineGrid.setColor(Color.GRAY);
        lineGrid.setTextSize(12 * displayDpiScale);

        Paint lineYLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineYLabel.setColor(Color.LTGRAY);
        lineYLabel.setTextSize(12 * displayDpiScale);

        Paint lineXLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineXLabel.setColor(Color.LTGRAY);
        lineXLabel.setTextSize(9 * displayDpiScale);

        //Calculate Y scale coefficient
        float scaleY = ((1f * (bounds.height() - paddingY - paddingTop)) / (maxY - minValue));

        // For example maxY 50 gives lines at 10, 20, 30, 40 and 50; there is none at 0, where the
        // axis lies, and none when maxY is 0.
        int yCnt = maxY / stepY;
        int yPos;
        for (int i = 0; i < yCnt; i++) {
            yPos = (int) (centerY - scaleY * (i + 1) * stepY);
            canvas.drawLine(xStart, yPos, xEnd, yPos, lineGrid);

            Rect txtBounds = new Rect();
            String lbl = "" + ((i + 1) * stepY);
            if (mode == MODE_STRESS)
                lbl += "%";
            lineYLabel.getTextBounds(lbl, 0, lbl.length(), txtBounds);
            // Each label is right-aligned just left of xStart and drawn one text height lower, so
            // it sits under its grid line.
            canvas.drawText(lbl,
                    xStart - txtBounds.width() - axisGridLineLen,
                    yPos + txtBounds.height(),
                    lineYLabel);
        }

        int xPos;
        int tm;
        // Counts ticks since the last label; starting at 2 makes a window that begins past one
        // minute label its first tick.
        int j = 2;
        // When minX is not a multiple of 5, the first tick would fall left of the axis, so it is
        // skipped; for example with minX 114 and xMin 110, i starts at 5 and tick 115 lands one
        // second right of the axis.
        for (int i = (xMin < minX) ? xStep : 0; i <= maxTimeValue; i += xStep) {
            xPos = (int) (paddingX + scaleX * (i - (minX - xMin)));
            canvas.drawLine(xPos, yStart, xPos, centerY, lineGrid);

            Rect txtBounds = new Rect();
            String lbl = "";
            tm = xMin + i;
            // Under a minute, every tick gets a plain seconds label.
            if (tm < 60) {
                lbl += tm;
                j = 0;
            } else if (tm < 60 * 60) {
                if (j == 2) //label every 2nd tick
                {
                    // For example tm 125 gives 2:05.
                    long minutes = TimeUnit.SECONDS.toMinutes(tm);
                    long seconds = tm - (minutes * 60);
                    lbl += String.format("%d:%02d", minutes, seconds);
                    j = 0;
                }
            } else if (tm < 24 * 60 * 60) {
                if (j == 3) //label every 3rd tick
                {
                    // For example tm 3725 gives 1:02:05.
                    long hours = TimeUnit.SECONDS.toHours(tm);
                    long minutes = TimeUnit.SECONDS.toMinutes(tm - (hours * 60 * 60));
                    long seconds = tm - (hours * 60 * 60) - (minutes * 60);
                    lbl += String.format("%d:%02d:%02d", hours, minutes, seconds);
                    j = 0;
                }
            } else {
                if (j == 4) //label every 4th tick
                {
                    // For example tm 90061 gives 1.01:01:01.
                    long days = TimeUnit.SECONDS.toDays(tm);
                    long hours = TimeUnit.SECONDS.toHours(tm - (days * 24 * 60 * 60));
                    long minutes = TimeUnit.SECONDS.toMinutes(tm - (days * 24 * 60 * 60) - (hours * 60 * 60));
                    long seconds = tm - (days * 24 * 60 * 60) - (hours * 60 * 60) - (minutes * 60);
                    lbl += String.format("%d.%02d:%02d:%02d", days, hours, minutes, seconds);
                    j = 0;
                }
            }

            // Only labeled ticks get the longer stub and centered text.
            if (lbl.length() > 0) {
                canvas.drawLine(xPos, yLblStart, xPos, yStart, lineGrid);
                lineXLabel.getTextBounds(lbl, 0, lbl.length(), txtBounds);
                canvas.drawText(lbl,
                        xPos - ((1f * txtBounds.width()) / 2),
                        yLblStart + txtBounds.height() + axisGridLineLen,
                        lineXLabel);
            }

            j++;
        }
    }
}
