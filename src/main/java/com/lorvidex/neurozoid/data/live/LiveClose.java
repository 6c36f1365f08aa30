package com.lorvidex.neurozoid.data.live;

/**
 * Message of type liveClose: the subject whose live stream has ended, from the JSON key subjectId.
 */
public class LiveClose {

    private int subjectId;

    public int getSubjectId() {
        return subjectId;
    }
}
