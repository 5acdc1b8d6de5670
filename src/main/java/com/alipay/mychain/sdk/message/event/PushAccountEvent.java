/*
 * Push event whose items are account states. It gives PushEvent the account-push message type and
 * an empty Account for each item being decoded.
 */
package com.alipay.mychain.sdk.message.event;

import com.alipay.mychain.sdk.domain.account.Account;
import com.alipay.mychain.sdk.message.MessageType;

import java.math.BigInteger;
import java.util.List;

/**
 * New states of a subscribed account.
 */
public class PushAccountEvent extends PushEvent<Account> {

    public PushAccountEvent() {
        super(MessageType.MSG_TYPE_EVENT_PUSH_ACCOUNT);
    }

    public PushAccountEvent(BigInteger id, List<Account> accounts) {
        super(MessageType.MSG_TYPE_EVENT_PUSH_ACCOUNT, id, accounts);
    }

    /**
     * Returns the very list PushEvent holds, not a copy, so changes to it show in later encoding.
     */
    public List<Account> getAccounts() {
        return getItems();
    }

    @Override
    protected Account newItem() {
        return new Account();
    }
}
