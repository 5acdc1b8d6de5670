/*
 * Each run asks the client network to register the node group again, passing null, and logs when
 * that returns false. The interval and task type come from the constructor; a ONCE type therefore
 * runs a single time.
 */
package com.ralralin.unionsdk.btn.api.task;

import com.ralralin.unionsdk.btn.api.env.NodeGroupRegisterConfig;
import com.ralralin.unionsdk.btn.api.env.NodeRegisterConfig;
import com.ralralin.unionsdk.btn.api.network.BtnClientNetwork;
import com.ralralin.unionsdk.task.AbstractTask;
import com.ralralin.unionsdk.task.TaskType;

/**
 * Registers the node group again every group update interval.
 */
public class BtnNodeGroupRegisterTask extends AbstractTask {

    private final BtnClientNetwork btnClientNetwork;

    public BtnNodeGroupRegisterTask(Integer interval, TaskType type, BtnClientNetwork btnClientNetwork,
        NodeGroupRegisterConfig nodeGroupRegisterConfig, NodeRegisterConfig nodeRegisterConfig) {
        super(interval, type);
        this.btnClientNetwork = btnClientNetwork;
    }

    @Override
    public void run() {
        // A failure is only logged. With an ALWAYS type, the next attempt comes at the next
        // interval.
        if (!btnClientNetwork.nodeGroupReg(null)) {
            logger.error("【BtnNodeGroupRegisterTask】periodic node group register failed");
        }
    }
}
