/*
 * Names the three outcomes a transaction hook can report, each paired with its ONS
 * TransactionStatus, though AbstractTransaction maps them by comparison instead.
 */
package com.talrovel.lcba.messagesystem.api.sender.transaction;

import com.aliyun.openservices.ons.api.transaction.TransactionStatus;

/**
 * @desc   事务状态
 */
public enum MsgTransactionStatus
{
	/**
	 * 提交事务
	 */
	Commit(TransactionStatus.CommitTransaction),
	/**
	 * 回滚事务
	 */
	Rollback(TransactionStatus.RollbackTransaction),
	/**
	 * 等待确认
	 */
	Wait(TransactionStatus.Unknow);

	private TransactionStatus state = null;

	private MsgTransactionStatus(TransactionStatus transactionStatus)
	{
		this.state = transactionStatus;
	}
}
