package com.ralralin.unionsdk.exception.errorCode;

/**
 * An error code with its description; code 0 is success.
 */
public interface IErrorCode {

    int getErrorCode();

    String getErrorDesc();

    /**
     * True only for the success code.
     */
    boolean isSuccess();
}
