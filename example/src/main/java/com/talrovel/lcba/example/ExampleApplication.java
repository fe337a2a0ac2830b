/*
 * Starts a Spring context with the message library enabled, then sends one text to
 * EXAMPLE_GREETING and one OrderDto to EXAMPLE_ORDER through the common sender. It then blocks on
 * two latches until GreetingListener and OrderStation each count theirs down, and exits with 0
 * when both arrive in time or with 1 otherwise.
 */
package com.talrovel.lcba.example;

import com.talrovel.lcba.messagesystem.api.config.EnableMQ;
import com.talrovel.lcba.messagesystem.api.sender.proxy.SenderCommonProxy;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Starts the library in Spring, sends a text and an order, and exits once both listeners have
 * them.
 */
@Configuration
@EnableMQ
@ComponentScan
@PropertySource("classpath:msgsys.properties")
public class ExampleApplication {

    /**
     * Each latch starts at 1, so a single delivery to its listener releases the main thread's
     * wait.
     */
    static final CountDownLatch GREETING = new CountDownLatch(1);
    static final CountDownLatch ORDER = new CountDownLatch(1);

    public static void main(String[] args) throws InterruptedException {
        new AnnotationConfigApplicationContext(ExampleApplication.class);

        System.out.println("sent greeting: "
                + SenderCommonProxy.getInstance().sender("EXAMPLE_GREETING", "hello from the example").isSuccess());
        System.out.println("sent order: "
                + SenderCommonProxy.getInstance().sender("EXAMPLE_ORDER", new OrderDto("A-1", "tea", 2)).isSuccess());

        // A topic's first message can take some 20 to 50 s while the consumers learn its route.
        boolean greeting = GREETING.await(90, TimeUnit.SECONDS);
        // The two waits run one after the other, so in the worst case main blocks for 180 s.
        boolean order = ORDER.await(90, TimeUnit.SECONDS);
        if (greeting && order) {
            System.out.println("both messages arrived");
            System.exit(0);
        }
        // Example: if the greeting came but the order did not, this prints "the order did not
        // arrive.".
        System.out.println((greeting ? "" : "the greeting did not arrive. ") + (order ? "" : "the order did not arrive."));
        System.exit(1);
    }
}
