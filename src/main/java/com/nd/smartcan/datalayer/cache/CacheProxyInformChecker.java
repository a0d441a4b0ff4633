/*
 * Polls a server for cache-expiry notices on a named worker thread with a time interval of 86400,
 * and rebroadcasts them. Each run posts the last saved tick, saves the returned InformTick and
 * stores every notice in CacheProxyDb. It then posts every stored notice as the cache-expire
 * notification, which CacheExpireChecker listens for. dealInformWithApiNs deletes a notice once
 * its handler succeeds. The tick is kept as a detail-cache entry keyed by an MD5 of the request
 * URL.
 */
package com.nd.smartcan.datalayer.cache;

import android.os.Message;

import com.nd.smartcan.commons.util.language.MapHelper;
import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.interfaces.ICallbackable;
import com.nd.smartcan.datalayer.network.HttpWrapper;
import com.nd.smartcan.datalayer.tools.ActionCallBack;
import com.nd.smartcan.datalayer.tools.NotificationCenter;
import com.nd.smartcan.datalayer.tools.WorkerThread;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheProxyInformChecker {
	
	public static String kNdNotificationCacheExpire =  "ndNotificationCacheExpire" ;
	public static String kExpireInformThreadName = "vmExpireInformThread";

	private static CacheProxyInformChecker mInstance=null;
	private HttpWrapper mHttpClient;
	
	public static CacheProxyInformChecker getDaemonIntance() {
		if(mInstance == null){
			// The first call builds the instance and starts its polling thread.
			mInstance = new CacheProxyInformChecker();
			mInstance.makeThread();
		}	
		return mInstance;
	}
	
	private static CacheProxyDb getCacheDb() {
		return CacheProxyDb.instance();
	}
	
	private void makeThread()
	{
    	WorkerThread thread = WorkerThread.workerWithName(CacheProxyInformChecker.kExpireInformThreadName);
    	Map<String,Object> defaultParam = new HashMap<String, Object>();
    	
		ICallbackable cb = new ICallbackable() {			
			@Override
			public Object handleCallBack(Message callContext, Message callResult) {
				@SuppressWarnings("unchecked")
				Map<String, Object> callParam = (Map<String, Object>)callResult.obj;				
				// Each scheduled run hands its parameter map, which is expected to hold the "url",
				// to the checker.
				expireInformChecker(callParam);
				
				return null;
			}
		};	
		
		ActionCallBack expireInformChecker = new ActionCallBack(cb, null);
    	
    	thread.setDefaultParam(defaultParam);    	
    	thread.setJobEntry(expireInformChecker);
    	thread.setTimeInterval(86400);
    	thread.setNeedNetwork(true);
    	thread.startThread();
	}
	
	//每次都处理所有api的过期通知
	public void expireInformChecker(Map<String, Object> callBackParam){
		try{
			String url = MapHelper.getStringValueByKey(callBackParam, "url", "");
			
			// mHttpClient must be set before serverInformTick runs, because informRequestKey reads
			// its URL.
			mHttpClient = new HttpWrapper(url);
			
			mHttpClient.addPostField("_lastTick", String.valueOf(this.serverInformTick()));
			mHttpClient.post();			
			if(!mHttpClient.isError()){
				long informTick = 0;
				
				Map<String, Object> res = mHttpClient.getRetrievedJson();
				String tick = MapHelper.getStringValueByKey(res, "InformTick", ""); 
				// A missing InformTick saves 0, so the next poll sends "_lastTick" as 0.
				if (!StringUtils.isEmpty(tick)) {
					informTick = Long.valueOf(tick);
				}
				this.saveServerInformTick(informTick);
				
				List<Object> informs = MapHelper.getListByKey(res, "Data");
				Api theApi = new Api();
				Map<String, Object> inform;
				String param;
				for(int i=0; i<informs.size(); i++){
					// Each item is cast to a map; any other shape throws, and the outer catch logs
					// and ends the run.
					inform = (Map<String, Object>)informs.get(i);
					theApi.ns=MapHelper.getStringValueByKey(inform, "apiNs", ""); 
					theApi.name=MapHelper.getStringValueByKey(inform, "apiName", "");
					param=MapHelper.getStringValueByKey(inform, "Param", "");
					
					getCacheDb().addInformWithApiNs(theApi, param);
				}
			}
			
			// Every stored notice is rebroadcast, even when the HTTP request failed, so unhandled
			// notices are retried on each run.
			List<Map<String, Object>> informList = getCacheDb().informList();
			for(Map<String, Object> inform:informList){
				 NotificationCenter.instance().postNotification(kNdNotificationCacheExpire, inform);
			}
			
		}
		catch(Exception e){
			Logger.w(getClass(), e.getMessage()+"");
		}
		
	}
	
    public void dealInformWithApiNs(Api api, CacheProxy.VoidBlock block){
    	// The notice is deleted only when the block reports success.
    	boolean flag=block.block();
    	if(flag){
    		getCacheDb().deleteInformWithApiNs(api);
    	}
    }
    
    //获取标识请求的KEY
    private String informRequestKey(){
    	// The key depends only on the URL, so each polling URL has its own saved tick.
    	String srcStr = String.format("serverInformTick:%1$s", mHttpClient.getUrl());
		return StringUtils.getMD5(srcStr.getBytes());
    }
    
    
	public void saveServerInformTick(long tick){
		getCacheDb().updateDetailCache(informRequestKey(),
									   new Api("cache","inform"),
									   "0","",0L,tick);
	}
	
	public long serverInformTick(){
		try{
			// A missing or unparseable tick gives 0.
			return Long.valueOf(getCacheDb().detailCacheField(CacheProxyDb.kNdCacheFieldTick, informRequestKey()));  
	    } catch(Exception e) {
	    	return 0;
	    }
	}

}
