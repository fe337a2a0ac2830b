/*
 * Registers message handler methods found by reflection: every class carrying MsgReceiveStation is
 * searched for public methods annotated with Receiver, each method's parameters are checked, and
 * valid methods are bound to the receiver client of each dwbm they name. The station's type picks
 * one of three listener proxies on that client (common, order or batch). The client is first told
 * to route the topic and subtopic to that proxy, then the proxy's instance, DTO and method tables
 * are filled under the same topic/subtopic key. Calling setApplicationContext beforehand makes
 * listeners come from Spring; without it each is created by its no-argument constructor.
 */
package com.talrovel.lcba.messagesystem.api.receiver.annotation;

import com.talrovel.lcba.messagesystem.api.factory.MessageClientFactory;
import com.talrovel.lcba.messagesystem.api.model.TYYWMessage;
import com.talrovel.lcba.messagesystem.api.receiver.MessageReceiverClient;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class MsgReceiverStationScanner {
	private static final Logger log = LoggerFactory.getLogger(MsgReceiverStationScanner.class);

	/**
	 * Read only by initByAnnotation, so it must be set before that call to take effect. While it
	 * is null, a new listener instance is built for each Receiver method, so two methods of one
	 * class get separate objects.
	 */
	private static ApplicationContext applicationContext = null;

	/**
	 * 通过注解MsgReceiveStation初始化消费者
	 */
	@SuppressWarnings({ "rawtypes", "unchecked", "static-access" })
	public static void initByAnnotation() {
		Reflections reflections = new Reflections("");
		// Each class is handled in its own try block, so an exception stops the remaining methods
		// of that class but not other classes.
		Set<Class<?>> clazzes = reflections.getTypesAnnotatedWith(MsgReceiveStation.class);
		clazzes.forEach(clazz -> {
			try {
				/**
				 * parse MsgReceiveStation annotation
				 */
				MsgReceiveStation msgReceiveStation = clazz.getAnnotation(MsgReceiveStation.class);
				// Read once per class. A value other than COMMON, ORDER or BATCH still goes
				// through the non-batch parameter checks below, and is rejected only when
				// registering for each dwbm.
				String type = msgReceiveStation.type();
				
				/**
				 * parse Receiver annotation
				 */
				Method[] methods = clazz.getMethods();
				// An invalid method is skipped with a warning; the class's other methods are still
				// registered.
				for (Method method : methods) {
					// getMethods returns public methods, inherited ones included, so handlers on a
					// public superclass method are registered and non-public handlers are never
					// seen.
					if (method.isAnnotationPresent(Receiver.class)) {
						Parameter[] parameters = method.getParameters();
						
						// 判断参数长度
						if (parameters.length != 2) {
							log.warn("参数非法，" + method + "方法里必须要有两个参数!");
							continue;
						}
						Parameter objectDTO = parameters[0];    // 获取第一个参数,即DTO参数
						Parameter tyywMessageDTO = parameters[1]; // 获取第二个参数,即TYYWMessageDTO参数
						
						if("BATCH".equals(type)) {
							Class<?> tyywMessage = null;
							
							// For BATCH the element type comes from the generic second parameter:
							// List<TYYWMessage> yields TYYWMessage. A raw List leaves tyywMessage
							// null, so the List check passes and the element check rejects it. A
							// type argument that is not a plain Class, such as a wildcard, makes
							// the cast throw, and the class-level catch drops the class's
							// remaining methods.
							Type[] types = method.getGenericParameterTypes();
							Type paraType = types[1];
							if(paraType instanceof ParameterizedType){
								ParameterizedType parameterizedType = (ParameterizedType) paraType;
								
								tyywMessage = (Class<?>) parameterizedType.getActualTypeArguments()[0];
							}
							// 判断第二参数是否为List类型
							if (!tyywMessageDTO.getType().equals(List.class)) {
								log.warn("参数非法，" + method + "方法中第二个参数不是List类型！");
								continue;
							}
							// 判断第二参数list里是否为TYYWMessage类型
							if (!TYYWMessage.class.equals(tyywMessage)) {
								log.warn("参数非法，" + method + "方法中第二个参数list里不是TYYWMessage！");
								continue;
							}
						} else {
							// 判断第二参数是否是 TYYWMessage类型
							if (!tyywMessageDTO.getType().equals(TYYWMessage.class)) {
								log.warn("参数非法，" + method + "方法中第二个参数不是TYYWMessage类型！");
								continue;
							}
						}
						
						Class clazzDto = objectDTO.getType();
						Receiver annotation = method.getAnnotation(Receiver.class);
						String[] dwbms = annotation.dwbm();
						String firstTopic = annotation.topic();
						// A blank subtopic takes the whole topic, as "*" does.
						String secondTopic = StringUtils.defaultIfBlank(annotation.subtopic(), "*");
						// 获取spring中到实例
						Object listener = Objects.nonNull(applicationContext) ? applicationContext.getBean(clazz) : clazz.newInstance();
						if (Objects.isNull(listener)) {
							log.warn("未获取到" + clazz + "的实例化对象");
							// This return leaves the lambda for the whole class, so no further
							// method of that class is registered.
							return;
						}
						List<String> dwbmList = Arrays.asList(dwbms);
						// With no dwbm given, registration goes to the client for
						// MessageClientFactory.getDefaultDwbm(). A value of dwbm = {"A","B"}
						// registers the same method with two clients.
						if (dwbmList.isEmpty()) {
							dwbmList = Arrays.asList(MessageClientFactory.getDefaultDwbm());
						}
						List<String> finalDwBms = dwbmList;
						finalDwBms.forEach(dwbm -> {
							MessageReceiverClient receiverClient = null;
							try {
								// A failed lookup is only logged; the null check below then skips
								// this dwbm while the others are still registered.
								receiverClient = MessageClientFactory.getMessageReceiverClient(dwbm);
							} catch (Exception e) {
								log.error("获取指定单位" + dwbm + "接受消息的消费者实例失败！");
							}
							if (receiverClient == null) {
								log.warn("未获取到MessageReceiverClient对象");
								return;
							}
							
							// COMMON PROCESS
							if("COMMON".equals(type)) {
								// The client gets the full subtopic string, for example "a||b",
								// while the tables below get one entry per part, "a" and "b".
								// split drops trailing empty parts, so "a||" yields only "a".
								receiverClient.preprocess(firstTopic, secondTopic, receiverClient.getReciverCommonListenerProxy());
								if(secondTopic.contains("||")) {
									String[] secondTopicArr = secondTopic.split("\\|\\|");
									for (int i = 0; i < secondTopicArr.length; i++) {
										// All three tables share the key (topic, subtopic), and an
										// existing method under that key is replaced. With two
										// handlers on one key, the last one iterated wins, and
										// getMethods gives no fixed order.
										Object methodObj = receiverClient.getReciverCommonListenerProxy().getMethodMap().get(firstTopic, secondTopicArr[i]);
										if (!Objects.isNull(methodObj)) {
											log.warn(secondTopicArr[i] + "已经存在" + methodObj + "方法上！" + method + "将会覆盖该方法，并接受" + secondTopicArr[i] + "的消息");
										}
										receiverClient.getReciverCommonListenerProxy().getInstanceMap().put(firstTopic,
												secondTopicArr[i], listener);
										receiverClient.getReciverCommonListenerProxy().getDtoMap().put(firstTopic,
												secondTopicArr[i], clazzDto);
										receiverClient.getReciverCommonListenerProxy().getMethodMap().put(firstTopic,
												secondTopicArr[i], method);
									}
								}
								else {
									Object methodObj = receiverClient.getReciverCommonListenerProxy().getMethodMap().get(firstTopic, secondTopic);
									if (!Objects.isNull(methodObj)) {
										log.warn(secondTopic + "已经存在" + methodObj + "方法上！" + method + "将会覆盖该方法，并接受" + secondTopic + "的消息");
									}
									receiverClient.getReciverCommonListenerProxy().getInstanceMap().put(firstTopic, secondTopic, listener);
									receiverClient.getReciverCommonListenerProxy().getDtoMap().put(firstTopic, secondTopic, clazzDto);
									receiverClient.getReciverCommonListenerProxy().getMethodMap().put(firstTopic, secondTopic, method);
								}
							}
							// ORDER PROCESS
							else if("ORDER".equals(type)) {
								// Same flow as COMMON, but on the order proxy and its tables.
								receiverClient.orderPreprocess(firstTopic, secondTopic, receiverClient.getReciverOrderListenerProxy());
								if(secondTopic.contains("||")) {
									String[] secondTopicArr = secondTopic.split("\\|\\|");
									for (int i = 0; i < secondTopicArr.length; i++) {
										Object methodObj = receiverClient.getReciverOrderListenerProxy().getMethodMap().get(firstTopic, secondTopicArr[i]);
										if (!Objects.isNull(methodObj)) {
											log.warn(secondTopicArr[i] + "已经存在" + methodObj + "方法上！" + method + "将会覆盖该方法，并接受" + secondTopicArr[i] + "的消息");
										}
										receiverClient.getReciverOrderListenerProxy().getInstanceMap().put(firstTopic, secondTopicArr[i], listener);
										receiverClient.getReciverOrderListenerProxy().getDtoMap().put(firstTopic, secondTopicArr[i], clazzDto);
										receiverClient.getReciverOrderListenerProxy().getMethodMap().put(firstTopic, secondTopicArr[i], method);
									}
								}
								else {
									Object methodObj = receiverClient.getReciverOrderListenerProxy().getMethodMap().get(firstTopic, secondTopic);
									if (!Objects.isNull(methodObj)) {
										log.warn(secondTopic + "已经存在" + methodObj + "方法上！" + method + "将会覆盖该方法，并接受" + secondTopic + "的消息");
									}
									receiverClient.getReciverOrderListenerProxy().getInstanceMap().put(firstTopic, secondTopic, listener);
									receiverClient.getReciverOrderListenerProxy().getDtoMap().put(firstTopic, secondTopic, clazzDto);
									receiverClient.getReciverOrderListenerProxy().getMethodMap().put(firstTopic, secondTopic, method);
								}
							}
							// BATCH PROCESS
							else if("BATCH".equals(type)) {
								// A batch handler's DTO class is the first parameter's type
								// argument; for example, List<Foo> gives Foo. If the first
								// parameter is not parameterized, genericClazz stays null, and
								// that null is what goes into the DTO table.
								Class<?> genericClazz = null;
								Type[] genericTypes = method.getGenericParameterTypes(); 
								Type genericParaType = genericTypes[0];
								if(genericParaType instanceof ParameterizedType){  
									ParameterizedType genericParameterizedType = (ParameterizedType) genericParaType;  
									genericClazz = (Class<?>) genericParameterizedType.getActualTypeArguments()[0];
								}
								receiverClient.batchPreprocess(firstTopic, secondTopic, receiverClient.getReciverBatchListenerProxy());
								if(secondTopic.contains("||")) {
									String[] secondTopicArr = secondTopic.split("\\|\\|");
									for (int i = 0; i < secondTopicArr.length; i++) {
										Object methodObj = receiverClient.getReciverBatchListenerProxy().getMethodMap().get(firstTopic, secondTopicArr[i]);
										if (!Objects.isNull(methodObj)) {
											log.warn(secondTopicArr[i] + "已经存在" + methodObj + "方法上！" + method + "将会覆盖该方法，并接受" + secondTopicArr[i] + "的消息");
										}
										receiverClient.getReciverBatchListenerProxy().getInstanceMap().put(firstTopic, secondTopicArr[i], listener);
										receiverClient.getReciverBatchListenerProxy().getMethodMap().put(firstTopic, secondTopicArr[i], method);
										receiverClient.getReciverBatchListenerProxy().getDtoMap().put(firstTopic, secondTopicArr[i], genericClazz);                                        
									} 
								}
								else {
									Object methodObj = receiverClient.getReciverBatchListenerProxy().getMethodMap().get(firstTopic, secondTopic);
									if (!Objects.isNull(methodObj)) {
										log.warn(secondTopic + "已经存在" + methodObj + "方法上！" + method + "将会覆盖该方法，并接受" + secondTopic + "的消息");
									}
									receiverClient.getReciverBatchListenerProxy().getInstanceMap().put(firstTopic, secondTopic, listener);
									receiverClient.getReciverBatchListenerProxy().getMethodMap().put(firstTopic, secondTopic, method);
									receiverClient.getReciverBatchListenerProxy().getDtoMap().put(firstTopic, secondTopic, genericClazz);
								}
							}
							// type值不是COMMON, ORDER, BATCH之一
							else { 
								log.warn("MsgReceiverStationScanner注解的type值错误！"); 
								return; 
							}
						});
					}
				}
			} catch (Exception e) {
				log.error("注解初始化消费者失败", e);
			}
		});
	}

	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	/**
	 * Static, so one context is shared by every later call of initByAnnotation.
	 */
	public static void setApplicationContext(ApplicationContext applicationContext) {
		MsgReceiverStationScanner.applicationContext = applicationContext;
	}
}
