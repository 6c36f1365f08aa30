/*
 * Adds to the backend result a list of live streams that stays null until setAvailableStreams is
 * called, so readers must handle null as well as an empty list.
 */
package com.lorvidex.neurozoid.backend.result;

import com.lorvidex.neurozoid.data.LiveStream;

import java.util.List;

public class GetAvailableStreamsResult extends BackendResult {

    private List<LiveStream> availableStreams = null;

    public List<LiveStream> getAvailableStreams() {
        return availableStreams;
    }

    public void setAvailableStreams(List<LiveStream> availableStreams) {
        this.availableStreams = availableStreams;
    }

    public GetAvailableStreamsResult(Boolean success) {
        super(success);
    }
}
