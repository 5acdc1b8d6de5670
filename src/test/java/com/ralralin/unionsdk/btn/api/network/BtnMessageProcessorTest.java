/*
 * Drives BtnMessageProcessor with one PUSHMESSAGE frame while a sync MessageContext is saved under
 * that request's unique id for endpoint host:1. The frame is handed in twice, and one copy must
 * fill the saved context with a BtnResponse while the other reaches the callback registered for
 * the command id, each carrying the request's track id. Only one event may arrive, and after
 * shutDown the processor refuses frames by returning false.
 */
package com.ralralin.unionsdk.btn.api.network;

import com.ralralin.unionsdk.btn.api.codec.ProtobufCodec;
import com.ralralin.unionsdk.btn.api.codec.ProtobufRequest;
import com.ralralin.unionsdk.btn.api.enums.TnCmdIdEnums;
import com.ralralin.unionsdk.btn.domain.protobuf.GetConfigEntity;
import com.ralralin.unionsdk.btn.domain.tndefine.TnMessage;
import com.ralralin.unionsdk.env.NetworkOption;
import com.ralralin.unionsdk.event.EventMessage;
import com.ralralin.unionsdk.event.IEventCallBack;
import com.ralralin.unionsdk.network.MessageContext;
import com.ralralin.unionsdk.task.TimerTaskManager;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BtnMessageProcessorTest {

    @Test(timeout = 5000)
    public void aFrameWithoutContextGoesToItsEventAlsoThroughThePriorityPool() throws Exception {
        BtnMessageProcessor processor = new BtnMessageProcessor(new NetworkOption(), new TimerTaskManager());
        final BlockingQueue<EventMessage> events = new LinkedBlockingQueue<>();
        // Callbacks are keyed by the command id written as a decimal string.
        processor.registerEvents(TnCmdIdEnums.PUSHMESSAGE.getCmdId() + "", new IEventCallBack() {
            @Override
            public void onEvent(EventMessage message) {
                events.add(message);
            }
        });
        ProtobufRequest push = new ProtobufRequest(TnCmdIdEnums.PUSHMESSAGE, GetConfigEntity.GetConfig.getDefaultInstance());
        byte[] frame = new ProtobufCodec().encode(push);
        MessageContext sync = new MessageContext(MessageContext.RequestType.SYNC_REQUEST);
        // Saving the context before either frame is processed gives the processor a pending sync
        // request to answer.
        processor.saveContext(push.getUniqueRequestId(), sync, "host:1");

        assertTrue(processor.processMsgWithPriorityThreadPool(frame, "host:1"));
        assertTrue(processor.processMsgWithPriorityThreadPool(frame, "host:1"));

        // Processing runs on pool threads, so the event is awaited for up to a second rather than
        // read at once.
        EventMessage event = events.poll(1, TimeUnit.SECONDS);
        assertEquals("host:1", event.getEndpoint());
        assertEquals(push.getTrackId().intValue(), ((TnMessage)event.getMessage()).getTnHeader().getTrackId());
        assertEquals("the other frame answered the saved context", push.getTrackId().intValue(),
            ((BtnResponse)sync.getResponse()).getTnMessage().getTnHeader().getTrackId());
        // A second event within 100 ms would mean both frames went to the callback.
        assertNull(events.poll(100, TimeUnit.MILLISECONDS));
        processor.shutDown();
        assertFalse(processor.processMsgWithPriorityThreadPool(frame, "host:1"));
    }
}
