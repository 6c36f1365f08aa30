/*
 * A base render loop for live graphs on a SurfaceHolder. Producer threads register subjects and
 * add or replace samples through the public methods, while run() copies the per-subject lists and
 * hands the copy to the subclass's drawGraph on a locked canvas. The data and color methods lock
 * on the surfaceHolder field, which also guards isDataChanged, and drawing works on the copy so
 * producers can keep appending. run() redraws only after something sets isDataChanged and sleeps
 * 100 ms otherwise. setRunning(true) must come before start(), since the loop ends as soon as
 * isRunning is false. drawDataGraph turns a sample list into line segments for subclasses.
 */
package com.lorvidex.neurozoid.draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.lorvidex.neurozoid.data.live.LiveData;
import com.lorvidex.neurozoid.data.live.LiveDataMulti;
import com.lorvidex.neurozoid.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class DrawThread extends Thread {

    /**
     * Volatile, so setRunning from another thread stops the loop.
     */
    private volatile boolean isRunning = false;
    /**
     * Set by every change and cleared by run right after it copies the data.
     */
    private boolean isDataChanged = false;
    /**
     * run skips drawing when the holder has been cleared.
     */
    protected WeakReference<SurfaceHolder> surfaceHolder = null;
    /**
     * Samples per subject id in arrival order; addData only accepts subjects already added with
     * addSubject.
     */
    protected HashMap<Integer, ArrayList<LiveData>> data = new HashMap<Integer, ArrayList<LiveData>>();

    //Device frame rate (Hz)
    protected int deviceFrameRate = 1000;
    /**
     * A third of the frame rate, 333 at the default; setDeviceFrameRate keeps it in step.
     */
    protected int maxItemsPerTime = deviceFrameRate / 3;

    /**
     * Subject id to color; findFreeColor checks its values to avoid handing out a color twice.
     */
    private HashMap<Integer, Integer> colors = new HashMap<Integer, Integer>();
    protected int[] hexColors;

    protected int defaultGraphColor = Color.WHITE; //Changeable
    protected int graphColor_2 = Color.WHITE; //Changeable
    protected int eventLineColor = Color.CYAN;  //Event line color. Changeable
    protected int mode = MODE_STRESS;
    public static final int MODE_STRESS = 1;
    public static final int MODE_CVT = 2;

    protected String threadName = "DrawThread";

    protected float displayDpiScale = 1;

    public DrawThread(final SurfaceHolder surfaceHolder) {
        this.surfaceHolder = new WeakReference<SurfaceHolder>(surfaceHolder);
        // The simple class name, such as CvtDrawThread, which run applies to the thread.
        threadName = this.getClass().getSimpleName();
    }

    public void setDisplayDpiScale(float displayDpiScale) {
        this.displayDpiScale = displayDpiScale;
    }

    public void setReaderColors(int[] hexColors) {
        this.hexColors = hexColors;
    }

    public void setDefaultGraphColor(int defaultGraphColor) {
        this.defaultGraphColor = defaultGraphColor;
    }

    public void setGraphColor_2(int graphColor_2) {
        this.graphColor_2 = graphColor_2;
    }

    public void setEventLineColor(int eventLineColor) {
        this.eventLineColor = eventLineColor;
    }

    public void setRunning(final boolean isRunning) {
        this.isRunning = isRunning;
    }

    /**
     * Drops all subjects and their colors.
     */
    public void clearData() {
        synchronized (surfaceHolder) {
            data = new HashMap<Integer, ArrayList<LiveData>>();
            colors = new HashMap<Integer, Integer>();
            isDataChanged = true;
        }
    }

    /**
     * Keeps subjects and colors but empties every sample list.
     */
    public void resetSubjectsData() {
        synchronized (surfaceHolder) {
            for (int subjId : data.keySet())
                data.put(subjId, new ArrayList<LiveData>());
            isDataChanged = true;
        }
    }

    /**
     * Returns the new color only for a subject without one. For a subject that already has a
     * color, defaultGraphColor is returned; getColor gives the stored one.
     */
    public int addSubject(int subjectId) {
        int color = defaultGraphColor;
        synchronized (surfaceHolder) {
            // Adding a subject that already exists keeps its list.
            if (data != null && !data.containsKey(subjectId)) {
                data.put(subjectId, new ArrayList<LiveData>());
            }
            if (colors != null && !colors.containsKey(subjectId)) {
                color = findFreeColor();
                colors.put(subjectId, color);
            }
            isDataChanged = true;
        }
        return color;
    }

    /**
     * Removing the color lets findFreeColor hand it out again.
     */
    public void removeSubject(int subjectId) {
        synchronized (surfaceHolder) {
            if (data != null && data.containsKey(subjectId))
                data.remove(subjectId);
            if (colors != null && colors.containsKey(subjectId))
                colors.remove(subjectId);
            isDataChanged = true;
        }
    }

    protected int getColor(int subjectId) {
        synchronized (surfaceHolder) {
            return (colors != null && colors.containsKey(subjectId)) ? colors.get(subjectId) : defaultGraphColor;
        }
    }

    public HashMap<Integer, Integer> getColors() {
        synchronized (surfaceHolder) {
            // Callers get a copy, so changes to it do not reach the stored map.
            return (colors != null) ? new HashMap<Integer, Integer>(colors) :
                    new HashMap<Integer, Integer>();
        }
    }

    /**
     * Returns the first palette color not already in use. If all are taken, it reuses
     * hexColors[0]; with no palette, it returns defaultGraphColor.
     */
    private int findFreeColor() {
        int color = defaultGraphColor;
        if (hexColors != null) {
            if (hexColors.length > 0)
                color = hexColors[0];

            // For example, with palette {A, B, C} and A and C in use, B is returned; addSubject
            // calls this while holding the lock.
            for (int hexColor : hexColors) {
                if (!colors.containsValue(hexColor)) {
                    color = hexColor;
                    break;
                }
            }
        }
        return color;
    }

    /**
     * Samples for an unknown subject are dropped; a null list is replaced with a new one before
     * appending.
     */
    public void addData(final LiveData liveData, int subjectId) {
        synchronized (surfaceHolder) {
            ArrayList<LiveData> subjectData;
            if (data == null)
                data = new HashMap<Integer, ArrayList<LiveData>>();

            if (data.containsKey(subjectId)) {
                subjectData = data.get(subjectId);

                if (subjectData == null) {
                    subjectData = new ArrayList<LiveData>();
                    data.remove(subjectId);
                    data.put(subjectId, subjectData);
                }

                subjectData.add(liveData);
                isDataChanged = true; //refresh draw thread for added data only
            }
        }
    }

    public void addData(final LiveDataMulti ldm) {
        int subjectId = ldm.getSubjectId();
        LiveData[] liveDatas = ldm.getData();
        boolean isShift = false;
        //check if need shift some viewed data
        for (int i = 0; i < liveDatas.length; i++) {
            // The loop stops at the first sample with a nonzero shift.
            if (liveDatas[i].getShift() != 0)
                isShift = true;
            else isShift = false;

            if (isShift)
                break;
        }
        if (isShift) {
            LiveData lData = null;
            // In shift mode, samples with shift 0 are appended in array order and the others
            // replace earlier samples.
            for (int i = 0; i < liveDatas.length; i++) {
                lData = liveDatas[i];
                if (lData.getShift() == 0)
                    addData(lData, subjectId);
                else {
                    changeData(lData, lData.getShift(), subjectId);
                }
            }
        } else {
            // Without shifts, the batch is appended from the last array element to the first.
            for (int i = liveDatas.length - 1; i >= 0; i--)
                addData(liveDatas[i],
                        subjectId);
        }
        isDataChanged = true;
    }

    /**
     * shift counts back from the newest sample: 0 is the last and -1 the one before; for example
     * size 10 with shift -2 replaces index 7. The new sample keeps the replaced one's event flag.
     */
    public void changeData(final LiveData liveData, int shift, int subjectId) {
        synchronized (surfaceHolder) {
            if (data != null) {
                if (data.containsKey(subjectId) && shift <= 0) {
                    ArrayList<LiveData> subjectData = data.get(subjectId);
                    int length = subjectData.size();
                    // Shifts that reach past the start of the list are ignored, as are positive
                    // shifts.
                    if ((shift * -1) < length) {
                        LiveData prevData = subjectData.get(length - 1 + shift);
                        liveData.setEvent(prevData.isEvent());

                        subjectData.set(length - 1 + shift, liveData);
                        isDataChanged = true; //refresh draw thread for added data only
                    }
                }
            }
        }
    }

    /**
     * For example 250 Hz gives 83.
     */
    public void setDeviceFrameRate(int deviceFrameRate) {
        this.deviceFrameRate = deviceFrameRate;
        this.maxItemsPerTime = deviceFrameRate / 3;
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;
            synchronized (surfaceHolder) {
                isDataChanged = true;
            }
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setName(threadName);
        Canvas canvas;
        HashMap<Integer, List<LiveData>> drawData;
        // Forces a first frame even before any data arrives.
        isDataChanged = true;
        while (isRunning) {
            canvas = null;
            try {
                if (!isDataChanged) {
                    Thread.sleep(100);
                } else {
                    Logger.logd("STARTING DRAW ITERATION");
                    // Each list is copied inside the lock, so drawGraph can read and trim its copy
                    // without blocking producers.
                    drawData = new HashMap<Integer, List<LiveData>>();
                    synchronized (surfaceHolder) {
                        Iterator<Integer> keys = null;
                        if (data != null) {
                            keys = data.keySet().iterator();
                        }
                        if (keys != null) {

                            int subjectId;
                            while (keys.hasNext()) {
                                subjectId = keys.next();
                                if (data != null && data.containsKey(subjectId))
                                    drawData.put(subjectId, new ArrayList<LiveData>(data.get(subjectId)));
                            }
                            isDataChanged = false;
                        }
                    }

                    SurfaceHolder holder = surfaceHolder.get();
                    if (holder != null) {
                        canvas = holder.lockCanvas();
                        if (canvas != null) {
                            // Clears the previous frame to transparent before drawing.
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                            drawGraph(canvas, drawData, hexColors);
                        }
                    }
                }
            } catch (InterruptedException ie) {
                Logger.log(ie);
            } finally {
                // Unlocking in finally posts the canvas even when drawGraph throws.
                if (canvas != null) {
                    SurfaceHolder holder = surfaceHolder.get();
                    if (holder != null)
                        holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    public abstract void drawGraph(final Canvas canvas, final HashMap<Integer, List<LiveData>> drawData, final int[] hexColors);

    /**
     * y = centerY - value * scaleY. For time data, x = (xValue / 1000 - minX) * scaleX +
     * bounds.left, so xValue 120500 with minX 114 and scaleX 3 lands 19.5 px right of bounds.left;
     * otherwise x advances one scaleX per sample.
     */
    protected void drawDataGraph(final Canvas canvas,
                                 final List<LiveData> drawData, final Rect bounds,
                                 final int dataIndex, final int minX, final float scaleX,
                                 final int centerY, final float scaleY, Paint linePaint, final boolean isTimeData,
                                 final float drawEventTop, final float drawEventBottom) {
        float prevX = bounds.left;
        float prevY = centerY;

        float x, y;
        int value;
        // If dataIndex is past the end, the start stays at (bounds.left, centerY) and the loop
        // draws nothing.
        if (isTimeData && drawData.size() > dataIndex)
            prevX = ((1f * drawData.get(dataIndex).getXValue() / 1000) - minX) * scaleX + bounds.left;
        if (drawData.size() > dataIndex) {
            value = drawData.get(dataIndex).getValue();
            prevY = centerY - (value * scaleY);
        }

        for (int i = dataIndex + 1; i < drawData.size(); i++) {
            //calculations to coordinates
            float ix = 0;
            if (isTimeData)
                ix = (drawData.get(i).getXValue() * 1.0f / 1000) - minX;
            else
                ix = (i - dataIndex);
            x = (ix) * scaleX + bounds.left;
            value = drawData.get(i).getValue();
            y = centerY - (value * scaleY);
            //draw lines on canvas
            if (ix >= 0) {
                canvas.drawLine(prevX, prevY, //draw wave in this line
                        x, y, linePaint);
            }

            prevX = x;
            prevY = y;

            //draw event
            if (drawData.get(i).isEvent())
                drawEvent(canvas, drawEventTop, x, drawEventBottom);
        }

    }

    private void drawEvent(final Canvas canvas, float drawEventTop, float x, float drawEventBottom) {
        Paint lineEvent = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineEvent.setColor(eventLineColor);
        lineEvent.setStrokeWidth(displayDpiScale);

        canvas.drawLine(x, drawEventBottom,
                x, drawEventTop,
                lineEvent);
    }
}
