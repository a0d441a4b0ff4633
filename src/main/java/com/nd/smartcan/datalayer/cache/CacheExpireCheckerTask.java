/*
 * Re-requests one CacheProxy's data and reports each result to an optional callback. trigger adds
 * any extra post parameters, sets the force flag, restarts at page 0 and loops over
 * sendRequestWithRefreshCallBack. For list caches it keeps paging while a page reports more rows
 * than the page size. The completion block runs only when the loop ends on a successful final
 * page.
 */
package com.nd.smartcan.datalayer.cache;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.interfaces.ICallBackBlock;

import java.util.Map;

import org.json.JSONException;

/**
 * 
 * CacheExpireCheckerTask - 缓存过期检查任务
 * 
 */
public class CacheExpireCheckerTask  {
	CacheProxy mCacheProxy = null;
	CacheProxy.CacheProxyCallBackResult mOnRequestSuccess;
	ICallBackBlock.IVoidBlock mOnComplete;
    boolean mTriggerAtStart;
    
    public boolean isTriggerAtStart() {
		return mTriggerAtStart;
	}

	public void setTriggerAtStart(boolean triggerAtStart) {
		this.mTriggerAtStart = triggerAtStart;
	}
    
	public CacheExpireCheckerTask(CacheProxy cacheProxy)
	{
		this.mCacheProxy = cacheProxy; 
	}

	public CacheExpireCheckerTask(CacheProxy cacheProxy, CacheProxy.CacheProxyCallBackResult requestBlock, ICallBackBlock.IVoidBlock complete)
	{
		this.mCacheProxy = cacheProxy; 
		this.mOnRequestSuccess = requestBlock;
		this.mOnComplete = complete;
	}
	
	/**
	 * Gives "" when the task has no proxy.
	 */
	public String getApiNs(){
		if (this.mCacheProxy!=null){
			return this.mCacheProxy.getApiNs();
		}
		else{
			return "";
		}
	}

    public String getApiName(){
		if (this.mCacheProxy!=null){
			return this.mCacheProxy.getApiName();
		}
		else{
			return "";
		}
	}
	
	public boolean trigger(Map<String, Object> param){
		return trigger(param, false);
	}
	
	public boolean trigger(Map<String, Object> param, boolean force){
		boolean resultFlag = false;
		
		if (param != null) {
			try {
				this.mCacheProxy.httpClient().addPostDictionary(param);
			} catch (JSONException e) {
				// A bad parameter map is only logged, and the request still goes out without those
				// fields.
				Logger.w(getClass(), e.getMessage()+"");
			}
		}
		
		this.mCacheProxy.setForceRequest(force);
		// Paging restarts at the first page on every trigger, whatever page an earlier run
		// reached.
		this.mCacheProxy.setPage(0);
		while(true){
			CacheProxyResult result = this.mCacheProxy.sendRequestWithRefreshCallBack(null);
			// A failure on any page returns false and skips mOnComplete, even if earlier pages
			// were already reported.
			if (!result.success()){
				break;
			}
				
			// With page size 20, a count of 21 reports the page and fetches the next one, while a
			// count of 20 reports it and stops with success.
			if (mCacheProxy.getCacheMode() == CacheMode.listCache && result.count() > mCacheProxy.getPageSize()) {
				if (this.mOnRequestSuccess!=null){
					this.mOnRequestSuccess.CallBackResult(result);
				}
					
				this.mCacheProxy.nextPage();
			}
			else {
				if (this.mOnRequestSuccess != null){
					this.mOnRequestSuccess.CallBackResult(result);
				}
					
				resultFlag = true;
				break;
			}
		}	
		
		if (resultFlag){
			if (this.mOnComplete!=null){
				this.mOnComplete.triggerBlock();
			}
		}
		return resultFlag;
	}

}
