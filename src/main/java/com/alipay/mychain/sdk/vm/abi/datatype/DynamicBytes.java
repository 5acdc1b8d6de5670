package com.alipay.mychain.sdk.vm.abi.datatype;

/**
 * A byte string of any length, written with its LEB128 byte count.
 */
public class DynamicBytes implements Type<byte[]> {

    private final byte[] value;

    /**
     * Encoded the same way as Bytes: the LEB128 count, then the bytes.
     */
    public DynamicBytes(byte[] value) {
        this.value = value;
    }

    @Override
    public byte[] getValue() {
        return value;
    }
}
