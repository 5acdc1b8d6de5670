/*
 * Push event whose items are contract states. It gives PushEvent the contract-push message type
 * and an empty Contract for each item being decoded.
 */
package com.alipay.mychain.sdk.message.event;

import com.alipay.mychain.sdk.domain.contract.Contract;
import com.alipay.mychain.sdk.message.MessageType;

import java.math.BigInteger;
import java.util.List;

/**
 * New states of a subscribed contract.
 */
public class PushContractEvent extends PushEvent<Contract> {

    public PushContractEvent() {
        super(MessageType.MSG_TYPE_EVENT_PUSH_CONTRACT);
    }

    public PushContractEvent(BigInteger id, List<Contract> contracts) {
        super(MessageType.MSG_TYPE_EVENT_PUSH_CONTRACT, id, contracts);
    }

    /**
     * Returns the very list PushEvent holds, not a copy, so changes to it show in later encoding.
     */
    public List<Contract> getContracts() {
        return getItems();
    }

    @Override
    protected Contract newItem() {
        return new Contract();
    }
}
