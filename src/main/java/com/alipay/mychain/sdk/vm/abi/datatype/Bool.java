/*
 * Wraps one boolean contract value, which MyWasmTypeEncoder writes as hex 01 for true and 00 for
 * false.
 */
package com.alipay.mychain.sdk.vm.abi.datatype;

/**
 * A boolean, one byte.
 */
public class Bool implements Type<Boolean> {

    private final boolean value;

    public Bool(boolean value) {
        this.value = value;
    }

    @Override
    public Boolean getValue() {
        return value;
    }
}
