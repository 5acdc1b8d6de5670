/*
 * Push event whose items are block headers. It gives PushEvent the block-push message type and an
 * empty BlockHeader for each item being decoded.
 */
package com.alipay.mychain.sdk.message.event;

import com.alipay.mychain.sdk.domain.block.BlockHeader;
import com.alipay.mychain.sdk.message.MessageType;

import java.math.BigInteger;
import java.util.List;

/**
 * New blocks.
 */
public class PushBlockEvent extends PushEvent<BlockHeader> {

    public PushBlockEvent() {
        super(MessageType.MSG_TYPE_EVENT_PUSH_BLOCK);
    }

    public PushBlockEvent(BigInteger id, List<BlockHeader> blockHeaders) {
        super(MessageType.MSG_TYPE_EVENT_PUSH_BLOCK, id, blockHeaders);
    }

    /**
     * Returns the very list PushEvent holds, not a copy, so changes to it show in later encoding.
     */
    public List<BlockHeader> getBlockHeaders() {
        return getItems();
    }

    @Override
    protected BlockHeader newItem() {
        return new BlockHeader();
    }
}
