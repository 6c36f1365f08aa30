/*
 * Adds an int counter, 0 until set, to a LiveCommandResult; the two-string constructor passes
 * result and message to the superclass.
 */
package com.lorvidex.neurozoid.data.live;

public class PingResult extends LiveCommandResult {

    private int counter;

    public PingResult() {
    }

    public PingResult(String result, String message) {
        super(result, message);
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }
}
