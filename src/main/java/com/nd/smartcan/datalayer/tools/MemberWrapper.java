/*
 * Holds one process-wide IMember supplied through setImplement and forwards login state, member
 * sequence and id queries to it, answering as logged out with "0" values until an implementation
 * is set.
 */
package com.nd.smartcan.datalayer.tools;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.interfaces.IMember;

/**
 * 用户信息：包装具体的用户数据实现
 * 
 */
public class MemberWrapper {
	private static volatile MemberWrapper mInstance;
	private IMember mImpl;
	
	private MemberWrapper() {

	}
	
	/**
	 * 单例模式，获取单例对象
	 * @return MemberWrapper
	 */
	public static MemberWrapper instance() {
		// Double-checked locking: the volatile field lets callers skip the lock once the instance
		// exists, and the second check inside the lock stops two threads from each creating one.
		if (mInstance == null) {
			synchronized (MemberWrapper.class) {
				if (mInstance == null) {
					mInstance = new MemberWrapper();
				}
			}
		}
		return mInstance;
	}

	/**
	 * 设置提供用户数据的具体实现接口，sdk必须主动调用此接口
	 * @param impl
	 */
	public void setImplement(IMember impl) {
		mImpl = impl;
	}

	/**
	 * 返回当前用户是否已经登录 
	 * @return boolean
	 */
	public boolean isLogin() {
		if (mImpl == null) {
			Logger.i(getClass(), "No member implement found, assume not login");
			return false;
		}
		return mImpl.isLogin();
	}
	
	/**
	 * 获取当前登录用户的msf号，如果没有设置具体实现，返回0
	 * @return String 
	 */
	public String memberSeq() {
		if (mImpl == null) {
			Logger.i(getClass(), "No member implement found, assume not login");
			return "0";
		}
		return mImpl.memberSeq();
	}

	public String getId() {
		if (null == mImpl) {
			return "0";
		}
		return mImpl.getId();
	}
}
