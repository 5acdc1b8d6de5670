/*
 * Wraps the payload of one decoded RLP string, header stripped; the given array is kept, not
 * copied.
 */
package com.alipay.mychain.sdk.rlp;

/**
 * A decoded RLP byte string.
 */
public class RlpItem implements RlpElement {

    private final byte[] rlpData;

    public RlpItem(byte[] rlpData) {
        this.rlpData = rlpData;
    }

    @Override
    public byte[] getRlpData() {
        return rlpData;
    }
}
