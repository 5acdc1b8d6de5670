package com.alipay.mychain.sdk.api.logging;

/**
 * The chain client's logger. Messages take slf4j-style {} arguments; a trailing Throwable is logged
 * with its stack trace.
 */
public interface ILogger {

    /**
     * Check this before building costly debug arguments, since debug evaluates them regardless.
     */
    boolean isDebugEnabled();

    void debug(String format, Object... arguments);

    void info(String format, Object... arguments);

    void error(String format, Object... arguments);
}
