/*
 * Marks an AbstractTransaction subclass for TransactionScanner, which registers it under topic and
 * subtopic for the unit named by dwbm.
 */
package com.talrovel.lcba.messagesystem.api.sender.transaction.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @desc   事务消息注解
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MsgTransSender
{
	String topic();

	String subtopic() default "*";

	/**
	 * 单位编码
	 * @return
	 */
	String dwbm() default "";
}
