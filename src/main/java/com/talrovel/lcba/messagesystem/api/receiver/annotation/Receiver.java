package com.talrovel.lcba.messagesystem.api.receiver.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * MQ消息元数据结构的注解类
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Receiver {
	/**
	 * EventType标志
	 */
	String topic();
	/**
	 * 分组标志
	 */
	String subtopic() default "*";
	/**
	 * 单位编码,可以是多个,默认为本单位
	 */
	String[] dwbm() default {};
}
