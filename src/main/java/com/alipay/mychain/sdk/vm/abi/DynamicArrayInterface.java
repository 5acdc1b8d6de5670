package com.alipay.mychain.sdk.vm.abi;

import java.util.List;

/**
 * Builds the array value from decoded elements and the element type name.
 */
public interface DynamicArrayInterface<T> {

    /**
     * typeName names the element type, so an array can be built even when elements is empty.
     */
    T apply(List<T> elements, String typeName);
}
