package com.alipay.mychain.sdk.vm.abi.datatype;

/**
 * A WASM contract value; getValue gives the Java value it holds.
 */
public interface Type<T> {

    /**
     * The encoder picks the wire form from the runtime class, not from this value.
     */
    T getValue();
}
