/*
 * Keeps one shared table of cache-expiry tasks, keyed by API namespace and name, and reruns them
 * on new threads. The private constructor subscribes to the cache-expire notification, and each
 * notification's map goes to inform. inform picks the tasks whose namespace and name match
 * case-insensitively and runs each through CacheProxyInformChecker.dealInformWithApiNs, so the
 * stored inform is deleted only when that task's trigger reports success. registerTask adds a task
 * and can run it at once. triggerAll reruns every task with the caller's parameters.
 */
package com.nd.smartcan.datalayer.cache;

import android.os.Message;

import com.nd.smartcan.commons.util.language.MapHelper;
import com.nd.smartcan.datalayer.interfaces.ICallbackable;
import com.nd.smartcan.datalayer.tools.ActionCallBack;
import com.nd.smartcan.datalayer.tools.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * CacheExpireChecker - 缓存过期检查
 * 
 */
public class CacheExpireChecker {
	
	private Map<String, CacheExpireCheckerTask> mTasks;	
	/**
	 * volatile is required by the double-checked locking in getInstance, so another thread never
	 * sees a half-built instance.
	 */
	private static volatile CacheExpireChecker mInstance=null;
				
	public static CacheExpireChecker getInstance() {
		if(mInstance==null){
			synchronized (CacheExpireChecker.class){ 
				if (mInstance==null){
					mInstance = new CacheExpireChecker();
				}
			}
		}		

		return mInstance;
	}	

	private CacheExpireChecker() {
		ICallbackable cb = new ICallbackable() {			
			@Override
			public Object handleCallBack(Message callContext, Message callResult) {
				@SuppressWarnings("unchecked")
				Map<String, Object> param = (Map<String, Object>)callResult.obj;				
				inform(param);
				
				return null;
			}
		};	
		
		ActionCallBack action = new ActionCallBack(cb, null);
		NotificationCenter.instance().register(CacheProxyInformChecker.kNdNotificationCacheExpire, action);		
	}
		
	public void registerTask(CacheExpireCheckerTask task){
		// Defaults to asynchronous, so a task that triggers at start runs on its own thread.
		registerTask(task, true);
	}
	
	
	/**
	 * Starts one thread per task and returns without waiting; each trigger's success flag is
	 * discarded.
	 */
	public void triggerAll(final Map<String, Object> param, final boolean force){
		if (this.mTasks==null || this.mTasks.size()==0){
			return;
		}

		for(Map.Entry<String, CacheExpireCheckerTask> entry: this.mTasks.entrySet()){
			
			final CacheExpireCheckerTask task = entry.getValue();
			new Thread(new Runnable() {	
		    	@Override
				public void run() {
                    task.trigger(param, force);
				}
			}).start();					
		}
		
	}
	
	public void registerTask(final CacheExpireCheckerTask task, boolean async){
		if (this.mTasks==null){
			this.mTasks = new HashMap<String, CacheExpireCheckerTask>();
		}
	
		// For example, namespace "user" and name "list" give key "user:list"; a second task with
		// the same key replaces the first.
		String key = task.getApiNs() + ":" + task.getApiName();
		this.mTasks.put(key, task);
		
		// A task without trigger-at-start runs only later, through inform or triggerAll.
		if (!task.isTriggerAtStart()) {
			return;
		}
		
		if (async){
			new Thread(new Runnable() {	
		    	@Override
				public void run() {
                    // A null map adds no post data, and the one-argument trigger passes
                    // force=false.
                    task.trigger(null);
				}
			}).start();						
		}
		else{
			// The synchronous path runs the whole paging loop on the caller's thread before
			// returning.
			task.trigger(null);
		}
	}
	
	
	public void inform(Map<String, Object> param){
		// Missing keys fall back to an empty string.
		String apiNs = MapHelper.getStringValueByKey(param, "ApiNs", "");
		String apiName = MapHelper.getStringValueByKey(param, "ApiName", "");
		final Api theApi = new Api(apiNs, apiName);
		// The nested "Param" map is what each matching task sends as extra post data.
		final Map<String,Object>informParam = MapHelper.getMapByKey(param,"Param");
		if (this.mTasks == null) {
			return;
		}
		for(final CacheExpireCheckerTask task : this.mTasks.values()){
			if (task.getApiNs().equalsIgnoreCase(apiNs)  
					&& task.getApiName().equalsIgnoreCase(apiName)){
				
				
				new Thread(new Runnable() {	
			    	@Override
					public void run() {				
    			      	// Runs with force=true, and the inform is deleted only when trigger
    			      	// returns true, so failed refreshes stay stored for the next poll.
    			      	CacheProxyInformChecker.getDaemonIntance().dealInformWithApiNs(theApi, new CacheProxy.VoidBlock() {
   							@Override
   							public boolean block() {
   								return task.trigger(informParam, true);
   								
   							}
       					});						
	                }
				}).start();					
			}
			
		}
	}
}
