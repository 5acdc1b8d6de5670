package com.alipay.mychain.sdk.api.env;

import com.alipay.mychain.sdk.type.BaseFixedSizeByteArray;

/**
 * The sub chain (group) id that requests naming none of their own target. Unset by default;
 * setting one makes it the global sub chain id.
 */
public class ChainIdOption {

    private BaseFixedSizeByteArray.Fixed20ByteArray myChainId = BaseFixedSizeByteArray.Fixed20ByteArray.defaultValue;
    private boolean globalSubchainIdSet = false;

    public BaseFixedSizeByteArray.Fixed20ByteArray getMyChainId() {
        return myChainId;
    }

    /**
     * Any call marks the id as set, even one passing the default value, so isSetGlobalSubchainId
     * only tells whether this setter ran.
     */
    public void setMyChainId(BaseFixedSizeByteArray.Fixed20ByteArray myChainId) {
        this.myChainId = myChainId;
        this.globalSubchainIdSet = true;
    }

    public boolean isSetGlobalSubchainId() {
        return globalSubchainIdSet;
    }
}
