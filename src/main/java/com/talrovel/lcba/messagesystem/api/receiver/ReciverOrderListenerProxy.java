/*
 * Adapts ordered-message deliveries from the ONS consumer to handler methods registered by topic
 * and tag. It uses the same exact-then-"*" lookup, body conversion and reflective call as the
 * ordinary listener. Outcomes are saved through MessageRemoteProcessor under the ordered-message
 * client ID and label. A failure suspends consumption instead of asking for later redelivery.
 */
package com.talrovel.lcba.messagesystem.api.receiver;

import com.alibaba.fastjson.JSON;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.order.ConsumeOrderContext;
import com.aliyun.openservices.ons.api.order.MessageOrderListener;
import com.aliyun.openservices.ons.api.order.OrderAction;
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
 * @Description: 顺序消息监听器
 */
public class ReciverOrderListenerProxy implements MessageOrderListener {

    private static final Logger log = LoggerFactory.getLogger(ReciverOrderListenerProxy.class);

    /**
     * Handler objects under (topic, tag), where a tag of "*" is the fallback for tags with no
     * entry of their own.
     */
    private MultiKeyMap instanceMap = new MultiKeyMap();

    /**
     * Reflective handler methods; each takes the converted body and a TYYWMessage.
     */
    private MultiKeyMap methodMap = new MultiKeyMap();

    /**
     * Target type of the body: String, byte[], or a class parsed from JSON.
     */
    private MultiKeyMap dtoMap = new MultiKeyMap();

    /**
     * Returns the live map, so entries the caller adds take effect on later deliveries.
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
    public OrderAction consume(Message message, ConsumeOrderContext consumeContext) {
        MessageReceiverClient messageReceiverClient = null;
        MQConfiguration configuration = null;
        TYYWMessage tyywMessage = null;
        try {
            messageReceiverClient = MessageClientFactory.getDefaultMessageReceiverClient();
            configuration = MessageClientFactory.getDefaultConfig();
            String firstTopic = message.getTopic();
            String secondTopic = message.getTag();
            //获得handler实例
            Object instance = this.instanceMap.get(firstTopic, secondTopic);
            if (Objects.isNull(instance)) {
                instance = this.instanceMap.get(firstTopic, "*");
            }
            //获得handler方法
            Method method = (Method) this.methodMap.get(firstTopic, secondTopic);
            if (Objects.isNull(method)) {
                method = (Method) this.methodMap.get(firstTopic, "*");
            }
            //获得handler参数类型
            Class clazz = (Class) this.dtoMap.get(firstTopic, secondTopic);
            if (Objects.isNull(clazz)) {
                clazz = (Class) this.dtoMap.get(firstTopic, "*");
            }
            // Decoded for the String and JSON branches; the byte[] branch passes the raw body
            // instead.
            String msg = new String(message.getBody(), "UTF-8");
            tyywMessage = new TYYWMessage(message);
            // A null clazz, meaning no type is registered for the topic, throws here and ends in
            // Suspend.
            if (clazz.equals(String.class)) {
                method.invoke(instance, msg, tyywMessage);
            } else if (clazz.isArray() && clazz.getComponentType().equals(byte.class)) {
                method.invoke(instance, message.getBody(), tyywMessage);
            } else {
                Object dto = JSON.parseObject(msg, clazz);
                method.invoke(instance, dto, tyywMessage);
            }
            log.info("[message-api]===" + JSON.toJSONString(tyywMessage));
            // Only reached when the handler returns normally; the error text is empty.
            MessageRemoteProcessor.saveMsg(messageReceiverClient.getCID_ORDER(), "RECEIVE", configuration.getMsgSysIP(), "顺序消息", message, "", "正常消息");
        } catch (Exception e) {
            log.error("[message-api]===" + JSON.toJSONString(tyywMessage));
            log.error("[message-api-Exception]===" + ExceptionUtils.getStackTrace(e));
            //异常消息保存
            MessageRemoteProcessor.saveMsg(messageReceiverClient.getCID_ORDER(), "RECEIVE", configuration.getMsgSysIP(), "顺序消息", message, e.getMessage(), "异常消息");
            // Suspend, unlike Success, does not acknowledge the message, so the ordered consumer
            // retries it after a pause and later messages of its queue wait behind it.
            return OrderAction.Suspend;
        }
        return OrderAction.Success;
    }
}
