/*
 * Sends payloads synchronously through a CommonSenderClient and returns the MessageSendResult that
 * its send call produces. The client comes from MessageClientFactory in getInstance, the default
 * one or the one for dwbm. It is kept per thread, and every caller shares a single proxy object.
 * sender depends on getInstance having already run on the same thread.
 */
package com.talrovel.lcba.messagesystem.api.sender.proxy;

import com.alibaba.fastjson.JSON;
import com.talrovel.lcba.messagesystem.api.factory.MessageClientFactory;
import com.talrovel.lcba.messagesystem.api.model.MessageSendResult;
import com.talrovel.lcba.messagesystem.api.sender.common.CommonSenderClient;

import java.util.Properties;

/**
 * 同步发送代理
 */
public class SenderCommonProxy {

    /**
     * Each thread sees only the client it last stored. Calling getInstance with another dwbm
     * switches that thread's later sends to another client.
     */
    private static ThreadLocal<CommonSenderClient> commonSenderClientThreadLocal = new ThreadLocal<CommonSenderClient>();

    private static SenderCommonProxy _this = new SenderCommonProxy();

    public static SenderCommonProxy getInstance() {
        commonSenderClientThreadLocal.set(MessageClientFactory.getDefaultMessageCommonSenderClient());
        return _this;
    }

    public static SenderCommonProxy getInstance(String dwbm) {
        commonSenderClientThreadLocal.set(MessageClientFactory.getMessageCommonSenderClient(dwbm));
        return _this;
    }

    /**
     * Strings pass through as they are. Other objects become fastjson text before send, so a bean
     * with getName returning "a" is sent as {"name":"a"}.
     */
    public <T> MessageSendResult sender(String topic, T t) {
        String json = null;
        if (t instanceof String) {
            json = t.toString();
        } else {
            json = JSON.toJSONString(t);
        }

        return commonSenderClientThreadLocal.get().send(topic, json);
    }

    public <T> MessageSendResult sender(String topic, String secondTopic, T t) {
        String json = null;
        if (t instanceof String) {
            json = t.toString();
        } else {
            json = JSON.toJSONString(t);
        }
        return commonSenderClientThreadLocal.get().send(topic, secondTopic, json);
    }

    public <T> MessageSendResult sender(String topic, T t, Properties userProperties) {
        String json = null;
        if (t instanceof String) {
            json = t.toString();
        } else {
            json = JSON.toJSONString(t);
        }
        return commonSenderClientThreadLocal.get().send(topic, json, userProperties);
    }

    public <T> MessageSendResult sender(String topic, String secondTopic, T t, Properties userProperties) {
        String json = null;
        if (t instanceof String) {
            json = t.toString();
        } else {
            json = JSON.toJSONString(t);
        }
        return commonSenderClientThreadLocal.get().send(topic, secondTopic, json, userProperties);
    }

}
