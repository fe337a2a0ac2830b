package com.talrovel.lcba.messagesystem.client;

import com.talrovel.lcba.messagesystem.api.config.EnableMQ;
import com.talrovel.lcba.messagesystem.client.listeners.Listeners;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * A Spring host as an application writes it: msgsys settings, @EnableMQ and its listener beans.
 */
@Configuration
@EnableMQ
@ComponentScan(basePackageClasses = Listeners.class)
@PropertySource("classpath:msgsys.properties")
public class TestConfig {
}
