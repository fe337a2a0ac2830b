/*
 * Wraps one ONS transaction producer and sends messages through it, one local-transaction executer
 * per topic and tag. The constructor builds and starts the producer under a derived producer ID,
 * with the shared TransactionCheckProxy as its checker. Each send looks up the executer for its
 * topic and tag, sends, and records the outcome through saveTranMessage, whether it succeeded or
 * threw. Executers in getExecuter and checkers in getCheckProxy().getChecker() must be registered
 * under the same key before sending; TransactionScanner does this. Shorter send overloads default
 * the tag to "*" and the user properties to null.
 */
package com.talrovel.lcba.messagesystem.api.sender.transaction;

import com.alibaba.fastjson.JSON;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter;
import com.aliyun.openservices.ons.api.transaction.TransactionProducer;
import com.talrovel.lcba.messagesystem.api.config.MQConfiguration;
import com.talrovel.lcba.messagesystem.api.message.MessageRemoteProcessor;
import com.talrovel.lcba.messagesystem.api.model.MessageSendResult;
import com.talrovel.lcba.messagesystem.api.model.ResponseTypes;
import com.talrovel.lcba.messagesystem.api.model.TYYWMessage;
import com.talrovel.lcba.messagesystem.api.util.RenameUtil;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc   事务发送客户端
 */
public class TransactionSenderClient
{
	private static final Logger log = LoggerFactory.getLogger(TransactionSenderClient.class);

	/**
	 * Static, so the constructors of all instances take turns while the config properties are
	 * temporarily edited.
	 */
	private static final ReentrantLock LOCK = new ReentrantLock();

	/**
	 * Maps (topic, tag) to the LocalTransactionExecuter that send hands to the producer.
	 */
	private final MultiKeyMap executer = new MultiKeyMap();

	private TransactionProducer transactionProducer = null;

	private MQConfiguration config = null;

	private TransactionCheckProxy checkProxy = new TransactionCheckProxy();

	/**
	 * The group ID this client's producer is created with; its records are saved under it.
	 */
	private String PID = null;

	public TransactionSenderClient(MQConfiguration config)
	{
		if (this.transactionProducer != null)
		{
			this.transactionProducer.shutdown();
			return;
		}
		LOCK.lock();
		try
		{
			this.config = config;
			Properties pro = config.getConfig();
			// GROUP_ID is swapped out for a ProducerId key while the producer is created, then put
			// back at the end of the block so the caller's config keeps its group ID.
			String groupId = MapUtils.getString(pro, "GROUP_ID");
			pro.remove("GROUP_ID");
			// The derived name is used both as the producer's ProducerId and as PID for the saved
			// records.
			String groupIdTx = RenameUtil.underLine("PID", groupId, "sender", "tx");
			pro.put("ProducerId", groupIdTx);
			PID = groupIdTx;
			log.info("事务生产者: 组ID=" + groupIdTx);
			// The check proxy is the producer's only checker, so broker checks are dispatched by
			// topic and tag through its map.
			this.transactionProducer = ONSFactory.createTransactionProducer(config.getConfig(), this.checkProxy);
			this.transactionProducer.start();
			pro.put("GROUP_ID", groupId);
		}
		finally
		{
			LOCK.unlock();
		}
	}

	/**
	 * 发送消息
	 * @param firstTopic
	 * @param secondTopic
	 * @param message
	 * @param properties
	 * @return
	 */
	public MessageSendResult send(String firstTopic, String secondTopic, String message, Properties properties)
	{
		MessageSendResult result = new MessageSendResult();
		Message msg = new Message();
		try
		{
			// Gets null when nothing is registered for this exact topic and tag pair.
			LocalTransactionExecuter localTransactionExecuter = (LocalTransactionExecuter) this.executer.get(firstTopic,
					secondTopic);
			// The text goes as UTF-8, as the listeners decode it.
			msg = new Message(firstTopic, secondTopic, message.getBytes(StandardCharsets.UTF_8));
			msg.setUserProperties(properties);
			// The producer calls the executer's execute with a null argument, so the hook's answer
			// decides commit or rollback.
			SendResult sendResult = this.transactionProducer.send(msg, localTransactionExecuter, null);
			result = new MessageSendResult(sendResult);
			// The broker's message ID is copied onto the message so the log line and saved record
			// carry it.
			msg.setMsgID(sendResult.getMessageId());
			log.info("[message-api]===" + JSON.toJSONString(new TYYWMessage(msg)));
			// A success is saved with empty exception text.
			this.saveTranMessage(msg, "", "正常消息");
		}
		catch (Exception e)
		{
			// If the failure came before the message was built, this logs the empty Message
			// created above.
			log.error("[message-api]===" + JSON.toJSONString(new TYYWMessage(msg)));
			log.error("[message-api-Exception]===" + ExceptionUtils.getStackTrace(e));
			result.setCode(ResponseTypes.MESSAGE_SEND_FAIL.getCode());
			result.setSuccess(false);
			msg.setMsgID(result.getSendResult().getMessageId());
			this.saveTranMessage(msg, e.getMessage(), "异常消息");
		}
		return result;
	}

	/**
	 * 发送消息
	 * @param firstTopic
	 * @param message
	 * @return
	 */
	public MessageSendResult send(String firstTopic, String message)
	{
		// With no tag given, "*" is used, so an executer must be registered under (topic, "*").
		return this.send(firstTopic, "*", message, null);
	}

	/**
	 * 发送消息
	 * @param firstTopic
	 * @param secondeTopic
	 * @param message
	 * @return
	 */
	public MessageSendResult send(String firstTopic, String secondeTopic, String message)
	{
		return this.send(firstTopic, secondeTopic, message, null);
	}

	/**
	 * 发送消息
	 * @param firstTopic
	 * @param message
	 * @param properties
	 * @return
	 */
	public MessageSendResult send(String firstTopic, String message, Properties properties)
	{
		return this.send(firstTopic, "*", message, properties);
	}

	/**
	 * 发送消息
	 * @param firstTopic
	 * @param secondTopic
	 * @param arr
	 * @param properties
	 * @return
	 */
	public MessageSendResult send(String firstTopic, String secondTopic, byte[] arr, Properties properties)
	{
		MessageSendResult result = new MessageSendResult();
		Message msg = new Message();
		try
		{
			LocalTransactionExecuter localTransactionExecuter = (LocalTransactionExecuter) this.executer.get(firstTopic,
					secondTopic);
			// The bytes are sent as given, with no encoding step, unlike the String overload.
			msg = new Message(firstTopic, secondTopic, arr);
			msg.setUserProperties(properties);
			SendResult sendResult = this.transactionProducer.send(msg, localTransactionExecuter, null);
			result = new MessageSendResult(sendResult);
			msg.setMsgID(sendResult.getMessageId());
			log.info("[message-api]===" + JSON.toJSONString(new TYYWMessage(msg)));
			this.saveTranMessage(msg, "", "正常消息");
		}
		catch (Exception e)
		{
			log.error("[message-api]===" + JSON.toJSONString(new TYYWMessage(msg)));
			log.error("[message-api-Exception]===" + ExceptionUtils.getStackTrace(e));
			result.setCode(ResponseTypes.MESSAGE_SEND_FAIL.getCode());
			result.setSuccess(false);
			msg.setMsgID(result.getSendResult().getMessageId());
			this.saveTranMessage(msg, e.getMessage(), "异常消息");
		}
		return result;
	}

	/**
	 * 发送消息
	 * @param firstTopic
	 * @param arr
	 * @return
	 */
	public MessageSendResult send(String firstTopic, byte[] arr)
	{
		return this.send(firstTopic, "*", arr, null);
	}

	/**
	 * 发送消息
	 * @param firstTopic
	 * @param secondTopic
	 * @param arr
	 * @return
	 */
	public MessageSendResult send(String firstTopic, String secondTopic, byte[] arr)
	{
		return this.send(firstTopic, secondTopic, arr, null);
	}

	/**
	 * 发送消息
	 * @param firstTopic
	 * @param arr
	 * @param properties
	 * @return
	 */
	public MessageSendResult send(String firstTopic, byte[] arr, Properties properties)
	{
		return this.send(firstTopic, "*", arr, properties);
	}

	/**
	 * Returns the live proxy; its map is filled by TransactionScanner.
	 */
	public TransactionCheckProxy getCheckProxy()
	{
		return this.checkProxy;
	}

	/**
	 * Live map; entries put here are seen by later sends.
	 */
	public MultiKeyMap getExecuter()
	{
		return this.executer;
	}

	/**
	 * Records the message under this client's PID, direction "SEND" and the configured message-system
	 * IP.
	 */
	public void saveTranMessage(Message msg, String exceptionMessage, String msgProperties)
	{
		// Relies on config having been set by the constructor; every record gets the same
		// transaction-message label.
		MessageRemoteProcessor.saveMsg(PID, "SEND", config.getMsgSysIP(), "事务消息", msg, exceptionMessage, msgProperties);
	}
}
