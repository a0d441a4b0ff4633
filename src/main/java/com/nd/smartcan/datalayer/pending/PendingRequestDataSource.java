/*
 * Each page comes from a PendingRequest made for the api and reference type at construction, and
 * is wrapped through SdkManager's shared factory with isRawMap true.
 */
package com.nd.smartcan.datalayer.pending;

import com.nd.smartcan.datalayer.PagedDataSource;
import com.nd.smartcan.datalayer.cache.Api;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.manager.SdkManager;

/**
 * 离线请求队列数据源
 * 
 * Pages over the queued requests of an api and reference type, newest first.
 */
public class PendingRequestDataSource extends PagedDataSource {
	/** 离线队列 **/
	private PendingRequest mPending;

	public PendingRequestDataSource(Api api, String refType) {
		mPending = PendingRequest.initWithApi(api, refType);
	}

	@Override
	protected IDataResult readPage(int page, boolean forceRequest) {
		IDataResult result = SdkManager.sharedManager().DataSourceFactory()
				.makeListResult(mPending.listPendingJobPage(page, mPageSize), true);
		// The total comes from PendingRequest.total() rather than the page's row count;
		// PagedDataSource compares it with the rows read so far to decide whether more can load.
		result.setTotal(mPending.total());
		return result;
	}
}
