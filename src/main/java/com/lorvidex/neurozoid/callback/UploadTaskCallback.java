/*
 * Adds to the client-messaging contract per-block upload results, with capture time and ECG
 * response, plus a final end notice.
 */
package com.lorvidex.neurozoid.callback;

import com.lorvidex.neurozoid.data.EcgDataResponse;

import java.util.Date;

public interface UploadTaskCallback extends SessionServiceCallback{
    void onUploadResult(int blockCounter, Date capturedAt, EcgDataResponse ecgDataResponse);
    void onTaskEnded();
}
