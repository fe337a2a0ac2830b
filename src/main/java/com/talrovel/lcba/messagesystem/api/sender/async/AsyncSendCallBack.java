/*
 * Adapts the library's SendCallback so that subclasses receive this module's MessageSendResult
 * instead of the raw SendResult.
 */
package com.talrovel.lcba.messagesystem.api.sender.async;

import com.aliyun.openservices.ons.api.OnExceptionContext;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;
import com.talrovel.lcba.messagesystem.api.model.MessageSendResult;

public abstract class AsyncSendCallBack implements SendCallback{

    public abstract void sendOnSuccess(MessageSendResult messageSendResult);

    public abstract void sendOnException(OnExceptionContext exceptionContext);

    /**
     * Final, so subclasses cannot skip the wrapping; each success builds a new MessageSendResult
     * from the library result.
     */
    public final void onSuccess(SendResult sendResult){
        sendOnSuccess(new MessageSendResult(sendResult));
    }

    public final void onException(OnExceptionContext exceptionContext){
        sendOnException(exceptionContext);
    }

}
