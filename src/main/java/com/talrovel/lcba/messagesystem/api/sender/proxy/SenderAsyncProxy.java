/*
 * Sends payloads through an AsyncSenderClient without returning a result. getInstance gets a
 * client from MessageClientFactory, either the default or the one for dwbm. It stores the client
 * in a ThreadLocal and returns one shared proxy. Each sender call uses the client stored for the
 * calling thread, so getInstance must run on that thread first.
 */
package com.talrovel.lcba.messagesystem.api.sender.proxy;

import com.alibaba.fastjson.JSON;
import com.talrovel.lcba.messagesystem.api.factory.MessageClientFactory;
import com.talrovel.lcba.messagesystem.api.sender.async.AsyncSenderClient;

import java.util.Properties;

/**
 * 异步处理任务代理
 */
public class SenderAsyncProxy {

    /**
     * Holds the client from the latest getInstance call on each thread. It is never cleared, so a
     * pooled thread keeps that client until getInstance is called there again.
     */
    private static ThreadLocal<AsyncSenderClient> asyncSenderClientThreadLocal = new ThreadLocal<AsyncSenderClient>();

    private static SenderAsyncProxy _this = new SenderAsyncProxy();

    public static SenderAsyncProxy getInstance() {
        asyncSenderClientThreadLocal.set(MessageClientFactory.getDefaultMessageAsyncSender());
        return _this;
    }

    public static SenderAsyncProxy getInstance(String dwbm) {
        asyncSenderClientThreadLocal.set(MessageClientFactory.getMessageAsyncSender(dwbm));
        return _this;
    }


    /**
     * A String payload is sent unchanged. Anything else is serialised by fastjson, so a bean whose
     * getId returns 1 is sent as {"id":1}.
     */
    public <T> void sender(String topic, T t) {
        String json = null;
        if (t instanceof String) {
            json = t.toString();
        } else {
            json = JSON.toJSONString(t);
        }
        asyncSenderClientThreadLocal.get().asyncSend(topic, json);
    }

    public <T> void sender(String topic, String secondTopic, T t) {
        String json = null;
        if (t instanceof String) {
            json = t.toString();
        } else {
            json = JSON.toJSONString(t);
        }
        asyncSenderClientThreadLocal.get().asyncSend(topic, secondTopic, json);
    }

    public <T> void sender(String topic, T t, Properties userProperties) {
        String json = null;
        if (t instanceof String) {
            json = t.toString();
        } else {
            json = JSON.toJSONString(t);
        }
        asyncSenderClientThreadLocal.get().asyncSend(topic, json, userProperties);
    }

    public <T> void sender(String topic, String secondTopic, T t, Properties userProperties) {
        String json = null;
        if (t instanceof String) {
            json = t.toString();
        } else {
            json = JSON.toJSONString(t);
        }
        asyncSenderClientThreadLocal.get().asyncSend(topic, secondTopic, json, userProperties);
    }

}
