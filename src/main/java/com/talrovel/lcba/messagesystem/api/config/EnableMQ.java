/*
 * Marker annotation for a configuration class. At runtime it imports MessageAnnotationLoader,
 * which component-scans the message-system API package.
 */
package com.talrovel.lcba.messagesystem.api.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import(MessageAnnotationLoader.class)
public @interface EnableMQ {

}
