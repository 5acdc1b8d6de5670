package com.ralralin.unionsdk.btn.api.enums;

/**
 * Command ids carried in the frame header.
 */
public enum TnCmdIdEnums {
    GETCONFIG(1),
    NODEREG(2),
    NODEGROUPREG(3),
    NODEGROUPAUTH(4),
    PINGMESSAGE(5),
    PONGMESSAGE(6),
    PUSHMESSAGE(7),
    KICKAWAY(8),
    CHAIN_TRANSACTION_MESSAGE(9);

    private final Integer cmdId;

    TnCmdIdEnums(Integer cmdId) {
        this.cmdId = cmdId;
    }

    public Integer getCmdId() {
        return cmdId;
    }

    /**
     * The command with that id, or null when none has it.
     */
    public static TnCmdIdEnums forCmdId(int cmdId) {
        // Linear scan; ids must stay unique, since the first match wins.
        for (TnCmdIdEnums value : values()) {
            // cmdId is an Integer; comparing with an int unboxes it, so values are compared, not
            // references.
            if (value.cmdId == cmdId) {
                return value;
            }
        }
        return null;
    }
}
