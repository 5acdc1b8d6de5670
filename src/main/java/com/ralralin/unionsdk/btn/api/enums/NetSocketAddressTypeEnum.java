/*
 * Tags a BTN server address as master (value 0) or slave (value 1), and each BtnNetSocketAddress
 * carries one of these.
 */
package com.ralralin.unionsdk.btn.api.enums;

/**
 * Role of a server address.
 */
public enum NetSocketAddressTypeEnum {
    MASTER(0, "master"),
    SLAVE(1, "slave");

    private final int value;
    private final String desc;

    NetSocketAddressTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
