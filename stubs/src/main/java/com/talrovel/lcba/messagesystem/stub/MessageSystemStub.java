/*
 * Runs RocketMQ's name server and broker in-process on loopback, plus a small HTTP server. start
 * launches the name server first, then a broker that registers with it through namesrvAddr, then
 * the two HTTP endpoints. getConfigInfo answers every request, whatever its method, with fixed
 * settings for one unit that point at that name server. saveMsg takes only POST (any other method
 * gets 405), parses the body as a JSON object, appends it to the thread-safe list that getRecords
 * returns, and replies ok. The store directory holds the name server's config files, the commit
 * log and the broker's other data.
 */
package com.talrovel.lcba.messagesystem.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * Stand-in for the message system server: serves one unit's client settings
 * (GET /api/messagesystem/getConfigInfo), keeps the send and receipt records
 * (POST /api/messagesystem/saveMsg), and runs Apache RocketMQ's own name server and broker
 * in-process, on loopback, for the ONS clients to talk to.
 *
 * Arguments, all optional: httpPort dwbm namesrvPort brokerPort storeDir. The broker also uses
 * brokerPort - 2 and brokerPort + 1.
 */
public class MessageSystemStub {

    private final int httpPort;
    private final String dwbm;
    private final int namesrvPort;
    private final int brokerPort;
    private final String storeDir;
    private final List<JSONObject> records = new CopyOnWriteArrayList<>();

    public MessageSystemStub(int httpPort, String dwbm, int namesrvPort, int brokerPort, String storeDir) {
        this.httpPort = httpPort;
        this.dwbm = dwbm;
        this.namesrvPort = namesrvPort;
        this.brokerPort = brokerPort;
        this.storeDir = storeDir;
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        String dwbm = args.length > 1 ? args[1] : "100000";
        int namesrvPort = args.length > 2 ? Integer.parseInt(args[2]) : 19876;
        int brokerPort = args.length > 3 ? Integer.parseInt(args[3]) : 20911;
        String storeDir = args.length > 4 ? args[4]
                : new File(System.getProperty("java.io.tmpdir"), "msgsys-stub-" + dwbm).getPath();
        new MessageSystemStub(httpPort, dwbm, namesrvPort, brokerPort, storeDir).start();
    }

    public void start() throws Exception {
        // Without this the name server registers no topic for about 40 s.
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        File store = new File(storeDir);
        store.mkdirs();

        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(new File(store, "namesrv/kvConfig.json").getPath());
        namesrvConfig.setConfigStorePath(new File(store, "namesrv/namesrv.properties").getPath());
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(namesrvPort);
        NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        if (!namesrv.initialize()) {
            throw new IllegalStateException("name server did not initialize");
        }
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("broker-" + dwbm);
        brokerConfig.setNamesrvAddr(namesrvAddr());
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setBrokerIP2("127.0.0.1");
        brokerConfig.setAutoCreateTopicEnable(true);
        brokerConfig.setTransactionTimeOut(3000);
        brokerConfig.setTransactionCheckInterval(3000);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(brokerPort);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(store.getPath());
        storeConfig.setStorePathCommitLog(new File(store, "commitlog").getPath());
        storeConfig.setMappedFileSizeCommitLog(16 * 1024 * 1024);
        storeConfig.setHaListenPort(brokerPort + 1);
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        if (!broker.initialize()) {
            throw new IllegalStateException("broker did not initialize");
        }
        broker.start();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/api/messagesystem/getConfigInfo", this::getConfigInfo);
        http.createContext("/api/messagesystem/saveMsg", this::saveMsg);
        http.start();
        System.out.println("message system stub ready: http 127.0.0.1:" + httpPort + ", dwbm " + dwbm
                + ", name server " + namesrvAddr() + ", store " + storeDir);
    }

    public String namesrvAddr() {
        return "127.0.0.1:" + namesrvPort;
    }

    /**
     * The records taken by saveMsg, oldest first.
     */
    public List<JSONObject> getRecords() {
        return records;
    }

    private void getConfigInfo(HttpExchange exchange) throws IOException {
        JSONObject data = new JSONObject();
        data.put("STR_DWBM", dwbm);
        data.put("NAMESRV_ADDR", namesrvAddr());
        data.put("AccessKey", "stub-access-key");
        data.put("SecretKey", "stub-secret-key");
        data.put("MsgTraceSwitch", "false");
        JSONObject body = new JSONObject();
        body.put("data", data);
        reply(exchange, 200, body.toJSONString());
    }

    private void saveMsg(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{}");
            return;
        }
        JSONObject record = JSON.parseObject(read(exchange.getRequestBody()));
        records.add(record);
        System.out.println("record: " + record.getString("fshzjs") + " " + record.getString("xxlxmc") + " "
                + record.getString("xxsxmc") + " topic=" + record.getString("yjzt") + " tag=" + record.getString("ejzt")
                + " body=" + record.getString("xxnr") + " exception=" + record.getString("ycxx"));
        reply(exchange, 200, "{\"data\": \"ok\"}");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
