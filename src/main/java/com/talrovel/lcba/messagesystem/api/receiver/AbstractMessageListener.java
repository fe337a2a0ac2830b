/*
 * Wraps one delivered Message as a TYYWMessage and passes it to the subclass's receive. It then
 * logs the message and records it through MessageRemoteProcessor.saveMsg under the common consumer
 * ID, labelled normal or exception depending on whether receive threw. A thrown exception turns
 * into ReconsumeLater so the broker delivers the message again, while a normal return commits it.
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

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMessageListener implements MessageListener {

    private static final Logger log = LoggerFactory.getLogger(AbstractMessageListener.class);

    /**
     * 消息监听回调
     *
     * @param message             消息体
     */
    public abstract void receive(TYYWMessage message) throws Exception;

    /**
     * 消息监听
     */
    @Override
    public final Action consume(Message message, ConsumeContext consumeContext) {
        MessageReceiverClient messageReceiverClient = null;
        MQConfiguration configuration = null;
        TYYWMessage tyywMessage = null;
        try {
            messageReceiverClient = MessageClientFactory.getDefaultMessageReceiverClient();
            configuration = MessageClientFactory.getDefaultConfig();
            // If this constructor throws, tyywMessage stays null, and the error log below
            // serialises null instead of the message.
            tyywMessage = new TYYWMessage(message);
            receive(tyywMessage);
            log.info("[message-api]===" + JSON.toJSONString(tyywMessage));
            MessageRemoteProcessor.saveMsg(messageReceiverClient.getCID_COMMON(), "RECEIVE", configuration.getMsgSysIP(), "普通消息", message, "", "正常消息");
        } catch (Exception e) {
            log.error("[message-api]===" + JSON.toJSONString(tyywMessage));
            log.error("[message-api-Exception]===" + ExceptionUtils.getStackTrace(e));
            MessageRemoteProcessor.saveMsg(messageReceiverClient.getCID_COMMON(), "RECEIVE", configuration.getMsgSysIP(), "普通消息", message, e.getMessage(), "异常消息");
            // The failure is recorded with the exception text before returning, so each failed
            // attempt leaves its own record.
            return Action.ReconsumeLater;
        }
        return Action.CommitMessage;
    }

}
