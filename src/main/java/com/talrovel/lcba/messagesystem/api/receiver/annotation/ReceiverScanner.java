/*
 * Registers whole listener classes found by reflection: each class carrying MsgReceiver must
 * directly extend one of the three abstract listener types. That superclass decides whether the
 * instance goes to the client's preprocess, batchPreprocess or orderPreprocess. One listener
 * object is obtained per class, from Spring when setApplicationContext was called first and
 * otherwise by its no-argument constructor. It is registered with the receiver client of every
 * dwbm the annotation lists, or of the default dwbm when none is listed.
 */
package com.talrovel.lcba.messagesystem.api.receiver.annotation;

import com.talrovel.lcba.messagesystem.api.factory.MessageClientFactory;
import com.talrovel.lcba.messagesystem.api.receiver.AbstractBatchMessageListener;
import com.talrovel.lcba.messagesystem.api.receiver.AbstractMessageListener;
import com.talrovel.lcba.messagesystem.api.receiver.AbstractOrderMessageListener;
import com.talrovel.lcba.messagesystem.api.receiver.MessageReceiverClient;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class ReceiverScanner {

    private static final Logger log = LoggerFactory.getLogger(ReceiverScanner.class);

    private static ApplicationContext applicationContext = null;

    /**
     * 通过注解初始化消费者
     */
    @SuppressWarnings("rawtypes")
    public static void initByAnnotation() {
        try {
            // The outer catch covers the scan itself; the inner one lets other classes still
            // register when one class fails.
            Reflections reflections = new Reflections("");
            Set<Class<?>> clazzes = reflections.getTypesAnnotatedWith(MsgReceiver.class);
            clazzes.forEach(clazz -> {
                try {
                    // Only the direct superclass is compared, by type name, so a class extending
                    // an intermediate subclass of a listener type is rejected. A superclass
                    // written with type arguments, such as X<Bar>, gives a name that includes them
                    // and so does not equal the plain class name.
                    Type type = clazz.getGenericSuperclass();
                    String clazzType = type.getTypeName();
                    boolean isCommonListener = StringUtils.equals(clazzType, AbstractMessageListener.class.getTypeName());
                    boolean isBatchListener = StringUtils.equals(clazzType, AbstractBatchMessageListener.class.getTypeName());
                    boolean isOrderListener = StringUtils.equals(clazzType, AbstractOrderMessageListener.class.getTypeName());
                    if (!isCommonListener && !isOrderListener && !isBatchListener) {
                        log.warn(clazz.getTypeName() + "未继承com.tyyw.messagesystem.api.receiver.AbstractMessageListener或com.tyyw.messagesystem.api.receiver.AbstractBatchMessageListener或com.tyyw.messagesystem.api.receiver.AbstractOrderMessageListener类");
                        return;
                    }
                    MsgReceiver msgReceiver = clazz.getAnnotation(MsgReceiver.class);
                    String[] dwbms = msgReceiver.dwbm();
                    String firstTopic = msgReceiver.topic();
                    // Passed to the client unsplit, so "a||b" is not broken into parts here. A
                    // blank subtopic selects the overloads that take only the topic.
                    String secondTopic = msgReceiver.subtopic();
                    // 获取spring中到实例
                    Object listener = Objects.nonNull(applicationContext) ? applicationContext.getBean(clazz): clazz.newInstance();
                    if (Objects.isNull(listener)) {
                        log.warn("未获取到" + clazz + "的实例化对象");
                        return;
                    }
                    List<String> dwbmList = Arrays.asList(dwbms);
                    if (dwbmList.isEmpty()) {
                        dwbmList = Arrays.asList(MessageClientFactory.getDefaultDwbm());
                    }
                    List<String> finalDwBms = dwbmList;
                    finalDwBms.forEach(dwbm -> {
                        MessageReceiverClient receiverClient = null;
                        try {
                            // A failed lookup skips only this dwbm.
                            receiverClient = MessageClientFactory.getMessageReceiverClient(dwbm);
                        } catch (Exception e) {
                            log.error("获取指定单位" + dwbm + "接受消息的消费者实例失败！");
                        }
                        if (receiverClient == null) {
                            log.warn("未获取到MessageReceiverClient对象");
                            return;
                        }
                        // The casts hold because the superclass check above matched exactly one of
                        // the three types.
                        if (isCommonListener) {
                            if (StringUtils.isNotBlank(secondTopic)) {
                                receiverClient.preprocess(firstTopic, secondTopic, (AbstractMessageListener) listener);
                            } else {
                                receiverClient.preprocess(firstTopic, (AbstractMessageListener) listener);
                            }
                        } else if (isBatchListener) {
                            if (StringUtils.isNotBlank(secondTopic)) {
                                receiverClient.batchPreprocess(firstTopic, secondTopic, (AbstractBatchMessageListener) listener);
                            } else {
                                receiverClient.batchPreprocess(firstTopic, (AbstractBatchMessageListener) listener);
                            }
                        } else if (isOrderListener) {
                            if (StringUtils.isNotBlank(secondTopic)) {
                                receiverClient.orderPreprocess(firstTopic, secondTopic, (AbstractOrderMessageListener) listener);
                            } else {
                                receiverClient.orderPreprocess(firstTopic, (AbstractOrderMessageListener) listener);
                            }
                        }				
                    });
                } catch (Exception e) {
                    log.error("注解初始化消费者失败", e);
                }
            });
        } catch (Exception e) {
            log.error("注解初始化消费者失败", e);
        }
    }

    /**
     * spring环境注入得到applicationContext.
     * 
     * @param appContext
     */
    public static void setApplicationContext(ApplicationContext appContext) {
        applicationContext = appContext;
    }
}
