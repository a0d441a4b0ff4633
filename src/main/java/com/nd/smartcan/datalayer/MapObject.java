/*
 * Holds one record as the caller's own map; get gives null for any field when no map was given,
 * and resultMap returns that same map.
 */
package com.nd.smartcan.datalayer;

import com.nd.smartcan.datalayer.interfaces.IDataObject;

import java.util.Map;

/**
 * 以Map保存的一条记录
 */
public class MapObject implements IDataObject {
	private Map<String, Object> mMap;

	public MapObject(Map<String, Object> map) {
		mMap = map;
	}

	@Override
	public Object get(String field) {
		return mMap == null ? null : mMap.get(field);
	}

	@Override
	public Map<String, Object> resultMap() {
		return mMap;
	}
}
