/*
 * Holds, as static nested Spring components, the annotated classes a caller writes. These are
 * plain, ordered and batch listeners bound by @MsgReceiver, an async-send callback, three
 * transactions on one topic split by tag, and two listeners on one topic split by unit. It also
 * has COMMON, ORDER and BATCH stations whose @Receiver methods take the body as a String, a
 * byte[], a Dto or lists of these. Each stores what it gets in TestSupport under a fixed key,
 * which the tests read back with TestSupport.await.
 */
package com.talrovel.lcba.messagesystem.client.listeners;

import com.aliyun.openservices.ons.api.OnExceptionContext;
import com.talrovel.lcba.messagesystem.api.model.MessageSendResult;
import com.talrovel.lcba.messagesystem.api.model.TYYWMessage;
import com.talrovel.lcba.messagesystem.api.receiver.AbstractBatchMessageListener;
import com.talrovel.lcba.messagesystem.api.receiver.AbstractMessageListener;
import com.talrovel.lcba.messagesystem.api.receiver.AbstractOrderMessageListener;
import com.talrovel.lcba.messagesystem.api.receiver.annotation.MsgReceiveStation;
import com.talrovel.lcba.messagesystem.api.receiver.annotation.MsgReceiver;
import com.talrovel.lcba.messagesystem.api.receiver.annotation.Receiver;
import com.talrovel.lcba.messagesystem.api.sender.async.AsyncSendCallBack;
import com.talrovel.lcba.messagesystem.api.sender.async.annotation.MsgAsyncSender;
import com.talrovel.lcba.messagesystem.api.sender.transaction.AbstractTransaction;
import com.talrovel.lcba.messagesystem.api.sender.transaction.MsgTransactionStatus;
import com.talrovel.lcba.messagesystem.api.sender.transaction.annotation.MsgTransSender;
import com.talrovel.lcba.messagesystem.client.TestSupport;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.Data;
import org.springframework.stereotype.Component;

/**
 * The annotated classes a caller writes; each hands what it gets to TestSupport under its name.
 */
public final class Listeners {

    /**
     * createTopics makes each of these 14 topics with 4 read and 4 write queues; a topic a new
     * listener here subscribes to belongs in this list so its consumer finds it at start.
     */
    public static final String[] TOPICS = {"T_COMMON", "T_ORDER", "T_BATCH", "T_ASYNC", "T_TX", "T_UNIT",
        "T_STATION_STRING", "T_STATION_BYTES", "T_STATION_DTO", "T_STATION_ORDER", "T_STATION_BATCH",
        "T_STATION_TAGS", "T_STATION_WHOLE", "T_BATCH_TAGS"};

    private Listeners() {
    }

    /**
     * Stores each T_COMMON message under "common", which both MessagingTest and PlainStartTest
     * await.
     */
    @Component
    @MsgReceiver(topic = "T_COMMON")
    public static class Common extends AbstractMessageListener {
        @Override
        public void receive(TYYWMessage message) {
            TestSupport.received("common", message);
        }
    }

    /**
     * An ordered listener overrides orderReceive; the messages are stored in the order they
     * arrive.
     */
    @Component
    @MsgReceiver(topic = "T_ORDER")
    public static class Order extends AbstractOrderMessageListener {
        @Override
        public void orderReceive(TYYWMessage message) {
            TestSupport.received("order", message);
        }
    }

    /**
     * Gets one list per delivery but stores each message on its own, so the test cannot see batch
     * boundaries.
     */
    @Component
    @MsgReceiver(topic = "T_BATCH")
    public static class Batch extends AbstractBatchMessageListener {
        @Override
        public void receive(List<TYYWMessage> messages) {
            messages.forEach(message -> TestSupport.received("batch", message));
        }
    }

    @Component
    @MsgReceiver(topic = "T_ASYNC")
    public static class Async extends AbstractMessageListener {
        @Override
        public void receive(TYYWMessage message) {
            TestSupport.received("async", message);
        }
    }

    /**
     * Bound by topic T_ASYNC and subtopic a to async sends with that tag. Success and failure
     * share one key, so the test tells them apart by the stored type.
     */
    @Component
    @MsgAsyncSender(topic = "T_ASYNC", subtopic = "a")
    public static class AsyncCallback extends AsyncSendCallBack {
        @Override
        public void sendOnSuccess(MessageSendResult messageSendResult) {
            TestSupport.received("asyncCallback", messageSendResult);
        }

        @Override
        public void sendOnException(OnExceptionContext exceptionContext) {
            TestSupport.received("asyncCallback", exceptionContext);
        }
    }

    /**
     * Keys each delivery by its tag, giving tx/commit, tx/wait or tx/rollback.
     */
    @Component
    @MsgReceiver(topic = "T_TX")
    public static class Tx extends AbstractMessageListener {
        @Override
        public void receive(TYYWMessage message) {
            TestSupport.received("tx/" + message.getTag(), message);
        }
    }

    /**
     * Commits in execute, so the message is delivered at once; check also commits if the broker
     * asks.
     */
    @Component
    @MsgTransSender(topic = "T_TX", subtopic = "commit")
    public static class TxCommit extends AbstractTransaction {
        @Override
        public MsgTransactionStatus execute(TYYWMessage message) {
            return MsgTransactionStatus.Commit;
        }

        @Override
        public MsgTransactionStatus check(TYYWMessage message) {
            return MsgTransactionStatus.Commit;
        }
    }

    /**
     * Rolls back in both execute and check, so tx/rollback should stay empty.
     */
    @Component
    @MsgTransSender(topic = "T_TX", subtopic = "rollback")
    public static class TxRollback extends AbstractTransaction {
        @Override
        public MsgTransactionStatus execute(TYYWMessage message) {
            return MsgTransactionStatus.Rollback;
        }

        @Override
        public MsgTransactionStatus check(TYYWMessage message) {
            return MsgTransactionStatus.Rollback;
        }
    }

    /**
     * execute answers Wait, which leaves the outcome open until check runs. Check stores the
     * message under txCheck and then commits it.
     */
    @Component
    @MsgTransSender(topic = "T_TX", subtopic = "wait")
    public static class TxWait extends AbstractTransaction {
        @Override
        public MsgTransactionStatus execute(TYYWMessage message) {
            return MsgTransactionStatus.Wait;
        }

        @Override
        public MsgTransactionStatus check(TYYWMessage message) {
            TestSupport.received("txCheck", message);
            return MsgTransactionStatus.Commit;
        }
    }

    /**
     * With no dwbm, this listener takes T_UNIT on the default unit.
     */
    @Component
    @MsgReceiver(topic = "T_UNIT")
    public static class DefaultUnit extends AbstractMessageListener {
        @Override
        public void receive(TYYWMessage message) {
            TestSupport.received("defaultUnit", message);
        }
    }

    /**
     * dwbm binds this listener to the second unit's consumer; the annotation needs a constant, so
     * it uses TestSupport.SECOND_DWBM.
     */
    @Component
    @MsgReceiver(topic = "T_UNIT", dwbm = TestSupport.SECOND_DWBM)
    public static class SecondUnit extends AbstractMessageListener {
        @Override
        public void receive(TYYWMessage message) {
            TestSupport.received("secondUnit", message);
        }
    }

    /**
     * Each method takes one topic. Its first parameter gets the body converted to that parameter's
     * type, and its second gets the raw message.
     */
    @Component
    @MsgReceiveStation(type = "COMMON")
    public static class CommonStation {
        @Receiver(topic = "T_STATION_STRING")
        public void string(String payload, TYYWMessage message) {
            TestSupport.received("stationString", payload);
        }

        @Receiver(topic = "T_STATION_BYTES")
        public void bytes(byte[] payload, TYYWMessage message) {
            TestSupport.received("stationBytes", new String(payload, StandardCharsets.UTF_8));
        }

        /**
         * a||b subscribes this method to both tags, a and b.
         */
        @Receiver(topic = "T_STATION_DTO", subtopic = "a||b")
        public void dto(Dto payload, TYYWMessage message) {
            TestSupport.received("stationDto", payload.getName() + "/" + message.getTag());
        }

        /** Lacks its TYYWMessage: skipped, while the class's other methods are still registered. */
        @Receiver(topic = "T_STATION_STRING")
        public void withoutMessage(String payload) {
        }

        /**
         * tagX and tagY share T_STATION_TAGS and are told apart by tag alone.
         */
        @Receiver(topic = "T_STATION_TAGS", subtopic = "x")
        public void tagX(String payload, TYYWMessage message) {
            TestSupport.received("stationTags", "x:" + payload);
        }

        @Receiver(topic = "T_STATION_TAGS", subtopic = "y")
        public void tagY(String payload, TYYWMessage message) {
            TestSupport.received("stationTags", "y:" + payload);
        }

        /**
         * An empty subtopic takes the whole topic, whatever the tag.
         */
        @Receiver(topic = "T_STATION_WHOLE", subtopic = "")
        public void wholeTopic(String payload, TYYWMessage message) {
            TestSupport.received("stationWhole", payload + "/" + message.getTag());
        }
    }

    @Component
    @MsgReceiveStation(type = "ORDER")
    public static class OrderStation {
        /**
         * An ORDER station uses the same method shape as a COMMON one; only the Dto's name is
         * stored.
         */
        @Receiver(topic = "T_STATION_ORDER")
        public void order(Dto payload, TYYWMessage message) {
            TestSupport.received("stationOrder", payload.getName());
        }
    }

    @Component
    @MsgReceiveStation(type = "BATCH")
    public static class BatchStation {
        /**
         * A batch method gets a list of converted bodies and a list of messages; payloads.get(i)
         * is read as the body of messages.get(i).
         */
        @Receiver(topic = "T_STATION_BATCH")
        public void batch(List<Dto> payloads, List<TYYWMessage> messages) {
            for (int i = 0; i < payloads.size(); i++) {
                TestSupport.received("stationBatch", payloads.get(i).getName() + "/" + messages.get(i).getTopic());
            }
        }

        /**
         * batchX and batchY split T_BATCH_TAGS by tag, so a batch with both tags gives each method
         * only its own tag's payloads.
         */
        @Receiver(topic = "T_BATCH_TAGS", subtopic = "x")
        public void batchX(List<String> payloads, List<TYYWMessage> messages) {
            payloads.forEach(payload -> TestSupport.received("batchTags", "x:" + payload));
        }

        @Receiver(topic = "T_BATCH_TAGS", subtopic = "y")
        public void batchY(List<String> payloads, List<TYYWMessage> messages) {
            payloads.forEach(payload -> TestSupport.received("batchTags", "y:" + payload));
        }
    }

    /**
     * Payload type for the Dto station methods; Lombok's accessors and the implicit no-argument
     * constructor let the body be converted into it.
     */
    @Data
    public static class Dto {
        private String name;
    }
}
