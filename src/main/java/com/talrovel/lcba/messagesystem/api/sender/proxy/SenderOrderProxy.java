/*
 * Sends payloads through an OrderSenderClient, whose orderSend keeps messages in one ordered
 * sequence and returns a MessageSendResult. getInstance selects the default client or the one for
 * dwbm and stores it for the current thread. It returns one shared proxy, so the thread-local
 * value decides which client a sender call uses.
 */
package com.talrovel.lcba.messagesystem.api.sender.proxy;

import com.alibaba.fastjson.JSON;
import com.talrovel.lcba.messagesystem.api.factory.MessageClientFactory;
import com.talrovel.lcba.messagesystem.api.model.MessageSendResult;
import com.talrovel.lcba.messagesystem.api.sender.order.OrderSenderClient;

import java.util.Properties;

/**
 * 顺序消息代理
 */
public class SenderOrderProxy {

    /**
     * The stored client stays until the same thread calls getInstance again. A thread that never
     * called it has no client here.
     */
    private static ThreadLocal<OrderSenderClient> orderSenderClientThreadLocal = new ThreadLocal<OrderSenderClient>();

    private static SenderOrderProxy _this = new SenderOrderProxy();

    public static SenderOrderProxy getInstance() {
        orderSenderClientThreadLocal.set(MessageClientFactory.getDefaultMessageOrderSenderClient());
        return _this;
    }

    public static SenderOrderProxy getInstance(String dwbm) {
        orderSenderClientThreadLocal.set(MessageClientFactory.getMessageOrderSenderClient(dwbm));
        return _this;
    }


    /**
     * Non-String payloads are serialised by fastjson first. This two-argument form reaches
     * orderSend with the tag "*" and an empty property set.
     */
    public <T> MessageSendResult sender(String topic, T t) {
        String json = null;
        if (t instanceof String) {
            json = t.toString();
        } else {
            json = JSON.toJSONString(t);
        }
        return orderSenderClientThreadLocal.get().orderSend(topic, json);
    }

    public <T> MessageSendResult sender(String topic, String secondTopic, T t) {
        String json = null;
        if (t instanceof String) {
            json = t.toString();
        } else {
            json = JSON.toJSONString(t);
        }
        return orderSenderClientThreadLocal.get().orderSend(topic, secondTopic, json);
    }

    public <T> MessageSendResult sender(String topic, T t, Properties userProperties) {
        String json = null;
        if (t instanceof String) {
            json = t.toString();
        } else {
            json = JSON.toJSONString(t);
        }
        return orderSenderClientThreadLocal.get().orderSend(topic, json, userProperties);
    }

    public <T> MessageSendResult sender(String topic, String secondTopic, T t, Properties userProperties) {
        String json = null;
        if (t instanceof String) {
            json = t.toString();
        } else {
            json = JSON.toJSONString(t);
        }
        return orderSenderClientThreadLocal.get().orderSend(topic, secondTopic, json, userProperties);
    }
}
