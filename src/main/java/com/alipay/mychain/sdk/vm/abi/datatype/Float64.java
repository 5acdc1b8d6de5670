/*
 * Wraps a double, which the encoder writes as its doubleToLongBits pattern in eight little-endian
 * bytes.
 */
package com.alipay.mychain.sdk.vm.abi.datatype;

/**
 * A 64-bit IEEE float.
 */
public class Float64 implements Type<Double> {

    private final double value;

    public Float64(double value) {
        this.value = value;
    }

    @Override
    public Double getValue() {
        return value;
    }
}
