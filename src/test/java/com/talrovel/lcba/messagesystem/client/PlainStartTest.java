package com.talrovel.lcba.messagesystem.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.talrovel.lcba.messagesystem.api.factory.Initializer;
import com.talrovel.lcba.messagesystem.api.factory.MessageClientFactory;
import com.talrovel.lcba.messagesystem.api.model.TYYWMessage;
import com.talrovel.lcba.messagesystem.api.sender.proxy.SenderCommonProxy;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/**
 * The library started without Spring, from msgsys.properties, against the stub.
 */
public class PlainStartTest {

    @Test
    public void initFromPropertiesBuildsTheDefaultUnitsClients() throws Exception {
        TestSupport.startStub();
        new Initializer().init();

        assertEquals(TestSupport.DWBM, MessageClientFactory.getDefaultDwbm());
        assertNotNull(MessageClientFactory.getMessageCommonSenderClient(TestSupport.DWBM));
        assertNotNull(MessageClientFactory.getMessageOrderSenderClient(TestSupport.DWBM));
        assertNotNull(MessageClientFactory.getMessageAsyncSender(TestSupport.DWBM));
        assertNotNull(MessageClientFactory.getMessageTransactionSender(TestSupport.DWBM));
        assertNotNull(MessageClientFactory.getMessageReceiverClient(TestSupport.DWBM));
        assertEquals("127.0.0.1:28080", MessageClientFactory.getDefaultConfig().getMsgSysIP());

        // The scanners built the listeners with their no-argument constructors; the topic is new
        // to the broker and created by this send.
        SenderCommonProxy.getInstance().sender("T_COMMON", "plain", "hello plain");
        List<Object> received = TestSupport.await("common", 1);
        assertEquals("hello plain", new String(((TYYWMessage) received.get(0)).getBody(), StandardCharsets.UTF_8));
    }
}
