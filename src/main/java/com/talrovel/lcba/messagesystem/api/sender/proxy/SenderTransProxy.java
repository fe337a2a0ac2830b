/*
 * Sends payloads through a TransactionSenderClient and returns the MessageSendResult from its
 * send. getInstance chooses the default client or the one for dwbm, binds it to the current thread
 * and returns one shared proxy. Each sender method converts the payload to text and calls the send
 * overload with the same arguments.
 */
package com.talrovel.lcba.messagesystem.api.sender.proxy;

import com.alibaba.fastjson.JSON;
import com.talrovel.lcba.messagesystem.api.factory.MessageClientFactory;
import com.talrovel.lcba.messagesystem.api.model.MessageSendResult;
import com.talrovel.lcba.messagesystem.api.sender.transaction.TransactionSenderClient;

import java.util.Properties;

public class SenderTransProxy {
    /**
     * Bound per thread, so two threads that choose different dwbm values send through different
     * clients while using the same proxy object.
     */
    private static ThreadLocal<TransactionSenderClient> transactionSenderClientThreadLocal = new ThreadLocal<TransactionSenderClient>();

    private static SenderTransProxy _this = new SenderTransProxy();

    public static SenderTransProxy getInstance() {
        transactionSenderClientThreadLocal.set(MessageClientFactory.getDefaultMessageTransactionSender());
        return _this;
    }

    public static SenderTransProxy getInstance(String dwbm) {
        transactionSenderClientThreadLocal.set(MessageClientFactory.getMessageTransactionSender(dwbm));
        return _this;
    }

    /**
     * A String is forwarded unchanged. Any other type is turned into fastjson text, so a bean with
     * getCount returning 2 becomes {"count":2}.
     */
    public <T> MessageSendResult sender(String topic, T t) {
        String json = null;
        if (t instanceof String) {
            json = t.toString();
        } else {
            json = JSON.toJSONString(t);
        }
        return transactionSenderClientThreadLocal.get().send(topic, json);
    }

    public <T> MessageSendResult sender(String topic, String secondTopic, T t) {
        String json = null;
        if (t instanceof String) {
            json = t.toString();
        } else {
            json = JSON.toJSONString(t);
        }
        return transactionSenderClientThreadLocal.get().send(topic, secondTopic, json);
    }

    public <T> MessageSendResult sender(String topic, T t, Properties userProperties) {
        String json = null;
        if (t instanceof String) {
            json = t.toString();
        } else {
            json = JSON.toJSONString(t);
        }
        return transactionSenderClientThreadLocal.get().send(topic, json, userProperties);
    }

    public <T> MessageSendResult sender(String topic,String secondTopic, T t, Properties userProperties) {
        String json = null;
        if (t instanceof String) {
            json = t.toString();
        } else {
            json = JSON.toJSONString(t);
        }
        return transactionSenderClientThreadLocal.get().send(topic,secondTopic, json, userProperties);
    }
}
