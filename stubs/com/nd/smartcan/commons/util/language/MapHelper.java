/* Stand-in for the maker's library class, written from its callers in this project. */
package com.nd.smartcan.commons.util.language;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MapHelper {
	private MapHelper() {
	}

	public static String getStringValueByKey(Map<String, ?> map, String key, String def) {
		Object value = map == null ? null : map.get(key);
		if (value == null) {
			return def;
		}
		if (value instanceof String) {
			return (String) value;
		}
		if (value instanceof Map || value instanceof List) {
			try {
				return JsonUtils.obj2json(value);
			} catch (Exception e) {
				return value.toString();
			}
		}
		return value.toString();
	}

	public static int getIntValueByKey(Map<String, ?> map, String key, int def) {
		Number n = number(map, key);
		return n == null ? def : n.intValue();
	}

	public static long getLongValueByKey(Map<String, ?> map, String key, long def) {
		Number n = number(map, key);
		return n == null ? def : n.longValue();
	}

	private static Number number(Map<String, ?> map, String key) {
		Object value = map == null ? null : map.get(key);
		if (value instanceof Number) {
			return (Number) value;
		}
		if (value instanceof String) {
			String s = ((String) value).trim();
			try {
				return Long.valueOf(s);
			} catch (NumberFormatException e) {
				try {
					return Double.valueOf(s);
				} catch (NumberFormatException e2) {
					return null;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getMapByKey(Map<String, ?> map, String key) {
		Object value = map == null ? null : map.get(key);
		return value instanceof Map ? (Map<String, Object>) value : null;
	}

	@SuppressWarnings("unchecked")
	public static List<Object> getListByKey(Map<String, ?> map, String key) {
		Object value = map == null ? null : map.get(key);
		return value instanceof List ? (List<Object>) value : new ArrayList<Object>();
	}

	public static void mapValueLongToString(Map<String, Object> map) {
		if (map == null) {
			return;
		}
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (entry.getValue() instanceof Long) {
				entry.setValue(entry.getValue().toString());
			}
		}
	}

	public static void listMapValueLongToString(List<Map<String, Object>> list) {
		if (list == null) {
			return;
		}
		for (Map<String, Object> map : list) {
			mapValueLongToString(map);
		}
	}
}
