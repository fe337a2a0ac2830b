/*
 * Adapts the ONS local-transaction executer and checker callbacks to two hooks that subclasses
 * write against TYYWMessage and MsgTransactionStatus. Each final callback wraps the raw message in
 * a TYYWMessage, calls the matching abstract hook, and turns its answer into a TransactionStatus.
 * Commit becomes CommitTransaction and Rollback becomes RollbackTransaction. Anything else, Wait
 * or a null return, becomes Unknow.
 */
package com.talrovel.lcba.messagesystem.api.sender.transaction;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionChecker;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;
import com.talrovel.lcba.messagesystem.api.model.TYYWMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc   事务消息抽象处理器
 */
public abstract class AbstractTransaction
		implements LocalTransactionExecuter, LocalTransactionChecker
{
	private static final Logger log = LoggerFactory.getLogger(AbstractTransaction.class);

	/**
	 * Runs the local transaction for a message being sent; the producer's extra argument is not
	 * passed on, so the hook sees only the message.
	 */
	public abstract MsgTransactionStatus execute(TYYWMessage message);

	/*
	 * (non-Javadoc)
	 * @see com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter#
	 * execute(com.aliyun.openservices.ons.api.Message, java.lang.Object)
	 */
	@Override
	public final TransactionStatus execute(Message msg, Object arg)
	{
		MsgTransactionStatus status = this.execute(new TYYWMessage(msg));
		// Starts as Unknow so that Wait, and a null hook result, fall through both comparisons
		// unchanged.
		TransactionStatus _status = TransactionStatus.Unknow;
		if (MsgTransactionStatus.Commit == status)
		{
			_status = TransactionStatus.CommitTransaction;
		}
		else if (MsgTransactionStatus.Rollback == status)
		{
			_status = TransactionStatus.RollbackTransaction;
		}
		return _status;
	}

	/**
	 * Answers the broker's later status query for a message whose first outcome was not Commit or
	 * Rollback.
	 */
	public abstract MsgTransactionStatus check(TYYWMessage message);

	/*
	 * (non-Javadoc)
	 * @see
	 * com.aliyun.openservices.ons.api.transaction.LocalTransactionChecker#check(
	 * com.aliyun.openservices.ons.api.Message)
	 */
	@Override
	public final TransactionStatus check(Message message)
	{
		MsgTransactionStatus status = this.check(new TYYWMessage(message));
		TransactionStatus _status = TransactionStatus.Unknow;
		if (MsgTransactionStatus.Commit == status)
		{
			_status = TransactionStatus.CommitTransaction;
		}
		else if (MsgTransactionStatus.Rollback == status)
		{
			_status = TransactionStatus.RollbackTransaction;
		}
		return _status;
	}

}
