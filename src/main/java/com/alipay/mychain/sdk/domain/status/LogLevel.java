package com.alipay.mychain.sdk.domain.status;

/**
 * Log levels of a chain node; the integer code is what gets exchanged.
 */
public enum LogLevel {
    /**
     * Codes run from 0 to 5 in order of severity, so a higher code means a more severe level.
     */
    TRACE(0),
    DEBUG(1),
    INFO(2),
    WARN(3),
    ERROR(4),
    CRITICAL(5);

    private final int code;

    LogLevel(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The level with that code, or null when none has it.
     */
    public static LogLevel getLogLevelByCode(int code) {
        for (LogLevel level : values()) {
            if (level.code == code) {
                return level;
            }
        }
        return null;
    }
}
