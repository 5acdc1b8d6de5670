package com.alipay.mychain.sdk.vm.abi.datatype;

/**
 * A string, written as the LEB128 count of its UTF-8 bytes followed by those bytes.
 */
public class Utf8String implements Type<String> {

    private final String value;

    /**
     * The length written is the UTF-8 byte count, not the char count: é counts as 2.
     */
    public Utf8String(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
