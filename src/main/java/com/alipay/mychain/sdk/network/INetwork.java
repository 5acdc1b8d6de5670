package com.alipay.mychain.sdk.network;

import com.alipay.mychain.sdk.api.callback.IAsyncCallback;
import com.alipay.mychain.sdk.crypto.hash.Hash;
import com.alipay.mychain.sdk.message.Request;

/**
 * The network to a chain node.
 */
public interface INetwork {

    /**
     * Sends the request keyed by the hash and returns at once. The callback gets the node's answer
     * on another thread, waited for up to timeout milliseconds; a null callback awaits no answer.
     */
    void sendAsyncRequest(Request request, Hash hash, IAsyncCallback callback, Integer timeout);
}
