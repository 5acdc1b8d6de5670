package com.ralralin.unionsdk.btn.domain.tndefine;

/**
 * A decoded frame: its header and its body, the serialized protobuf message.
 */
public class TnMessage {

    private final TnHeader tnHeader;
    private final byte[] tnBody;

    /**
     * The body array is kept as given, not copied.
     */
    public TnMessage(TnHeader tnHeader, byte[] tnBody) {
        this.tnHeader = tnHeader;
        this.tnBody = tnBody;
    }

    public TnHeader getTnHeader() {
        return tnHeader;
    }

    /**
     * Returns the held array itself, so changes to it are seen by every holder.
     */
    public byte[] getTnBody() {
        return tnBody;
    }
}
