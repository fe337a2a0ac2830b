package com.talrovel.lcba.messagesystem.api.sender.async.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description 注释异步生产者,使用注解注入asyncSender发送异步消息
 * 在类上注解 @MsgAsyncSender
 * 该类需继承该模块下的 AsyncSendCallBack
 *
 */
@Target( { ElementType.TYPE })  // 该注解用于 类上
@Retention(RetentionPolicy.RUNTIME)  // 注解生效期限为 程序运行中
public @interface MsgAsyncSender {

    // topic and subtopic form the callback key. They must equal exactly the topic and tag later
    // passed to asyncSend.
    String topic();

    String subtopic() default "*";   //如果子主题不填写,则默认为"*"

    String dwbm() default "";   //为空时使用默认单位编码

}
