package com.talrovel.lcba.messagesystem.client;

import com.talrovel.lcba.messagesystem.client.listeners.Listeners;
import com.talrovel.lcba.messagesystem.stub.MessageSystemStub;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;

/**
 * Starts the message system stand-in for a test JVM and collects what the listeners receive.
 */
public final class TestSupport {

    public static final String DWBM = "100000";
    public static final String SECOND_DWBM = "200000";

    private static final Map<String, List<Object>> RECEIVED = new HashMap<>();

    private TestSupport() {
    }

    /** The default unit's stub, where msgsys.properties points. */
    public static MessageSystemStub startStub() throws Exception {
        return startStub(28080, DWBM, 29876, 30911);
    }

    public static MessageSystemStub startStub(int httpPort, String dwbm, int namesrvPort, int brokerPort) throws Exception {
        String store = Files.createTempDirectory("msgsys-" + dwbm).toString();
        MessageSystemStub stub = new MessageSystemStub(httpPort, dwbm, namesrvPort, brokerPort, store);
        stub.start();
        return stub;
    }

    /**
     * Creates the listeners' topics on the stub's broker, as an operator would before the clients
     * start, so that the consumers find them at their first route update.
     */
    public static void createTopics(MessageSystemStub stub, int brokerPort) throws Exception {
        DefaultMQAdminExt admin = new DefaultMQAdminExt();
        admin.setNamesrvAddr(stub.namesrvAddr());
        admin.start();
        try {
            for (String topic : Listeners.TOPICS) {
                admin.createAndUpdateTopicConfig("127.0.0.1:" + brokerPort, new TopicConfig(topic, 4, 4, 6));
            }
        } finally {
            admin.shutdown();
        }
    }

    public static void received(String key, Object value) {
        synchronized (RECEIVED) {
            RECEIVED.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    /** Waits at most 90 s for count items under key, and returns what arrived by then. */
    public static List<Object> await(String key, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 90_000;
        while (received(key).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        return received(key);
    }

    public static List<Object> received(String key) {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED.getOrDefault(key, new ArrayList<>()));
        }
    }

    /** Waits at most 30 s for a record that matches, and returns it or null. */
    public static <T> T awaitRecord(List<T> records, Predicate<T> match) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            for (T record : records) {
                if (match.test(record)) {
                    return record;
                }
            }
            Thread.sleep(200);
        }
        return null;
    }
}
