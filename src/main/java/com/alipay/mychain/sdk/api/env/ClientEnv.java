package com.alipay.mychain.sdk.api.env;

import com.alipay.mychain.sdk.api.logging.AbstractLoggerFactory;
import com.alipay.mychain.sdk.api.logging.ILogger;

/**
 * The chain client's settings: network and request options, and the logger. Options start at
 * their defaults and are changed through their setters.
 */
public class ClientEnv {

    /**
     * The options are fixed for the env's life; callers change them in place through their setters
     * and never replace them.
     */
    private final NetworkOption networkOption = new NetworkOption();
    private final RequestOption requestOption = new RequestOption();
    private final ILogger logger = AbstractLoggerFactory.getInstance("MychainClient");

    public NetworkOption getNetworkOption() {
        return networkOption;
    }

    public RequestOption getRequestOption() {
        return requestOption;
    }

    public ILogger getLogger() {
        return logger;
    }
}
