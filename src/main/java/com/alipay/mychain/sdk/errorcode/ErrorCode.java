package com.alipay.mychain.sdk.errorcode;

/**
 * Result codes of a node's response; the integer code is what gets exchanged.
 */
public enum ErrorCode {
    SUCCESS(0, "success"),
    INVALID_REQUEST(1, "invalid request"),
    SDK_TIMEOUT(2, "sdk timeout"),
    /**
     * 99 follows a gap after 2; valueOf maps any code other than 0, 1, 2 and 99 here too, so 5
     * reads as "unknown error".
     */
    UNKNOWN_ERROR(99, "unknown error");

    private final int errorCode;
    private final String errorDesc;

    ErrorCode(int errorCode, String errorDesc) {
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    /**
     * A code no constant has reads as UNKNOWN_ERROR.
     */
    public static ErrorCode valueOf(int errorCode) {
        for (ErrorCode code : values()) {
            if (code.errorCode == errorCode) {
                return code;
            }
        }
        return UNKNOWN_ERROR;
    }
}
