package com.ralralin.unionsdk.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task run by TimerTaskManager: ONCE runs once after its interval, ALWAYS every interval until
 * the interval is set to -1 or the task is unregistered.
 */
public abstract class AbstractTask implements Runnable {

    /**
     * Named after the concrete subclass, so log lines show which task wrote them.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /** Interval in milliseconds; -1 retires the task. */
    private volatile Integer interval;

    private final TaskType type;

    public AbstractTask(Integer interval, TaskType type) {
        // The interval must not be null, because TimerTaskManager unboxes it when scheduling.
        this.interval = interval;
        this.type = type;
    }

    public Integer getInterval() {
        return interval;
    }

    /**
     * The new interval applies from the next run; -1 retires the task, so it runs no more.
     */
    public void setInterval(Integer interval) {
        // volatile, so a change made on another thread is seen when the task is next scheduled.
        this.interval = interval;
    }

    public TaskType getType() {
        return type;
    }

    @Override
    public abstract void run();
}
