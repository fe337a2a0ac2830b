package com.talrovel.lcba.messagesystem.api.receiver.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * MQ消息封装注解类
 * 
 * 根据被注解类所继承的监听器父类区分单个、有序或批量消息的处理方式.
 * 
 */
@Target(ElementType.TYPE)  // 用于描述类、接口(包括注解类型) 或enum声明  
@Retention(RetentionPolicy.RUNTIME)  // 注解信息保留在.class中,在运行时可通过反射获取  
public @interface MsgReceiver {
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
