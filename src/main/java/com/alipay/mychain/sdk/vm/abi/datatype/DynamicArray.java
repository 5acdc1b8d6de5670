package com.alipay.mychain.sdk.vm.abi.datatype;

import com.alipay.mychain.sdk.vm.utils.Utils;

import java.util.Collections;
import java.util.List;

/**
 * An array written as its LEB128 element count followed by the elements. A non-empty list takes
 * the element type name from its first element; an empty array is made with empty(typeName).
 */
public class DynamicArray<T extends Type> extends AbstractArray<T> {

    /**
     * Use empty(typeName) for no elements: values.get(0) throws on an empty list, and a null first
     * element fails too.
     */
    public DynamicArray(List<T> values) {
        super(Utils.getSimpleTypeName(values.get(0).getClass()), values);
    }

    private DynamicArray(String typeName) {
        super(typeName, Collections.<T>emptyList());
    }

    public static <T extends Type> DynamicArray<T> empty(String typeName) {
        return new DynamicArray<T>(typeName);
    }
}
