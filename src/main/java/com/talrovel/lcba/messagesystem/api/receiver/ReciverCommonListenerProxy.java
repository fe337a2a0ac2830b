/*
 * Adapts single ordinary-message deliveries from the ONS consumer to a handler method registered
 * by topic and tag. The three maps are filled through their getters and looked up with the exact
 * tag first and "*" second. The body is converted to the registered type and passed, with a
 * TYYWMessage wrapper, to the handler by reflection. Success and failure are both logged and saved
 * through MessageRemoteProcessor, and the return value tells the broker to commit or redeliver.
 */
package com.talrovel.lcba.messagesystem.api.receiver;

import com.alibaba.fastjson.JSON;
import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;
import com.talrovel.lcba.messagesystem.api.config.MQConfiguration;
import com.talrovel.lcba.messagesystem.api.factory.MessageClientFactory;
import com.talrovel.lcba.messagesystem.api.message.MessageRemoteProcessor;
import com.talrovel.lcba.messagesystem.api.model.TYYWMessage;

import java.lang.reflect.Method;
import java.util.Objects;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 普通消息监听器
 */
public class ReciverCommonListenerProxy implements MessageListener {

    private static final Logger log = LoggerFactory.getLogger(ReciverCommonListenerProxy.class);
    /**
     * 实例map
     */
    private MultiKeyMap instanceMap = new MultiKeyMap();

    /**
     * 对应handler方法
     */
    private MultiKeyMap methodMap = new MultiKeyMap();

    /**
     * dto类型
     */
    private MultiKeyMap dtoMap = new MultiKeyMap();

    /**
     * Hands out the live map, so callers register handlers by putting entries into it.
     */
    public MultiKeyMap getInstanceMap() {
        return instanceMap;
    }

    public MultiKeyMap getMethodMap() {
        return methodMap;
    }

    public MultiKeyMap getDtoMap() {
        return dtoMap;
    }


    @Override
    public Action consume(Message message, ConsumeContext consumeContext) {
        // Declared outside the try so the catch block can use them when saving the failure.
        MessageReceiverClient messageReceiverClient = null;
        MQConfiguration configuration = null;
        TYYWMessage tyywMessage = null;
        try {
            messageReceiverClient = MessageClientFactory.getDefaultMessageReceiverClient();
            configuration = MessageClientFactory.getDefaultConfig();
            String firstTopic = message.getTopic();
            String secondTopic = message.getTag();
            // 获得handler实例
            Object instance = this.instanceMap.get(firstTopic, secondTopic);
            if (Objects.isNull(instance)) {
                instance = this.instanceMap.get(firstTopic, "*");
            }
            // 获得handler方法
            Method method = (Method) this.methodMap.get(firstTopic, secondTopic);
            if (Objects.isNull(method)) {
                method = (Method) this.methodMap.get(firstTopic, "*");
            }
            // 获得handler参数类型
            Class clazz = (Class) this.dtoMap.get(firstTopic, secondTopic);
            if (Objects.isNull(clazz)) {
                clazz = (Class) this.dtoMap.get(firstTopic, "*");
            }
            // Decoded up front for the String and JSON cases; a byte[] handler ignores it and
            // receives the raw body.
            String msg = new String(message.getBody(), "UTF-8");
            tyywMessage = new TYYWMessage(message);
            // A null clazz, meaning no type is registered for the topic, throws here and is
            // handled as a failed consume.
            if (clazz.equals(String.class)) {
                method.invoke(instance, msg, tyywMessage);
            } else if (clazz.isArray() && clazz.getComponentType().equals(byte.class)) {
                method.invoke(instance, message.getBody(), tyywMessage);
            } else {
                Object dto = JSON.parseObject(msg, clazz);
                method.invoke(instance, dto, tyywMessage);
            }
            // Only reached when the handler returns normally.
            log.info("[message-api]===" + JSON.toJSONString(tyywMessage));
            MessageRemoteProcessor.saveMsg(messageReceiverClient.getCID_COMMON(), "RECEIVE", configuration.getMsgSysIP(), "普通消息", message, "", "正常消息");
        } catch (Exception e) {
            // tyywMessage is still null if the failure came before it was built.
            log.error("[message-api]===" + JSON.toJSONString(tyywMessage));
            log.error("[message-api-Exception]===" + ExceptionUtils.getStackTrace(e));
            // 异常消息保存
            MessageRemoteProcessor.saveMsg(messageReceiverClient.getCID_COMMON(), "RECEIVE", configuration.getMsgSysIP(), "普通消息", message, e.getMessage(), "异常消息");
            // Asks the broker to deliver this message again later.
            return Action.ReconsumeLater;
        }
        return Action.CommitMessage;
    }
}
