/*
 * Builds and sends one HTTP request over HttpURLConnection and keeps its reply. Bound arguments,
 * query fields, a JSON body and headers are collected first; sendRequest then fills the ${name}
 * placeholders, assembles the final url and body, and stores the status and body text. The getters
 * parse that stored text again on each call. uniqueIdentifier hashes the same inputs in sorted
 * form, so requests that differ only in field order share one key.
 */
package com.nd.smartcan.datalayer.network;

import com.nd.smartcan.commons.util.language.Json2Std;
import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.IHttpClientInterface;
import com.nd.smartcan.core.restful.ResourceException;
import com.nd.smartcan.core.restful.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http请求封装，基于HttpURLConnection
 * <p>
 * url和字段值中的${name}由bindArgument绑定的值替换，未绑定的替换为空串，url中的值经过URL编码。
 * post字段以JSON对象作为请求体发送（Content-Type: application/json）。
 * 任何http返回（包括4xx、5xx）都不算错误，只有未收到返回时isError()才为true。
 * </p>
 */
public class HttpWrapper implements IHttpClientInterface {

	/**
	 * Matches ${name} where the name has no braces; group 1 is the name, so ${id} gives id.
	 */
	private static final Pattern kPlaceholder = Pattern.compile("\\$\\{([^{}]*)\\}");
	private static final int kTimeout = 30000;

	private final String mUrl; // url模板
	private String mMethod; // 为空时由是否有post字段决定
	/**
	 * Looked up only when the url or body is built, so an argument bound after the fields were
	 * added still fills them.
	 */
	private final Map<String, Object> mBindArgs = new HashMap<String, Object>();
	/**
	 * Insertion order sets the order of query parameters in the url; putting an existing name
	 * replaces its value but keeps its place.
	 */
	private final Map<String, String> mGetFields = new LinkedHashMap<String, String>();
	private JSONObject mPostFields = new JSONObject();
	private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();

	private int mHttpStatus = 0;
	private String mResponseBody;
	private boolean mError = false;
	private ResourceException mLastException;

	public HttpWrapper(String url) {
		mUrl = url;
	}

	/**
	 * 返回构造时传入的url模板（未替换参数）
	 */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * 绑定${name}的值
	 */
	public void bindArgument(String name, Object value) {
		mBindArgs.put(name, value);
	}

	public void delBindArgument(String name) {
		mBindArgs.remove(name);
	}

	/**
	 * 设置url查询参数，同名时覆盖
	 */
	public void addGetField(String name, String value) {
		mGetFields.put(name, value);
	}

	public void addPostField(String name, String value) throws JSONException {
		mPostFields.put(name, value);
	}

	public void addPostDictionary(Map<String, Object> params) throws JSONException {
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			mPostFields.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
		}
	}

	/**
	 * 以JSON对象文本替换全部post字段
	 */
	public void setPostString(String json) throws JSONException {
		// The text is parsed before the field is assigned, so bad text throws and leaves the old
		// fields in place.
		mPostFields = new JSONObject(json);
	}

	/**
	 * 把JSON对象文本中的字段加入post字段
	 */
	public void addPostJsonMap(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			mPostFields.put(key, obj.get(key));
		}
	}

	/**
	 * 返回替换参数后的post字段（JSON对象文本）
	 */
	@Override
	public String getPostFields() {
		// The placeholders are filled on each call, so the text follows the arguments bound at
		// that moment.
		return filledPostFields().toString();
	}

	public void addHeader(Map<String, String> header) {
		mHeaders.putAll(header);
	}

	public void setMethod(String method) {
		// Null or empty clears the method so getMethodString falls back to the post-field rule;
		// anything else is trimmed and upper-cased, so " post" gives POST.
		mMethod = StringUtils.isEmpty(method) ? null : method.trim().toUpperCase();
	}

	/**
	 * 未设置时，有post字段为POST，否则为GET
	 */
	@Override
	public String getMethodString() {
		if (!StringUtils.isEmpty(mMethod)) {
			return mMethod;
		}
		return mPostFields.length() > 0 ? "POST" : "GET";
	}

	/**
	 * 返回替换参数并加上查询参数后的url
	 */
	@Override
	public String getFinalUrl() {
		// Template placeholders get URL-encoded values: /u/${id} with id "a b" gives /u/a%20b.
		StringBuilder url = new StringBuilder(fill(mUrl, true));
		if (mGetFields.isEmpty()) {
			return url.toString();
		}
		// A url without ? gains one, a url ending in ? or & gains nothing, and any other gains &,
		// so /a?x=1 with field q=2 gives /a?x=1&q=2.
		char last = url.length() > 0 ? url.charAt(url.length() - 1) : '?';
		if (url.indexOf("?") < 0) {
			url.append('?');
		} else if (last != '?' && last != '&') {
			url.append('&');
		}
		boolean first = true;
		for (Map.Entry<String, String> field : mGetFields.entrySet()) {
			if (!first) {
				url.append('&');
			}
			first = false;
			// Each value is filled unencoded and then encoded once along with its name, so a bound
			// value is not encoded twice.
			url.append(encode(field.getKey())).append('=').append(encode(fill(field.getValue(), false)));
		}
		return url.toString();
	}

	/**
	 * 以POST方式发送
	 */
	public boolean post() {
		setMethod("POST");
		return sendRequest();
	}

	/**
	 * 发送请求，收到http返回（任何状态码）时返回true
	 */
	@Override
	public boolean sendRequest() {
		// Earlier results are cleared and mError starts true, so any exception before the end of
		// the try leaves the call marked failed.
		mHttpStatus = 0;
		mResponseBody = null;
		mLastException = null;
		mError = true;
		HttpURLConnection conn = null;
		try {
			String method = getMethodString();
			conn = (HttpURLConnection) new URL(getFinalUrl()).openConnection();
			conn.setConnectTimeout(kTimeout);
			conn.setReadTimeout(kTimeout);
			conn.setUseCaches(false);
			conn.setRequestMethod(method);
			for (Map.Entry<String, String> header : mHeaders.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			// A body goes out only when there are post fields and the method is not GET or HEAD;
			// fields set on an explicit GET are not sent.
			if (mPostFields.length() > 0 && !"GET".equals(method) && !"HEAD".equals(method)) {
				byte[] body = getPostFields().getBytes(StandardCharsets.UTF_8);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				// Fixed-length streaming needs the exact byte count, hence encoding the body to
				// UTF-8 bytes first.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			int status = conn.getResponseCode();
			// getResponseCode gives -1 when the reply is not valid HTTP; that is handled as a
			// failure, like a network error.
			if (status < 0) {
				throw new IOException("invalid http response");
			}
			mHttpStatus = status;
			// 4xx、5xx的内容在错误流中
			mResponseBody = readText(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
			mError = false;
		} catch (Exception e) {
			Logger.w(getClass(), "request failed: " + e.getMessage());
			mLastException = new ResourceException(Status.CONNECTOR_ERROR_NETWORK_CONNECTION_FAILED);
			mLastException.initCause(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return !mError;
	}

	/**
	 * 未收到http返回（连接失败、url无效等）时为true
	 */
	@Override
	public boolean isError() {
		return mError;
	}

	/**
	 * 最后一次失败的原因，成功时为null
	 */
	public ResourceException getLastException() {
		return mLastException;
	}

	public int getHttpStatus() {
		return mHttpStatus;
	}

	/**
	 * 返回内容为JSON对象时的map，否则为空map
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getRetrievedJson() {
		// A missing, invalid or array body gives a new empty map.
		Object json = parseResponse();
		if (json instanceof Map) {
			return (Map<String, Object>) json;
		}
		return new HashMap<String, Object>();
	}

	/**
	 * 返回内容为JSON数组时的list，否则为null
	 */
	@SuppressWarnings("unchecked")
	public List<Object> getlRetrievedJson() {
		Object json = parseResponse();
		if (json instanceof List) {
			return (List<Object>) json;
		}
		return null;
	}

	/**
	 * 缓存键：对method、url模板、查询参数、post字段、绑定参数（按名字排序，排除except中的名字）取MD5
	 */
	public String uniqueIdentifier(List<String> except) {
		// A name listed in except is skipped in all three sections, get, post and bind alike.
		Set<String> excluded = new HashSet<String>();
		if (except != null) {
			excluded.addAll(except);
		}
		// Copied into a TreeMap so the key does not depend on the order of the JSON object's
		// fields.
		Map<String, Object> post = new TreeMap<String, Object>();
		Iterator<String> keys = mPostFields.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			post.put(key, mPostFields.opt(key));
		}
		StringBuilder src = new StringBuilder();
		// The unfilled template is used together with the bound arguments, so the key does not
		// depend on how values are encoded into the url.
		src.append(getMethodString()).append('\n').append(mUrl).append('\n');
		appendFields(src, "get", new TreeMap<String, Object>(mGetFields), excluded);
		appendFields(src, "post", post, excluded);
		appendFields(src, "bind", new TreeMap<String, Object>(mBindArgs), excluded);
		// With no method set, url /u/${id}, get field a=1, no post fields and id bound to the
		// string 7, the hashed text is GET\n/u/${id}\nget:a="1"&\npost:\nbind:id="7"&\n.
		return StringUtils.getMD5(src.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void appendFields(StringBuilder src, String section, Map<String, Object> sorted, Set<String> excluded) {
		src.append(section).append(':');
		for (Map.Entry<String, Object> field : sorted.entrySet()) {
			if (excluded.contains(field.getKey())) {
				continue;
			}
			src.append(field.getKey()).append('=').append(canonical(field.getValue())).append('&');
		}
		src.append('\n');
	}

	/**
	 * 与顺序无关的值文本，对象按键排序
	 */
	private static String canonical(Object value) {
		// Objects become {"k":v,} with keys sorted and lists become [v,], each part canonicalised
		// in turn; strings are quoted, so "1" and 1 give different text.
		if (value instanceof JSONObject) {
			JSONObject obj = (JSONObject) value;
			Map<String, Object> sorted = new TreeMap<String, Object>();
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				sorted.put(key, obj.opt(key));
			}
			return canonical(sorted);
		}
		if (value instanceof Map) {
			Map<String, Object> sorted = new TreeMap<String, Object>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				sorted.put(String.valueOf(entry.getKey()), entry.getValue());
			}
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<String, Object> entry : sorted.entrySet()) {
				sb.append(JSONObject.quote(entry.getKey())).append(':').append(canonical(entry.getValue())).append(',');
			}
			return sb.append('}').toString();
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(array.opt(i));
			}
			return canonical(list);
		}
		if (value instanceof Collection) {
			StringBuilder sb = new StringBuilder("[");
			for (Object item : (Collection<?>) value) {
				sb.append(canonical(item)).append(',');
			}
			return sb.append(']').toString();
		}
		if (value instanceof String) {
			return JSONObject.quote((String) value);
		}
		return String.valueOf(value);
	}

	/**
	 * 替换${name}，未绑定的替换为空串
	 */
	private String fill(String text, boolean urlEncode) {
		// A null template or value becomes an empty string, so a null get value is sent as name=.
		if (text == null) {
			return "";
		}
		Matcher m = kPlaceholder.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// An unbound name becomes empty, so /u/${id} with nothing bound fills to /u/.
			Object value = mBindArgs.get(m.group(1));
			String str = value == null ? "" : String.valueOf(value);
			m.appendReplacement(sb, Matcher.quoteReplacement(urlEncode ? encode(str) : str));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private JSONObject filledPostFields() {
		JSONObject filled = new JSONObject();
		Iterator<String> keys = mPostFields.keys();
		try {
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = mPostFields.opt(key);
				// Only string values are filled; numbers, booleans and nested objects go through
				// as they are, placeholders inside them included.
				filled.put(key, value instanceof String ? fill((String) value, false) : value);
			}
		} catch (JSONException e) {
			Logger.w(getClass(), "" + e.getMessage());
		}
		return filled;
	}

	private static String encode(String text) {
		try {
			// URLEncoder writes spaces as + and a literal plus as %2B, so replacing + changes only
			// spaces, which then stay spaces in a path as well.
			return URLEncoder.encode(text == null ? "" : text, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	private static String readText(InputStream in) throws IOException {
		// getErrorStream can be null, as when an error reply has no body; that reads as an empty
		// body.
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	private Object parseResponse() {
		if (StringUtils.isEmpty(mResponseBody)) {
			return null;
		}
		String text = mResponseBody.trim();
		try {
			Json2Std json = new Json2Std(text);
			if (!json.isValidJson()) {
				return null;
			}
			// After trimming, only text starting with { or [ is returned; other valid JSON, such
			// as a bare number, gives null.
			if (text.startsWith("{")) {
				return json.getResultMap();
			}
			if (text.startsWith("[")) {
				return json.getResultArray();
			}
		} catch (Exception e) {
			Logger.w(getClass(), "" + e.getMessage());
		}
		return null;
	}
}
