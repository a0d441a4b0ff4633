/*
 * Declares one paged result set. It holds page, page size and total settings, an item list with a
 * movable pointer, typed field lookups that take defaults, and flags for loading more pages or
 * sources. It also holds alias, action-field, script-conversion and global-value settings, and can
 * build a DataLayerBase from a record.
 */
package com.nd.smartcan.datalayer.interfaces;

import com.nd.smartcan.datalayer.DataLayerBase;

import java.util.List;
import java.util.Map;

public interface IDataResult {

	/**
	 * @desc 设置当前页索引
	 * @param page
	 */
	void setPage(int page);
	int getPage();

	/**
	 * @desc: 设置每页数量
	 * @param pageSize
	 */
	void setPageSize(int pageSize);

	/**
	 * @desc 设置结果集总数
	 * @param total
	 */
	void setTotal(int total);
	int total();

	void setAlias(Map<String, String> alias);
	Map<String, String> alias();

	IDataObject itemAtIndex(int pos);
	void addItem(IDataObject item);
	void addResult(List<IDataObject> list);
	boolean isPointerAtBegin();
	List<IDataObject> allItems();
	int count();
	/**
	 * Moves the pointer and reports with a boolean, while moveTo takes an absolute position and
	 * returns nothing.
	 */
	boolean next();
	void fixPointer();
	void moveTo(int pos);

	String rawData();

	Map<String,Object> resultDictionary();

	String nameForField(String fieldName);
	Object objectForField(String fieldName);
	String stringForField(String fieldName, String defaultValue);
	int intForField(String fieldName, int defaultValue);
	long longForField(String fieldName, long defaultValue);
	//是否能继续翻页
	boolean canLoadMore();
	void setHasNextSource(boolean have);
	boolean hasNextSource();
	void setCanLoadMoreInCurrentDs(boolean can);
	boolean canLoadMoreInCurrentDs();
	/**
	 * Builds a DataLayerBase under the given name, either from the record at the pointer or from
	 * the item at the given index.
	 */
	DataLayerBase makeDataLayerWithCurrentRecord(String name);
	DataLayerBase makeDataLayerWithIndex(String name, int index);
	String i18nStringForField(String fieldName, String defaultValue);
	IActionInterface actionForField(String fieldName, Object object);
	void setJsConvertFile(String jsName);
	void setJsContext(Object jsContext);
	void setActionField(Map<String, String> actionField);
	Map<String, String> actionField();
	<T> T getPojo(Class<T> paramClass);
	void setGlobal(Map<String, Object> global);
	Map<String, Object> getGlobal();
}
