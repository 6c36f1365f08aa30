/*
 * Carries the backend's success flag with a subject list that stays null until setSubjects is
 * called.
 */
package com.lorvidex.neurozoid.backend.result;

import com.lorvidex.neurozoid.data.Subject;

import java.util.List;

public class GetSubjectsResult extends BackendResult {

    private List<Subject> subjects = null;

    public List<Subject> getSubjects() {
        return subjects;
    }

    public void setSubjects(List<Subject> subjects) {
        this.subjects = subjects;
    }

    public GetSubjectsResult(Boolean success) {
        super(success);
    }
}
