package com.alipay.mychain.sdk.vm.abi.datatype;

import java.util.List;

/**
 * A list of values of one element type, named by typeName.
 */
public abstract class AbstractArray<T extends Type> implements Type<List<T>> {

    private final String typeName;

    private final List<T> values;

    /**
     * The list is kept itself, not a copy, so later changes to it show through getValue.
     */
    protected AbstractArray(String typeName, List<T> values) {
        this.typeName = typeName;
        this.values = values;
    }

    public String getTypeName() {
        return typeName;
    }

    @Override
    public List<T> getValue() {
        return values;
    }
}
