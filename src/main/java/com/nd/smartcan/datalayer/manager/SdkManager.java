package com.nd.smartcan.datalayer.manager;

import android.app.Application;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.DataSourceFactory;
import com.nd.smartcan.datalayer.cache.CacheProxyDb;
import com.nd.smartcan.datalayer.interfaces.IConfigReader;
import com.nd.smartcan.datalayer.interfaces.IDataSourceFactory;

import java.util.HashMap;
import java.util.Map;

public class SdkManager {
	private static volatile SdkManager mManager;

	private Map<String, Sdk> mSdkMapping = new HashMap<String, Sdk>();
	private Application mApp;
	private volatile IDataSourceFactory mDsFactory;
	private IConfigReader mConfigReader;

	/**
	 * 构造方法
	 */
	private SdkManager() {
	}

	/**
	 * 获取共享的SdkManager对象实例
	 * @return SdkManager 对象
	 */
	public static SdkManager sharedManager() {
		// The lock is taken only while no instance exists yet, and the second check stops two
		// threads from both creating one.
		if(mManager == null) {
			synchronized (SdkManager.class) {
				if(mManager == null) {
					mManager = new SdkManager();
				}
			}
		}
		return mManager;
	}

	/**
	 * 初始化操作，删除过期缓存
	 */
	private void init() {
		// Expired temporary cache is removed on a background thread, so setApp returns without
		// waiting for the cleanup.
		new Thread() {
			public void run() {
				Logger.i(getClass(), "start to delete expire cache");
				CacheProxyDb.instance().deleteExpiredTempCache();
				Logger.i(getClass(), "delete expire cache end");
			}
		}.start();
	}

    /**
     *
     * App对象设置
     *
     */
	public void setApp(Application theApp) {
		mApp = theApp;
		// The cache dictionary (keymap, table_dict, ...) is in place before setApp returns; only
		// the cleanup runs on a thread. Every call starts another cleanup thread.
		CacheProxyDb.instance();
		init();
	}

    /**
     * 获取App对象
     *
     * @return Application对象
     */
	public Application getApp() {
		return mApp;
	}

	/**
	 * 添加一个SDK模块
	 * @param sdkName 模块名称
	 * @param theSdk SDK对象
	 */
	public synchronized void addSdk(String sdkName, Sdk theSdk) {
		// Adding under a name already in use replaces the earlier Sdk.
		mSdkMapping.put(sdkName, theSdk);
	}

	/**
	 * 根据给定的模块名称获取一个SDK对象实例
	 * @param sdkName 模块名称
	 * @return Sdk 对象
	 */
	public Sdk getSdk(String sdkName) {
		// Returns null for a name that was never added.
		return mSdkMapping.get(sdkName);
	}

	/**
	 * 设置数据源工厂对象
	 * @param factoryObj 数据源工厂对象
	 */
	public void setDataSourceFactory(IDataSourceFactory factoryObj) {
		mDsFactory = factoryObj;
	}

	/**
	 * 获取数据源工厂对象
	 * @return 数据源工厂对象
	 */
	public IDataSourceFactory DataSourceFactory() {
		// Creates the built-in DataSourceFactory when none has been set. A later
		// setDataSourceFactory call replaces it.
		if(mDsFactory == null) {
			synchronized (SdkManager.class) {
				if(mDsFactory == null) {
					mDsFactory = new DataSourceFactory();
				}
			}
		}
		return mDsFactory;
	}

    /**
     * 设置ConfigReader对象
     */
	public void setConfigReader(IConfigReader configReader) {
		mConfigReader = configReader;
	}

	/**
	 * 获取ConfigReader对象
	 * @return ConfigReader对象
	 */
	public IConfigReader getConfigReader() {
		// Stays null until setConfigReader is called, since no default is created.
		return mConfigReader;
	}
}
