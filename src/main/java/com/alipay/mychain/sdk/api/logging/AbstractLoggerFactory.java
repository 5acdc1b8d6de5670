/*
 * Adapts an slf4j Logger to ILogger. getInstance looks up the slf4j logger by name and returns an
 * anonymous ILogger, and each of its methods passes the format and arguments to the matching slf4j
 * call unchanged.
 */
package com.alipay.mychain.sdk.api.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the chain client's loggers, backed by slf4j.
 */
public abstract class AbstractLoggerFactory {

    public static ILogger getInstance(String name) {
        // The variable is final so the anonymous class can capture it; each call builds a new
        // wrapper.
        final Logger logger = LoggerFactory.getLogger(name);
        return new ILogger() {
            @Override
            public boolean isDebugEnabled() {
                return logger.isDebugEnabled();
            }

            @Override
            public void debug(String format, Object... arguments) {
                logger.debug(format, arguments);
            }

            @Override
            public void info(String format, Object... arguments) {
                logger.info(format, arguments);
            }

            @Override
            public void error(String format, Object... arguments) {
                logger.error(format, arguments);
            }
        };
    }
}
