package com.ralralin.unionsdk.btn.api.codec;

import com.google.protobuf.Message;
import com.ralralin.unionsdk.btn.api.enums.TnCmdIdEnums;
import com.ralralin.unionsdk.btn.domain.tndefine.TnCommon;
import com.ralralin.unionsdk.btn.domain.tndefine.TnHeader;

/**
 * A protobuf message to send under a command id. Its track id, fresh unless set, is the key the
 * reply is matched under.
 */
public class ProtobufRequest {

    private final TnCmdIdEnums tnCmdIdEnums;
    private final Message body;
    private Integer trackId;
    private Integer bodyMaxLength;

    public ProtobufRequest(TnCmdIdEnums tnCmdIdEnums, Message body) {
        this.tnCmdIdEnums = tnCmdIdEnums;
        this.body = body;
    }

    /**
     * The key of a received frame, equal to its request's getUniqueRequestId().
     */
    public static String uniqueRequestId(TnHeader header) {
        // Must keep the same format as getUniqueRequestId, or replies will not match their
        // requests.
        return String.valueOf(header.getTrackId());
    }

    public TnCmdIdEnums getTnCmdIdEnums() {
        return tnCmdIdEnums;
    }

    public Message getBody() {
        return body;
    }

    /**
     * The track id set, or else a fresh one taken on the first call and kept.
     */
    public Integer getTrackId() {
        if (trackId == null) {
            // Taken once and kept, so encode and getUniqueRequestId see the same id whichever runs
            // first.
            trackId = TnCommon.getHostIncrementInt();
        }
        return trackId;
    }

    public void setTrackId(Integer trackId) {
        this.trackId = trackId;
    }

    public Integer getBodyMaxLength() {
        return bodyMaxLength;
    }

    /**
     * Largest body in bytes the encoder accepts; null for no limit.
     */
    public void setBodyMaxLength(Integer bodyMaxLength) {
        // Checked against the serialized body length when encoding; a longer body throws.
        this.bodyMaxLength = bodyMaxLength;
    }

    public String getUniqueRequestId() {
        return String.valueOf(getTrackId());
    }
}
