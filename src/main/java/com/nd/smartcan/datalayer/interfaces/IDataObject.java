package com.nd.smartcan.datalayer.interfaces;

import java.util.Map;

/**
 * One record of a result set, read field by field.
 */
public interface IDataObject {
	Object get(String field);
	Map<String, Object> resultMap();
}
