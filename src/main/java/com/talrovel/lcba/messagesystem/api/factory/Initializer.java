/*
 * Builds the message clients. It takes a host map, either read from the msgsys.properties resource
 * or handed in, and fetches each host's settings over HTTP. It then registers one set of clients
 * per host in MessageClientFactory. After the clients exist, it runs the four annotation scanners
 * in a fixed order, all under one static lock. Any key containing "IP" is taken as a host, and a
 * key of exactly two dot-separated parts, such as msgsys.IP, marks the default host.
 * Initializer4Spring extends this class and supplies the map from Spring properties.
 */
package com.talrovel.lcba.messagesystem.api.factory;

import com.alibaba.fastjson.JSON;
import com.talrovel.lcba.messagesystem.api.config.MQConfiguration;
import com.talrovel.lcba.messagesystem.api.receiver.annotation.MsgReceiverStationScanner;
import com.talrovel.lcba.messagesystem.api.receiver.annotation.ReceiverScanner;
import com.talrovel.lcba.messagesystem.api.sender.async.annotation.AsyncSenderScanner;
import com.talrovel.lcba.messagesystem.api.sender.transaction.annotation.TransactionScanner;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class Initializer {

    private static final Logger log = LoggerFactory.getLogger(Initializer.class);

    /**
     * Static, so every instance and the Spring subclass share it. init holds it across both client
     * creation and scanning.
     */
    public static final ReentrantLock LOCK = new ReentrantLock();

    /**
     * 初始化方法，主要完成初始化所有的消息发送者与消息消费者
     */
    public void init(){
        // readLocalConfig throws instead of returning an empty map, so init with a map is never
        // reached with a missing file or missing required keys.
        Map<String, String> localConfig = this.readLocalConfig();
        this.init(localConfig);
    }

    /**
     * The map must carry msgsys.GROUP_ID, which goes into every host's settings. If fetching any
     * host fails, the exception leaves forEach: hosts already handled stay registered, the
     * scanners are skipped, and finally still releases the lock.
     */
    public void init(Map<String, String> configuration) {
        //同步方法
        LOCK.lock();
        try {
            //通过配置创建消息客户端
            configuration.forEach((key, ip) -> {
                //如果当前key不是IP地址,则不加载
                if(!StringUtils.contains(key, "IP")) {
                    return;
                }
                // msgsys.IP splits into 2 parts and marks the default. msgsys.OTHER.IP.<host>
                // splits into at least 4 parts, so a further host never becomes the default.
                String[] str = StringUtils.split(key, ".");
                MQConfiguration config = this.getRemoteConfig(ip);
                if(ArrayUtils.getLength(str) == 2) {
                    config.setDefault(true);
                }
                // Looked up on each pass. Properties is a Hashtable, so if the key is absent,
                // putting its null value throws NullPointerException.
                String groupId = configuration.get("msgsys.GROUP_ID");
                // Stored under "GROUP_ID", replacing any value of that name that came from the
                // remote settings.
                config.getConfig().put(MQConfiguration.GROUP_ID, groupId);
                this.createMessageClient(config);
            });
            //查找接收消息方法
            ReceiverScanner.initByAnnotation();
            //查找异步发送的消息的方法
            AsyncSenderScanner.initByAnnotation();
            //查找事务消息发送的方法
            TransactionScanner.initByAnnotation();
            //查找接收消息站点
            MsgReceiverStationScanner.initByAnnotation();
            //订阅MQ消息系统
            this.subscribMQSys();
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * 订阅MQ消息系统
     */
    private void subscribMQSys() {
    }

    /**
     * Loads msgsys.properties from the classpath. A missing file, msgsys.IP or msgsys.GROUP_ID
     * throws; the catch below wraps those and any read failure in a further RuntimeException.
     */
    private Map<String, String> readLocalConfig(){
        String proFile = "msgsys.properties";
        Map<String, String> config = new HashMap<>();
        try (InputStream in = this.getResource(proFile)) {
            if(in == null){
                throw new RuntimeException("无法读取配置文件msgsys.properties");
            }
            Properties pro = new Properties();
            pro.load(in);
            if(!pro.containsKey("msgsys.IP")) {
                throw new RuntimeException("请配置消息参数：msgsys.IP");
            }
            if(!pro.containsKey("msgsys.GROUP_ID")) {
                throw new RuntimeException("请配置消息参数：GROUP_ID");
            }
            // Copies every entry as a string, non-IP keys included; init filters them by name
            // later. The comma list msgsys.OTHER_IP is keyed per host by putOtherIps, as in the
            // Spring start.
            pro.forEach((key, val) -> {
                if ("msgsys.OTHER_IP".equals(key)) {
                    this.putOtherIps(config, StringUtils.split(String.valueOf(val), ","));
                    return;
                }
                config.put(String.valueOf(key), String.valueOf(val));
            });
            log.info(proFile + "读取成功");
        }catch (Exception e){
            throw new RuntimeException(e);
        }
        log.info("配置信息是：" + config);
        return config;
    }

    /**
     * Keys each further message system as "msgsys.OTHER.IP.<host>", so init builds its clients
     * and never takes it as the default. Keying by the IP itself keeps one entry per distinct
     * address. Duplicates collapse into one.
     */
    protected void putOtherIps(Map<String, String> configuration, String[] otherIps) {
        for (String otherIp : otherIps) {
            configuration.put("msgsys.OTHER.IP." + otherIp, otherIp);
        }
    }

    /**
     * Returns null rather than throwing when the resource is absent or lookup fails;
     * readLocalConfig checks for that null.
     */
    private InputStream getResource(String fileName){
        InputStream in = null;
        try {
            in = Initializer.class.getClassLoader().getResourceAsStream(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return in;
    }

    /**
     * 加载配置信息，当前始终返回null
     * @param pro
     * @return null
     */
    public MQConfiguration loadConfig(Properties pro) {
        return null;
    }

    /**
     * 获取远程配置信息
     * @param msgSysIp 消息系统IP地址
     * @return 消息服务配置
     */
    public MQConfiguration getRemoteConfig(String msgSysIp) {
        MQConfiguration config = new MQConfiguration();
        // msgSysIp is pasted in as is, so it may carry a port, e.g. "<host>:8080".
        String restful = "http://" + msgSysIp + "/api/messagesystem/getConfigInfo";
        CloseableHttpClient httpclient = HttpClients.createDefault();
        HttpGet httpGet = new HttpGet(restful);
        try {
            log.info("读取消息服务配置信息：" + restful);
            // The body is read whatever the status code; only IOException is caught below, and it
            // is rethrown wrapped.
            CloseableHttpResponse response = httpclient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            InputStream in = entity.getContent();
            List<String> contents = IOUtils.readLines(in, "UTF-8");
            // 各行原样拼接后加上"[...]"，下面按JSON数组解析
            String content = "[" + StringUtils.join(contents, "\n") + "]";
            log.info("消息服务配置信息：" + content);
            // Element 0 is the body itself, over however many lines it came. Its "data" field is
            // parsed again as a JSON object of settings.
            Map<String, Object> map = JSON.parseArray(content).getJSONObject(0).getInnerMap();
            // The "data" value is turned into text and parsed a second time, so the settings are
            // the keys of that inner JSON object.
            String dataStr = MapUtils.getString(map, "data");
            map = JSON.parseObject(dataStr).getInnerMap();
            // Values keep the types the JSON parser gave them, such as numbers or booleans, rather
            // than strings.
            Properties pro = new Properties();
            map.forEach((key, val) -> {
                pro.put(key, val);
            });
            //设置消息系统IP地址
            config.setMsgSysIP(msgSysIp);
            // If STR_DWBM is absent, String.valueOf yields the text "null", and that text becomes
            // this host's key in MessageClientFactory.
            config.setDwbm(String.valueOf(pro.get(MQConfiguration.STR_DWBM)));
            config.setConfig(pro);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // A failure while closing is only printed, so it cannot replace the result or an
            // exception already thrown.
            try {
                if (httpclient != null) {
                    httpclient.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return config;
    }

    /**
     * Called once per host; the factory keys the new clients by this config's dwbm.
     */
    private void createMessageClient(MQConfiguration config){
        log.info("创建MessageClient");
    	MessageClientFactory.newMessageClient(config);
    }
}
