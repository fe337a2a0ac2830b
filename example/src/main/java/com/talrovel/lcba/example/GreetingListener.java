/*
 * Takes each message on topic EXAMPLE_GREETING, prints its topic and its body decoded as UTF-8,
 * and counts down ExampleApplication.GREETING so the waiting main thread can go on.
 */
package com.talrovel.lcba.example;

import com.talrovel.lcba.messagesystem.api.model.TYYWMessage;
import com.talrovel.lcba.messagesystem.api.receiver.AbstractMessageListener;
import com.talrovel.lcba.messagesystem.api.receiver.annotation.MsgReceiver;

import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

@Component
@MsgReceiver(topic = "EXAMPLE_GREETING")
public class GreetingListener extends AbstractMessageListener {

    @Override
    public void receive(TYYWMessage message) {
        System.out.println("GreetingListener received on " + message.getTopic() + ": "
                + new String(message.getBody(), StandardCharsets.UTF_8));
        ExampleApplication.GREETING.countDown();
    }
}
