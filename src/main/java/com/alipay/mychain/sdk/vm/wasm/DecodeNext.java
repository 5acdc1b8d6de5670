package com.alipay.mychain.sdk.vm.wasm;

/**
 * What one decoding step found: headerLength is the LEB128 count read, remainData the payload
 * hex, and cutString the hex a caller steps over to reach the next value.
 */
public class DecodeNext {

    int headerLength;

    String remainData;

    String cutString;

    public DecodeNext() {
    }

    /**
     * cutString stays null until setCutString is called.
     */
    public DecodeNext(int headerLength, String remainData) {
        this.headerLength = headerLength;
        this.remainData = remainData;
    }

    public int getHeaderLength() {
        return headerLength;
    }

    public void setHeaderLength(int headerLength) {
        this.headerLength = headerLength;
    }

    public String getRemainData() {
        return remainData;
    }

    public void setRemainData(String remainData) {
        this.remainData = remainData;
    }

    public void setCutString(String cutString) {
        this.cutString = cutString;
    }
}
