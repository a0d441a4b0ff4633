/*
 * Declares a data source that produces IDataResult pages. It can load blocking, throwing
 * SdkException, or asynchronously through listener callbacks. It holds paging, alias,
 * action-field, argument and script-conversion settings, and keeps a running allResult that
 * addToAllResult appends to.
 */
package com.nd.smartcan.datalayer.interfaces;

import com.nd.smartcan.datalayer.exception.SdkException;

import java.util.Map;

/**
 * 数据源接口
 */
public interface IDataSource {
	/**
	 * Single-method callback given to nextPageWithCompletion, receiving the source that finished.
	 */
	interface IDataSourceComplete {
		void completion(IDataSource dataSource);
	}
	/**
	 * Listener for asynchronous loads, with separate callbacks for the cached result and for the
	 * server result, each carrying any SdkException, plus done.
	 */
	interface IDataSourceRetrieveListener {
		/**
		 * Only the cache callback has an err flag besides the exception.
		 */
		void onCacheDataRetrieve(IDataSource dataSource, IDataResult result, boolean err, SdkException e);
		void onServerDataRetrieve(IDataSource dataSource, IDataResult result, SdkException e);
		void done(IDataSource dataSource);
	}
	IDataResult result();
	void setAlias(Map<String, String> alias);
	void setActionField(Map<String, String> actionField);
	IDataResult allResult();
	void addToAllResult(IDataResult result);
	boolean haveNextPage();
	void setPageSize(int pageSize);
	int getPageSize();
	int getLastPageCondition();
	void setLastPageCondition(int mode);
	int getPage();
	void bindArgument(String key, Object value);
	void nextPageWithCompletion(IDataSourceComplete block);
	boolean hasRefreshResult();
	void useRefreshResult();
	boolean cacheExpire();
	void cancel();
	void reset();
	void setJsConvertorFile(String path);
	String getJsConvertorFile();
	void setJsContext(Object context);
	Object getJsContext();
	void applyParam(Map<String, Object> params);
	void bindData(Map<String, String> dataMap, String... params);
	void setRawDefine(Map<String, Object> definition);
	/**
	 * forceRequest is passed the same way to the blocking and listener forms of both the first
	 * load and nextPage.
	 */
	IDataResult retrieveData(boolean forceRequest) throws SdkException;
	void retrieveDataAsync(final IDataSourceRetrieveListener listener, final boolean forceRequest);
	/**
	 * Blocking page fetch. forceRequest asks the server without going through the cache, and
	 * failures are thrown as SdkException.
	 */
	IDataResult nextPage(boolean forceRequest) throws SdkException;
	void nextPageAsync(final IDataSourceRetrieveListener listener);
}
