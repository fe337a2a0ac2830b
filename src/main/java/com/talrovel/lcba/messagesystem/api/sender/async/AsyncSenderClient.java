package com.talrovel.lcba.messagesystem.api.sender.async;

import com.alibaba.fastjson.JSON;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendCallback;
import com.talrovel.lcba.messagesystem.api.config.MQConfiguration;
import com.talrovel.lcba.messagesystem.api.message.MessageRemoteProcessor;
import com.talrovel.lcba.messagesystem.api.model.TYYWMessage;
import com.talrovel.lcba.messagesystem.api.util.RenameUtil;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DESC 用户异步生产者客户端 该类主要提供消息的实时发送
 * 
 */
public class AsyncSenderClient {

    private static final Logger log = LoggerFactory.getLogger(AsyncSenderClient.class);
    private static final ReentrantLock LOCK = new ReentrantLock();
    /**
     * Callbacks are keyed by (topic, subTopic). A send looks up the exact pair, so "*" and a blank
     * tag are different keys.
     */
    private final MultiKeyMap senderCallback = new MultiKeyMap();

    private Producer producer = null;
    private MQConfiguration config = null;
    private String PID = null;

    /**
     * @param config MQ配置信息
     */
    public AsyncSenderClient(MQConfiguration config) {
        if (this.producer != null) {
            this.producer.shutdown();
        }

        // The lock is static, so construction of every async client is serialized. The config
        // Properties is edited in place below and put back before unlocking.
        LOCK.lock();
        try {
            this.config = config;
            Properties pro = config.getConfig();
            String groupId = MapUtils.getString(pro, "GROUP_ID");
            // GROUP_ID is removed while the producer is built and restored at the end. If it is
            // missing, groupId is null, and Properties rejects null values on the later puts.
            pro.remove("GROUP_ID");

            if (this.producer == null) {
                String groupIdAsync = RenameUtil.underLine("PID", groupId, "sender", "async");
                pro.put("ProducerId", groupIdAsync);
                // Each instance saves its message records under its own PID.
                this.PID = groupIdAsync;

                log.info("异步生产者: 组ID=" + groupIdAsync);

                // The producer starts with ProducerId set to the derived id. ProducerId is then
                // reset to the plain group id, so the config does not keep the derived value.
                this.producer = ONSFactory.createProducer(pro);
                this.producer.start();
                pro.put("ProducerId", groupId);
            }

            pro.put("GROUP_ID", groupId);
        } finally {
            LOCK.unlock();
        }
    }

    public void setSendCallback(String topic, String subTopic, SendCallback sendCallback) {
        senderCallback.put(topic, subTopic, sendCallback);
    }

    /**
     * DESC 用于全局关闭该异步发送客户端
     */
    public void destroy() {
        try {
            this.producer.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * DESC 提供异步发送消息的接口
     * 
     * @param firstTopic 一级主题名称
     * @param subTopic 二级主题名称
     * @param message 消息内容
     * @param userProperties 用户属性
     * 
     */
    public void asyncSend(String firstTopic, String subTopic, String message, Properties userProperties) {
        if (Objects.isNull(userProperties)) {
            userProperties = new Properties();
        }

        // This is read before the try block and is null when no callback is registered for this
        // exact topic and tag pair.
        SendCallback sendCallback = (SendCallback) senderCallback.get(firstTopic, subTopic);

        // This empty message lets the catch block log and save something even when createMessage
        // throws.
        Message msg = new Message();
        try {
            msg = createMessage(firstTopic, subTopic, message, userProperties);
            // sendAsync returns once the message is handed off. The "正常消息" record below marks that
            // hand-off; the broker outcome arrives later in the callback.
            producer.sendAsync(msg, sendCallback);
            log.info("[message-api]===" + JSON.toJSONString(new TYYWMessage(msg)));

            saveAsyncMessage(msg, "", "正常消息");

        } catch (Exception e) {
            // Errors are logged and saved but not rethrown, so the caller of asyncSend never sees
            // a failure.
            log.error("[message-api]===" + JSON.toJSONString(new TYYWMessage(msg)));
            log.error("[message-api-Exception]===" + ExceptionUtils.getStackTrace(e));

            saveAsyncMessage(msg, e.getMessage(), "异常消息");

            e.printStackTrace();
        }
    }

    /**
     * DESC 使用默认 TAG "*" 的接口
     *
     * @param firstTopic 一级主题名称
     * @param message 消息内容
     */
    public void asyncSend(String firstTopic, String message) {
        // "*" is the default tag, so only a callback registered under (topic, "*") is used.
        this.asyncSend(firstTopic, "*", message, null);
    }

    /**
     * @param firstTopic 一级主题名称
     * @param subTopic 二级主题名称
     * @param message 消息内容
     */
    public void asyncSend(String firstTopic, String subTopic, String message) {
        this.asyncSend(firstTopic, subTopic, message, null);
    }

    /**
     * @param firstTopic 一级主题名称
     * @param message 消息内容
     * @param userProperties 用户属性
     */
    public void asyncSend(String firstTopic, String message, Properties userProperties) {
        this.asyncSend(firstTopic, "*", message, userProperties);
    }

    /**
     * DESC 提供异步发送消息的接口
     *
     * @param firstTopic 一级主题名称
     * @param subTopic 二级主题名称
     * @param arr 消息内容字节型数组
     * @param userProperties 用户属性
     * 
     */
    public void asyncSend(String firstTopic, String subTopic, byte[] arr, Properties userProperties) {
        if (Objects.isNull(userProperties)) {
            userProperties = new Properties();
        }

        // This is read before the try block and is null when no callback is registered for this
        // exact topic and tag pair.
        SendCallback sendCallback = (SendCallback) senderCallback.get(firstTopic, subTopic);

        Message msg = new Message();
        try {
            msg = createMessage(firstTopic, subTopic, arr, userProperties);
            // The message is only queued here; the broker result is reported through the callback.
            producer.sendAsync(msg, sendCallback);
            log.info("[message-api]===" + JSON.toJSONString(new TYYWMessage(msg)));

            saveAsyncMessage(msg, "", "正常消息");

        } catch (Exception e) {
            // Errors are logged and saved but not rethrown.
            log.error("[message-api]===" + JSON.toJSONString(new TYYWMessage(msg)));
            log.error("[message-api-Exception]===" + ExceptionUtils.getStackTrace(e));

            saveAsyncMessage(msg, e.getMessage(), "异常消息");

            e.printStackTrace();
        }
    }

    /**
     * DESC 使用默认 TAG "*" 的接口
     *
     * @param firstTopic 一级主题名称
     * @param arr 消息内容字节型数组
     */
    public void asyncSend(String firstTopic, byte[] arr) {
        this.asyncSend(firstTopic, "*", arr, null);
    }

    /**
     * @param firstTopic 一级主题名称
     * @param subTopic 二级主题名称
     * @param arr 消息内容字节型数组
     */
    public void asyncSend(String firstTopic, String subTopic, byte[] arr) {
        this.asyncSend(firstTopic, subTopic, arr, null);
    }

    /**
     * @param firstTopic 一级主题名称
     * @param arr 消息内容字节型数组
     * @param userProperties 用户属性
     */
    public void asyncSend(String firstTopic, byte[] arr, Properties userProperties) {
        this.asyncSend(firstTopic, "*", arr, userProperties);
    }

    /**
     * DESC 以内部方法的形式创建一条消息以供发送
     * 
     * @param firstTopic 一级主题名称
     * @param subTopic 二级主题名称
     * @param message 消息内容
     * @param pro 消息级别属性
     * 
     */
    private Message createMessage(String firstTopic, String subTopic, String message, Properties pro) {
        // A blank topic throws here. The public caller catches it, so it ends up as a saved "异常消息"
        // record.
        if (StringUtils.isBlank(firstTopic)) {
            throw new RuntimeException("请传入一级主题名称");
        }

        log.info("发送主题：" + firstTopic);

        Message msg = null;
        // A null or blank tag falls back to "*".
        if (StringUtils.isBlank(subTopic)) {
            // The text goes as UTF-8, as the listeners decode it. A null message throws
            // NullPointerException here.
            msg = new Message(firstTopic, "*", message.getBytes(StandardCharsets.UTF_8));
        } else {
            msg = new Message(firstTopic, subTopic, message.getBytes(StandardCharsets.UTF_8));
        }
        msg.setUserProperties(pro);

        return msg;
    }

    /**
     * DESC 以内部方法的形式创建一条消息以供发送
     *
     * @param firstTopic 一级主题名称
     * @param subTopic 二级主题名称
     * @param arr 消息内容
     * @param pro 消息级别属性
     *
     */
    private Message createMessage(String firstTopic, String subTopic, byte[] arr, Properties pro) {
        if (StringUtils.isBlank(firstTopic)) {
            throw new RuntimeException("请传入一级主题名称");
        }

        log.info("发送主题：" + firstTopic);

        Message msg = null;
        if (StringUtils.isBlank(subTopic)) {
            msg = new Message(firstTopic, "*", arr);
        } else {
            msg = new Message(firstTopic, subTopic, arr);
        }

        msg.setUserProperties(pro);

        return msg;
    }

    /**
     * This returns the live map, not a copy; AsyncSenderScanner registers callbacks through it.
     */
    public MultiKeyMap getSenderCallback() {
        return this.senderCallback;
    }

    /**
     * Every send is recorded with this client's PID, direction "SEND" and the configured
     * message-system address.
     */
    public void saveAsyncMessage(Message msg, String exceptionMessage, String msgProperties) {
        MessageRemoteProcessor.saveMsg(PID, "SEND", config.getMsgSysIP(), "异步消息", msg, exceptionMessage, msgProperties);
    }
}
