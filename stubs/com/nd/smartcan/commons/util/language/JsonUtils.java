/* Stand-in for the maker's library class, written from its callers in this project. */
package com.nd.smartcan.commons.util.language;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class JsonUtils {
	private JsonUtils() {
	}

	public static String map2jsonStr(Map<?, ?> map) throws IOException {
		return Json2Std.getObectMapper().writeValueAsString(map);
	}

	public static String obj2json(Object obj) throws IOException {
		return Json2Std.getObectMapper().writeValueAsString(obj);
	}

	public static String list2jsonStr(List<?> list) throws IOException {
		return Json2Std.getObectMapper().writeValueAsString(list);
	}

	public static Map<String, Object> json2map(String json) throws IOException {
		return Json2Std.getObectMapper().readValue(json, new TypeReference<Map<String, Object>>() {
		});
	}

	public static List<Object> json2list(String json) throws IOException {
		return Json2Std.getObectMapper().readValue(json, new TypeReference<List<Object>>() {
		});
	}
}
