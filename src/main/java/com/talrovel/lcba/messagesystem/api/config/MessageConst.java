/*
 * Shared string constants for the message system: the wildcard subtopic "*", labels for each
 * message kind, and the SEND and RECEIVE message-type values. The class is final and holds only
 * static fields.
 */
package com.talrovel.lcba.messagesystem.api.config;

public final class MessageConst {

    /**
     * 默认子主题
     */
    public static final String DEFAULT_SUBTOPIC = "*";
    /**
     * 默认SUBTOPIC
     */
    public static final String DEFAULT_MESSAGE = "普通消息";
    /**
     * 顺序消息子主题
     */
    public static final String ORDER_MESSAGE = "顺序消息";
    /**
     * 异步消息子主题
     */
    public static final String ASYNC_MESSAGE = "异步消息";
    /**
     * 事务消息子主题
     */
    public static final String TX_MESSAGE = "事务消息";
    /**
     * 正常消息子主题
     */
    public static final String NORMAL_MESSAGE = "正常消息";
    /**
     * 异常消息子主题
     */
    public static final String EXCEPTION_MESSAGE = "异常消息";
    /**
     * MSG_TYPE
     */
    public static final String MSG_TYPE_SEND = "SEND";
    public static final String MSG_TYPE_RECEIVE = "RECEIVE";
}
