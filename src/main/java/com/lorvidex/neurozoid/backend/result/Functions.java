/*
 * Extends the backend result with seven boolean flags that start false and are set one at a time
 * by their setters after construction; the success flag and error fields come from the parent, and
 * nothing here ties the flags to each other or to success.
 */
package com.lorvidex.neurozoid.backend.result;

public class Functions extends BackendResult {

    private boolean canMark = false;

    private boolean fatigue = false;

    private boolean stress = false;

    private boolean stressAndStim = false;

    private boolean recovery = false;

    private boolean trainer = false;

    private boolean viewResults = false;

    /**
     * Passes a primitive boolean to the parent's Boolean constructor, so the value is boxed and
     * can never be null here.
     */
    public Functions(boolean success) {
        super(success);
    }

    public boolean isCanMark() {
        return canMark;
    }

    public void setCanMark(boolean canMark) {
        this.canMark = canMark;
    }

    public boolean isFatigue() {
        return fatigue;
    }

    public void setFatigue(boolean fatigue) {
        this.fatigue = fatigue;
    }

    public boolean isStress() {
        return stress;
    }

    public void setStress(boolean stress) {
        this.stress = stress;
    }

    public boolean isStressAndStim() {
        return stressAndStim;
    }

    public void setStressAndStim(boolean stressAndStim) {
        this.stressAndStim = stressAndStim;
    }

    public boolean isRecovery() {
        return recovery;
    }

    public void setRecovery(boolean recovery) {
        this.recovery = recovery;
    }

    public boolean isTrainer() {
        return trainer;
    }

    public void setTrainer(boolean trainer) {
        this.trainer = trainer;
    }

    public boolean isViewResults() {
        return viewResults;
    }

    public void setViewResults(boolean viewResults) {
        this.viewResults = viewResults;
    }
}
