/*
 * Wires annotated transaction handlers into their sending clients at startup. initByAnnotation
 * finds every class carrying MsgTransSender and gets an instance of it. That instance is a Spring
 * bean when setApplicationContext was called first, or else a no-argument construction. The
 * instance is registered as both executer and checker on the TransactionSenderClient for its unit.
 * When the factory holds no client for that unit yet, one is created and stored there. Each class
 * runs in its own try block, so a failing class is logged and skipped while the rest still
 * register.
 */
package com.talrovel.lcba.messagesystem.api.sender.transaction.annotation;

import com.talrovel.lcba.messagesystem.api.config.MQConfiguration;
import com.talrovel.lcba.messagesystem.api.factory.MessageClientFactory;
import com.talrovel.lcba.messagesystem.api.sender.transaction.AbstractTransaction;
import com.talrovel.lcba.messagesystem.api.sender.transaction.TransactionSenderClient;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * @desc   事务消息注解扫描器
 */
public class TransactionScanner
{
	private static final Logger log = LoggerFactory.getLogger(TransactionScanner.class);

	/**
	 * Static and shared by all scans; it must be set before initByAnnotation for beans to be used.
	 */
	private static ApplicationContext applicationContext = null;

	/**
	 * 事务发送消息注解扫描初始化
	 */
	@SuppressWarnings("unchecked")
	public static void initByAnnotation()
	{
		try
		{
			// No package prefix is given, so Reflections scans without narrowing to a package.
			Reflections reflections = new Reflections("");
			Set<Class<?>> clazzes = reflections.getTypesAnnotatedWith(MsgTransSender.class);
			clazzes.forEach((Class<?> clazz) -> {
				try
				{
					// 父类Type
					Type type = clazz.getGenericSuperclass();
					String clazzType = type.getTypeName();
					// Compares the direct superclass's name only, so a class extending a subclass
					// of AbstractTransaction fails this test and is skipped.
					boolean isTxSenderListener = StringUtils.equals(clazzType, AbstractTransaction.class.getTypeName());
					if (!isTxSenderListener)
					{
						log.warn(clazz.getTypeName() + "未继承com.tyyw.messagesystem.api.sender.transaction.AbstractTransaction类");
						return;
					}
					MsgTransSender msgTransSender = clazz.getAnnotation(MsgTransSender.class);
					String dwbm = msgTransSender.dwbm();
					String firstTopic = msgTransSender.topic();
					String secondTopic = msgTransSender.subtopic();
					// A missing bean or a missing no-argument constructor throws here; the catch
					// below logs it and moves on.
					Object listener = Objects.nonNull(applicationContext) ? applicationContext.getBean(clazz) : clazz
							.newInstance();
					if (Objects.isNull(listener))
					{
						log.warn("未获取到" + clazz + "的实例化对象");
						return;
					}
					if (StringUtils.isBlank(dwbm))
					{
						dwbm = MessageClientFactory.getDefaultDwbm();
					}
					MQConfiguration config = MessageClientFactory.getConfig(dwbm);
					// Without a configuration for the unit, no client can be built, so the class
					// is skipped.
					if (Objects.isNull(config))
					{
						log.error("注解初始化事务生产者失败,没有初始化该单位下的事务生产者实例！");
						return;
					}
					TransactionSenderClient tyywMessageTransactionSenderClient = MessageClientFactory
							.getMessageTransactionSender(dwbm);
					AbstractTransaction msgTx = (AbstractTransaction) listener;
					if (Objects.isNull(tyywMessageTransactionSenderClient))
					{
						// The new client starts its producer at once and is stored so later
						// classes of the same unit share it.
						tyywMessageTransactionSenderClient = new TransactionSenderClient(config);
						MessageClientFactory.setMessageTransactionSender(dwbm, tyywMessageTransactionSenderClient);
					}
					// One object serves as both checker and executer under the same key; a second
					// class with the same topic and subtopic replaces the first in both maps.
					tyywMessageTransactionSenderClient.getCheckProxy().getChecker()
							.put(firstTopic, secondTopic, msgTx);
					tyywMessageTransactionSenderClient.getExecuter().put(firstTopic, secondTopic, msgTx);
				}
				catch (Exception e)
				{
					log.error("注解初始化事务生产者失败", e);
				}
			});
		}
		catch (Exception e)
		{
			log.error("注解初始化事务生产者失败", e);
		}
	}

	/**
	 * 设置spring的applicationContext对象
	 * @param appContext
	 */
	public static void setApplicationContext(ApplicationContext appContext)
	{
		applicationContext = appContext;
	}
}
