/* Stand-in for the maker's library class, written from its callers in this project. */
package com.nd.smartcan.commons.util.language;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Json2Std {
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.enable(DeserializationFeature.USE_LONG_FOR_INTS)
			.disable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

	private final Map<String, Object> mMap;
	private final List<Object> mList;
	private final boolean mValid;

	@SuppressWarnings("unchecked")
	public Json2Std(String json) {
		Map<String, Object> map = null;
		List<Object> list = null;
		if (json != null && !json.isEmpty()) {
			// Only the first JSON value is read; whatever follows it (e.g. NUL padding) is ignored.
			try (JsonParser parser = MAPPER.createParser(json)) {
				JsonToken first = parser.nextToken();
				if (first == JsonToken.START_OBJECT) {
					map = MAPPER.readValue(parser, LinkedHashMap.class);
				} else if (first == JsonToken.START_ARRAY) {
					list = MAPPER.readValue(parser, ArrayList.class);
				}
			} catch (Exception e) {
				map = null;
				list = null;
			}
		}
		mValid = map != null || list != null;
		mMap = map != null ? map : new LinkedHashMap<String, Object>();
		mList = list != null ? list : new ArrayList<Object>();
	}

	public boolean isValidJson() {
		return mValid;
	}

	public Map<String, Object> getResultMap() {
		return mMap;
	}

	public List<Object> getResultArray() {
		return mList;
	}

	public static ObjectMapper getObectMapper() {
		return MAPPER;
	}
}
