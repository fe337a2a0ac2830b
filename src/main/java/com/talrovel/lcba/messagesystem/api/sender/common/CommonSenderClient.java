package com.talrovel.lcba.messagesystem.api.sender.common;

import com.alibaba.fastjson.JSON;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendResult;
import com.talrovel.lcba.messagesystem.api.config.MQConfiguration;
import com.talrovel.lcba.messagesystem.api.message.MessageRemoteProcessor;
import com.talrovel.lcba.messagesystem.api.model.MessageSendResult;
import com.talrovel.lcba.messagesystem.api.model.ResponseTypes;
import com.talrovel.lcba.messagesystem.api.model.TYYWMessage;
import com.talrovel.lcba.messagesystem.api.util.RenameUtil;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DESC 用户 普通生产者客户端 该类定义了普通的单一消息的发送
 * 
 */
public class CommonSenderClient {

    private static final Logger log = LoggerFactory.getLogger(CommonSenderClient.class);
    /**
     * The lock is static, so construction of every common client is serialized while the shared
     * config Properties is edited and restored.
     */
    private static final ReentrantLock LOCK = new ReentrantLock();

    private Producer producer = null;
    private MQConfiguration config = null;

    /**
     * The id this client's producer is created with; its records are saved under it.
     */
    private String PID = null;

    /**
     * @param config MQ配置信息
     */
    public CommonSenderClient(MQConfiguration config) {
        if (this.producer != null) {
            this.producer.shutdown();
        }

        LOCK.lock();
        try {
            this.config = config;
            Properties pro = config.getConfig();
            String groupId = MapUtils.getString(pro, "GROUP_ID");
            // GROUP_ID is removed during producer creation and restored at the end. If it is
            // missing, the null value makes the later Properties puts throw.
            pro.remove("GROUP_ID");

            if (this.producer == null) {
                String groupIdCommon = RenameUtil.underLine("PID", groupId, "sender", "common");
                pro.put("ProducerId", groupIdCommon);
                this.PID = groupIdCommon;

                log.info("普通生产者: 组ID=" + groupIdCommon);

                // The producer starts with ProducerId set to the derived id. ProducerId is then
                // reset to the plain group id.
                this.producer = ONSFactory.createProducer(pro);
                this.producer.start();
                pro.put("ProducerId", groupId);
            }

            pro.put("GROUP_ID", groupId);
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * DESC 用于全局关闭该普通发送客户端
     */
    public void destroy() {
        try {
            this.producer.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * DESC 提供自定义TAG发送消息的接口
     *
     * @param firstTopic 一级主题名称
     * @param secondTopic 二级主题名称
     * @param message 消息内容
     * @param userProperties 用户属性
     * @return 消息发送结果
     * 
     */
    public MessageSendResult send(String firstTopic, String secondTopic, String message, Properties userProperties) {
        // This default result is returned only if the send fails. On failure it carries
        // MESSAGE_SEND_FAIL and success=false.
        MessageSendResult result = new MessageSendResult();

        // This empty message lets the catch block log and save even when createMessage throws.
        Message msg = new Message();
        try {
            if (Objects.isNull(userProperties)) {
                userProperties = new Properties();
            }

            msg = createMessage(firstTopic, secondTopic, message, userProperties);
            // This is a synchronous send that blocks until the broker returns a result or throws.
            SendResult sendResult = this.producer.send(msg);

            result = new MessageSendResult(sendResult);

            log.info("[message-api]===" + JSON.toJSONString(new TYYWMessage(msg)));

            saveCommonMessage(msg, "", "正常消息");

        } catch (Exception e) {
            // Exceptions never propagate; the caller must check the returned result's success
            // flag.
            log.error("[message-api]===" + JSON.toJSONString(new TYYWMessage(msg)));
            log.error("[message-api-Exception]===" + ExceptionUtils.getStackTrace(e));

            result.setCode(ResponseTypes.MESSAGE_SEND_FAIL.getCode());
            result.setSuccess(false);

            saveCommonMessage(msg, e.getMessage(), "异常消息");
        }

        return result;
    }

    /**
     * DESC 使用默认 TAG "*" 的接口
     *
     * @param firstTopic 一级主题名称
     * @param message 消息内容
     * @return 消息发送结果
     */
    public MessageSendResult send(String firstTopic, String message) {
        // "*" is the default tag used when none is given.
        return this.send(firstTopic, "*", message, null);
    }

    /**
     * @param firstTopic 一级主题名称
     * @param secondTopic 二级主题名称
     * @param message 消息内容
     * @return 消息发送结果
     */
    public MessageSendResult send(String firstTopic, String secondTopic, String message) {
        return this.send(firstTopic, secondTopic, message, null);
    }

    /**
     * @param firstTopic 一级主题名称
     * @param message 消息内容
     * @param userProperties 用户属性
     * @return 消息发送结果
     */
    public MessageSendResult send(String firstTopic, String message, Properties userProperties) {
        return this.send(firstTopic, "*", message, userProperties);
    }


    /**
     * DESC 提供自定义TAG发送消息的接口
     *
     * @param firstTopic 一级主题名称
     * @param secondTopic 二级主题名称
     * @param arr 消息内容字节型数组
     * @param userProperties 用户属性
     * @return 消息发送结果
     *
     */
    public MessageSendResult send(String firstTopic, String secondTopic, byte[] arr, Properties userProperties) {
        // This is returned only on failure, marked with MESSAGE_SEND_FAIL and success=false.
        MessageSendResult result = new MessageSendResult();

        // This empty message lets the catch block log and save even when createMessage throws.
        Message msg = new Message();
        try {
            if (Objects.isNull(userProperties)) {
                userProperties = new Properties();
            }

            msg = createMessage(firstTopic, secondTopic, arr, userProperties);
            // This synchronous send blocks until the broker responds or an exception is thrown.
            SendResult sendResult = this.producer.send(msg);

            result = new MessageSendResult(sendResult);

            log.info("[message-api]===" + JSON.toJSONString(new TYYWMessage(msg)));

            saveCommonMessage(msg, "", "正常消息");

        } catch (Exception e) {
            // Exceptions never propagate; failure is reported only through the returned result.
            log.error("[message-api]===" + JSON.toJSONString(new TYYWMessage(msg)));
            log.error("[message-api-Exception]===" + ExceptionUtils.getStackTrace(e));

            result.setCode(ResponseTypes.MESSAGE_SEND_FAIL.getCode());
            result.setSuccess(false);

            saveCommonMessage(msg, e.getMessage(), "异常消息");
        }

        return result;
    }

    /**
     * DESC 使用默认 TAG "*" 的接口
     *
     * @param firstTopic 一级主题名称
     * @param arr 消息内容字节型数组
     * @return 消息发送结果
     */
    public MessageSendResult send(String firstTopic, byte[] arr) {
        return this.send(firstTopic, "*", arr, null);
    }

    /**
     * @param firstTopic 一级主题名称
     * @param secondTopic 二级主题名称
     * @param arr 消息内容字节型数组
     * @return 消息发送结果
     */
    public MessageSendResult send(String firstTopic, String secondTopic, byte[] arr) {
        return this.send(firstTopic, secondTopic, arr, null);
    }

    /**
     * @param firstTopic 一级主题名称
     * @param arr 消息内容字节型数组
     * @param userProperties 用户属性
     * @return 消息发送结果
     */
    public MessageSendResult send(String firstTopic, byte[] arr, Properties userProperties) {
        return this.send(firstTopic, "*", arr, userProperties);
    }

    /**
     * DESC 以内部方法的形式创建一条消息以供发送
     * 
     * @param firstTopic 一级主题名称
     * @param secondTopic 二级主题名称
     * @param message 消息内容
     * @param pro 消息级别属性
     * 
     */
    private Message createMessage(String firstTopic, String secondTopic, String message, Properties pro) {
        // A blank topic throws here. The caller's catch turns it into a failed result and a saved
        // "异常消息" record.
        if (StringUtils.isBlank(firstTopic)) {
            throw new RuntimeException("请传入一级主题名称");
        }

        log.info("发送主题：" + firstTopic);

        Message msg = null;
        // A null or blank tag falls back to "*".
        if (StringUtils.isBlank(secondTopic)) {
            // The text goes as UTF-8, as the listeners decode it. A null message throws
            // NullPointerException, which is caught by send.
            msg = new Message(firstTopic, "*", message.getBytes(StandardCharsets.UTF_8));
        } else {
            msg = new Message(firstTopic, secondTopic, message.getBytes(StandardCharsets.UTF_8));
        }
        msg.setUserProperties(pro);

        return msg;
    }

    /**
     * DESC 以内部方法的形式创建一条消息以供发送
     *
     * @param firstTopic 一级主题名称
     * @param secondTopic 二级主题名称
     * @param arr 消息内容
     * @param pro 消息级别属性
     *
     */
    private Message createMessage(String firstTopic, String secondTopic, byte[] arr, Properties pro) {
        if (StringUtils.isBlank(firstTopic)) {
            throw new RuntimeException("请传入一级主题名称");
        }

        log.info("发送主题：" + firstTopic);

        Message msg = null;
        if (StringUtils.isBlank(secondTopic)) {
            // A null or blank tag falls back to "*".
            msg = new Message(firstTopic, "*", arr);
        } else {
            msg = new Message(firstTopic, secondTopic, arr);
        }

        msg.setUserProperties(pro);

        return msg;
    }

    /**
     * Every send is recorded with this client's PID, direction "SEND" and the configured
     * message-system address.
     */
    public void saveCommonMessage(Message msg, String exceptionMessage, String msgProperties) {
        MessageRemoteProcessor.saveMsg(PID, "SEND", config.getMsgSysIP(), "普通消息", msg, exceptionMessage, msgProperties);
    }
}
