package com.ralralin.unionsdk.btn.domain.tndefine;

/**
 * Header of a frame: four big-endian ints (magic number, command id, track id, body length)
 * that come before the body.
 */
public class TnHeader {

    /**
     * Four 4-byte ints make 16 bytes.
     */
    public static final int HEADER_LENGTH = 16;

    /**
     * The expected value of a frame's first header int.
     */
    public static final int MAGIC_NUMBER = 0x544E0001;

    private final int magicNumber;
    private final int cmdId;
    private final int trackId;
    /**
     * Counts body bytes only, so a whole frame is HEADER_LENGTH + bodyLength bytes.
     */
    private final int bodyLength;

    public TnHeader(int magicNumber, int cmdId, int trackId, int bodyLength) {
        this.magicNumber = magicNumber;
        this.cmdId = cmdId;
        this.trackId = trackId;
        this.bodyLength = bodyLength;
    }

    public int getMagicNumber() {
        return magicNumber;
    }

    public int getCmdId() {
        return cmdId;
    }

    /**
     * The request's own id; a reply carries its request's track id.
     */
    public int getTrackId() {
        return trackId;
    }

    public int getBodyLength() {
        return bodyLength;
    }
}
