/*
 * Moves an account's identity and balance between a two-element RLP list and a JSON object that
 * holds "id" as hex and "balance" as a number. fromRlp and fromJson overwrite both fields, so the
 * no-argument constructor followed by one of them rebuilds an account from either form.
 */
package com.alipay.mychain.sdk.domain.account;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mychain.sdk.domain.event.EventItem;
import com.alipay.mychain.sdk.rlp.Rlp;
import com.alipay.mychain.sdk.rlp.RlpList;
import com.alipay.mychain.sdk.utils.ByteUtils;

import java.math.BigInteger;

/**
 * The state of an account as an account event gives it: its identity and balance.
 */
public class Account implements EventItem {

    private Identity id;
    private BigInteger balance;

    public Account() {
    }

    public Account(Identity id, BigInteger balance) {
        this.id = id;
        this.balance = balance;
    }

    public Identity getId() {
        return id;
    }

    public BigInteger getBalance() {
        return balance;
    }

    @Override
    public byte[] toRlp() {
        // Element 0 is the raw id bytes and element 1 the balance; fromRlp reads them by these
        // indices, so the two methods must change together.
        return Rlp.encodeList(Rlp.encodeElement(id.getValue()), Rlp.encodeBigInteger(balance));
    }

    @Override
    public void fromRlp(RlpList list) {
        this.id = new Identity(list.get(0).getRlpData());
        this.balance = ByteUtils.byteArrayToBigInteger(list.get(1).getRlpData());
    }

    @Override
    public void toJson(JSONObject jsonObject) {
        jsonObject.put("id", id.hexStrValue());
        jsonObject.put("balance", balance);
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        this.id = new Identity(jsonObject.getString("id"));
        this.balance = jsonObject.getBigInteger("balance");
    }
}
