/*
 * Moves a block's number and Hash between a two-element RLP list (number, then hash bytes) and a
 * JSON object with "number" and the hash as hex. Both decoders replace both fields, so a header
 * made with the no-argument constructor is filled by either one.
 */
package com.alipay.mychain.sdk.domain.block;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mychain.sdk.crypto.hash.Hash;
import com.alipay.mychain.sdk.domain.event.EventItem;
import com.alipay.mychain.sdk.rlp.Rlp;
import com.alipay.mychain.sdk.rlp.RlpList;
import com.alipay.mychain.sdk.utils.ByteUtils;

import java.math.BigInteger;

/**
 * A block as a block event gives it: its number and hash.
 */
public class BlockHeader implements EventItem {

    private BigInteger number;
    private Hash hash;

    public BlockHeader() {
    }

    public BlockHeader(BigInteger number, Hash hash) {
        this.number = number;
        this.hash = hash;
    }

    public BigInteger getNumber() {
        return number;
    }

    public Hash getHash() {
        return hash;
    }

    @Override
    public byte[] toRlp() {
        // The number comes first and the hash second, matching the indices fromRlp reads.
        return Rlp.encodeList(Rlp.encodeBigInteger(number), Rlp.encodeElement(hash.getValue()));
    }

    @Override
    public void fromRlp(RlpList list) {
        this.number = ByteUtils.byteArrayToBigInteger(list.get(0).getRlpData());
        this.hash = new Hash(list.get(1).getRlpData());
    }

    @Override
    public void toJson(JSONObject jsonObject) {
        jsonObject.put("number", number);
        jsonObject.put("hash", hash.hexStrValue());
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        this.number = jsonObject.getBigInteger("number");
        // The hex string is turned back into bytes before wrapping, reversing toJson's
        // hexStrValue.
        this.hash = new Hash(ByteUtils.hexStringToBytes(jsonObject.getString("hash")));
    }
}
