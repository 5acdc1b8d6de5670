package com.alipay.mychain.sdk.vm.abi.datatype;

/**
 * A byte string, written with its LEB128 byte count.
 */
public class Bytes implements Type<byte[]> {

    private final byte[] value;

    /**
     * Encoded like DynamicBytes and WASMString: a LEB128 count, then the bytes as given.
     */
    public Bytes(byte[] value) {
        this.value = value;
    }

    @Override
    public byte[] getValue() {
        return value;
    }
}
