/*
 * Owns three ONS consumers built from one MQConfiguration: a common one, a batch one and an
 * ordered one. Each has its own consumer ID derived from the configuration's GROUP_ID. Overloads
 * subscribe listeners to topics on the matching consumer. The constructor must finish before any
 * subscribe call, because each overload uses a consumer field that the constructor sets.
 * Subclasses of the abstract listeners are subscribed with the tag expression given. Tagged proxy
 * subscriptions go through addTags, which merges the subtopics requested for a topic into one tag
 * expression per consumer. The CID getters give listeners the consumer ID to record received
 * messages under.
 */
package com.talrovel.lcba.messagesystem.api.receiver;

import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.batch.BatchConsumer;
import com.aliyun.openservices.ons.api.order.OrderConsumer;
import com.talrovel.lcba.messagesystem.api.config.MQConfiguration;
import com.talrovel.lcba.messagesystem.api.util.RenameUtil;

import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.map.MultiKeyMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageReceiverClient {

    private static final Logger log = LoggerFactory.getLogger(MessageReceiverClient.class);
    //保证对象实例的时候的线程安全性
    private static final ReentrantLock LOCK = new ReentrantLock();
    // 多监听
    private final ReciverCommonListenerProxy reciverCommonListenerProxy = new ReciverCommonListenerProxy();
    private final ReciverOrderListenerProxy reciverOrderListenerProxy = new ReciverOrderListenerProxy();
    private final ReciverBatchListenerProxy reciverBatchListenerProxy = new ReciverBatchListenerProxy();

    private OrderConsumer orderConsumer = null;
    private Consumer consumer = null;
    private BatchConsumer batchConsumer = null;
    private MQConfiguration config = null;
    // 各消费者每个主题已订阅的二级主题
    private final MultiKeyMap subscriptions = new MultiKeyMap();

    /**
     * Set in the constructor and read through the getters by the abstract listeners when they save
     * received-message records.
     */
    private String CID_COMMON = null;
    private String CID_ORDER = null;
    private String CID_BATCH = null;

    /**
     * 默认构造器
     *
     * @param config 阿里云MQ配置信息
     */
    public MessageReceiverClient(MQConfiguration config) {
        if (null != consumer) {
            consumer.shutdown();
        }
        if (null != batchConsumer) {
            batchConsumer.shutdown();
        }
        if (null != orderConsumer) {
            orderConsumer.shutdown();
        }
        LOCK.lock();
        try {
            this.config = config;
            Properties pro = config.getConfig();
            String groupId = MapUtils.getString(pro, "GROUP_ID");
            // GROUP_ID is taken out while the consumers are created and put back at the end. The
            // ConsumerId entry is overwritten before each consumer is created, so each consumer
            // gets its own group ID.
            pro.remove("GROUP_ID");
            //普通消费者
            if (null == consumer) {
                String groupIdCommon = RenameUtil.underLine("CID", groupId, "consumer", "common");
                pro.put("ConsumerId", groupIdCommon);
                this.CID_COMMON = groupIdCommon;
                log.info("普通消费者: 组ID=" + groupIdCommon);
                consumer = ONSFactory.createConsumer(pro);
                consumer.start();
            }

            //批量消费者
            if (null == batchConsumer) {
                String groupIdBatch = RenameUtil.underLine("CID", groupId, "consumer", "common_batch");
                pro.put("ConsumerId", groupIdBatch);
                this.CID_BATCH = groupIdBatch;
                log.info("批量消费者: 组ID=" + groupIdBatch);
                // Batch-only settings allow up to 32 messages per callback on 32 threads. They are
                // set just before createBatchConsumer and reset to 1 and 16 afterwards, so the
                // ordered consumer created next gets those values, and they stay in the Properties
                // after the constructor ends.
                pro.setProperty("ConsumeMessageBatchMaxSize", "32");
                pro.setProperty("ConsumeThreadNums", "32");
                batchConsumer = ONSFactory.createBatchConsumer(pro);
                batchConsumer.start();
                pro.setProperty("ConsumeMessageBatchMaxSize", "1");
                pro.setProperty("ConsumeThreadNums", "16");
            }

            //顺序消费者
            if (null == orderConsumer) {
                String groupIdOrder = RenameUtil.underLine("CID", groupId, "consumer", "order");
                pro.put("ConsumerId", groupIdOrder);
                this.CID_ORDER = groupIdOrder;
                log.info("顺序消费者: 组ID=" + groupIdOrder);
                orderConsumer = ONSFactory.createOrderedConsumer(pro);
                orderConsumer.start();
            }
            // Only GROUP_ID is restored. ConsumerId still holds the order consumer's ID, and the
            // two consumption settings keep their reset values.
            pro.put("GROUP_ID", groupId);
        } finally {
            LOCK.unlock();
        }

    }

    /**
     * 订阅主题
     *
     * @param firstTopic sub主题
     * @param listener   监听器
     */
    public void preprocess(String firstTopic, AbstractMessageListener listener) {
        // Only this overload prefixes the topic with the configuration's dwbm value via
        // RenameUtil.underLine. Every other overload subscribes the topic exactly as given.
        String topic = RenameUtil.underLine(config.getDwbm(), firstTopic);
        log.info("订阅主题：" + topic + "  二级主题：" + "*");
        consumer.subscribe(topic, "*", listener);
    }

    /**
     * 订阅主题
     *
     * @param firstTopic sub主题
     * @param listener   监听器
     */
    public void preprocess(String firstTopic, String secondTopic, AbstractMessageListener listener) {
        log.info("订阅主题：" + firstTopic + "  二级主题：" + secondTopic);
        consumer.subscribe(firstTopic, secondTopic, listener);
    }

    /**
     * 批量 订阅主题
     *
     * @param firstTopic sub主题
     * @param listener   监听器
     */
    public void batchPreprocess(String firstTopic, AbstractBatchMessageListener listener) {
        log.info("订阅主题：" + firstTopic + "  二级主题：" + "*");
        batchConsumer.subscribe(firstTopic, "*", listener);
    }

    /**
     * 批量 订阅主题
     *
     * @param firstTopic sub主题
     * @param listener   监听器
     */
    public void batchPreprocess(String firstTopic, String secondTopic, AbstractBatchMessageListener listener) {
        log.info("订阅主题：" + firstTopic + "  二级主题：" + secondTopic);
        batchConsumer.subscribe(firstTopic, secondTopic, listener);
    }

    /**
     * 顺序 订阅主题
     *
     * @param firstTopic sub主题
     * @param listener   监听器
     */
    public void orderPreprocess(String firstTopic, String secondTopic, AbstractOrderMessageListener listener) {
        log.info("订阅主题：" + firstTopic + "  二级主题：" + secondTopic);
        orderConsumer.subscribe(firstTopic, secondTopic, listener);
    }

    /**
     * 顺序 订阅主题
     *
     * @param firstTopic sub主题
     * @param listener   监听器
     */
    public void orderPreprocess(String firstTopic, AbstractOrderMessageListener listener) {
        log.info("订阅主题：" + firstTopic + "  二级主题：" + "*");
        orderConsumer.subscribe(firstTopic, "*", listener);
    }

    /**
     * The three proxy instances are created with the client and stay the same for its lifetime.
     */
    public ReciverCommonListenerProxy getReciverCommonListenerProxy() {
        return reciverCommonListenerProxy;
    }

    public ReciverOrderListenerProxy getReciverOrderListenerProxy() {
        return reciverOrderListenerProxy;
    }

    public ReciverBatchListenerProxy getReciverBatchListenerProxy() {
        return reciverBatchListenerProxy;
    }

    public String getCID_COMMON() {
        return CID_COMMON;
    }

    public String getCID_ORDER() {
        return CID_ORDER;
    }

    public String getCID_BATCH() {
        return CID_BATCH;
    }

    /**
     * Proxy overloads subscribe the proxy itself as the listener. The topic is used unchanged, and
     * a consumer keeps one tag expression per topic, so each subtopic adds to the topic's tags.
     */
    public void preprocess(String firstTopic, String secondTopic, ReciverCommonListenerProxy listener) {
        log.info("订阅主题：" + firstTopic + "  二级主题：" + secondTopic);
        consumer.subscribe(firstTopic, this.addTags(consumer, firstTopic, secondTopic), listener);
    }

    public void preprocess(String firstTopic, ReciverCommonListenerProxy listener) {
        log.info("订阅主题：" + firstTopic + "  二级主题：" + "*");
        // This wildcard overload does not record * in subscriptions. A later tagged proxy call on
        // the same topic therefore starts again from its own tag alone.
        consumer.subscribe(firstTopic, "*", listener);
    }

    public void orderPreprocess(String firstTopic, ReciverOrderListenerProxy listener) {
        log.info("订阅主题：" + firstTopic + "  二级主题：" + "*");
        orderConsumer.subscribe(firstTopic, "*", listener);
    }

    public void orderPreprocess(String firstTopic, String secondTopic, ReciverOrderListenerProxy listener) {
        log.info("订阅主题：" + firstTopic + "  二级主题：" + secondTopic);
        orderConsumer.subscribe(firstTopic, this.addTags(orderConsumer, firstTopic, secondTopic), listener);
    }

    public void batchPreprocess(String firstTopic, ReciverBatchListenerProxy listener) {
        log.info("订阅主题：" + firstTopic + "  二级主题：" + "*");
        batchConsumer.subscribe(firstTopic, "*", listener);
    }

    public void batchPreprocess(String firstTopic, String secondTopic, ReciverBatchListenerProxy listener) {
        log.info("订阅主题：" + firstTopic + "  二级主题：" + secondTopic);
        batchConsumer.subscribe(firstTopic, this.addTags(batchConsumer, firstTopic, secondTopic), listener);
    }

    /**
     * Appends secondTopic to the expression stored earlier for this consumer and topic, joined
     * with ||, then stores and returns the result. For example, subtopics A then B give A, then
     * A||B. A later * gives *, and once * is stored every later call returns * as well. A subtopic
     * requested twice is appended twice, so A then A gives A||A.
     */
    private String addTags(Object consumer, String firstTopic, String secondTopic) {
        String tags = (String) this.subscriptions.get(consumer, firstTopic);
        if ("*".equals(tags) || "*".equals(secondTopic)) {
            tags = "*";
        } else {
            tags = tags == null ? secondTopic : tags + "||" + secondTopic;
        }
        this.subscriptions.put(consumer, firstTopic, tags);
        return tags;
    }

}
