package com.alipay.mychain.sdk.vm.abi.datatype;

import java.math.BigInteger;

/**
 * A fixed-width integer held as a BigInteger. Every subclass has a public constructor taking a
 * BigInteger, which the decoder calls by reflection.
 */
public abstract class AbstractNumericType implements Type<BigInteger> {

    private final BigInteger value;

    /**
     * The value is kept as given; the encoder writes only its low bytes, so an out-of-range value
     * wraps.
     */
    protected AbstractNumericType(BigInteger value) {
        this.value = value;
    }

    @Override
    public BigInteger getValue() {
        return value;
    }
}
