package com.lorvidex.neurozoid.data;

import java.io.Serializable;

/**
 * A subject as stored in the subjects table: its row id, name and the server's subject id, which
 * sessions reference.
 */
public class Subject implements Serializable {

    private long id;
    private String name;
    private long subjectId;

    public Subject(long id, String name, long subjectId) {
        this.id = id;
        this.name = name;
        this.subjectId = subjectId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public long getSubjectId() {
        return subjectId;
    }
}
