/*
 * Holds a message code, one int argument and an optional Bundle payload behind plain getters and
 * setters; the Bundle is kept by reference, not copied.
 */
package com.lorvidex.neurozoid.data;

import android.os.Bundle;

public class NzMessage {
    private int what;
    private int arg1;
    private Bundle data;

    public int getArg1() {
        return arg1;
    }

    public void setArg1(int arg1) {
        this.arg1 = arg1;
    }

    public int getWhat() {
        return what;
    }

    public void setWhat(int what) {
        this.what = what;
    }

    public Bundle getData() {
        return data;
    }

    public void setData(Bundle data) {
        this.data = data;
    }

    public NzMessage(int what, int arg1, Bundle data) {
        this.what = what;
        this.arg1 = arg1;
        this.data = data;
    }

    /**
     * Leaves arg1 at its default of 0.
     */
    public NzMessage(int what, Bundle data) {
        this.what = what;
        this.data = data;
    }
}
