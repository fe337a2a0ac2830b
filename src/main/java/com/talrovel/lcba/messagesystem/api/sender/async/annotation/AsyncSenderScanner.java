/*
 * Finds classes annotated with MsgAsyncSender and registers an instance of each as the send
 * callback of an async sender client. initByAnnotation scans from an empty package prefix and
 * keeps only direct subclasses of AsyncSendCallBack. It takes each instance from the Spring
 * context when one was set, or else constructs it. It then picks the client for the annotation's
 * dwbm and stores the instance under its topic and subtopic. The context must be set before the
 * scan for beans to be used.
 */
package com.talrovel.lcba.messagesystem.api.sender.async.annotation;

import com.talrovel.lcba.messagesystem.api.factory.MessageClientFactory;
import com.talrovel.lcba.messagesystem.api.sender.async.AsyncSendCallBack;
import com.talrovel.lcba.messagesystem.api.sender.async.AsyncSenderClient;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * @Description 扫描异步生产者,注入异步消息监听
 *
 */
public class AsyncSenderScanner {

    private static final Logger log = LoggerFactory.getLogger(AsyncSenderScanner.class);

    /**
     * While null, classes are built with their no-argument constructor instead of fetched as
     * beans.
     */
    private static ApplicationContext applicationContext = null;

    @SuppressWarnings("unchecked")
    public static void initByAnnotation() {
        try {
            Reflections reflections = new Reflections("");
            Set<Class<?>> clazzes = reflections.getTypesAnnotatedWith(MsgAsyncSender.class);
            // Each class has its own try, so one failure is logged and the others still register.
            clazzes.forEach(clazz -> {
                try {
                    //是否为AsyncSendCallBack的子类
                    Type type = clazz.getGenericSuperclass();
                    // Only an exact direct parent matches; a class extending a subclass of
                    // AsyncSendCallBack is skipped.
                    String clazzType = type.getTypeName();
                    boolean isAsyncSendCallBack = StringUtils.equals(clazzType, AsyncSendCallBack.class.getTypeName());
                    if (!isAsyncSendCallBack) {
                        log.warn(clazz.getTypeName() + "未继承com.tyyw.messagesystem.api.senderasync.AsyncSendCallBack类");
                        return;
                    }

                    //获取topic和tag
                    MsgAsyncSender msgAsyncSender = clazz.getAnnotation(MsgAsyncSender.class);
                    String dwbm = msgAsyncSender.dwbm();
                    String firstTopic = msgAsyncSender.topic();
                    String subTopic = msgAsyncSender.subtopic();

                    Object listener = null;
                    if (Objects.nonNull(applicationContext)) {
                        listener = applicationContext.getBean(clazz);
                    } else {
                        listener = clazz.newInstance();
                    }

                    if (Objects.isNull(listener)) {
                        log.warn("未获取到" + clazz + "的实例化对象");
                        return;
                    }

                    // The annotation's default empty dwbm falls back to the factory's default unit
                    // code.
                    if (StringUtils.isBlank(dwbm)) {
                        dwbm = MessageClientFactory.getDefaultDwbm();
                    }

                    AsyncSenderClient messageAsyncSenderClient = MessageClientFactory.getMessageAsyncSender(dwbm);
                    if (Objects.isNull(messageAsyncSenderClient)) {
                        log.error("注解初始化异步生产者失败,没有初始化该单位下的异步生产者实例！");
                        return;
                    }

                    AsyncSendCallBack msgAsync =  (AsyncSendCallBack) listener;
                    // These keys match asyncSend's lookup; a later class with the same pair
                    // replaces the earlier one.
                    messageAsyncSenderClient.getSenderCallback().put(firstTopic, subTopic, msgAsync);
                } catch (Exception e1) {
                    log.error("注解初始化异步生产者失败", e1);
                }
            });
        } catch (Exception e) {
            log.error("注解初始化异步生产者失败", e);
        }
    }

    public static void setApplicationContext(ApplicationContext appContext) {
        applicationContext = appContext;
    }

}
