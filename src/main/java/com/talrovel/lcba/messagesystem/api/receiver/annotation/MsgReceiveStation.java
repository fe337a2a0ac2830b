package com.talrovel.lcba.messagesystem.api.receiver.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * MQ之外的消息封装注解类
 * 
 * 通过type区分三种不同的处理方式:
 * COMMON则根据topic和subtopic来区分单个publisher消息.
 * ORDER则根据topic和subtopic来区分单个有序publisher消息.
 * BATCH则根据topic和subtopic来区分多个publisher消息.
 * 
 */
@Target(ElementType.TYPE)  // 用于描述类、接口(包括注解类型) 或enum声明  
@Retention(RetentionPolicy.RUNTIME)  // 注解信息保留在.class中,在运行时可通过反射获取  
public @interface MsgReceiveStation {
	/**
     * 可选值为COMMON, ORDER, BATCH
     */
	String type();
}
