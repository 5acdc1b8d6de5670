package com.alipay.mychain.sdk.rlp;

/**
 * One decoded RLP item: a byte string or a list.
 */
public interface RlpElement {

    /**
     * The payload bytes of a string item; the whole encoding of a list.
     */
    byte[] getRlpData();
}
