/*
 * Sends messages through an ONS ordered producer and records every send attempt. The constructor
 * builds and starts one OrderProducer from the MQConfiguration's Properties, and it must finish
 * before any send. Each orderSend overload passes its arguments to one of two worker methods, one
 * for String payloads and one for byte[] payloads. A worker builds a Message with createMessage,
 * sends it with the class-wide sharding key, logs it as JSON and hands it to saveOrderMessage. A
 * failed send is reported through the returned MessageSendResult instead of being thrown.
 */
package com.talrovel.lcba.messagesystem.api.sender.order;

import com.alibaba.fastjson.JSON;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.order.OrderProducer;
import com.talrovel.lcba.messagesystem.api.config.MQConfiguration;
import com.talrovel.lcba.messagesystem.api.message.MessageRemoteProcessor;
import com.talrovel.lcba.messagesystem.api.model.MessageSendResult;
import com.talrovel.lcba.messagesystem.api.model.ResponseTypes;
import com.talrovel.lcba.messagesystem.api.model.TYYWMessage;
import com.talrovel.lcba.messagesystem.api.util.RenameUtil;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 顺序生产者客户端
 */
public class OrderSenderClient {

    private static final Logger log = LoggerFactory.getLogger(OrderSenderClient.class);

    /**
     * Static, so one lock covers constructor calls from all instances while they alter and restore
     * the config Properties.
     */
    private static final ReentrantLock LOCK = new ReentrantLock();

    /**
     * 顺序生产者分区key
     */
    private static final String SHARDING_KEY = UUID.randomUUID().toString();

    /**
     * Created and started in the constructor. Every send of this instance uses it, and destroy
     * shuts it down.
     */
    private OrderProducer orderProducer = null;

    /**
     * Supplies the message-system address to saveOrderMessage. Its Properties are the ones the
     * constructor edits for a while.
     */
    private MQConfiguration config = null;

    /**
     * 客户端ID
     */
    private String PID = null;

    public OrderSenderClient(MQConfiguration config){
        if (null != orderProducer) {
            orderProducer.shutdown();
        }
        // Taken before the Properties are touched and released in finally, so the temporary edits
        // below never overlap with another construction.
        LOCK.lock();
        try {
            this.config = config;
            Properties pro = config.getConfig();
            // GROUP_ID must be present. Properties is a Hashtable and rejects a null value, so
            // putting a null group id back below throws.
            String groupId = MapUtils.getString(pro, "GROUP_ID");
            // GROUP_ID is removed before the producer is created and put back at the end. The
            // factory sees the Properties without it, while the config ends with the same key.
            pro.remove("GROUP_ID");
            if (null == orderProducer) {
                // RenameUtil derives the producer id from the group id. It is kept in PID for the
                // saved records and is set as ProducerId only for the createOrderProducer call.
                String groupIdOrder = RenameUtil.underLine("PID", groupId,
                        "sender", "order");
                pro.put("ProducerId", groupIdOrder);
                PID = groupIdOrder;
                log.info("顺序生产者: 组ID=" + groupIdOrder);
                orderProducer = ONSFactory.createOrderProducer(pro);
                orderProducer.start();
                // After the producer has started, ProducerId is set back to the plain group id, so
                // the shared Properties no longer carry the derived id.
                pro.put("ProducerId", groupId);
            }
            pro.put("GROUP_ID", groupId);
        } finally {
            LOCK.unlock();
        }
    }

    public void destroy() {
        try {
            // An exception from shutdown is printed and not rethrown, so destroy always returns
            // normally.
            orderProducer.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 顺序发送
     * @param firstTopic
     * @param secondTopic
     * @param message
     * @param userProperties
     * @return
     */
    public MessageSendResult orderSend(String firstTopic, String secondTopic, String message, Properties userProperties) {
        // These defaults give the catch block a result to mark as failed and a Message to log and
        // save. This matters when createMessage throws before a real message exists, for example
        // on a blank firstTopic.
        MessageSendResult result = new MessageSendResult();
        Message msg = new Message();
        try {
            // A missing property set becomes an empty one, so createMessage never attaches null.
            if (Objects.isNull(userProperties)) {
                userProperties = new Properties();
            }

            msg = createMessage(firstTopic, secondTopic, message, userProperties);

            // Every send uses the same SHARDING_KEY, a UUID fixed once when the class loads. All
            // messages from every instance in this JVM therefore share one sharding key and one
            // ordered sequence.
            SendResult sendResult = orderProducer.send(msg, SHARDING_KEY);
            result = new MessageSendResult(sendResult);

            //日志记录
            log.info("[message-api]===" + JSON.toJSONString(new TYYWMessage(msg)));
            // A successful send is recorded with an empty exception text and the normal-message
            // label.
            saveOrderMessage(msg, "", "正常消息");
        }catch (Exception e){
            //日志记录
            log.error("[message-api]===" + JSON.toJSONString(new TYYWMessage(msg)));
            log.error("[message-api-Exception]===" + ExceptionUtils.getStackTrace(e));
            // The fail code and the false flag overwrite the defaults. The exception text goes
            // into the saved record.
            result.setCode(ResponseTypes.MESSAGE_SEND_FAIL.getCode());
            result.setSuccess(false);
            saveOrderMessage(msg, e.getMessage(),  "异常消息");
        }
        return result;
    }

    public MessageSendResult orderSend(String firstTopic,  String message) {
        // The short forms send with the tag "*" and, where none is given, no user properties.
        return orderSend(firstTopic, "*", message, null);
    }

    public MessageSendResult orderSend(String firstTopic, String secondTopic, String message) {
        return orderSend(firstTopic, secondTopic, message, null);
    }

    public MessageSendResult orderSend(String firstTopic,  String message, Properties userProperties) {
        return orderSend(firstTopic, "*", message, userProperties);
    }

    /**
     * Follows the same path as the String version, but the payload bytes go into the Message
     * unchanged, with no charset step.
     */
    public MessageSendResult orderSend(String firstTopic, String secondTopic, byte[] arr, Properties userProperties) {
        MessageSendResult result = new MessageSendResult();
        Message msg = new Message();
        try {
            if (Objects.isNull(userProperties)) {
                userProperties = new Properties();
            }
            msg = createMessage(firstTopic, secondTopic, arr, userProperties);

            SendResult sendResult = orderProducer.send(msg, SHARDING_KEY);
            result = new MessageSendResult(sendResult);

            //日志记录
            log.info("[message-api]===" + JSON.toJSONString(new TYYWMessage(msg)));
            saveOrderMessage(msg, "", "正常消息");
        }catch (Exception e){
            //日志记录
            log.error("[message-api]===" + JSON.toJSONString(new TYYWMessage(msg)));
            log.error("[message-api-Exception]===" + ExceptionUtils.getStackTrace(e));
            result.setCode(ResponseTypes.MESSAGE_SEND_FAIL.getCode());
            result.setSuccess(false);
            saveOrderMessage(msg, e.getMessage(),  "异常消息");
        }
        return result;
    }

    public MessageSendResult orderSend(String firstTopic, byte[] arr) {
        return orderSend(firstTopic, "*", arr, null);
    }

    public MessageSendResult orderSend(String firstTopic, String secondTopic, byte[] arr) {
        return orderSend(firstTopic, secondTopic, arr, null);
    }

    public MessageSendResult orderSend(String firstTopic, byte[] arr, Properties userProperties) {
        return orderSend(firstTopic, "*", arr, userProperties);
    }

    /**
     * 创建消息
     * @param firstTopic
     * @param secondTopic
     * @param message
     * @param pro
     * @return
     */
    private Message createMessage(String firstTopic, String secondTopic, String message, Properties pro) {
        // A null, empty or whitespace-only first topic is rejected here. orderSend catches the
        // exception and returns it as a failed result.
        if (StringUtils.isBlank(firstTopic)){
            throw new RuntimeException("请传入一级主题名称");
        }
        log.info("发送主题：" + firstTopic);
        Message msg = null;
        // A blank second topic falls back to the tag "*". For example, secondTopic " " gives a
        // message tagged "*".
        if (StringUtils.isBlank(secondTopic)){
            // The text goes as UTF-8, as the listeners decode it. A null message throws here
            // and ends as a send failure.
            msg = new Message(
                    firstTopic,
                    "*",
                    message.getBytes(StandardCharsets.UTF_8));
        }else{
            msg = new Message(
                    firstTopic,
                    secondTopic,
                    message.getBytes(StandardCharsets.UTF_8)
            );
        }
        // The properties are never null here, because each orderSend worker replaces null with an
        // empty set.
        msg.setUserProperties(pro);
        return msg;
    }

    private Message createMessage(String firstTopic, String secondTopic, byte[] arr, Properties pro) {
        if (StringUtils.isBlank(firstTopic)){
            throw new RuntimeException("请传入一级主题名称");
        }
        log.info("发送主题：" + firstTopic);
        Message msg = null;
        // Uses the same blank-tag fallback as the String version: null or " " becomes "*".
        if (StringUtils.isBlank(secondTopic)){
            msg = new Message(
                    firstTopic,
                    "*",
                    arr);
        }else{
            msg = new Message(
                    firstTopic,
                    secondTopic,
                    arr
            );
        }
        msg.setUserProperties(pro);
        return msg;
    }

    /**
     * 保存消息
     * @param msg
     * @param exceptionMessage
     */
    public void saveOrderMessage(Message msg, String exceptionMessage, String msgProperties) {
        // Passes this client's PID, the direction "SEND", the address from config and the
        // ordered-message label to MessageRemoteProcessor.saveMsg, together with the caller's
        // exception text and label.
        MessageRemoteProcessor.saveMsg(PID, "SEND", config.getMsgSysIP(),"顺序消息", msg, exceptionMessage, msgProperties);
    }
}
