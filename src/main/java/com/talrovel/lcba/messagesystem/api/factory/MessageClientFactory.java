/*
 * Static registry of message clients keyed by dwbm. newMessageClient builds one receiver and four
 * senders (common, order, async, transaction) from a config, and stores them together with the
 * config under that config's dwbm. The get methods look them up and throw RuntimeException when
 * nothing is stored. The default getters use the dwbm of the most recent default config. While no
 * default is set they look up the null key, which finds nothing unless an entry was stored under
 * null. The maps are plain HashMaps with no locking here.
 */
package com.talrovel.lcba.messagesystem.api.factory;

import com.talrovel.lcba.messagesystem.api.config.MQConfiguration;
import com.talrovel.lcba.messagesystem.api.receiver.MessageReceiverClient;
import com.talrovel.lcba.messagesystem.api.sender.async.AsyncSenderClient;
import com.talrovel.lcba.messagesystem.api.sender.common.CommonSenderClient;
import com.talrovel.lcba.messagesystem.api.sender.order.OrderSenderClient;
import com.talrovel.lcba.messagesystem.api.sender.transaction.TransactionSenderClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * message client create factory
 */
public class MessageClientFactory {

    private static final Logger log = LoggerFactory.getLogger(MessageClientFactory.class);

    //同步消息生产者
    private static Map<String, CommonSenderClient> MESSAGE_COMMON_SENDER_CLIENT = new HashMap<>();
    //顺序消息生产者
    private static Map<String, OrderSenderClient> MESSAGE_ORDER_SENDER_CLIENT = new HashMap<>();
    //事务消息发送者
    private static Map<String, TransactionSenderClient> MESSAGE_TRANSACTION_SENDER_CLIENT = new HashMap<>();
    //异步消息生产者
    private static Map<String, AsyncSenderClient> MESSAGE_ASYNC_SENDER_CLIENT = new HashMap<>();
    //消息消费者
    private static Map<String, MessageReceiverClient> MESSAGE_RECEIVER_CLIENT = new HashMap<>();
    //系统配置
    private static Map<String, MQConfiguration> MESSAGE_CLIENT_CONFIG = new HashMap<>();

    /**
     * 默认DWBM
     */
    private static String DEFAULT_DWBM = null;

    /**
     * Private, so the class is used only through its static members.
     */
    private MessageClientFactory() {
    }

    /**
     * DEFAULT_DWBM is read at call time, so a later default registration redirects this and every
     * other default getter.
     */
    public static CommonSenderClient getDefaultMessageCommonSenderClient() throws RuntimeException {
        return getMessageCommonSenderClient(DEFAULT_DWBM);
    }

    /**
     * Throws instead of returning null, including for a null dwbm when nothing is stored under
     * null.
     */
    public static CommonSenderClient getMessageCommonSenderClient(String dwbm) throws RuntimeException {
        CommonSenderClient commonSenderClient = MESSAGE_COMMON_SENDER_CLIENT.get(dwbm);
        if (Objects.isNull(commonSenderClient)) {
            throw new RuntimeException("获取同步发送消息的生产者实例失败！");
        }
        return commonSenderClient;

    }

    public static OrderSenderClient getDefaultMessageOrderSenderClient() throws RuntimeException {
        return getMessageOrderSenderClient(DEFAULT_DWBM);
    }

    public static OrderSenderClient getMessageOrderSenderClient(String dwbm) throws RuntimeException {
        OrderSenderClient orderSenderClient = MESSAGE_ORDER_SENDER_CLIENT.get(dwbm);
        if (Objects.isNull(orderSenderClient)) {
            throw new RuntimeException("获取顺序发送消息的生产者实例失败！");
        }
        return orderSenderClient;
    }

    public static MessageReceiverClient getDefaultMessageReceiverClient() throws RuntimeException {
        return getMessageReceiverClient(DEFAULT_DWBM);
    }

    public static MessageReceiverClient getMessageReceiverClient(String dwbm) throws RuntimeException {
        MessageReceiverClient messageReceiverClient = MESSAGE_RECEIVER_CLIENT.get(dwbm);
        if (Objects.isNull(messageReceiverClient)) {
            throw new RuntimeException("获取接受消息的消费者实例失败！");
        }
        return messageReceiverClient;
    }

    /**
     * Returns the stored instance itself, the same object that was passed to newMessageClient.
     */
    public static MQConfiguration getConfig(String dwbm) throws RuntimeException {
        MQConfiguration config = MESSAGE_CLIENT_CONFIG.get(dwbm);
        if (Objects.isNull(config)) {
            throw new RuntimeException("获取MQ服务配置失败！");
        }
        return config;
    }

    public static MQConfiguration getDefaultConfig() throws RuntimeException {
        return getConfig(DEFAULT_DWBM);
    }

    /**
     * new MessageClient
     */
    public static void newMessageClient(MQConfiguration config) {
        // Set before the clients are built. With several default configs, the last one wins.
        if (config.getDefault()) {
            DEFAULT_DWBM = config.getDwbm();
        }
        // If any constructor throws, none of the maps is updated, though DEFAULT_DWBM may already
        // have changed above.
        MessageReceiverClient receiverClient = new MessageReceiverClient(config);
        CommonSenderClient messageCommonSenderClient = new CommonSenderClient(config);
        OrderSenderClient messageOrderSenderClient = new OrderSenderClient(config);
        AsyncSenderClient messageAsyncSenderClient = new AsyncSenderClient(config);
        TransactionSenderClient transactionSenderClient = new TransactionSenderClient(config);
        // A second config with the same dwbm replaces every entry and the config stored under that
        // key.
        MESSAGE_COMMON_SENDER_CLIENT.put(config.getDwbm(), messageCommonSenderClient);
        MESSAGE_ORDER_SENDER_CLIENT.put(config.getDwbm(), messageOrderSenderClient);
        MESSAGE_ASYNC_SENDER_CLIENT.put(config.getDwbm(), messageAsyncSenderClient);
        MESSAGE_TRANSACTION_SENDER_CLIENT.put(config.getDwbm(), transactionSenderClient);
        MESSAGE_RECEIVER_CLIENT.put(config.getDwbm(), receiverClient);
        MESSAGE_CLIENT_CONFIG.put(config.getDwbm(), config);
    }

    public static TransactionSenderClient getMessageTransactionSender(String dwbm) throws RuntimeException {
        TransactionSenderClient tyywTransactionMessageClient = MESSAGE_TRANSACTION_SENDER_CLIENT.get(dwbm);
        if (Objects.isNull(tyywTransactionMessageClient)) {
            throw new RuntimeException("获取事务发送消息的生产者实例失败！");
        }
        return tyywTransactionMessageClient;
    }

    public static TransactionSenderClient getDefaultMessageTransactionSender() throws RuntimeException {
        return getMessageTransactionSender(DEFAULT_DWBM);
    }

    /**
     * Overwrites whatever sender newMessageClient stored for dwbm. A dwbm with no other clients is
     * accepted too.
     */
    public static void setMessageTransactionSender(String dwbm, TransactionSenderClient transactionSender) {
        MESSAGE_TRANSACTION_SENDER_CLIENT.put(dwbm, transactionSender);
    }

    public static AsyncSenderClient getMessageAsyncSender(String dwbm) throws RuntimeException {
        AsyncSenderClient asyncSenderClient = MESSAGE_ASYNC_SENDER_CLIENT.get(dwbm);
        if (Objects.isNull(asyncSenderClient)) {
            throw new RuntimeException("获取异步发送消息的生产者实例失败！");
        }
        return asyncSenderClient;
    }

    /**
     * Same as the transaction setter: it replaces the async sender for dwbm, or adds one if none
     * is stored.
     */
    public static void setMessageAsyncSender(String dwbm, AsyncSenderClient messageAsyncSenderClient) {
        MESSAGE_ASYNC_SENDER_CLIENT.put(dwbm, messageAsyncSenderClient);
    }

    public static AsyncSenderClient getDefaultMessageAsyncSender() throws RuntimeException {
        return getMessageAsyncSender(DEFAULT_DWBM);
    }

    /**
     * Null until a config marked default has been registered.
     */
    public static String getDefaultDwbm() {
        return DEFAULT_DWBM;
    }
}
