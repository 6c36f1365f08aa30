/*
 * Progress callback taking a running count and its total.
 */
package com.lorvidex.neurozoid.backend;

public interface HttpEntityProgressListener {
    public void transferred(int bytesWritten, int totalBytes);
}
