/*
 * A single lookup taking a plugin name, a key and a defaultValue.
 */
package com.nd.smartcan.datalayer.interfaces;

/**
 * 配置读取接口, 由调用方通过SdkManager.setConfigReader提供
 */
public interface IConfigReader {
	String getConfig(String plugin, String key, String defaultValue);
}
