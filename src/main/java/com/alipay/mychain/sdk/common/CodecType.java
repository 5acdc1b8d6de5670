package com.alipay.mychain.sdk.common;

/**
 * Wire encodings of messages.
 */
public enum CodecType {
    /**
     * These match each message's toRlp/fromRlp and toJson/fromJson pairs.
     */
    RLP,
    JSON
}
