/*
 * Base class for a rollout step that holds its flow and its stopped and completed flags; marking a
 * step completed also stops it once, and that is where subclasses release their receivers.
 */
package com.to.auralismdm.rollout;

public abstract class RolloutStep {
    protected final RolloutFlow flow;

    protected boolean stopped = false;
    protected boolean completed = false;

    public RolloutStep(RolloutFlow flow) {
        this.flow = flow;
    }

    public abstract void execute();
    public abstract String getName();

    public boolean isCompleted() {
        return completed;
    }

    /**
     * Checking stopped first means a subclass's stop, and its unregister, runs only once even when
     * completion comes after a flow-wide stop.
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
        if (completed && !this.stopped) {
            stop();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void stop() {
        this.stopped = true;
    }
}
