/*
 * Adapts the batch consumer callback to a subclass hook. Each delivered Message is wrapped in a
 * TYYWMessage, and the whole list is handed to receive in one call. Every message is then logged
 * and recorded through MessageRemoteProcessor.saveMsg under the batch consumer ID of the default
 * receiver client. Success or failure is decided for the batch as a whole, so one exception marks
 * every message of the delivery as failed and asks for redelivery.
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

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBatchMessageListener implements BatchMessageListener {

    private static final Logger log = LoggerFactory.getLogger(AbstractBatchMessageListener.class);

    /**
     * 消息监听回调
     *
     * @param message             消息体
     */
    public abstract void receive(List<TYYWMessage> message) throws Exception;


    /**
     * Final, so subclasses only supply receive. The client and configuration are fetched from
     * MessageClientFactory on each call rather than kept in fields.
     */
    @Override
    public final Action consume(List<Message> messages, ConsumeContext consumeContext) {
        MessageReceiverClient messageReceiverClient = null;
        MQConfiguration configuration = null;
        List<TYYWMessage> tyywMessages = new ArrayList<>();
        try {
            messageReceiverClient = MessageClientFactory.getDefaultMessageReceiverClient();
            configuration = MessageClientFactory.getDefaultConfig();
            for (Message message : messages) {
                tyywMessages.add(new TYYWMessage(message));
            }
            // Records are written only after receive returns. An exception from receive, or from
            // the logging and saveMsg calls after it, jumps to the catch block.
            receive(tyywMessages);
            for (int i = 0; i < messages.size(); i++) {
                log.info("[message-api]===" + JSON.toJSONString(messages.get(i)));
                MessageRemoteProcessor.saveMsg(messageReceiverClient.getCID_BATCH(), "RECEIVE", configuration.getMsgSysIP(), "普通消息", messages.get(i), "", "正常消息");
            }
        } catch (Exception e) {
            for (int i = 0; i < messages.size(); i++) {
                log.error("[message-api]===" + JSON.toJSONString(messages.get(i)));
                log.error("[message-api-Exception]===" + ExceptionUtils.getStackTrace(e));
                MessageRemoteProcessor.saveMsg(messageReceiverClient.getCID_BATCH(), "RECEIVE", configuration.getMsgSysIP(), "普通消息", messages.get(i), e.getMessage(), "异常消息");
            }
            // Redelivers the whole batch, so a message that receive had already handled before the
            // exception can be passed to receive again.
            return Action.ReconsumeLater;
        }
        return Action.CommitMessage;
    }
}
