/*
 * Adapts batch deliveries from the ONS consumer to handler methods registered by topic and tag.
 * Registration code fills the three maps through the getters, under (topic, tag) or (topic, "*").
 * consume groups the batch by tag and resolves the handler instance, method and element type for
 * each group. It converts every body to that type and calls the method reflectively with the
 * converted list and a parallel TYYWMessage list. Each message is then logged and saved through
 * MessageRemoteProcessor as normal or failed, and the result tells the broker to commit or
 * redeliver.
 */
package com.talrovel.lcba.messagesystem.api.receiver;

import com.alibaba.fastjson.JSON;
import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.batch.BatchMessageListener;
import com.talrovel.lcba.messagesystem.api.config.MQConfiguration;
import com.talrovel.lcba.messagesystem.api.factory.MessageClientFactory;
import com.talrovel.lcba.messagesystem.api.message.MessageRemoteProcessor;
import com.talrovel.lcba.messagesystem.api.model.TYYWMessage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName ReciverBatchListenerProxy
 * @Description: 批量消息监听器
 */
public class ReciverBatchListenerProxy implements BatchMessageListener {

    private static final Logger log = LoggerFactory.getLogger(ReciverBatchListenerProxy.class);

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
     * Returns the live map rather than a copy, so entries the caller puts in are what consume
     * looks up on later deliveries.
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


    /**
     * Dispatches the batch to one handler, chosen from the first message's topic and tag. A batch
     * that mixes tags is first split by tag, each part going to its own handler and type.
     */
    @Override
    public Action consume(List<Message> messages, ConsumeContext consumeContext) {
        // Groups by tag in order of first appearance: tags A, B, A give {A: [m1, m3], B: [m2]}, so
        // A's handler runs before B's.
        Map<String, List<Message>> byTag = new LinkedHashMap<>();
        messages.forEach(msg -> byTag.computeIfAbsent(msg.getTag(), tag -> new ArrayList<>()).add(msg));
        if (byTag.size() > 1) {
            for (List<Message> sameTag : byTag.values()) {
                // Each part holds a single tag, so the recursive call goes straight to dispatch.
                // The first failing part makes the whole batch ReconsumeLater, even though
                // handlers of earlier parts already ran.
                if (this.consume(sameTag, consumeContext) == Action.ReconsumeLater) {
                    return Action.ReconsumeLater;
                }
            }
            return Action.CommitMessage;
        }
        MessageReceiverClient messageReceiverClient = null;
        MQConfiguration configuration = null;
        List<TYYWMessage> tyywMessageList = new ArrayList<TYYWMessage>();
        List<Object> list = new ArrayList<Object>();
        List<byte[]> listByte = new ArrayList<byte[]>();
        List<String> listStr = new ArrayList<String>();
        try {
            messageReceiverClient = MessageClientFactory.getDefaultMessageReceiverClient();
            configuration = MessageClientFactory.getDefaultConfig();
            // An empty batch throws here; the catch loop then saves nothing and the result is
            // ReconsumeLater.
            Message message = messages.get(0);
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
            // A topic with no registered type leaves clazz null and throws here, ending in
            // ReconsumeLater. In every branch the handler gets two lists of equal length, element
            // i of each describing messages[i].
            if (clazz.equals(String.class)) {
                for (Message msg : messages) {
                    String msgStr = new String(msg.getBody(), "UTF-8");
                    listStr.add(msgStr);
                    tyywMessageList.add(new TYYWMessage(msg));
                }
                method.invoke(instance, listStr, tyywMessageList);
            } else if (clazz.isArray() && clazz.getComponentType().equals(byte.class)) {
                for (Message msg : messages) {
                    listByte.add(msg.getBody());
                    tyywMessageList.add(new TYYWMessage(msg));
                }
                method.invoke(instance, listByte, tyywMessageList);
            } else {
                // Any other type is parsed as JSON from the UTF-8 body; one unparsable message
                // fails the whole group before the handler runs.
                for (Message msg : messages) {
                    String msgStr = new String(msg.getBody(), "UTF-8");
                    Object dto = JSON.parseObject(msgStr, clazz);
                    list.add(dto);
                    tyywMessageList.add(new TYYWMessage(msg));
                }
                method.invoke(instance, list, tyywMessageList);
            }

            // Reached only when the handler returned normally; each message is saved with an empty
            // error text.
            for (int i = 0; i < messages.size(); i++) {
                log.info("[message-api]===" + JSON.toJSONString(messages.get(i)));
                MessageRemoteProcessor.saveMsg(messageReceiverClient.getCID_BATCH(), "RECEIVE", configuration.getMsgSysIP(), "普通消息", messages.get(i), "", "正常消息");
            }
        } catch (Exception e) {
            for (int i = 0; i < messages.size(); i++) {
                log.error("[message-api]===" + JSON.toJSONString(messages.get(i)));
                log.error("[message-api-Exception]===" + ExceptionUtils.getStackTrace(e));
                //异常消息保存
                MessageRemoteProcessor.saveMsg(messageReceiverClient.getCID_BATCH(), "RECEIVE", configuration.getMsgSysIP(), "普通消息", messages.get(i), e.getMessage(), "异常消息");
            }
            // Redelivery is requested for the whole list this call received.
            return Action.ReconsumeLater;
        }
        return Action.CommitMessage;
    }
}
