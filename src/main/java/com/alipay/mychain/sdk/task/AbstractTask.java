package com.alipay.mychain.sdk.task;

import com.alipay.mychain.sdk.api.logging.ILogger;

/**
 * A task for the TimerTaskManager: its interval in milliseconds and whether it runs once or every
 * interval.
 */
public abstract class AbstractTask implements Runnable {

    /**
     * The interval is in milliseconds. For ALWAYS it is both the first delay and the gap between
     * runs.
     */
    private final long interval;
    private final TaskType type;
    /**
     * TimerTaskManager logs failed runs through this logger, so it must be set.
     */
    protected final ILogger logger;

    public AbstractTask(long interval, TaskType type, ILogger logger) {
        this.interval = interval;
        this.type = type;
        this.logger = logger;
    }

    public long getInterval() {
        return interval;
    }

    public TaskType getType() {
        return type;
    }
}
