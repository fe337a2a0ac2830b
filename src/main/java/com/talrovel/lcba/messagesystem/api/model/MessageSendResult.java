package com.talrovel.lcba.messagesystem.api.model;

import com.aliyun.openservices.ons.api.SendResult;

import lombok.Data;

/**
 * What a send returns. The no-argument form is the failure result and holds an empty SendResult,
 * so its message id can still be read.
 */
@Data
public class MessageSendResult {

    private String code;
    private boolean success;
    private SendResult sendResult = new SendResult();

    public MessageSendResult() {
    }

    public MessageSendResult(SendResult sendResult) {
        this.code = ResponseTypes.MESSAGE_SEND_SUCCESS.getCode();
        this.success = true;
        this.sendResult = sendResult;
    }
}
