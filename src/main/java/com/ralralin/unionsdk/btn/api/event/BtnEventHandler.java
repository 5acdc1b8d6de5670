package com.ralralin.unionsdk.btn.api.event;

import com.ralralin.unionsdk.btn.api.BtnClient;
import com.ralralin.unionsdk.btn.api.codec.ProtobufRequest;
import com.ralralin.unionsdk.btn.api.enums.TnCmdIdEnums;
import com.ralralin.unionsdk.btn.api.env.DownloadFileOption;
import com.ralralin.unionsdk.btn.api.network.BtnClientNetwork;
import com.ralralin.unionsdk.btn.domain.protobuf.PingEntity;
import com.ralralin.unionsdk.btn.domain.tndefine.TnMessage;
import com.ralralin.unionsdk.domain.Response;
import com.ralralin.unionsdk.event.EventManager;
import com.ralralin.unionsdk.event.EventMessage;
import com.ralralin.unionsdk.event.IEventCallBack;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the events the BTN server pushes: each goes to the callback that listenEvent registered
 * for its command id. A server PING is also answered with a PONG, and a PUSHMESSAGE also goes to the
 * download listeners.
 */
public class BtnEventHandler {

    private static final Logger logger = LoggerFactory.getLogger(BtnEventHandler.class);

    private static final String DOWNLOAD_FILE_META_DATA_PREFIX = "downloadFileMetaData_";

    private static final String DOWNLOAD_FILE = "downloadFile";

    private final EventManager eventManager;

    private final BtnClientNetwork btnClientNetwork;

    /**
     * Download listeners: "downloadFileMetaData_" + key for a metadata request, "downloadFile" for
     * file data.
     */
    private final Map<String, IEventCallBack> eventCallBackMap = new ConcurrentHashMap<>();

    public BtnEventHandler(EventManager eventManager, BtnClient btnClient, BtnClientNetwork btnClientNetwork,
        DownloadFileOption downloadFileOption) {
        this.eventManager = eventManager;
        this.btnClientNetwork = btnClientNetwork;
    }

    public void nodeGroupAuthEventHandler(EventMessage message) {
        callListener(TnCmdIdEnums.NODEGROUPAUTH, message);
    }

    /**
     * Answers the server's PING with a PONG of the same track id on the connection it came from.
     */
    public void pingMessageEventHandler(EventMessage message) {
        // The listener runs before the PONG is sent; if it throws, no PONG goes out.
        callListener(TnCmdIdEnums.PINGMESSAGE, message);
        TnMessage tnMessage = (TnMessage)message.getMessage();
        try {
            ProtobufRequest pong =
                new ProtobufRequest(TnCmdIdEnums.PONGMESSAGE, PingEntity.Ping.parseFrom(tnMessage.getTnBody()));
            // Reuses the PING's track id instead of taking a fresh one.
            pong.setTrackId(tnMessage.getTnHeader().getTrackId());
            // Goes back on the PING's own endpoint; a failed send is only logged, not retried.
            Response response = btnClientNetwork.sendAsyncRequest(pong, null, message.getEndpoint(), false, false);
            if (!response.getErrorCode().isSuccess()) {
                logger.error("【BtnEventHandler】endpoint:{}, send pong failed, errorCode:{}", message.getEndpoint(),
                    response.getErrorCode().getErrorCode());
            }
        } catch (InvalidProtocolBufferException e) {
            // A body that does not parse as a Ping is logged and no PONG is sent.
            logger.error("【BtnEventHandler】endpoint:{}, ping body could not be parsed", message.getEndpoint(), e);
        }
    }

    /**
     * A push whose track id is the key of a metadata listener goes to that listener; any other push
     * goes to the "downloadFile" listener when there is one.
     */
    public void pushMessageEventHandler(EventMessage message) {
        callListener(TnCmdIdEnums.PUSHMESSAGE, message);
        TnMessage tnMessage = (TnMessage)message.getMessage();
        // Key is the prefix plus the decimal track id: track id 42 gives downloadFileMetaData_42.
        IEventCallBack callBack =
            eventCallBackMap.get(DOWNLOAD_FILE_META_DATA_PREFIX + tnMessage.getTnHeader().getTrackId());
        if (callBack == null) {
            callBack = eventCallBackMap.get(DOWNLOAD_FILE);
        }
        // With neither listener the push is dropped after the command listener has seen it.
        if (callBack != null) {
            callBack.onEvent(message);
        }
    }

    public void kickAwayEventHandler(EventMessage message) {
        callListener(TnCmdIdEnums.KICKAWAY, message);
    }

    public void ClientChainMessage(EventMessage message) {
        callListener(TnCmdIdEnums.CHAIN_TRANSACTION_MESSAGE, message);
    }

    public void addEventCallBackMap(String key, IEventCallBack eventCallBack) {
        // A second put under the same key replaces the earlier listener.
        eventCallBackMap.put(key, eventCallBack);
    }

    public void removeEventCallBackMap(String key) {
        // Removing a key that is not there does nothing.
        eventCallBackMap.remove(key);
    }

    /**
     * The keys of the metadata listeners still registered.
     */
    public Set<String> getDownloadingFileKeys() {
        // A new set, so changing it leaves the map alone; downloadFileMetaData_42 yields 42.
        Set<String> keys = new HashSet<>();
        for (String key : eventCallBackMap.keySet()) {
            if (key.startsWith(DOWNLOAD_FILE_META_DATA_PREFIX)) {
                keys.add(key.substring(DOWNLOAD_FILE_META_DATA_PREFIX.length()));
            }
        }
        return keys;
    }

    private void callListener(TnCmdIdEnums cmdIdEnums, EventMessage message) {
        // Listeners are looked up by command id as a long.
        IEventCallBack callBack = eventManager.getEventCallBack(cmdIdEnums.getCmdId().longValue());
        if (callBack == null) {
            // A command with no listener is logged and otherwise ignored.
            logger.info("【BtnEventHandler】endpoint:{}, no listener for cmdId:{}", message.getEndpoint(),
                cmdIdEnums.getCmdId());
            return;
        }
        callBack.onEvent(message);
    }
}
