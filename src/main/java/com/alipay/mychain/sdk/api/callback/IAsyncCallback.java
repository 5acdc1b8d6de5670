package com.alipay.mychain.sdk.api.callback;

import com.alipay.mychain.sdk.message.Response;

/**
 * Receives the answer to an asynchronous request with its result code.
 */
public interface IAsyncCallback {

    /**
     * Called once per request; EventService.listenEvent reads only the response and ignores
     * errorCode.
     */
    void onResponse(int errorCode, Response response);
}
