/*
 * Spring-managed entry point. After injection, the @PostConstruct init builds the host map from
 * msgsys.IP, msgsys.OTHER_IP and msgsys.GROUP_ID. It waits for the application context and hands
 * it to the four scanners, then runs the shared Initializer.init. The context sits in a static
 * field that only the first call to setApplicationContext fills.
 */
package com.talrovel.lcba.messagesystem.api.factory;

import com.talrovel.lcba.messagesystem.api.receiver.annotation.MsgReceiverStationScanner;
import com.talrovel.lcba.messagesystem.api.receiver.annotation.ReceiverScanner;
import com.talrovel.lcba.messagesystem.api.sender.async.annotation.AsyncSenderScanner;
import com.talrovel.lcba.messagesystem.api.sender.transaction.annotation.TransactionScanner;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class Initializer4Spring extends Initializer implements ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(Initializer4Spring.class);

    private static ApplicationContext applicationContext = null;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Later calls, such as from another context holding this bean, are ignored, so every
        // scanner gets the first context.
        if(Initializer4Spring.applicationContext == null) {
            Initializer4Spring.applicationContext = applicationContext;
        }
    }

    @Value("${msgsys.IP}")
    private String ip = null;

    /**
     * The default is the literal text "null", giving otherIp = ["null"], which the check below
     * compares against. An empty value gives an empty array.
     */
    @Value("${msgsys.OTHER_IP:null}")
    private String[] otherIp = null;

    @Value("${msgsys.GROUP_ID}")
    private String groupId = null;

    @Override
    @PostConstruct
    public void init(){
        log.info("正在初始化消息队列……");
        Map<String, String> configuration = new HashMap<>();
        configuration.put("msgsys.IP", this.ip);
        // For example, msgsys.OTHER_IP=a,b gives the entries msgsys.OTHER.IP.a and
        // msgsys.OTHER.IP.b. An empty value gives length 0 and adds nothing.
        if(this.otherIp.length > 0 && !"null".equals(this.otherIp[0])){//如果其他消息ip不为空，加载其他消息
            this.putOtherIps(configuration, this.otherIp);
        }
        configuration.put("msgsys.GROUP_ID", this.groupId);
        // Polls once a second until the context is set. An interrupt is logged and the loop keeps
        // waiting, with the interrupt flag left cleared.
        while (Objects.isNull(applicationContext)){
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                log.info("获取applicationContext失败！", e);
            }
        }
        //注入Spring上下文
        ReceiverScanner.setApplicationContext(applicationContext);
        TransactionScanner.setApplicationContext(applicationContext);
        AsyncSenderScanner.setApplicationContext(applicationContext);
        MsgReceiverStationScanner.setApplicationContext(applicationContext);
        //完成父类初始化工作
        super.init(configuration);
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }
}
