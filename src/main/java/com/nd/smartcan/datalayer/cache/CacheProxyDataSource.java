/*
 * Adapts a CacheProxy to the DataSourceBase paging interface. mPage holds the last page requested:
 * prepare and nextPage increment it, pass the previous result's last sequence to the proxy, then
 * request. makeResult turns mCurrentResult into mResult, sets paging flags and appends it to the
 * accumulated result. The synchronous retrieveData tries the cache first and falls back between
 * server and cache. The asynchronous variants run on the network executor and report to a
 * listener.
 */
package com.nd.smartcan.datalayer.cache;

import com.nd.smartcan.commons.util.helper.ExecutorsHelper;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.DataSourceBase;
import com.nd.smartcan.datalayer.DataSourceConst;
import com.nd.smartcan.datalayer.cache.CacheProxyResult.RequestStat;
import com.nd.smartcan.datalayer.exception.SdkException;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IDataSource;
import com.nd.smartcan.datalayer.interfaces.IDataSource.IDataSourceRetrieveListener;
import com.nd.smartcan.datalayer.tools.SdkEnvironment;

public class CacheProxyDataSource extends DataSourceBase {

    /**
     * The proxy that every request, page and argument setting is passed to.
     */
    private CacheProxy mCp;
    /**
     * A fresher result delivered later by the refresh callback, held until useRefreshResult swaps
     * it in.
     */
    private CacheProxyResult mRefreshResult = null;
    /**
     * The result the current mResult was built from; its last sequence seeds the next page
     * request.
     */
    private CacheProxyResult mCurrentResult = null;

    /**
     *	构造方法
     */
    public CacheProxyDataSource(CacheProxy cp) {
        super();

        mCp = cp;
    }

    @Override
    public void bindArgument(String arg, Object value) {
        if (arg.equals("__page"))
        {
            // "__page" is 1-based and is stored one lower because it is incremented before the
            // request: "3" becomes 2 and page 3 is requested. A non-numeric value throws
            // NumberFormatException.
            mPage = Integer.parseInt(value.toString()) - 1;
        }
        else if (arg.equals("__count"))
        {
            mPageSize = Integer.parseInt(value.toString());
        }else{
		    // Any other argument goes straight to the proxy.
		    mCp.bindArgument(arg, value);
        }
    }
    
    
    /**
     * 获取下一页数据
     *
     * @param completion 回调结果
     */    
    @Override
    public void nextPageWithCompletion(final IDataSource.IDataSourceComplete completion) {
        // The refresh callback may run after this method returns. A successful result is kept for
        // useRefreshResult, and completion then fires a second time.
        mCurrentResult = this.nextPage(new CacheProxy.CacheProxyCallBackResult() {
			@Override
			public void CallBackResult(CacheProxyResult result) {
				if(result.success())
					mRefreshResult = result;
                
                if(completion != null)
                    completion.completion(CacheProxyDataSource.this);
			}
		});
        
        Logger.i(getClass(), "result stat="+mCurrentResult.getRequestStat());
        
        makeResult();
        
        // The first completion fires right away with the result just built.
        if(completion != null)
            completion.completion(this);
        
        
    }
    
    
    /**
     * 获取下一页数据
     *
     * @param refreshBlock 刷新结果回调
     * @return 返回下一页结果
     */    
    public CacheProxyResult nextPage(CacheProxy.CacheProxyCallBackResult refreshBlock) {
        // The page number advances before the request, and the previous result's last sequence
        // lets the proxy continue after it.
        mPage++;
        String lastSeq = "";

        if (mCurrentResult != null) {
            lastSeq = mCurrentResult.lastSeq();
            mCp.setNextPageWithLastSeq(lastSeq);
        }

        mCp.setPage(mPage);
        mCp.setPageSize(mPageSize);
        return mCp.sendRequestWithRefreshCallBack(refreshBlock);
    }
    
	private void makeResult() {

        //得到数据.
        mResult = mCurrentResult.makeDataResultFromList();
        //设置结果参数.
        mResult.setTotal(mCurrentResult.totalRows());
        mResult.setPage(mCurrentResult.page());
        mResult.setPageSize(mPageSize);
        mResult.setHasNextSource(false);
        mResult.setAlias(mAlias);
        mResult.setActionField(mActionField);
		
        //设置global变量到最终结果.
        mResult.setGlobal(mCurrentResult.getGlobalVar());
        
        // With page size 20, a count of 15 marks no more data in this source; a count of 20 still
        // allows loading more.
        if (mPageSize > mCurrentResult.count())
        {
            Logger.i(getClass(), "nextPage pagesize=" + mPageSize + " count=" + mCurrentResult.count() + " can't load more.");
            mResult.setCanLoadMoreInCurrentDs(false);
        }
        else
        {
            Logger.i(getClass(), "nextPage pagesize=" + mPageSize + " count=" + mCurrentResult.count() + " can load more.");
            mResult.setCanLoadMoreInCurrentDs(true);
        }

        // Each built page is appended, so the accumulated result grows with every page.
        addToAllResult(mResult);
	}

    /**
     * 暂用于数据刷新完成，用结果替换当前数据源
     *
     * @return 是否有刷新结果
     */
    @Override
    public boolean hasRefreshResult() {
        return mRefreshResult != null;
    }

    // 用刷新结果替换
    @Override
    public void useRefreshResult() {
        if (mRefreshResult == null) {
            return;
        }

        reset();

        mCurrentResult = mRefreshResult;
        makeResult();
        // The page counter follows the refresh result, so the next prepare requests the page after
        // it.
        mPage = mCurrentResult.page();
        mRefreshResult = null;
    }

    /**
     * 是否需要刷新过期结果
     *
     * @return 是否过期
     */
    @Override
    public boolean cacheExpire() {
        // True only when the data came from the cache with a needs-refresh state.
        return mCurrentResult.getRequestStat() == RequestStat.useCacheNeedRefresh;
    }
    
	/**
	 * 设置是否强制请求
	 * 
	 * @param force
	 *            true-强制请求
	 */
	public void setForceRequest(boolean force) {
		this.mCp.setForceRequest(force);
	}
    
    /**
     * 获取数据：先查缓存，再视情况请求服务器
     * @return 数据结果
     * @throws SdkException 缓存和服务器均无结果时
     */
	@Override
	public IDataResult retrieveData(boolean forceRequest) throws SdkException {
		
		//1.准备数据
		this.prepare();
		
		//2.通用操作
		return this.fetchDataCommon(forceRequest);
	}
    
    /*
	 *	首次拉取数据的通用操作
		1.非强制刷新时，从缓存获取数据
			1.1 缓存状态为useCache或网络不可用，直接返回缓存
		2.请求服务器，状态为requestSuccess或incrementFinish时返回服务器数据
		3.服务器请求失败时，有缓存结果则返回缓存
		4.都没有结果时抛出异常
	 */
	private IDataResult fetchDataCommon(boolean forceRequest) throws SdkException {
		
		CacheProxyResult proxyResult = null;
		if (!forceRequest) {
			//1.1 从缓存获取数据
			proxyResult = this.queryCache();
			
			//1.1.1 缓存可用或网络不可用，直接返回缓存
			boolean netWorkOk = SdkEnvironment.isNetworkAvailable();
			// Cached data is returned when its state is useCache, or in any state when the network
			// is down, so stale data is served offline.
			if (null != proxyResult && (proxyResult.mRequestStat == RequestStat.useCache || !netWorkOk)) {
				mCurrentResult = proxyResult;
				this.makeResult();
				return mAllResult;
			}
		}
		
		//2. 请求服务器
		CacheProxyResult proxyResultServer = this.queryServer();
		
		//2.1 return data
		if (null != proxyResultServer &&
			(proxyResultServer.mRequestStat == RequestStat.requestSuccess || proxyResultServer.mRequestStat == RequestStat.incrementFinish)) {
			// Both a plain success and a finished incremental request count as server data.
			mCurrentResult = proxyResultServer;
			this.makeResult();
			return mAllResult;
		}
		
		//2.2 服务器请求失败，退回缓存结果
		if (null != proxyResult) {
			// When the server fails, any cached result is returned, even a stale one.
			mCurrentResult = proxyResult;
			this.makeResult();
			return mAllResult;
		}
		
		//3. 缓存和服务器都没有结果，抛出异常
		throw this.newSdkException(null != proxyResultServer ? proxyResultServer : proxyResult);
	}
	
	/**
	 * The error code is always SdkException.SERVER_ERROR. When a result exists, the message is its request-state name.
	 */
	private SdkException newSdkException(CacheProxyResult proxyResult) {
		if (null != proxyResult) {
			return new SdkException(SdkException.SERVER_ERROR, 
            									proxyResult.mRequestStat.name(),
            									proxyResult.getException());
		}
		else {
			return new SdkException(SdkException.SERVER_ERROR, "proxyresult is null");
		}
	}
	
	/**
	 * 准备获取数据
	 */
	private void prepare() {

		// Same page setup as nextPage, but without sending a request.
		mPage++;
		String lastSeq = "";

		if (mCurrentResult != null) {
			lastSeq = mCurrentResult.lastSeq();
			mCp.setNextPageWithLastSeq(lastSeq);
		}

		mCp.setPage(mPage);
		mCp.setPageSize(mPageSize);
	}
	
	/**
	 * 查询缓存
	 * @return
	 */
	private CacheProxyResult queryCache() {
		return mCp.getCacheResult();
	}
	
	/**
	 * 查询服务器
	 * @return
	 */
	private CacheProxyResult queryServer() {
		return mCp.getServerResult();
	}

	/**
	 * 做增量查询数据
	 * @return 增量未完成时返回null
	 */
	public IDataResult sendIncrementRequest(boolean forceRequest) {
		
		//1.准备数据
		this.prepare();
		
		//2.增量查询
		this.mCp.setForceRequest(forceRequest);//告诉proxy要不要查询服务器
		// mCurrentResult is replaced even when the increment is unfinished. On success the single
		// page mResult is returned, not the accumulated result.
		mCurrentResult = mCp.sendIncrementRequest();
		
		//3.成功返回
		if (mCurrentResult.getRequestStat() == RequestStat.incrementFinish) {
			this.makeResult();
			return this.mResult;
		}
		
		// null tells the caller the incremental request has not finished yet.
		return null;
	}

	
	// BEGIN --- [DataSourceBase 异步接口实现]---------------------------------------------------------------------------------------------------------------
	
	@Override
	public void retrieveDataAsync(final IDataSourceRetrieveListener listener, final boolean forceRequest) {
		//1.准备数据
		this.prepare();
		this.retrieveFirstPage(listener, forceRequest);
	}
	
	@Override
	public IDataResult nextPage(boolean forceRequest) throws SdkException {
		// The proxy's page is advanced, and then retrieveData runs prepare, which sets the proxy's
		// page again from mPage.
		this.mCp.nextPage();  //递增加载页数
		return this.retrieveData(forceRequest);
	}
	
	@Override
	public void nextPageAsync(final IDataSourceRetrieveListener listener) {
		this.mCp.nextPage();  //递增加载页数
		this.retrieveNextPage(listener);
	}
	
	private void retrieveNextPage(final IDataSourceRetrieveListener listener) {
		ExecutorsHelper.instance().getNetworkExecutor().execute(new Runnable() {
			@Override
			public void run() {				
				//1.第一步：直接从缓存中取，不管缓存是否过期
				mCurrentResult = queryCache();
	
				if (null != mCurrentResult) {
					makeResult();
					refreshHaveNextPage();
		    		listener.onCacheDataRetrieve(CacheProxyDataSource.this, mResult, cacheExpire(), null);
		    		listener.done(CacheProxyDataSource.this);
		    		return;
				}
	
				//2.第二步:从服务器取
				mCurrentResult = queryServer();
								
				//2.1:成功取出并返回一个或者多个数据
				if(null != mCurrentResult && mCurrentResult.mRequestStat == RequestStat.requestSuccess) {							
					makeResult();
					refreshHaveNextPage();
		    		listener.onServerDataRetrieve(CacheProxyDataSource.this, mResult, null);
				}
				//2.2:请求服务器数据返回非成功
				else {
					// A failed server request reports null data with a SERVER_ERROR and an empty
					// message.
					listener.onServerDataRetrieve(CacheProxyDataSource.this, null, new SdkException(SdkException.SERVER_ERROR, ""));
				}
				
				// done is reached on both server outcomes, after the server callback.
				listener.done(CacheProxyDataSource.this);
			}
		});
	}
	
	/**
	 * 更新当前是否有下页的标记
	 */
	private void refreshHaveNextPage() {
		if (null == mResult || null == mResult.allItems()) { //防止空指针
			return;
		}
		
		// Counts the items in the current page only, not the accumulated result.
		mHaveNextPage = this.haveNextPage(mResult.allItems().size());
	}
	
	/**
	 * 是否有下一页
	 * @param size
	 * @return
	 */
	private boolean haveNextPage(int size) {
		//标记=0，表示有数据就有下页
		if (mLastPageCondition == DataSourceConst.kParamNameLastPageConditionZero) {
			// With page size 20, the zero condition treats a single item as having a next page,
			// while any other condition needs 20 items.
			return size > 0;
		}
		//其它标记，表示有满页数据就有下页
		else {
			return size >= mPageSize;
		}
	}
	
	/**
	 * 这里实现异步拉取第一页逻辑
	 * @param listener
	 * @param forceRequest 是否强制刷新
	 */
	private void retrieveFirstPage(final IDataSourceRetrieveListener listener, final boolean forceRequest) {
		ExecutorsHelper.instance().getNetworkExecutor().execute(new Runnable() {
			@Override
			public void run()
			{				
				//1.第一步：直接从缓存中取，不管缓存是否过期
				mCurrentResult = queryCache();
	
				if(null != mCurrentResult) {
					// The accumulated result is cleared first, so the first page replaces earlier
					// data instead of being appended to it.
					clearAllResult();
					makeResult();
					refreshHaveNextPage();
		    		listener.onCacheDataRetrieve(CacheProxyDataSource.this, mResult, cacheExpire(), null);
				}
	
				//2.第二步:强制刷新从服务器取
				//缓存没有、缓存为空或者缓存过期，就请求服务器
				if(forceRequest || 
						(null == mCurrentResult) 
							|| (null != mCurrentResult.mListData && mCurrentResult.mListData.isEmpty()) 
							|| (null != mCurrentResult && mCurrentResult.mRequestStat == RequestStat.useCacheNeedRefresh)) {
					
					// Reached when forced, when there is no cache, when the cached list is empty
					// or when the cache needs a refresh. The listener can therefore get a cache
					// callback followed by a server callback.
					mCurrentResult = queryServer();
							
					//2.1:成功取出并返回一个或者多个数据
					if(null != mCurrentResult && mCurrentResult.mRequestStat == RequestStat.requestSuccess) {							
						clearAllResult();
						makeResult();
						refreshHaveNextPage();
						listener.onServerDataRetrieve(CacheProxyDataSource.this, mResult, null);
					}
					//2.2:取服务器数据错误，返回异常
					else {
						// A null server result gives an error whose message is "proxyresult is
						// null".
						SdkException sdkException = newSdkException(mCurrentResult);
						listener.onServerDataRetrieve(CacheProxyDataSource.this, null, sdkException);
					}
				}
				
				// done runs exactly once per call, whether the cache, the server or both were
				// used.
				listener.done(CacheProxyDataSource.this);
			}
		});
	}
	
	// END --- [DataSourceBase 异步接口实现]-----------------------------------------------------------------------------------------------------------------
    
    /**
     * 是否有下一页结果
     *
     * @return 是否有下一页
     */
	@Override
    public boolean haveNextPage(){
    	// Returns the flag that only the asynchronous paths update; the synchronous retrieveData
    	// leaves it unchanged.
    	return mHaveNextPage;
    }
}
