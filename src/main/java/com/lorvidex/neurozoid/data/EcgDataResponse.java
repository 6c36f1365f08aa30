/*
 * Serializable holder for five double results, cvt, confidence, hr, cardiacReserve and crChange,
 * built either empty or all at once and then read or changed through getters and setters.
 */
package com.lorvidex.neurozoid.data;

import java.io.Serializable;

public class EcgDataResponse implements Serializable {
    /**
     * Every value defaults to 0.0, so an object made with the no-argument constructor reads as all
     * zeros until its setters run.
     */
    private double cvt = 0.0;
    private double confidence = 0.0;
    private double hr = 0.0;
    private double cardiacReserve = 0.0;
    private double crChange = 0.0;

    public EcgDataResponse() {
    }

    /**
     * Arguments map to fields by position in declaration order; all five are doubles, so swapping
     * two compiles without any error.
     */
    public EcgDataResponse(double cvt, double confidence, double hr, double cardiacReserve, double crChange) {
        this.cvt = cvt;
        this.confidence = confidence;
        this.hr = hr;
        this.cardiacReserve = cardiacReserve;
        this.crChange = crChange;
    }

    public double getCvt() {
        return cvt;
    }

    public void setCvt(double cvt) {
        this.cvt = cvt;
    }

    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    public double getHr() {
        return hr;
    }

    public void setHr(double hr) {
        this.hr = hr;
    }

    public double getCardiacReserve() {
        return cardiacReserve;
    }

    public void setCardiacReserve(double cardiacReserve) {
        this.cardiacReserve = cardiacReserve;
    }

    public double getCrChange() {
        return crChange;
    }

    public void setCrChange(double crChange) {
        this.crChange = crChange;
    }
}
