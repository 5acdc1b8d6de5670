package com.alipay.mychain.sdk.api.env;

/**
 * How the client reaches nodes: optimal-link choice, load balancing and the target chain id.
 */
public class NetworkOption {

    /**
     * Each sub-option is created once and always returned as the same object, so settings made on
     * what a getter returns stay in this option.
     */
    private final OptimalNetworkLinkOption optimalNetworkLinkOption = new OptimalNetworkLinkOption();
    private final LoadBalanceOption loadBalanceOption = new LoadBalanceOption();
    private final ChainIdOption chainIdOption = new ChainIdOption();

    public OptimalNetworkLinkOption getOptimalNetworkLinkOption() {
        return optimalNetworkLinkOption;
    }

    public LoadBalanceOption getLoadBalanceOption() {
        return loadBalanceOption;
    }

    public ChainIdOption getChainIdOption() {
        return chainIdOption;
    }
}
