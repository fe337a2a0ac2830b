/*
 * Records a sent or received message by copying its fields into an XxYxXxjl, turning that into
 * JSON with fastjson, and posting it over HTTP from a background pool. saveMsg does all field
 * mapping on the caller's thread. It hands only the finished JSON string to the pool, so the
 * Message is fully read before the call returns. One static HTTP client and one 50-thread pool
 * serve every call.
 */
package com.talrovel.lcba.messagesystem.api.message;

import com.alibaba.fastjson.JSON;
import com.aliyun.openservices.ons.api.Message;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageRemoteProcessor {

    private static final Logger log = LoggerFactory.getLogger(MessageRemoteProcessor.class);

    /**
     * No instances; everything is static.
     */
    private MessageRemoteProcessor (){}

    /**
     * Shared by all pool threads at once. Each response is closed by try-with-resources so its
     * connection goes back for reuse.
     */
    private static CloseableHttpClient httpClient = HttpClients.createDefault();

    //创建execute线程池
    private static ExecutorService fixedThreadPool = Executors.newFixedThreadPool(50);

    /**
     * Builds one XxYxXxjl record of a send or receipt and posts it, on the pool, to the message
     * system at remoteIP. A failed post is logged, never thrown.
     */
    public static void saveMsg(String PCID, String sendOrReceive, String remoteIP, String msgType, Message msg, String exceptionMessage, String msgProperties) {
        XxYxXxjl xxjl = new XxYxXxjl();
        xxjl.setPcid(PCID);
        xxjl.setFshzjs(sendOrReceive);
        xxjl.setXxlxmc(msgType);
        xxjl.setXxsxmc(msgProperties);
        xxjl.setYcxx(exceptionMessage);
        xxjl.setXxId(msg.getMsgID());
        xxjl.setYjzt(msg.getTopic());
        xxjl.setEjzt(msg.getTag());
        xxjl.setKey(msg.getKey());
        // A null body is kept as null rather than decoded; otherwise the bytes are read as UTF-8.
        xxjl.setXxnr(msg.getBody() == null ? null : new String(msg.getBody(), StandardCharsets.UTF_8));
        // The user properties are stored as one JSON text.
        xxjl.setFjsx(JSON.toJSONString(msg.getUserProperties()));
        xxjl.setShardingKey(msg.getShardingKey());
        // The reconsume count is stored as text, e.g. 3 becomes "3".
        xxjl.setCsxfcs(String.valueOf(msg.getReconsumeTimes()));
        // A born timestamp of 0 or less leaves fssj null.
        if (msg.getBornTimestamp() > 0) {
            xxjl.setFssj(new Date(msg.getBornTimestamp()));
        }
        // cjsj is when the record was built, which is before the asynchronous post happens.
        xxjl.setCjsj(new Date());
        // Serialising here means the task holds only an immutable string, not the mutable entity.
        String json = JSON.toJSONString(xxjl);
        fixedThreadPool.execute(() -> {
            // remoteIP is used as host or host:port in a plain HTTP URL.
            HttpPost post = new HttpPost("http://" + remoteIP + "/api/messagesystem/saveMsg");
            post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
            try (CloseableHttpResponse response = httpClient.execute(post)) {
                // Reads the response body to its end so the connection can be reused; the content
                // itself is ignored.
                EntityUtils.consume(response.getEntity());
            } catch (Exception e) {
                log.error("消息记录保存失败：" + remoteIP, e);
            }
        });
    }
}
