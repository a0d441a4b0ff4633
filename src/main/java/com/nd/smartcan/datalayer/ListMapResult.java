/*
 * Holds one result set as a list of IDataObject rows with paging metadata (page, page size, total,
 * next-source and load-more flags). Fields are read from the row at a cursor-like pointer that
 * starts at -1. Rows come from a ready list, from raw maps wrapped as MapObject, or from a
 * database Cursor read to its end. Callers step with next or moveTo, then read typed values
 * through objectForField, which first maps the field name through the alias table. canLoadMore
 * combines the flags to tell whether another page can be asked for, and the makeDataSource and
 * makeDataLayer helpers wrap one row in a new ListMapDataSource whose first page is already
 * loaded.
 */
package com.nd.smartcan.datalayer;

import android.database.Cursor;

import com.nd.smartcan.commons.util.database.DbHelper;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.interfaces.IActionInterface;
import com.nd.smartcan.datalayer.interfaces.IDataObject;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.tools.PojoConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 数据存储基类
 * @brief 定义了各页面和之间数据传递的基本格式
 *
 */
public class ListMapResult implements IDataResult {
	/** 当前页 **/
	protected int mPage = -1;
	/** 页面大小 **/
	protected int mPageSize = 20;
	/** 总数 **/
	protected int mTotal = 0;
	/** 是否还有Next **/
	protected boolean mHasNextSource = false;
	/** 当前数据源是否还能加载更多 **/
	private boolean mCanLoadMoreInCurrentDs = false;
	/** 所有项目 **/
	protected List<IDataObject> mAllItems;
	/** 所有项目索引 **/
	protected Map<Integer, IDataObject> mAllItemIndex;
	/** 分组 **/
	protected Map<String, String> mAlias;
	/** 当前记录指针 **/
	protected int mPointer = -1;
	/** js转化文件 **/
	protected String mJsConvertFile = null;
	/** js上下文 **/
	protected Object mJsContext = null;
	/** 操作 **/
	protected Map<String, String> mActionField;
	/** 全局数据 **/
	protected Map<String, Object> mGlobal;

	/** 字符串型类别 **/
	private static final String STRING_TYPE = "java.lang.String";

    /**
     * 默认构造
     */
	public ListMapResult() {
		mAllItems = new ArrayList<IDataObject>();
	}

	/**
	 * Keeps the given list itself rather than a copy, so later changes to that list show here.
	 */
	public ListMapResult(List<IDataObject> list) {
		mAllItems = list;
		mPointer = -1;
	}

    /**
     * 由原始map列表构造
     */
	public ListMapResult(List<Map<String, Object>> list, boolean isRawMap) {
		mAllItems = new ArrayList<IDataObject>();
		for (Map<String, Object> theMap : list) {
			MapObject theObj = new MapObject(theMap);
			mAllItems.add(theObj);
		}
		mPointer = -1;
	}

	public ListMapResult(Cursor cursor) {
		mAllItems = new ArrayList<IDataObject>();
		// Reads from the cursor's current position to its end. DbHelper turns each row into a map.
		while (cursor.moveToNext()) {
			Map<String, Object> row = DbHelper.getResultDictionary(cursor);
			mAllItems.add(new MapObject(row));
		}
		mPointer = -1;
	}

	/**
	 * @brief 设置页码
	 *
	 * @param page 页码
	 */
	public final void setPage(int page) {
		mPage = page;
	}

	@Override
	public final int getPage() {
		return mPage;
	}

	/**
	 * @brief 设置页容量
	 *
	 * @param pagesize 页容量
	 */
	public final void setPageSize(int pagesize) {
		mPageSize = pagesize;
	}

	/**
	 * @brief 设置总数
	 *
	 * @param total 总数
	 */
	@Override
    public void setTotal(int total) {
		mTotal = total;
	}

	@Override
	public int total() {
		return mTotal;
	}

	/**
	 * @brief 设置列分组
	 *
	 * @param alias 列分组
	 */
	@Override
    public void setAlias(Map<String, String> alias) {
		mAlias = alias;
	}

	@Override
	public Map<String, String> alias() {
		return mAlias;
	}

	/**
	 * @brief 设置列操作
	 *
	 * @param actionField 列操作
	 */
	@Override
    public void setActionField(Map<String, String> actionField) {
		mActionField = actionField;
	}

	@Override
	public Map<String, String> actionField() {
		return mActionField;
	}

	@Override
	public IDataObject itemAtIndex(int index) {
		List<IDataObject> items = allItems();
		// An index out of range, including the starting pointer of -1, gives null instead of an
		// exception.
		if (index >= 0 && index < items.size()) {
			return items.get(index);
		}
		return null;
	}

	@Override
	public void addItem(IDataObject object) {
		mAllItems.add(object);
	}

	@Override
	public void addResult(List<IDataObject> result) {
		mAllItems.addAll(result);
	}

	@Override
	public List<IDataObject> allItems() {
		return mAllItems;
	}

	@Override
	public int count() {
		return mAllItems.size();
	}

	@Override
	public boolean next() {
		// With 3 rows, the first call moves from -1 to row 0. At pointer 2 it returns false and
		// leaves the pointer unchanged.
		if (mPointer + 1 < mAllItems.size()) {
			mPointer++;

			return true;
		}
		return false;
	}

	@Override
	public boolean isPointerAtBegin() {
		return mPointer == -1;
	}

	@Override
	public void fixPointer() {
		// Points an unstarted pointer at the first row, so model and getPojo read row 0 before any
		// call to next.
		if (mPointer == -1)
			mPointer = 0;
	}

	@Override
	public void moveTo(int index) {
		// Clamps the index into range: 5 in 3 rows becomes 2. On an empty list, count()-1 is -1,
		// which is then raised to 0.
		if (index >= count())
			index = count() - 1;
		if (index < 0)
			index = 0;
		mPointer = index;
	}

	@Override
	public String rawData() {
		return "";
	}

	@Override
	public Map<String, Object> resultDictionary() {
		// Returns null when the pointer is past the end or the list is empty.
		if (mPointer >= mAllItems.size() || mAllItems.isEmpty()) {
			return null;
		}
		IDataObject data = mAllItems.get(mPointer);
		if(data == null)
			return null;
		return data.resultMap();
	}

	@Override
	public String nameForField(String field) {
		return "";
	}

    /**
     * field不存在则返回null
     * @param field 
     */
	@Override
	public Object objectForField(String field) {
		// With alias {"name": "user_name"}, a request for "name" reads the "user_name" key of the
		// current row.
		field = getField(field);
		if (mPointer >= mAllItems.size())
			return null;
		if (mAllItems.get(mPointer).get(field) == null) {
			return null;
		}
		return mAllItems.get(mPointer).get(field);
	}

	@Override
	public String stringForField(String field, String defaultValue) {
		Object val = objectForField(field);
		String res;
		if (val == null)
			res = defaultValue;
		else
			res = val.toString();
		return res;
	}
	
	@Override
	public String i18nStringForField(String field, String defaultValue) {
		return stringForField(field, defaultValue);
	}

	@Override
	public int intForField(String field, int defaultValue) {
		Object val = objectForField(field);
		// An empty string counts as missing and returns the default. Other text goes to
		// Integer.valueOf, which throws NumberFormatException on non-numeric text.
		if (val == null || val.equals(""))
			return defaultValue;
		return Integer.valueOf(val.toString());
	}

	@Override
	public long longForField(String field, long defaultValue) {
		Object val = objectForField(field);
		if (val == null || val.equals(""))
			return defaultValue;
		return Long.valueOf(val.toString());
	}

	@Override
	public IActionInterface actionForField(String field, Object controller) {
		return null;
	}
	/**
	 * Whether have more items to load.<br/>
	 * 
	 * 有 Next Source 时返回true; 页容量为0时返回false; 尚未取过页时返回true;
	 *           否则返回当前数据源能否再加载
	 */
	@Override
	public boolean canLoadMore() {
		// The checks run in order. A next source always wins. After that, page size 0 gives false
		// even at page -1. An unfetched page (-1) gives true. Otherwise the current-source flag
		// decides.
		if (hasNextSource())
			return true;
		if (mPageSize == 0)
			return false;
		// 如果page 未从主dataSource取过值，认为一定有下一页
		if (mPage == -1)
			return true;
		return canLoadMoreInCurrentDs();
	}
	/**
	 * 判断是否还有NextSource
	 */
	@Override
	public boolean hasNextSource() {
		return mHasNextSource;
	}

	/**
	 * 是否拥有NextSource
	 * @param flag
	 */
	public void setHasNextSource(boolean flag) {
		mHasNextSource = flag;
	}

	/**
	 * @brief 设置能否在当前数据源再次加载
	 *
	 * @param flag 能否读取的标识
	 */
	public void setCanLoadMoreInCurrentDs(boolean flag) {
		mCanLoadMoreInCurrentDs = flag;
	}

	/**
	 * @brief 是否能在当前数据源再次加载
	 *
	 * @return 是否能再加载
	 */
	@Override
	public boolean canLoadMoreInCurrentDs() {
		return mCanLoadMoreInCurrentDs;
	}

	/**
	 * 获取列Field 当不存在时返回原来的列
	 * @param field
	 */
	protected String getField(String field) {
		// Returns the mapped name when the alias table has one, and otherwise the field unchanged.
		if (null != mAlias) {
			String alias = mAlias.get(field);
			if (alias != null) {
				return alias;
			}
			return field;
		}
		return field;
	}

	/**
	 * 通过当前节点构建资源
	 * 
	 * @brief makeDataSourceWithCurrentRecord
	 * @return 当前资源
	 */
	protected ListMapDataSource makeDataSourceWithCurrentRecord() {
		return makeDataSourceWithIndex(mPointer);
	}

	/**
	 * @brief makeDataSourceWithIndex
	 * @param index
	 */
	protected ListMapDataSource makeDataSourceWithIndex(int index) {
		// Wraps the one row in a one-item source, copies the JS settings, and fetches its first
		// page at once so its result is ready. Logs an error and returns null when the index is
		// out of range.
		IDataObject record = itemAtIndex(index);
		if (record != null) {
			List<IDataObject> res = new ArrayList<IDataObject>();
			res.add(record);
			ListMapDataSource ds = new ListMapDataSource(res);
			ds.setJsConvertorFile(mJsConvertFile);
			if (mJsContext != null) {
				ds.setJsContext(mJsContext);
			}
			ds.nextPageWithCompletion(null);
			return ds;
		} else {
			Logger.e(this.getClass(), "No valid record to make datasource");
		}
		return null;
	}

	@Override
	public DataLayerBase makeDataLayerWithCurrentRecord(String name) {
		return makeDataLayerWithIndex(name, mPointer);
	}

	@Override
	public DataLayerBase makeDataLayerWithIndex(String name, int index) {
		// Builds a new DataLayerBase holding the one-row source under the given name.
		ListMapDataSource ds = makeDataSourceWithIndex(index);
		DataLayerBase dl = new DataLayerBase();
		dl.addDataSource(name, ds);
		return dl;
	}

	@Override
	public void setJsConvertFile(String jsfile) {
		mJsConvertFile = jsfile;
	}

	@Override
	public void setJsContext(Object context) {
		mJsContext = context;
	}

	/**
	 * @brief model
	 * @return 数据
	 */
	public Map<String, Object> model() {
		fixPointer();
		IDataObject item = itemAtIndex(mPointer);
		return item == null ? null : item.resultMap();
	}

	@Override
	public <T> T getPojo(Class<T> pojoClass) {
		fixPointer();
		IDataObject item = itemAtIndex(mPointer);
		if(null == item){
			return null;
		}
		Map<String, Object> mapResult = item.resultMap();

		// When String is requested, the row map is serialized as JSON text. Otherwise
		// PojoConverter maps it onto the class, and null is returned when that conversion gives
		// null.
		if(null != pojoClass && pojoClass.getName().equals(STRING_TYPE)) {
			JSONObject jsonRet = new JSONObject(mapResult);
			return (T)jsonRet.toString();
		}else {
			T obj = PojoConverter.map2pojo(mapResult, pojoClass);
			if(obj != null)
				return obj;
		}
		return null;
	}

	@Override
	public void setGlobal(Map<String, Object> global) {
		mGlobal = global;
	}

	@Override
	public Map<String, Object> getGlobal() {
		return mGlobal;
	}
}
