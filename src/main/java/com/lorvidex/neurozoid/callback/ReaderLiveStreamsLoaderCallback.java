/*
 * Receives the outcome of loading live streams: a backend result on failure, or the loaded stream
 * list on success.
 */
package com.lorvidex.neurozoid.callback;

import com.lorvidex.neurozoid.backend.result.BackendResult;
import com.lorvidex.neurozoid.data.LiveStream;

import java.util.List;

public interface ReaderLiveStreamsLoaderCallback {
    void ReaderLiveStreams_Error(BackendResult backendResult);

    void ReaderLiveStreams_Success(List<LiveStream> liveStreams);
}
