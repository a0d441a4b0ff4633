/*
 * Maps notification names to lists of IActionInterface callbacks and runs the callbacks on a new
 * background thread for each post. register lazily creates the map and the list for a name under
 * the instance lock, and remove drops every callback for a name at once. postNotification reads
 * the list inside the spawned thread, so callbacks registered before that thread runs are
 * included, and each callback gets the same param map.
 */
package com.nd.smartcan.datalayer.tools;

import com.nd.smartcan.datalayer.interfaces.IActionInterface;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 消息中心：一个单例通知中心，异步通知。
 * 调用此类的observer须自行确保线程安全！
 * 
 */
public class NotificationCenter {

	private static volatile NotificationCenter mSelf;
	/**
	 * 	消息中心内部，一个map
	 */
	private volatile Map<String, List<IActionInterface>> mNotificationMap;

	private NotificationCenter() {

	}
	
	/**
	 * 单例模式，获取消息中心的单例对象
	 * @return NotificationCenter
	 */
	public static NotificationCenter instance() {
		if (mSelf == null) {
			synchronized (NotificationCenter.class) {
				if (mSelf == null) {
					mSelf = new NotificationCenter();
				}
			}
		}
		return mSelf;
	}

	/**
	 * 根据消息名称注册消息，并设置回调接口
	 * @param notificationName 消息名称
	 * @param callback 回调接口
	 */
	public synchronized void register(String notificationName, IActionInterface callback) {
		// The map is created on the first register; until then remove and postNotification return
		// without effect.
		if (mNotificationMap == null) {
			mNotificationMap = new ConcurrentHashMap<String, List<IActionInterface>>();
		}
		List<IActionInterface> actions = mNotificationMap.get(notificationName);
		if (actions == null) {
			actions = new CopyOnWriteArrayList<IActionInterface>();
			mNotificationMap.put(notificationName, actions);
		}
		actions.add(callback);
	}
	
	/**
	 * 移除某一消息
	 * @param notificationName 消息名称
	 */
	public void remove(String notificationName) {
		if (mNotificationMap == null) {
			return;
		}
		mNotificationMap.remove(notificationName);
	}
	
	/**
	 * 发送消息
	 * @param notificationName 消息名称
	 * @param param 参数
	 */
	public void postNotification(final String notificationName, final Map<String, Object> param) {
		if (mNotificationMap == null) {
			return;
		}
		new Thread() {
			public void run() {
				List<IActionInterface> actions = mNotificationMap.get(notificationName);
				if (actions == null || actions.size() == 0) {
					return;
				}
				// Callbacks run one after another in registration order on the spawned thread; an
				// exception thrown by one ends the loop, so the later callbacks do not run.
				for (int i = 0; i < actions.size(); i++) {
					IActionInterface action = actions.get(i);
					action.doAction(param);
				}
			}
		}.start();
	}
}
