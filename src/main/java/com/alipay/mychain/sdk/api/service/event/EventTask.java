/*
 * Polls the chain for one subscribed event and hands the decoded results to that subscription's
 * callback. Each run builds a FetchEventRequest from the EventInfo's serverEventId, picks the
 * target group id and sends the request asynchronously. The response callback RLP-decodes the
 * payload and, by response type, turns each item into an Account, Contract, EventTopicResult or
 * BlockHeader. It then calls the handler once with a push event carrying the userEventId. The task
 * is built as TaskType.ALWAYS with a first argument of 1000.
 */
package com.alipay.mychain.sdk.api.service.event;

import com.alipay.mychain.sdk.api.callback.IAsyncCallback;
import com.alipay.mychain.sdk.api.callback.IEventCallback;
import com.alipay.mychain.sdk.api.env.ClientEnv;
import com.alipay.mychain.sdk.api.logging.ILogger;
import com.alipay.mychain.sdk.crypto.hash.Hash;
import com.alipay.mychain.sdk.domain.account.Account;
import com.alipay.mychain.sdk.domain.block.BlockHeader;
import com.alipay.mychain.sdk.domain.contract.Contract;
import com.alipay.mychain.sdk.domain.event.EventTopicResult;
import com.alipay.mychain.sdk.message.Request;
import com.alipay.mychain.sdk.message.Response;
import com.alipay.mychain.sdk.message.event.FetchEventRequest;
import com.alipay.mychain.sdk.message.event.FetchEventResponse;
import com.alipay.mychain.sdk.message.event.PushAccountEvent;
import com.alipay.mychain.sdk.message.event.PushBlockEvent;
import com.alipay.mychain.sdk.message.event.PushContractEvent;
import com.alipay.mychain.sdk.message.event.PushTopicsEvent;
import com.alipay.mychain.sdk.network.INetwork;
import com.alipay.mychain.sdk.rlp.Rlp;
import com.alipay.mychain.sdk.rlp.RlpElement;
import com.alipay.mychain.sdk.rlp.RlpList;
import com.alipay.mychain.sdk.task.AbstractTask;
import com.alipay.mychain.sdk.task.TaskType;
import com.alipay.mychain.sdk.type.BaseFixedSizeByteArray;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class EventTask extends AbstractTask {
    private final EventInfo eventInfo;
    private final INetwork network;
    /**
     * Passed to sendAsyncRequest; with the ClientEnv constructor it is the environment's
     * send-request timeout in milliseconds.
     */
    private final Integer timeout;
    /**
     * The deprecated constructor leaves this null, which makes run skip the chain-id option when
     * choosing a group id.
     */
    private ClientEnv clientEnv;

    @Deprecated
    public EventTask(EventInfo eventInfo, INetwork network, ILogger logger, Integer timeout) {
        super(1000, TaskType.ALWAYS,logger);
        this.eventInfo = eventInfo;
        this.network = network;
        this.timeout = timeout;
    }

    public EventTask(EventInfo eventInfo, INetwork network,ClientEnv clientEnv) {
        // Takes the logger and timeout from clientEnv, so clientEnv must not be null here.
        super(1000, TaskType.ALWAYS,clientEnv.getLogger());
        this.eventInfo = eventInfo;
        this.network = network;
        this.timeout = clientEnv.getRequestOption().getSendRequestTimeoutMs();
        this.clientEnv = clientEnv;
    }

    @Override
    public void run() {
        // The fetch is addressed by the server-side id, not by the user id that delivered events
        // carry.
        FetchEventRequest fetchEventRequest = new FetchEventRequest(eventInfo.getServerEventId());
        Request eventInfoRequest = eventInfo.getRequest();

        // 请求已设置groupId或groupId非默认值时使用请求的groupId，否则按chainIdOption设置
        if (eventInfoRequest.isSetGroupId() ||
            !BaseFixedSizeByteArray.Fixed20ByteArray.defaultValue.equals(eventInfoRequest.getGroupId())) {
            if (logger.isDebugEnabled()) {
                logger.debug("event service set request to target subnet by enventinfo request, {}.",
                    eventInfoRequest.getGroupId());
            }
            fetchEventRequest.setGroupId(eventInfoRequest.getGroupId());
        } else if (clientEnv != null && clientEnv.getNetworkOption().getChainIdOption().isSetGlobalSubchainId()) {
            if (logger.isDebugEnabled()) {
                logger.debug("event service set request to target subnet by chainIdOption, {}.",
                    clientEnv.getNetworkOption().getChainIdOption().getMyChainId());
            }
            fetchEventRequest.setGroupId(clientEnv.getNetworkOption().getChainIdOption().getMyChainId());
        }
        if (eventInfo.getRequest().isSetGroupId()){
            logger.debug("EventTask event_info set request to target subnet, {}",
                    eventInfo.getRequest().getGroupId());
            fetchEventRequest.setGroupId(eventInfo.getRequest().getGroupId());
        }
        // Read before sending, so the async callback uses the handler present at this run.
        final IEventCallback handler = eventInfo.getHandler();
        // The fetch request is built before this check, but nothing is sent when the network is
        // absent.
        if (network == null) {
            logger.debug("EventTask, network is null");
            return;
        }
        // The response is handled later on the callback below, not within this run call, and
        // timeout bounds the wait.
        network.sendAsyncRequest(
                fetchEventRequest, new Hash(), new IAsyncCallback() {
                    @Override
                    public void onResponse(int errorCode, Response response) {
                        // A failed response is only logged; processing goes on and stops only at
                        // the data checks below.
                        if (!response.isSuccess()) {
                            logger.error("EvenTask, onResponse is error, errorCode desc:{}",
                                    response.getErrorCode().getErrorDesc());
                        }

                        FetchEventResponse fetchEventResponse = (FetchEventResponse) response;
                        logger.debug("EvenTask, onResponse type: {}", fetchEventResponse.getType().name());
                        byte[] data = fetchEventResponse.getData();

                        //判断当前拉取事件是否为空,如果为空则直接return;
                        if (ArrayUtils.isEmpty(data)) {
                            logger.error("EvenTask, onResponse event data is empty");
                            return;
                        }

                        // Starts empty so that a thrown decode exception or an empty outer list
                        // both end at the isEmpty check below.
                        RlpList rlpList = new RlpList();
                        try {
                            // The first element of the decoded result is datas, and the first
                            // element of datas is the item list; for example, if datas is [[a, b],
                            // [c]] then rlpList is [a, b] and [c] is ignored.
                            RlpList datas = (RlpList) Rlp.decode2(data).get(0);
                            if (!datas.isEmpty()) {
                                rlpList = (RlpList) datas.get(0);
                            }
                        } catch (Throwable e) {
                            logger.error("EventTask, decode eventData failed.");
                        }
                        if (rlpList.isEmpty()) {
                            return;
                        }
                        // Every branch decodes each item with fromRlp into a new object and sends
                        // them all in one push event; the handler is called directly, not through
                        // EventManager.
                        switch (fetchEventResponse.getType()) {
                            case ACCOUNT:
                                List<Account> accounts = new ArrayList<>();
                                // Each item must itself be an RlpList, otherwise the cast throws
                                // inside the async callback.
                                for (RlpElement item : rlpList) {
                                    Account account = new Account();
                                    account.fromRlp((RlpList) item);
                                    accounts.add(account);
                                }
                                if (accounts.isEmpty()) {
                                    logger.error("EventTask, accounts is empty");
                                    break;
                                }
                                // Tagged with userEventId, so the callback sees the id the user
                                // knows rather than the server id used for the fetch.
                                handler.onEvent(new PushAccountEvent(eventInfo.getUserEventId(), accounts));
                                break;
                            case CONTRACT:
                                List<Contract> contracts = new ArrayList<>();
                                for (RlpElement item : rlpList) {
                                    Contract contract = new Contract();
                                    contract.fromRlp((RlpList) item);
                                    contracts.add(contract);
                                }
                                if (contracts.isEmpty()) {
                                    logger.error("EventTask, contracts is empty");
                                    break;
                                }
                                handler.onEvent(new PushContractEvent(eventInfo.getUserEventId(), contracts));
                                break;
                            case TOPIC:
                                List<EventTopicResult> topicResults = new ArrayList<>();
                                for (RlpElement item : rlpList) {
                                    EventTopicResult result = new EventTopicResult();
                                    result.fromRlp((RlpList) item);
                                    topicResults.add(result);
                                }
                                if (topicResults.isEmpty()) {
                                    logger.error("EventTask, topicResults is empty");
                                    break;
                                }
                                handler.onEvent(new PushTopicsEvent(eventInfo.getUserEventId(), topicResults));
                                break;
                            case BLOCK:
                                List<BlockHeader> blockHeaders = new ArrayList<>();
                                for (RlpElement item : rlpList) {
                                    BlockHeader blockHeader = new BlockHeader();
                                    blockHeader.fromRlp((RlpList) item);
                                    blockHeaders.add(blockHeader);
                                }
                                if (blockHeaders.isEmpty()) {
                                    logger.error("EventTask, blockHeaders is empty");
                                    break;
                                }
                                handler.onEvent(new PushBlockEvent(eventInfo.getUserEventId(), blockHeaders));
                                break;
                            // Any type other than the four handled ones is logged, and nothing is
                            // delivered.
                            default:
                                logger.error("EvenTask, onResponse type error, type:{}",
                                        fetchEventResponse.getType().name());
                                break;
                        }
                    }
                }, timeout
        );
    }
}
