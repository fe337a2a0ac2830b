/*
 * Runs the same wrap, dispatch and record cycle as the common listener, but for ordered
 * consumption. The subclass implements orderReceive, records are saved under the order consumer ID
 * with the ordered-message label, and the result is an OrderAction. A normal return yields Success
 * and any exception yields Suspend.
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

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractOrderMessageListener implements MessageOrderListener {

    private static final Logger log = LoggerFactory.getLogger(AbstractOrderMessageListener.class);

    /**
     * 消息回调
     *
     * @param message 消息
     */
    public abstract void orderReceive(TYYWMessage message) throws Exception;

    /**
     * Final, so every ordered subscriber goes through this recording path. The client and
     * configuration are fetched from MessageClientFactory on each call.
     */
    @Override
    public final OrderAction consume(Message message, ConsumeOrderContext consumeContext) {
        MessageReceiverClient messageReceiverClient = null;
        MQConfiguration configuration = null;
        TYYWMessage tyywMessage = null;
        try {
            messageReceiverClient = MessageClientFactory.getDefaultMessageReceiverClient();
            configuration = MessageClientFactory.getDefaultConfig();
            tyywMessage = new TYYWMessage(message);
            orderReceive(tyywMessage);
            log.info("[message-api]===" + JSON.toJSONString(tyywMessage));
            MessageRemoteProcessor.saveMsg(messageReceiverClient.getCID_ORDER(), "RECEIVE", configuration.getMsgSysIP(), "顺序消息", message, "", "正常消息");
        } catch (Exception e) {
            log.error("[message-api]===" + JSON.toJSONString(tyywMessage));
            log.error("[message-api-Exception]===" + ExceptionUtils.getStackTrace(e));
            MessageRemoteProcessor.saveMsg(messageReceiverClient.getCID_ORDER(), "RECEIVE", configuration.getMsgSysIP(), "顺序消息", message, e.getMessage(), "异常消息");
            // Suspend, unlike committing, keeps this message at the head of its queue, so later
            // messages in the same order are held back until it is retried.
            return OrderAction.Suspend;
        }
        return OrderAction.Success;
    }
}
