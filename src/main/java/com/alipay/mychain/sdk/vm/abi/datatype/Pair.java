package com.alipay.mychain.sdk.vm.abi.datatype;

/**
 * A key and its value, decoded one after the other.
 */
public class Pair<K extends Type, V extends Type> {

    private final K first;

    private final V second;

    /**
     * Both values are held as given; the key is the one decoded first.
     */
    public Pair(K first, V second) {
        this.first = first;
        this.second = second;
    }

    public K getFirst() {
        return first;
    }

    public V getSecond() {
        return second;
    }
}
