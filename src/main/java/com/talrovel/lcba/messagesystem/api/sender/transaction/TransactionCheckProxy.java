/*
 * Routes every broker status check for a producer to the checker registered under the message's
 * topic and tag, so one producer can serve many transaction types.
 */
package com.talrovel.lcba.messagesystem.api.sender.transaction;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionChecker;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;

import org.apache.commons.collections.map.MultiKeyMap;

/**
 * @desc   事务检查代理类
 */
public class TransactionCheckProxy implements LocalTransactionChecker
{
	private MultiKeyMap checker = new MultiKeyMap();

	/**
	 * 消息服务回调检查方法
	 */
	@Override
	public TransactionStatus check(Message msg)
	{
		// The key is the exact (topic, tag) pair, so a checker put under tag "*" matches only
		// messages sent with the literal tag "*".
		LocalTransactionChecker localChecker = (LocalTransactionChecker) this.checker.get(msg.getTopic(), msg.getTag());
		return localChecker.check(msg);
	}

	/**
	 * Returns the live map, which TransactionScanner fills in.
	 */
	public MultiKeyMap getChecker()
	{
		return this.checker;
	}
}
