/*
 * Runs the library end to end against MessageSystemStub. A class-wide setup starts the stub,
 * creates the listeners' topics, preloads two tagged messages and then builds the Spring host
 * TestConfig. Each test sends through one of the four sender proxies and either waits with
 * TestSupport.await for the beans in Listeners to store what they got under a key, or reads the
 * stub's records of sends and receives. TestSupport's received map is static and is never cleared
 * here, so every test reads its own keys.
 */
package com.talrovel.lcba.messagesystem.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.talrovel.lcba.messagesystem.api.factory.MessageClientFactory;
import com.talrovel.lcba.messagesystem.api.model.MessageSendResult;
import com.talrovel.lcba.messagesystem.api.model.ResponseTypes;
import com.talrovel.lcba.messagesystem.api.model.TYYWMessage;
import com.talrovel.lcba.messagesystem.api.sender.proxy.SenderAsyncProxy;
import com.talrovel.lcba.messagesystem.api.sender.proxy.SenderCommonProxy;
import com.talrovel.lcba.messagesystem.api.sender.proxy.SenderOrderProxy;
import com.talrovel.lcba.messagesystem.api.sender.proxy.SenderTransProxy;
import com.talrovel.lcba.messagesystem.client.listeners.Listeners;
import com.talrovel.lcba.messagesystem.stub.MessageSystemStub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageQueue;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The library started by a Spring host (@EnableMQ) against the stub, used as a caller uses it.
 */
public class MessagingTest {

    /**
     * Started once for the class; the tests read its records of sends and receives.
     */
    private static MessageSystemStub stub;

    @BeforeClass
    public static void start() throws Exception {
        // The steps run in this order: stub, then topics, then preloaded messages, then the Spring
        // context. This way the consumers find their topics and the batch messages when they
        // start.
        stub = TestSupport.startStub();
        // 30911 is the broker port that startStub() gives the default stub.
        TestSupport.createTopics(stub, 30911);
        // Sent before the clients start and into one queue, so that the batch consumer takes the
        // two tags in one batch.
        DefaultMQProducer producer = new DefaultMQProducer("PRESTART");
        producer.setNamesrvAddr(stub.namesrvAddr());
        producer.start();
        // Both sends use this first queue instead of letting the producer spread them over the
        // topic's 4 write queues.
        MessageQueue queue = producer.fetchPublishMessageQueues("T_BATCH_TAGS").get(0);
        producer.send(new Message("T_BATCH_TAGS", "x", "x1".getBytes(StandardCharsets.UTF_8)), queue);
        producer.send(new Message("T_BATCH_TAGS", "y", "y1".getBytes(StandardCharsets.UTF_8)), queue);
        producer.shutdown();
        // A host with no further message system may leave msgsys.OTHER_IP empty.
        System.setProperty("msgsys.OTHER_IP", "");
        // Building the context runs @EnableMQ, which starts the default unit's clients and picks
        // up the listener beans scanned from the Listeners package.
        new AnnotationConfigApplicationContext(TestConfig.class);
    }

    /**
     * Decodes a received TYYWMessage body as UTF-8; the cast fails if the key holds anything else.
     */
    private static String body(Object message) {
        return new String(((TYYWMessage) message).getBody(), StandardCharsets.UTF_8);
    }

    /**
     * Keeps arrival order, which the ordered-send test compares with the send order.
     */
    private static List<String> bodies(List<Object> messages) {
        return messages.stream().map(MessagingTest::body).collect(Collectors.toList());
    }

    /**
     * The Spring start alone must set the default unit code to TestSupport.DWBM ("100000") and
     * build all five client kinds. The default config's message-system address must be the stub's
     * HTTP port 28080.
     */
    @Test
    public void springStartBuildsTheDefaultUnitsClients() {
        assertEquals(TestSupport.DWBM, MessageClientFactory.getDefaultDwbm());
        assertNotNull(MessageClientFactory.getDefaultMessageCommonSenderClient());
        assertNotNull(MessageClientFactory.getDefaultMessageOrderSenderClient());
        assertNotNull(MessageClientFactory.getDefaultMessageAsyncSender());
        assertNotNull(MessageClientFactory.getDefaultMessageTransactionSender());
        assertNotNull(MessageClientFactory.getDefaultMessageReceiverClient());
        assertEquals("127.0.0.1:28080", MessageClientFactory.getDefaultConfig().getMsgSysIP());
    }

    /**
     * A send with topic, tag and body gives code "200". The delivered message carries the same
     * topic, tag and body, and the send result's message id equals the received msgId. The stub
     * then holds one SEND record and one RECEIVE record.
     */
    @Test
    public void commonSendIsReceivedAndRecorded() throws Exception {
        MessageSendResult result = SenderCommonProxy.getInstance().sender("T_COMMON", "tagA", "hello common");
        assertTrue(result.isSuccess());
        assertEquals(ResponseTypes.MESSAGE_SEND_SUCCESS.getCode(), result.getCode());

        TYYWMessage received = (TYYWMessage) TestSupport.await("common", 1).get(0);
        assertEquals("T_COMMON", received.getTopic());
        assertEquals("tagA", received.getTag());
        assertEquals("hello common", body(received));
        assertEquals(result.getSendResult().getMessageId(), received.getMsgId());

        // In the stub's records, fshzjs holds the direction, yjzt the topic, ejzt the tag and xxnr
        // the body; ycxx is empty when nothing went wrong.
        for (String direction : Arrays.asList("SEND", "RECEIVE")) {
            JSONObject record = TestSupport.awaitRecord(stub.getRecords(),
                r -> direction.equals(r.getString("fshzjs")) && "T_COMMON".equals(r.getString("yjzt")));
            assertNotNull(direction + " record", record);
            assertEquals("tagA", record.getString("ejzt"));
            assertEquals("hello common", record.getString("xxnr"));
            assertEquals("普通消息", record.getString("xxlxmc"));
            assertEquals("正常消息", record.getString("xxsxmc"));
            assertEquals("", record.getString("ycxx"));
        }
    }

    /**
     * A topic of one space counts as blank. The proxy returns a failed result with code "500"
     * instead of throwing. The stub gets a SEND record marked 异常消息 whose ycxx holds the error
     * text.
     */
    @Test
    public void blankTopicFailsWithoutThrowingAndIsRecorded() throws Exception {
        MessageSendResult result = SenderCommonProxy.getInstance().sender(" ", "blank topic");
        assertFalse(result.isSuccess());
        assertEquals(ResponseTypes.MESSAGE_SEND_FAIL.getCode(), result.getCode());

        JSONObject record = TestSupport.awaitRecord(stub.getRecords(), r -> "异常消息".equals(r.getString("xxsxmc")));
        assertNotNull(record);
        assertEquals("SEND", record.getString("fshzjs"));
        assertEquals("请传入一级主题名称", record.getString("ycxx"));
    }

    /**
     * The six bodies must come back in exactly send order; bodies() keeps arrival order, so any
     * reordering fails the list comparison.
     */
    @Test
    public void orderedMessagesArriveInSendOrder() throws Exception {
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            sent.add("order-" + i);
            assertTrue(SenderOrderProxy.getInstance().sender("T_ORDER", "order-" + i).isSuccess());
        }
        assertEquals(sent, bodies(TestSupport.await("order", 6)));
    }

    /**
     * The batch listener may get the three messages in one or several batches and in any order, so
     * the bodies are sorted before comparing.
     */
    @Test
    public void batchListenerReceivesTheSentMessages() throws Exception {
        for (int i = 0; i < 3; i++) {
            SenderCommonProxy.getInstance().sender("T_BATCH", "batch-" + i);
        }
        List<String> received = bodies(TestSupport.await("batch", 3));
        received.sort(null);
        assertEquals(Arrays.asList("batch-0", "batch-1", "batch-2"), received);
    }

    /**
     * The async send returns before its outcome is known. The AsyncCallback bean bound to T_ASYNC
     * with subtopic a stores the result, and its message id must match the delivered message. Had
     * the send failed, the callback would store an OnExceptionContext and the cast below would
     * throw.
     */
    @Test
    public void asyncSendCallsItsCallbackAndIsReceived() throws Exception {
        SenderAsyncProxy.getInstance().sender("T_ASYNC", "a", "hello async");

        Object callback = TestSupport.await("asyncCallback", 1).get(0);
        assertTrue(((MessageSendResult) callback).isSuccess());
        TYYWMessage received = (TYYWMessage) TestSupport.await("async", 1).get(0);
        assertEquals("hello async", body(received));
        assertEquals(((MessageSendResult) callback).getSendResult().getMessageId(), received.getMsgId());
    }

    /**
     * Rollback and commit use the same topic under different tags. Tx files each delivery under
     * "tx/" plus its tag, so a delivered rollback would appear under tx/rollback. The 8 s sleep
     * spans more than two of the 3 s check rounds.
     */
    @Test
    public void transactionCommitIsDeliveredAndRollbackNever() throws Exception {
        // The ONS producer answers a rolled-back transaction with an exception: a failed result.
        assertFalse(SenderTransProxy.getInstance().sender("T_TX", "rollback", "tx rolled back").isSuccess());
        assertTrue(SenderTransProxy.getInstance().sender("T_TX", "commit", "tx committed").isSuccess());

        assertEquals(Arrays.asList("tx committed"), bodies(TestSupport.await("tx/commit", 1)));
        // A rolled-back message that the broker wrongly kept would be checked and sent within its
        // 3 s check interval.
        Thread.sleep(8000);
        assertTrue(TestSupport.received("tx/rollback").isEmpty());
    }

    /**
     * TxWait's execute answers Wait, so the message is held until the broker calls check. Check
     * stores it under txCheck and commits, and only then does Tx receive it under tx/wait.
     */
    @Test
    public void transactionWaitIsCheckedThenDelivered() throws Exception {
        assertTrue(SenderTransProxy.getInstance().sender("T_TX", "wait", "tx checked").isSuccess());

        assertEquals(Arrays.asList("tx checked"), bodies(TestSupport.await("txCheck", 1)));
        assertEquals(Arrays.asList("tx checked"), bodies(TestSupport.await("tx/wait", 1)));
    }

    /**
     * One COMMON station takes the body as a String, as a byte[] and as a Dto on three topics. The
     * Dto method's subtopic a||b takes both tags, so the two sends give "dto/a" and "dto/b".
     */
    @Test
    public void commonStationMethodsTakeStringBytesAndDtoOnEachTag() throws Exception {
        SenderCommonProxy.getInstance().sender("T_STATION_STRING", "as string");
        SenderCommonProxy.getInstance().sender("T_STATION_BYTES", "as bytes");
        Listeners.Dto dto = new Listeners.Dto();
        dto.setName("dto");
        SenderCommonProxy.getInstance().sender("T_STATION_DTO", "a", dto);
        SenderCommonProxy.getInstance().sender("T_STATION_DTO", "b", dto);

        assertEquals(Arrays.asList("as string"), TestSupport.await("stationString", 1));
        assertEquals(Arrays.asList("as bytes"), TestSupport.await("stationBytes", 1));
        List<Object> dtos = TestSupport.await("stationDto", 2);
        // containsAll is used because the two tags may arrive in either order; the list goes into
        // the failure message.
        assertTrue(dtos.toString(), dtos.containsAll(Arrays.asList("dto/a", "dto/b")));
    }

    /**
     * tagX and tagY split T_STATION_TAGS by tag, so each keeps only its own message. wholeTopic's
     * blank subtopic accepts the tag "any".
     */
    @Test
    public void stationMethodsOnOneTopicEachTakeTheirTagsAndABlankSubtopicTakesAll() throws Exception {
        SenderCommonProxy.getInstance().sender("T_STATION_TAGS", "x", "to x");
        SenderCommonProxy.getInstance().sender("T_STATION_TAGS", "y", "to y");
        SenderCommonProxy.getInstance().sender("T_STATION_WHOLE", "any", "to the whole topic");

        List<Object> tags = TestSupport.await("stationTags", 2);
        tags.sort(null);
        assertEquals(Arrays.asList("x:to x", "y:to y"), tags);
        assertEquals(Arrays.asList("to the whole topic/any"), TestSupport.await("stationWhole", 1));
    }

    /**
     * Sends nothing itself. It relies on x1 and y1, which the setup put into one queue of
     * T_BATCH_TAGS so that one batch holds both tags; each tag's method must get only its own.
     */
    @Test
    public void aBatchOfTwoTagsReachesEachTagsMethod() throws Exception {
        List<Object> received = TestSupport.await("batchTags", 2);
        received.sort(null);
        assertEquals(Arrays.asList("x:x1", "y:y1"), received);
    }

    /**
     * The same Dto is sent twice with its name changed in between, and each station must see the
     * name held at its send. The batch method stores name/topic.
     */
    @Test
    public void orderAndBatchStationMethodsTakeDtos() throws Exception {
        Listeners.Dto dto = new Listeners.Dto();
        dto.setName("ordered");
        SenderOrderProxy.getInstance().sender("T_STATION_ORDER", dto);
        dto.setName("batched");
        SenderCommonProxy.getInstance().sender("T_STATION_BATCH", dto);

        assertEquals(Arrays.asList("ordered"), TestSupport.await("stationOrder", 1));
        assertEquals(Arrays.asList("batched/T_STATION_BATCH"), TestSupport.await("stationBatch", 1));
    }

    /**
     * A unit code that was never started makes getInstance throw instead of returning a proxy.
     */
    @Test(expected = RuntimeException.class)
    public void aUnitThatWasNeverStartedThrows() {
        SenderCommonProxy.getInstance("nosuchunit");
    }
}
