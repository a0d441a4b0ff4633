/*
 * Registry of named objects in one static map. putInterface adds through the lazily made instance,
 * while getInterface and getSdk read the same map by key and return null for unknown names.
 */
package com.nd.smartcan.datalayer.manager;

import java.util.HashMap;
import java.util.Map;

/**
 * 通用回调管理类，用于管理接口
 */
public class InterfacesManager {
	private static InterfacesManager interfacesManager;         //单例
	/**
	 * Static, so every instance and every static call share it; putting an existing name replaces
	 * the earlier object.
	 */
	public static Map<String, Object> interfaces = new HashMap<String, Object>();

	/**
	 * 获取指定名称的接口
	 */
	public static Object getInterface(String interfaceName) {
		return interfaces.get(interfaceName);
	}
	
	/**
	 * Reads the same map as getInterface, so interfaces and SDKs share one namespace.
	 */
	public static Object getSdk(String sdkName) {
		return interfaces.get(sdkName);
	}
	
	public static InterfacesManager getInstance(){
		 if(null == interfacesManager){
			 interfacesManager = new InterfacesManager();
		 }
		 return interfacesManager;
	 }
	 
	 public void putInterface(final String name, final Object interfaceFace){
		 interfaces.put(name, interfaceFace);
	 }
}
