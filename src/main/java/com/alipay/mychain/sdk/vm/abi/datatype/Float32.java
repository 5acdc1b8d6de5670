/*
 * Wraps a float, which the encoder writes as its floatToIntBits pattern in four little-endian
 * bytes.
 */
package com.alipay.mychain.sdk.vm.abi.datatype;

/**
 * A 32-bit IEEE float.
 */
public class Float32 implements Type<Float> {

    private final float value;

    public Float32(float value) {
        this.value = value;
    }

    @Override
    public Float getValue() {
        return value;
    }
}
