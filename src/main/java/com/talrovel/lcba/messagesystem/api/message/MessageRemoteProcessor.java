package com.talrovel.lcba.messagesystem.api.message;

import com.aliyun.openservices.ons.api.Message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members; the HTTP client and the 50-thread pool are created once, when the
 * class loads, and shared by every caller.
 */
public class MessageRemoteProcessor {

    private static final Logger log = LoggerFactory.getLogger(MessageRemoteProcessor.class);

    /**
     * Private so the class cannot be instantiated.
     */
    private MessageRemoteProcessor (){}

    private static CloseableHttpClient httpClient = HttpClients.createDefault();

    //创建execute线程池
    private static ExecutorService fixedThreadPool = Executors.newFixedThreadPool(50);

    public static void saveMsg(String PCID, String sendOrReceive, String remoteIP, String msgType, Message msg, String exceptionMessage, String msgProperties) {
    }
}
