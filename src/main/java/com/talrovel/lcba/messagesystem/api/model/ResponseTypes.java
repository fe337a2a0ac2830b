/*
 * Pairs each send outcome with the string code a MessageSendResult carries: "200" for success and
 * "500" for failure.
 */
package com.talrovel.lcba.messagesystem.api.model;

/**
 * Result codes carried by MessageSendResult.
 */
public enum ResponseTypes {
    /**
     * 消息发送成功
     */
    MESSAGE_SEND_SUCCESS("200"),
    /**
     * 消息发送失败
     */
    MESSAGE_SEND_FAIL("500");

    private final String code;

    ResponseTypes(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
