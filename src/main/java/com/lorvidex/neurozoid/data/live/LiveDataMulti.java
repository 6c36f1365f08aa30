package com.lorvidex.neurozoid.data.live;

import java.io.Serializable;

/**
 * One subject's live samples, parsed by Gson from the JSON keys subjectId and data (newest sample
 * first). It travels to the screens in a Bundle within the process.
 */
public class LiveDataMulti implements Serializable {

    private int subjectId;
    private LiveData[] data;

    public LiveDataMulti(int subjectId, LiveData[] data) {
        this.subjectId = subjectId;
        this.data = data;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public LiveData[] getData() {
        return data;
    }
}
