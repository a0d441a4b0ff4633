package com.nd.smartcan.datalayer.cache;

import android.annotation.SuppressLint;

import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.network.HttpWrapper;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class CacheProxyFactory {
	/**
	 * Names are stored lowercased.
	 */
	private static Map<String, Object> mCacheProxyClassList = new HashMap<String, Object>();
	
	/**
	 * 获取CacheProxy实例
	 * 
	 * @param type 
	 *         <ol>需要使用的CacheProxy类型
	 *            <li>如果type为空，则使用默认实现CacheProxyImpl</li>
	 *            <li>如果type是js文件名，则使用javascript代理构造</li>
	 *            <li>其它情况把type当作类全名，利用反射构造此类</li>
	 *         </ol> 
	 * @return  cacheProxy子类Object
	 */
	protected static CacheProxy getInstance(String type){
		
		// Returns null when construction fails, and the exception is only logged; the init methods
		// then return null too. The ".js" suffix
		// check is case-sensitive. The script path needs setJsImplement to have been called first.
		// For any other type, the class needs an accessible no-argument constructor.
		CacheProxy instance = null;
    	if(StringUtils.isEmpty(type)){
    		instance = new CacheProxyImpl();
    	}
    	else{
    		if(type.endsWith(".js")){
    			try{
    				instance = (CacheProxy) mJsImplement.newInstance();
    				instance.setOptionalParam("js_parser", type);
    			}
    			catch(Exception e){
    				Logger.e(CacheProxyFactory.class, "invalid cacheproxy js implement");
    			}
    		}
    		else{
    			// An unknown class name yields null here, and the failure is then caught as the
    			// exception below.
    			Class<?> clazz = getCacheProxyClass(type);
        		try{
        			instance = (CacheProxy)clazz.newInstance();
        		}
        		catch(Exception e){
        			Logger.e(CacheProxyFactory.class, "Create CacheProxy instance for type:"+type);
        		}
    		}
    	}
    	
    	return instance;
    }

    
    /**
     * CacheProxy 工厂方法创建列表CacheMode  
     * @param httpClient   http请求类
     * @param api          包含ApiNs和ApiName
     * @return             实例化的CacheProxy
     */
    public static CacheProxy initListRequestWithHttpWrapper(HttpWrapper httpClient, Api api) {
       return initListRequestWithHttpWrapper(httpClient, api, null);
    }

    /**
     * CacheProxy 工厂方法创建列表CacheMode</br>
     * 当参数type =js文件名，则使用javascript代理构造。</br>
     * 
     * @param httpClient   http请求类
     * @param api          包含ApiNs和ApiName
     * @param type         指定代理处理的js文件名
     * @return             实例化的CacheProxy
     */
    public static CacheProxy initListRequestWithHttpWrapper(HttpWrapper httpClient, Api api, String type) {
        CacheProxy instance = getInstance(type);
        if (instance == null) {
            return null;
        }
        // The cache mode is set before init.
        instance.setCacheMode(CacheMode.listCache);
        instance.init(httpClient, api);
        
        return instance;
    }

    /**
     * CacheProxy 工厂方法创建详情CacheMode 
     * @param httpClient   http请求类
     * @param api          包含ApiNs和ApiName
     * @return             实例化的CacheProxy
     */
    public static CacheProxy initDetailRequestWithHttpWrapper(HttpWrapper httpClient, Api api) {
       return initDetailRequestWithHttpWrapper(httpClient, api, null);
    }
    
    /**
     * CacheProxy 工厂方法创建详情CacheMode</br>
     * 当参数type =js文件名，则使用javascript代理构造。</br>
     * 
     * @param httpClient   http请求类
     * @param api          包含ApiNs和ApiName
     * @param type         指定代理处理的js文件名
     * @return             实例化的CacheProxy
     */
    public static CacheProxy initDetailRequestWithHttpWrapper(HttpWrapper httpClient, Api api, String type) {
        CacheProxy instance = getInstance(type);
        if (instance == null) {
            return null;
        }
        instance.setCacheMode(CacheMode.detailCache);
        instance.init(httpClient, api);
        return instance;
    }
    
    
    /**
     * CacheProxy 工厂方法
     * @param httpClient   http请求类
     * @param api          包含ApiNs和ApiName
     * @return             实例化的CacheProxy
     */
    public static CacheProxy initWithHttpWrapper(HttpWrapper httpClient, Api api) {
        return initWithHttpWrapper(httpClient, api, null);
    }
    
    /**
     * CacheProxy 工厂方法</br>
     * 当参数type =js文件名，则使用javascript代理构造。</br>
     * 
     * @param httpClient   http请求类
     * @param api          包含ApiNs和ApiName
     * @param type         指定代理处理的js文件名
     *            <li>如果type是类全名，则利用反射构造此类</li>
     *            <li>如果type是js文件名，则使用javascript代理构造</li>
     * @return             实例化的CacheProxy
     */
    public static CacheProxy initWithHttpWrapper(HttpWrapper httpClient, Api api, String type) {
        // No cache mode is set, so the proxy keeps its own default.
        CacheProxy instance = getInstance(type);
        if (instance == null) {
            return null;
        }
        instance.init(httpClient, api);
        
        return instance;
    }
    
    /**
     * This is static and shared by every factory call. Setting it affects only script proxies
     * created afterwards.
     */
    private static Class<?> mJsImplement = null;
    
    /**
     * 设置默认js逻辑实现类
     * @param clazz
     */
    public static void setJsImplement(Class<?> clazz){
    	mJsImplement = clazz;
    }
    
	/**
	 * A class registered under the name (any case) comes first. Otherwise returns null when the
	 * class is not found, after logging a warning.
	 */
	public static Class<?> getCacheProxyClass(String name){
		
		Class<?> ret = (Class<?>) mCacheProxyClassList.get(name.toLowerCase());
		if (ret != null) {
			return ret;
		}
		try {
			ret = Class.forName(name);
        } catch (ClassNotFoundException e)
        {
        	Logger.w(CacheProxyFactory.class,e.getMessage()+"");
        }
		
    	return ret;
	}
	
	public static void registerCacheProxyClass(String name, Class<?> cacheProxyClass){
		mCacheProxyClassList.put(name.toLowerCase(), cacheProxyClass);
	}


}
