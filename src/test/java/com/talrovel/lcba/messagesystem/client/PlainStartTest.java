/*
 * Checks the library started by Initializer without Spring. From msgsys.properties it reads the
 * default unit, plus two more units named through msgsys.OTHER_IP, each served by its own stub on
 * distinct ports. It also checks that getRemoteConfig parses a settings answer spread over several
 * lines. Finally, after an OrderSenderClient fails to construct, a second construction must also
 * fail within 30 s rather than block.
 */
package com.talrovel.lcba.messagesystem.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.talrovel.lcba.messagesystem.api.config.MQConfiguration;
import com.talrovel.lcba.messagesystem.api.factory.Initializer;
import com.talrovel.lcba.messagesystem.api.factory.MessageClientFactory;
import com.talrovel.lcba.messagesystem.api.model.TYYWMessage;
import com.talrovel.lcba.messagesystem.api.sender.order.OrderSenderClient;
import com.talrovel.lcba.messagesystem.api.sender.proxy.SenderCommonProxy;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The library started without Spring, from msgsys.properties, against the stub.
 */
public class PlainStartTest {

    /**
     * Each stub runs in this JVM, so each gets its own HTTP, name-server and broker ports; the
     * default one uses 28080, 29876 and 30911.
     */
    @Test
    public void initFromPropertiesBuildsEachUnitsClients() throws Exception {
        TestSupport.startStub();
        // msgsys.OTHER_IP names these two further units.
        TestSupport.startStub(28081, TestSupport.SECOND_DWBM, 29877, 31911);
        TestSupport.startStub(28082, "300000", 29878, 32911);
        new Initializer().init();

        assertEquals(TestSupport.DWBM, MessageClientFactory.getDefaultDwbm());
        assertNotNull(MessageClientFactory.getMessageCommonSenderClient(TestSupport.DWBM));
        assertNotNull(MessageClientFactory.getMessageOrderSenderClient(TestSupport.DWBM));
        assertNotNull(MessageClientFactory.getMessageAsyncSender(TestSupport.DWBM));
        assertNotNull(MessageClientFactory.getMessageTransactionSender(TestSupport.DWBM));
        assertNotNull(MessageClientFactory.getMessageReceiverClient(TestSupport.DWBM));
        assertEquals("127.0.0.1:28080", MessageClientFactory.getDefaultConfig().getMsgSysIP());
        assertEquals("127.0.0.1:28081", MessageClientFactory.getConfig(TestSupport.SECOND_DWBM).getMsgSysIP());
        assertEquals("127.0.0.1:28082", MessageClientFactory.getConfig("300000").getMsgSysIP());

        // The scanners built the listeners with their no-argument constructors; the topic is new
        // to the broker and created by this send.
        SenderCommonProxy.getInstance().sender("T_COMMON", "plain", "hello plain");
        List<Object> received = TestSupport.await("common", 1);
        assertEquals("hello plain", new String(((TYYWMessage) received.get(0)).getBody(), StandardCharsets.UTF_8));
    }

    /**
     * A local HttpServer on a free port (port 0) answers the config path with JSON broken over
     * lines inside and between its fields. STR_DWBM must still become the unit code and
     * NAMESRV_ADDR one of the settings.
     */
    @Test
    public void settingsMayComeOverSeveralLines() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/messagesystem/getConfigInfo", exchange -> {
            byte[] body = "{\n  \"data\":\n    {\"STR_DWBM\": \"400000\", \"NAMESRV_ADDR\": \"127.0.0.1:1\"}\n}\n"
                    .getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, so the client reads exactly this body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The address is given as host:port without a scheme.
            MQConfiguration config = new Initializer().getRemoteConfig("127.0.0.1:" + server.getAddress().getPort());
            assertEquals("400000", config.getDwbm());
            assertEquals("127.0.0.1:1", config.getConfig().getProperty("NAMESRV_ADDR"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * The first construction must throw. The second runs on a daemon thread under a 30 s get: an
     * expected failure arrives as ExecutionException, while a construction that blocks ends in a
     * TimeoutException that fails the test.
     */
    @Test
    public void aClientThatFailsToStartLeavesTheNextFreeToStart() throws Exception {
        Properties settings = new Properties();
        settings.put("GROUP_ID", "GFAIL");
        // Nothing listens on port 1 of this host.
        settings.put("NAMESRV_ADDR", "127.0.0.1:1");
        // No AccessKey: the ONS producer refuses to be created.
        MQConfiguration config = new MQConfiguration(settings);
        try {
            new OrderSenderClient(config);
            fail();
        } catch (RuntimeException expected) {
        }
        FutureTask<OrderSenderClient> next = new FutureTask<>(() -> new OrderSenderClient(config));
        Thread thread = new Thread(next);
        // Daemon, so a thread left blocked does not keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        try {
            next.get(30, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException expected) {
        }
    }
}
