/*
 * Shared state and default behaviour for data sources: page number and size, the current page
 * result, an accumulated result of all pages, bound arguments, column alias and action maps, and
 * JS converter settings. Subclasses fill mResult and pass each page to addToAllResult, which
 * appends its rows to mAllResult and copies its paging flags. result() returns that accumulated
 * set before mListMapResult. bindArgument stores values under ${name} keys, applyParam feeds a
 * whole map through it, and bindData fills ${name} placeholders inside the raw definition in
 * place. reset clears the page and results, so paging starts again at page -1.
 */
package com.nd.smartcan.datalayer;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IDataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 取数据层抽象基类
 * 
 * 
 */
public abstract class DataSourceBase  implements IDataSource {
	/** 当前页 **/
	protected int mPage = -1;
	/** 页面大小 **/
	protected int mPageSize = 100;
	/** 结果 **/
	protected IDataResult mResult;
	/** 绑定参数map **/
	protected Map<String, Object> mBindParam;
	/** 取自缓存的结果集 **/
	private IDataResult mListMapResult;
	/** 是否还有下个Datasource数据源 **/
	protected boolean mHasNextSource = false;
	/** 别名 **/
	protected Map<String, String> mAlias;
	/** 操作 **/
	protected Map<String, String> mActionField;
	/** 全部结果 **/
	protected IDataResult mAllResult;
	/** js decode context **/
	protected Object mJsContext = null;
	/** js convert file **/
	protected String mJsConvertFile = null;

	/** 原始定义 **/
	protected Map<String, Object> mRawDefine;
	/** 是否还有分页 **/
	protected boolean mHaveNextPage;
	/** 最后一页判断条件 **/
	protected int mLastPageCondition;

	@Override
	public int getLastPageCondition() {
		return mLastPageCondition;
	}

	@Override
	public void setLastPageCondition(int lastPageCondition) {
		mLastPageCondition = lastPageCondition;
	}

	/**
	 * @brief 设置页面大小
	 *
	 * @param pagesize 页面大小
	 */
	public void setPageSize(int pagesize) {
		mPageSize = pagesize;
	}

	/**
	 * @brief 获取页面大小
	 *
	 * @return  页容量
	 */
	public int getPageSize() {
		return mPageSize;
	}

	/**
	 * @brief 获取当前页码
	 *
	 * @return 当前页码	
	 */
	public int getPage() {
		return mPage;
	}

	/**
	 * @brief 设置列分组
	 *
	 * @param alias 列分组
	 */
	public void setAlias(Map<String, String> alias) {
		mAlias = alias;
	}

	/**
	 * @brief 设置列操作
	 *
	 * @param actionField 列操作
	 */
	public void setActionField(Map<String, String> actionField) {
		mActionField = actionField;
	}

	/**
	 * The lookup order is the accumulated result, then mListMapResult with the current JS settings
	 * applied, then allResult().
	 */
	@Override
	public synchronized IDataResult result() {
		// add all result
		if(mAllResult != null) {
			return mAllResult;
		}
		// add listMap result
		if (mListMapResult != null) {
			mListMapResult.setJsConvertFile(mJsConvertFile);
			if (mJsContext != null) {
				mListMapResult.setJsContext(mJsContext);
			}
			return mListMapResult;
		}
		// add all result
		return allResult();
	}

	@Override
	public IDataResult allResult() {
		if (mAllResult != null) {
			return mAllResult;
		}
		// The empty result is not stored, so each call without accumulated data returns a new
		// object.
		return new ListMapResult();
	}

	/**
	 * 将结果添加到当前结果集合中
	 * 
	 * @param res
	 *            当前结果集
	 */
	public void addResult(List<Map<String, Object>> res) {
		// Each map is wrapped once, and the same MapObject goes into both mResult and mAllResult.
		// Both must therefore exist before this is called.
		for (Map<String, Object> theMap : res) {
			MapObject theObj = new MapObject(theMap);
			mResult.addItem(theObj);
			mAllResult.addItem(theObj);
		}
	}

	@Override
	public void addToAllResult(IDataResult iDataResult) {
		if (null == mAllResult) {
			try {
				// The accumulator is made with the class of the first page passed in, through its
				// no-argument constructor, so it has the same result type. A failure is only
				// logged as a warning.
				mAllResult = iDataResult.getClass().newInstance();
			} catch (InstantiationException e) {
				Logger.w(getClass(), e.getMessage() + "");
			} catch (IllegalAccessException e) {
				Logger.w(getClass(), e.getMessage() + "");
			}
		}
		// Items are appended, but total, page and flags are overwritten by the latest page. After
		// several pages they describe the last page, while the items cover all pages.
		mAllResult.addResult(iDataResult.allItems());
		mAllResult.setTotal(iDataResult.total());
		mAllResult.setPage(iDataResult.getPage());
		// Page size comes from this source, not from the page passed in.
		mAllResult.setPageSize(mPageSize);
		mAllResult.setHasNextSource(iDataResult.hasNextSource());
		mAllResult.setCanLoadMoreInCurrentDs(iDataResult
				.canLoadMoreInCurrentDs());
		mAllResult.setAlias(mAlias);
		mAllResult.setActionField(mActionField);
		mAllResult.setJsConvertFile(mJsConvertFile);
		mAllResult.setGlobal(iDataResult.getGlobal());
		
		if (mJsContext != null) {
			mAllResult.setJsContext(mJsContext);
		}
	}

	protected void clearAllResult() {
		mAllResult = null;
	}

	@Override
	public void bindArgument(String arg, Object value) {
		if (mBindParam == null)
			mBindParam = new HashMap<String, Object>();
		// bindArgument("uid", 5) stores key "${uid}" with value 5. Binding the same name again
		// replaces the earlier value.
		mBindParam.put(String.format("${%1$s}", arg), value);
	}

	@Override
	public boolean hasRefreshResult() {
		return false;
	}

	@Override
	public void useRefreshResult() {
		return;
	}

	@Override
	public boolean cacheExpire() {
		return false;
	}

	@Override
	public void cancel() {
	}

	@Override
	public void reset() {
		// -1 means no page has been fetched yet. CombineDataSource treats a child at -1 as not yet
		// paged.
		mPage = -1;
		mResult = null;
		mAllResult = null;
	}

	/**
	 * 设置JavaScript文件
	 * 
	 * @param jsfile
	 *            js文件
	 */
	public void setJsConvertorFile(String jsfile) {
		mJsConvertFile = jsfile;
	}

	/**
	 * 设置JavaScript context对象
	 * 
	 * @param context
	 *            JavScript解码器上下文
	 */
	public void setJsContext(Object context) {
		mJsContext = context;
	}

	/**
	 * 得到JavaScript文件
	 * 
	 * @return js文件
	 */
	@Override
    public String getJsConvertorFile() {
		return mJsConvertFile;
	}

	/**
	 * 得到JavaScript解码器上下文
	 * 
	 * @return JavaScript解码器上下文
	 */
	@Override
    public Object getJsContext() {
		return mJsContext;
	}

	/**
	 * 绑定属性数据
	 * 
	 * @param params
	 *            要绑定的属性
	 */
	public void bindData(Map<String, String> dataMap, String... params) {
		if (params == null || dataMap == null)
			return;

		// Matches ${word}. Group 1 is the name between the braces.
		String regEx = "\\$\\{(\\w+)\\}";
		Pattern p = Pattern.compile(regEx);

		for (String param : params) {
			// The param is a dotted path: "api.url" gives keys ["api", "url"], one for each map
			// level.
			String[] keys = param.split("\\.");
			// Walks mRawDefine one key per level. A missing key or a non-map value ends the walk
			// with null. The filled text is put back into the map that holds the last key.
			Object rawParam = this.mRawDefine;
			Map<String, Object> parent = null;
			for (String key : keys) {
				if (rawParam == null)
					break;
				if (rawParam instanceof Map<?, ?>) {
					parent = (Map<String, Object>) rawParam;
					rawParam = parent.get(key);
				} else
					rawParam = null;
			}
			// Only string leaves are filled. For example, "a/${id}" with dataMap {id: "7"} becomes
			// "a/7", and placeholders with no value in dataMap stay as they are. The text is
			// written back into mRawDefine, so later calls see the filled text.
			if (rawParam instanceof String) {
				String filled = (String) rawParam;
				Matcher m = p.matcher((String) rawParam);
				while (m.find()) {
					String toReplaceString = m.group(1);
					String value = dataMap.get(m.group(1));
					if (value != null)
						filled = filled
								.replace("${" + toReplaceString + "}", value);
				}
				parent.put(keys[keys.length - 1], filled);
			}
		}
	}

	/**
	 * 设置原始定义数据
	 * 
	 * @param ds
	 *            原始定义的数据
	 */
	@Override
    public void setRawDefine(Map<String, Object> ds) {
		mRawDefine = ds;
	}

	/**
	 * 应用请求的参数
	 * 
	 * @param param
	 *            参数列表
	 */
	@Override
	public void applyParam(Map<String, Object> param) {
		// A null map is ignored. Each entry goes through bindArgument, so its key is stored in
		// ${key} form.
		if(param == null) return;
		Set<String> keySet = param.keySet();
		for (String key:keySet){
			bindArgument(key, param.get(key));
		}
	}
}
