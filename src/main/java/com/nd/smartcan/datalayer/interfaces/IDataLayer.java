package com.nd.smartcan.datalayer.interfaces;

import android.view.View;

import com.nd.smartcan.datalayer.exception.SdkException;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * DataLayer 接口
 */
public interface IDataLayer {
	/**
	 * Callback with no arguments, run when an asynchronous retrieval finishes.
	 */
	interface VoidBlock {
		void triggerBlock();
	}
	boolean makeDataLayer(String strDataLayerDefine);
	boolean makeDataLayer(InputStream input);
	void addDataSource(Map<String, Map<String, Object>> definitions);
	void addDataSource(String dataSourceName, Map<String, Object> definition);
	void addDataSource(String dataSourceName, IDataSource datasource);
	IDataSource dataSourceForName(String dataSourceName);

	/**
	 * 加载所有数据源
	 */
	void retrieveData();

	/**
	 * 加载所有数据源
	 * @param voidBlock 任务回调
	 */
	void retrieveDataAsync(final VoidBlock voidBlock);

	/**
	 * 异步加载所有指定数据源
	 * @param datasourceList 数据源列表
	 * @param voidBlock 任务回调
	 */
	void retrieveDataAsync(List<IDataSource> datasourceList, final VoidBlock voidBlock);

	/**
	 * 接口说明：根据数据源名称和字段名称，返回字段值
	 * @param fieldName 字段名称
	 * @param sourceName 数据源名称
	 * @return 返回值
	 */
	String valueForField(String fieldName, String sourceName);
	/**
	 * Int form of valueForField for reading numeric fields.
	 */
	int valueForFieldForInt(String fieldName, String sourceName);
	/**
	 * 接口说明：根据数据源名称和字段名称，返回字段值
	 * @param fieldName 字段名称
	 * @param sourceName 数据源名称
	 * @param defaultValue 默认值
	 * @return 返回值
	 */
	String valueForField(String fieldName, String sourceName, String defaultValue);
	/**
	 * Int form of valueForField that returns defaultValue in place of the String default.
	 */
	int valueForFieldForInt(String fieldName, String sourceName, int defaultValue);

	/**
	 * 接口说明：根据数据源名称和字段名称， 返回点击该字段所触发的nameField字段值
	 * @param fieldName 字段名称
	 * @param sourceName 数据源名称
	 * @return 字符串
	 */
	String nameForField(String fieldName, String sourceName);

	/**
	 * 接口说明：根据数据源名称和字段名称， 返回按照指定规则的actionField跳转action对象
	 * @param fieldName 字段名称
	 * @param sourceName 数据源名称
	 * @param action 可以为null, 当前object 可以通过 valueForField
	 * @return IActionInterface对象
	 */
	IActionInterface actionForField(String fieldName, String sourceName, Object action);

    /**
	 * 接口说明：根据数据源名称和字段名称， 返回图片对象
	 * @param fieldName 字段名称
	 * @param sourceName 数据源名称
	 * @return List<String> 列表
	 */
	List<String> pathForField(String fieldName, String sourceName);

	/**
	 * 根据当前布局生成View Viewer， 通过运行时关联视图和对应的datafield
	 * @param fieldName 字段名称
	 * @param sourceName 数据
	 * @return 数据框对象
	 */
	View viewForField(String fieldName, String sourceName);

	/**
	 * 移动到指定位置
	 * @param pos 位置, 从0开始
	 * @return 是否移动成功
	 */
	boolean moveToPosition(int pos);
	/**
	 * Same as moveToPosition(int), but only the data source with the given name is moved.
	 */
	boolean moveToPosition(String dataSourceName, int pos);

	/**
	 * 移动到下一个
	 */
	boolean next();
	boolean next(String dataSourceName);

	/**
	 * 重置所有指针，从第一个开始
	 */
	boolean reset();
	/**
	 * Resets only the named data source, while reset() restarts every pointer from the first
	 * record.
	 */
	boolean reset(String dataSourceName);

	/**
	 * 判断加载数据是否完成
	 * @return  true 完成
	 */
	boolean isReady();
	/**
	 * bindParam binds one key; applyParam passes a whole map of parameters.
	 */
	void bindParam(String key, Object value);
	void applyParam(Map<String, Object> params);
	void bindData(String dsName, Map<String, String> dataMap, String... params);
	/**
	 * Blocking form of retrieveDataAsync. Failures are thrown as SdkException and do not reach a
	 * listener. With isForce the server is asked without going through the cache.
	 */
	Map<String,IDataResult> retrieveData(boolean isForce) throws SdkException;
	IDataResult retrieveData(String dsName, boolean isForce) throws SdkException;
	void retrieveDataAsync(final IDataLayerRetrieveListener listener, final boolean isForce);
	void retrieveDataAsync(final IDataSource ds, final IDataLayerRetrieveListener listener, final boolean isForce);
	/**
	 * Same as the IDataSource overload, but the source is looked up by its name.
	 */
	void retrieveDataAsyncByDsName(final String dsName, final IDataLayerRetrieveListener listener, final boolean isForce);

	/**
    * @ClassName   IDataLayerRetrieveListener
    *
    */
	interface IDataLayerRetrieveListener extends IDataSource.IDataSourceRetrieveListener {
		/**
		 * Marks the end of the whole retrieval, on top of the done callback each source sends
		 * through the parent listener.
		 */
		void allDone();
	}
}
