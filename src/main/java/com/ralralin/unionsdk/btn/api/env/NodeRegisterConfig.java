package com.ralralin.unionsdk.btn.api.env;

/**
 * What the node registers with.
 */
public class NodeRegisterConfig {

    /** Node id as a hex string */
    private String nodeId;
    private int appNodeType;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        // Kept as the string given; not checked for hex digits or length.
        this.nodeId = nodeId;
    }

    public int getAppNodeType() {
        return appNodeType;
    }

    public void setAppNodeType(int appNodeType) {
        this.appNodeType = appNodeType;
    }
}
