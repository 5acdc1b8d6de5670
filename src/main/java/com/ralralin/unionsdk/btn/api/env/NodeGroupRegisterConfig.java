package com.ralralin.unionsdk.btn.api.env;

/**
 * What the node registers into a node group with; a blank node prefix URL means no group.
 */
public class NodeGroupRegisterConfig {

    private String nodePreUrl;
    private int nodeType;
    /**
     * Byte arrays are kept as given, not copied; later changes to the caller's array show through.
     */
    private byte[] signedStr;
    private byte[] publicKey;

    public String getNodePreUrl() {
        return nodePreUrl;
    }

    public void setNodePreUrl(String nodePreUrl) {
        this.nodePreUrl = nodePreUrl;
    }

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public byte[] getSignedStr() {
        return signedStr;
    }

    public void setSignedStr(byte[] signedStr) {
        this.signedStr = signedStr;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }
}
