/*
 * Carries one point of a live stress/CVT series and can be passed between Android components as a
 * Parcelable. Its chart coordinates are derived: X is the sequence number and Y is stress or cvt
 * depending on mode, which the public constructors set to 1. The Parcel constructor and
 * writeToParcel must handle the same eight values in the same order, and CREATOR rebuilds
 * instances through that constructor.
 */
package com.lorvidex.neurozoid.data.live;

import android.os.Parcel;
import android.os.Parcelable;

public class LiveData implements Parcelable {
    private int seq = 0;
    private int stress = 0;
    private int cvt = 0;
    private int shift = 0;
    private boolean is_event = false;
    private int mode = 1;

    /**
     * Copied through the Parcel but never set in this class; getXValue and getYValue compute from
     * seq and the current value instead.
     */
    int xValue;
    int yValue;

    public LiveData() {
        mode = 1;
    }

    public LiveData(int seq, int stress, int cvt, int shift, boolean is_event) {
        this.seq = seq;
        this.stress = stress;
        this.cvt = cvt;
        this.shift = shift;
        this.is_event = is_event;

        this.mode = 1;
    }

    public LiveData(int seq, int stress, int cvt, boolean is_event) {
        this.seq = seq;
        this.stress = stress;
        this.cvt = cvt;
        this.shift = 0;
        this.is_event = is_event;

        this.mode = 1;
    }

    /**
     * Mode 1 picks stress and any other mode picks cvt, so a point with stress 40 and cvt 70 gives
     * 40 in mode 1 and 70 in mode 2.
     */
    public int getValue() {
        return this.mode == 1 ? stress : cvt;
    }

    public int getXValue(){
        return this.seq;
    }

    public int getYValue(){
        return getValue();
    }

    public int getShift() {
        return shift;
    }

    public void setShift(int shift) {
        this.shift = shift;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getCvt() {
        return cvt;
    }

    public void setCvt(int cvt) {
        this.cvt = cvt;
    }

    public int getStress() {
        return stress;
    }

    public void setStress(int stress) {
        this.stress = stress;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isEvent() {
        return is_event;
    }

    public void setEvent(boolean event) {
        is_event = event;
    }


    /**
     * The read order must match writeToParcel exactly; is_event comes back true for any non-zero
     * byte.
     */
    protected LiveData(Parcel in) {
        seq = in.readInt();
        cvt = in.readInt();
        stress = in.readInt();
        shift = in.readInt();
        is_event = in.readByte() != 0;
        xValue = in.readInt();
        yValue = in.readInt();
        mode = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(seq);
        dest.writeInt(cvt);
        dest.writeInt(stress);
        dest.writeInt(shift);
        dest.writeByte((byte) (is_event ? 1 : 0));
        dest.writeInt(xValue);
        dest.writeInt(yValue);
        dest.writeInt(mode);
    }

    public static final Parcelable.Creator<LiveData> CREATOR = new Parcelable.Creator<LiveData>() {
        @Override
        public LiveData createFromParcel(Parcel in) {
            return new LiveData(in);
        }

        @Override
        public LiveData[] newArray(int size) {
            return new LiveData[size];
        }
    };

}
