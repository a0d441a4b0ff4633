/*
 * Reads the reply fields inherited from CacheProxy: lResponseJson when the body was a JSON array,
 * mResponseJson when it was an object. The list, detail, global and tick getters fall back to an
 * empty list, "{}", an empty map or 0 when the reply is missing, while the deleted and message
 * getters return null.
 */
package com.nd.smartcan.datalayer.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 默认的缓存代理实现，服务器返回约定：
 * <ul>
 * <li>列表数据：返回内容为JSON数组时即为列表；否则为返回对象的data数组</li>
 * <li>列表global：返回对象中data以外的字段（_total为总条数）</li>
 * <li>详情数据：返回对象本身（JSON文本），key_field从中读取</li>
 * <li>tick：返回对象的tick字段，不存在时为0</li>
 * <li>头信息：返回对象本身，其中inform_tick用于过期通知</li>
 * <li>删除（增量模式）：返回对象的deleted数组，各key转为 'k1','k2' 形式</li>
 * <li>错误信息（406）：返回对象的msg字段</li>
 * </ul>
 */
public class CacheProxyImpl extends CacheProxy {

	private static final String kFieldData = "data";
	private static final String kFieldDeleted = "deleted";
	private static final String kFieldMsg = "msg";

	@Override
	public Map<String, Object> getHeader() {
		return mResponseJson;
	}

	@Override
	protected long getResponseTick() {
		Object tick = mResponseJson == null ? null : mResponseJson.get(kHeaderFieldTick);
		if (tick instanceof Number) {
			return ((Number) tick).longValue();
		}
		// A tick sent as text is trimmed and parsed, so " 42 " gives 42; unparseable text counts
		// as 0, like a missing tick.
		if (tick != null) {
			try {
				return Long.parseLong(tick.toString().trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	@Override
	protected String getDetailFromResponse() {
		if (mResponseJson == null) {
			return "{}";
		}
		return new JSONObject(mResponseJson).toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<Object> getListDataFromResponse() {
		// An array reply is the list itself; only otherwise is the object's data field used, and
		// data that is not a list gives an empty list.
		if (lResponseJson != null) {
			return lResponseJson;
		}
		Object data = mResponseJson == null ? null : mResponseJson.get(kFieldData);
		if (data instanceof List) {
			return (List<Object>) data;
		}
		return new ArrayList<Object>();
	}

	@Override
	protected Map<String, Object> getListGlobalFromResponse() {
		Map<String, Object> global = new HashMap<String, Object>();
		// Only an object reply has global fields: all of them except data, so {data:[...],
		// _total:5} gives {_total:5}.
		if (lResponseJson == null && mResponseJson != null) {
			global.putAll(mResponseJson);
			global.remove(kFieldData);
		}
		return global;
	}

	/**
	 * 返回 'k1','k2' 形式（单引号加倍转义），供CacheProxyDb.deleteListCache的 _key in (...) 使用；没有删除时返回null
	 */
	@Override
	protected String getDeletedFromResponse() {
		Object deleted = mResponseJson == null ? null : mResponseJson.get(kFieldDeleted);
		if (!(deleted instanceof List) || ((List<?>) deleted).isEmpty()) {
			return null;
		}
		StringBuilder keys = new StringBuilder();
		for (Object key : (List<?>) deleted) {
			if (key == null) {
				continue;
			}
			if (keys.length() > 0) {
				keys.append(',');
			}
			// Null keys are skipped and single quotes doubled, so keys a and o'k give 'a','o''k';
			// if every key was null the result is null.
			keys.append('\'').append(key.toString().replace("'", "''")).append('\'');
		}
		return keys.length() > 0 ? keys.toString() : null;
	}

	@Override
	protected String getErrorMsgFromResponse() {
		Object msg = mResponseJson == null ? null : mResponseJson.get(kFieldMsg);
		return msg == null ? null : msg.toString();
	}
}
