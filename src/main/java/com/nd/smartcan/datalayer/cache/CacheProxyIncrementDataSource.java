package com.nd.smartcan.datalayer.cache;

import com.nd.smartcan.datalayer.PagedDataSource;
import com.nd.smartcan.datalayer.exception.SdkException;
import com.nd.smartcan.datalayer.interfaces.IDataResult;

/**
 * 差量缓存数据源
 * 
 * The wrapped increment-mode source brings the api's cached rows up to date, and pages are then
 * read from everything cached for the api.
 */
public class CacheProxyIncrementDataSource extends PagedDataSource {
	/** 增量请求数据源 **/
	private CacheProxyDataSource mDs;
	/** 缓存接口 **/
	private Api mApi;

	public CacheProxyIncrementDataSource(CacheProxyDataSource ds, Api api) {
		mDs = ds;
		mApi = api;
	}

	@Override
	public void setPageSize(int pageSize) {
		// The wrapped source requests the server pages with the same size.
		mPageSize = pageSize;
		mDs.setPageSize(pageSize);
	}

	@Override
	public void bindArgument(String arg, Object value) {
		// Arguments belong to the increment request.
		mDs.bindArgument(arg, value);
	}

	/**
	 * The first page, or a forced request, first runs the increment request. A failed increment
	 * still serves the cached rows; it throws only when nothing is cached.
	 */
	@Override
	protected IDataResult readPage(int page, boolean forceRequest) throws SdkException {
		boolean synced = true;
		if (page == 0 || forceRequest) {
			// The increment always starts from the server's first page.
			mDs.reset();
			synced = mDs.sendIncrementRequest(forceRequest) != null;
		}
		CacheProxyResult cpResult = CacheProxyResult.listResultWithCondition("", mApi, page,
				mPageSize, null);
		int total = cpResult.totalRows();
		if (!synced && total == 0) {
			throw new SdkException(SdkException.SERVER_ERROR, "increment request failed");
		}
		IDataResult result = cpResult.makeDataResultFromList();
		result.setTotal(total);
		return result;
	}
}
