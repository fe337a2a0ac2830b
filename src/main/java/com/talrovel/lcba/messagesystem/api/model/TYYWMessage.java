/*
 * Copies the topic, tag, key, message id, body and user properties of an ONS Message into a plain
 * bean that receivers and transactions are handed. The no-argument constructor and the Lombok
 * setters allow an instance to be filled field by field instead.
 */
package com.talrovel.lcba.messagesystem.api.model;

import com.aliyun.openservices.ons.api.Message;

import java.util.Properties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a receiver or transaction is handed of an ONS Message.
 */
@Data
@NoArgsConstructor
public class TYYWMessage {

    private String topic;
    private String tag;
    private String key;
    private String msgId;
    private byte[] body;
    private Properties userProperties;

    public TYYWMessage(Message message) {
        this.topic = message.getTopic();
        this.tag = message.getTag();
        this.key = message.getKey();
        this.msgId = message.getMsgID();
        this.body = message.getBody();
        this.userProperties = message.getUserProperties();
    }
}
