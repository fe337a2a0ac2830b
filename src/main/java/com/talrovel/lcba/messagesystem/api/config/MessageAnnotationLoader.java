/*
 * Spring configuration, imported by EnableMQ, that registers the components found under the
 * message-system API package through a component scan.
 */
package com.talrovel.lcba.messagesystem.api.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan("com.talrovel.lcba.messagesystem.api")
public class MessageAnnotationLoader {


}
