package com.ralralin.unionsdk.callback;

import com.ralralin.unionsdk.domain.Response;
import com.ralralin.unionsdk.exception.errorCode.ChainErrorCode;

/**
 * Receives the reply of an asynchronous request, or its failure.
 */
public interface IAsyncCallBack {

    /**
     * errorCode gives the outcome; check it before reading anything from response.
     */
    void onResponse(ChainErrorCode errorCode, Response response);
}
