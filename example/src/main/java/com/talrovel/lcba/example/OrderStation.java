/*
 * Registers onOrder in a COMMON station for topic EXAMPLE_ORDER, where it gets the body converted
 * to an OrderDto along with the raw TYYWMessage. It prints the order and counts down
 * ExampleApplication.ORDER.
 */
package com.talrovel.lcba.example;

import com.talrovel.lcba.messagesystem.api.model.TYYWMessage;
import com.talrovel.lcba.messagesystem.api.receiver.annotation.MsgReceiveStation;
import com.talrovel.lcba.messagesystem.api.receiver.annotation.Receiver;

import org.springframework.stereotype.Component;

@Component
@MsgReceiveStation(type = "COMMON")
public class OrderStation {

    @Receiver(topic = "EXAMPLE_ORDER")
    public void onOrder(OrderDto order, TYYWMessage message) {
        System.out.println("OrderStation received on " + message.getTopic() + ": order " + order.getId() + ", "
                + order.getCount() + " x " + order.getItem());
        ExampleApplication.ORDER.countDown();
    }
}
