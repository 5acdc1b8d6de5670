package com.alipay.mychain.sdk.task;

/**
 * ONCE runs a task once after its interval, ALWAYS every interval.
 */
public enum TaskType {
    /**
     * A ONCE task's entry is dropped from the manager once it has run.
     */
    ONCE,
    ALWAYS
}
