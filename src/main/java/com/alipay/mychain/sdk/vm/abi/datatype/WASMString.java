package com.alipay.mychain.sdk.vm.abi.datatype;

/**
 * A string kept as its raw bytes, written with its LEB128 byte count.
 */
public class WASMString implements Type<byte[]> {

    private final byte[] value;

    /**
     * The bytes are written as given; no charset is applied.
     */
    public WASMString(byte[] value) {
        this.value = value;
    }

    @Override
    public byte[] getValue() {
        return value;
    }
}
