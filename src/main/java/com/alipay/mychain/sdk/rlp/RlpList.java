package com.alipay.mychain.sdk.rlp;

import java.util.ArrayList;

/**
 * A decoded RLP list: its items in order, each a byte string or a nested list.
 */
public class RlpList extends ArrayList<RlpElement> implements RlpElement {

    /**
     * This is empty for a list built with no data. decode2 sets the whole input as the top list's
     * data.
     */
    private byte[] rlpData = new byte[0];

    public RlpList() {
    }

    public RlpList(byte[] rlpData) {
        this.rlpData = rlpData;
    }

    @Override
    public byte[] getRlpData() {
        return rlpData;
    }
}
