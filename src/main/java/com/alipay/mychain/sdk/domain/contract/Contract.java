/*
 * Moves a contract's identity and its owner's identity between a two-element RLP list (id, then
 * owner) and a JSON object holding both as hex under "id" and "owner". Each decoder overwrites
 * both fields in place; after the no-argument constructor they stay null until one runs.
 */
package com.alipay.mychain.sdk.domain.contract;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mychain.sdk.domain.account.Identity;
import com.alipay.mychain.sdk.domain.event.EventItem;
import com.alipay.mychain.sdk.rlp.Rlp;
import com.alipay.mychain.sdk.rlp.RlpList;

/**
 * The state of a contract as a contract event gives it: its identity and its owner's.
 */
public class Contract implements EventItem {

    private Identity id;
    private Identity owner;

    public Contract() {
    }

    public Contract(Identity id, Identity owner) {
        this.id = id;
        this.owner = owner;
    }

    public Identity getId() {
        return id;
    }

    public Identity getOwner() {
        return owner;
    }

    @Override
    public byte[] toRlp() {
        // Both elements are raw identity bytes, so changing their order here without changing
        // fromRlp would swap id and owner on decode.
        return Rlp.encodeList(Rlp.encodeElement(id.getValue()), Rlp.encodeElement(owner.getValue()));
    }

    @Override
    public void fromRlp(RlpList list) {
        this.id = new Identity(list.get(0).getRlpData());
        this.owner = new Identity(list.get(1).getRlpData());
    }

    @Override
    public void toJson(JSONObject jsonObject) {
        jsonObject.put("id", id.hexStrValue());
        jsonObject.put("owner", owner.hexStrValue());
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        this.id = new Identity(jsonObject.getString("id"));
        this.owner = new Identity(jsonObject.getString("owner"));
    }
}
