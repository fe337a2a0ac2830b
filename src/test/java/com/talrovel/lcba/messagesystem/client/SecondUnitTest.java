/*
 * Starts a default unit (100000) and a second unit (200000, on ports 28081, 29877 and 31911),
 * creates the topics on both brokers, and names the second unit in msgsys.OTHER_IP before building
 * the Spring host. It then sends to T_UNIT through each unit's proxy. DefaultUnit and SecondUnit
 * must each get exactly their own message.
 */
package com.talrovel.lcba.messagesystem.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talrovel.lcba.messagesystem.api.factory.MessageClientFactory;
import com.talrovel.lcba.messagesystem.api.model.TYYWMessage;
import com.talrovel.lcba.messagesystem.api.sender.proxy.SenderCommonProxy;
import com.talrovel.lcba.messagesystem.stub.MessageSystemStub;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A second unit named by msgsys.OTHER_IP, with its own message system and broker.
 */
public class SecondUnitTest {

    @Test
    public void eachUnitsMessagesReachOnlyThatUnitsListener() throws Exception {
        TestSupport.createTopics(TestSupport.startStub(), 30911);
        MessageSystemStub secondStub = TestSupport.startStub(28081, TestSupport.SECOND_DWBM, 29877, 31911);
        TestSupport.createTopics(secondStub, 31911);
        // Set before the context is built, so the start already knows about the second unit.
        System.setProperty("msgsys.OTHER_IP", "127.0.0.1:28081");
        new AnnotationConfigApplicationContext(TestConfig.class);

        assertEquals(TestSupport.DWBM, MessageClientFactory.getDefaultDwbm());
        assertNotNull(MessageClientFactory.getMessageReceiverClient(TestSupport.SECOND_DWBM));
        assertEquals("127.0.0.1:28081", MessageClientFactory.getConfig(TestSupport.SECOND_DWBM).getMsgSysIP());

        assertTrue(SenderCommonProxy.getInstance(TestSupport.SECOND_DWBM).sender("T_UNIT", "to the second unit").isSuccess());
        assertTrue(SenderCommonProxy.getInstance().sender("T_UNIT", "to the default unit").isSuccess());

        TYYWMessage atSecond = (TYYWMessage) TestSupport.await("secondUnit", 1).get(0);
        assertEquals("to the second unit", new String(atSecond.getBody(), StandardCharsets.UTF_8));
        TYYWMessage atDefault = (TYYWMessage) TestSupport.await("defaultUnit", 1).get(0);
        assertEquals("to the default unit", new String(atDefault.getBody(), StandardCharsets.UTF_8));
        // These counts are checked after both awaits, so a message that also reached the other
        // unit would raise that unit's count to 2.
        assertEquals(1, TestSupport.received("secondUnit").size());
        assertEquals(1, TestSupport.received("defaultUnit").size());
    }
}
