/*
 * Builds a set of named data sources from a JSON or builder definition and then serves their data
 * by source name. Each top-level define entry becomes one IDataSource, chosen by its "type" key,
 * and is stored in mDataSourceMap. Callers must build the layer before reading or retrieving,
 * because most readers index mDataSourceMap directly. Callers then load data synchronously, with a
 * ready block, or through a listener, and read fields or move result cursors through the same map.
 * In the ready-block loading path, mTriggeredDataSources and mDataReadyBlock track which sources
 * are still loading and run the block once the last one completes.
 */
package com.nd.smartcan.datalayer;

import android.view.View;

import com.nd.smartcan.commons.util.language.Json2Std;
import com.nd.smartcan.commons.util.language.MapHelper;
import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.cache.Api;
import com.nd.smartcan.datalayer.cache.CacheProxy;
import com.nd.smartcan.datalayer.cache.CacheProxyDataSource;
import com.nd.smartcan.datalayer.cache.CacheProxyFactory;
import com.nd.smartcan.datalayer.cache.CacheProxyIncrementDataSource;
import com.nd.smartcan.datalayer.cache.CacheProxySearchResultDataSource;
import com.nd.smartcan.datalayer.db.DbDataSource;
import com.nd.smartcan.datalayer.exception.SdkException;
import com.nd.smartcan.datalayer.interfaces.IActionInterface;
import com.nd.smartcan.datalayer.interfaces.IDataLayer;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IDataSource;
import com.nd.smartcan.datalayer.manager.SdkManager;
import com.nd.smartcan.datalayer.network.HttpWrapper;
import com.nd.smartcan.datalayer.pending.PendingRequestDataSource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * 数据层接口 通过调用 makeDataLayer(InputStream inputStream)
 * 或者makeDataLayer(String
 * strDataLayerDefine)进行定义
 * 
 *
 */
public class DataLayerBase implements IDataLayer {
    /**
     * 异步触发
     */
    protected IDataLayer.VoidBlock mDataReadyBlock;
    /**
     * Sources still loading in the current ready-block round. retrieveData(list, block) fills it
     * and dataReady removes each source as it completes. When the list becomes empty,
     * mDataReadyBlock is triggered.
     */
    protected List<Object> mTriggeredDataSources = new ArrayList<Object>();

    /**
     * Null until the first addDataSource call. valueForField, retrieveData and the other readers
     * call get or values on it without a null check, so a layer must have at least one
     * addDataSource before they are used.
     */
    protected Map<String, IDataSource> mDataSourceMap;
    /** 数据访问的入口，锁定静态block**/
    protected Lock mSynclock = new ReentrantLock();

    protected static Map<String, Object> mGlobalBindArgument = new HashMap<String, Object>();
    /**
     * DataSource定义内部类
     */
    public static class DataSourceDefine {
        /**
         * Raw define keyed by the names makeDataSource reads, such as type, pagesize, alias,
         * action_field and js_convertor, plus type-specific keys like sql or apiId.
         */
        private Map<String, Object> mDefine;
        /**
         * 从json输入流加载DataSource定义
         * @param in
         * @return
         */
        public static DataSourceDefine loadFromJson(InputStream in) {
            // Both the buffer and the read loop are local, so each call reads the stream afresh
            // into a new 2048-byte array.
            BufferedInputStream bis = new BufferedInputStream(in);
            byte[] data = new byte[2048];
            try {
                // The stream is read to its end into a 2048-byte buffer. A define that fills the
                // buffer is rejected as too large, so a define of exactly 2048 bytes also fails.
                int length = 0, read;
                while (length < data.length && (read = bis.read(data, length, data.length - length)) != -1) {
                    length += read;
                }
                if (length == data.length) {
                    Logger.e(DataLayerBase.class, "the allocate byte too small to read config");
                    return null;
                }
                // Only the bytes actually read are decoded, so the unused tail of the buffer does
                // not become part of the JSON text.
                String json = new String(data, 0, length, "UTF-8");
                Json2Std json2Std = new Json2Std(json);
                if (!json2Std.isValidJson()) {
                    Logger.e(DataSourceDefine.class, "Invalid DataSource Json :" + json);
                    return null;
                }
                //解析json,转成Map，构造DataSourceDefine实例
                Map<String, Object> define = json2Std.getResultMap();
                // A stream that is valid JSON but not an object is still passed through whatever
                // getResultMap returns.
                return new DataSourceDefine(define);
            } catch (IOException e) {
                Logger.e(DataLayerBase.class, "IOException: " + e.getMessage());
            }
            
            return null;
        }
        
        /**
         * Keeps the given map itself, so later setter calls write straight into the parsed define.
         */
        private DataSourceDefine(Map<String, Object> define) {
            mDefine = define;
        }
        /**
         * DataSourceDefine
         */
        public DataSourceDefine() {
            mDefine = new HashMap<String, Object>();
        }

        /**
         * 设置类型
         * 
         * @param type 数据源类型的字符串
         * @return
         */
        public DataSourceDefine setType(String type) {
            // Each setter writes one key into the shared map and returns this, so calls chain, for
            // example new DataSourceDefine().setType("db").setDsParam("sql", ...).
            mDefine.put("type", type);
            return this;
        }

        /**
         * 设置pagesize属性
         * @param size 页面大小
         * @return 返回当前的DataSourceDefine实例
         */
        public DataSourceDefine setPageSize(int size) {
            // Stored as an Integer. makeDataSource reads it back with getStringValueByKey and then
            // parses it.
            mDefine.put("pagesize", size);
            return this;
        }

        /**
         * 设置字段与别名的映射表,{field1:alias1,field2:alias2}
         * @param alias
         * @return
         */
        public DataSourceDefine setAlias(Map<String, String> alias) {
            mDefine.put("alias", alias);
            return this;
        }

        /**
         * 设置action字段的映射表{action1:method1,action2:method2}
         * 
         * @param actions
         * @return 返回当前的DataSourceDefine实例
         */
        public DataSourceDefine setActions(Map<String, String> actions) {
            // Stored under action_field, the key makeDataSource reads to call setActionField.
            mDefine.put("action_field", actions);
            return this;
        }
        /**
         * 设置Js转换文件地址
         * @param jsfile  Js转换文件访问路径
         * @return 返回当前的DataSourceDefine实例
         */
        public DataSourceDefine setJsConvertor(String jsfile) {
            mDefine.put("js_convertor", jsfile);
            return this;
        }

        /**
         * 设置DataSourceDefine的参数，比如path字段等
         * 
         * @param param  参数key
         * @param value  参数值
         * @return  返回当前的DataSourceDefine实例
         */
        public DataSourceDefine setDsParam(String param, Object value) {
            // Writes any key, so it covers type-specific entries such as sql for db, apiId and api
            // for cacheProxy, or list for combine. A key written here can also overwrite one set
            // by the named setters.
            mDefine.put(param, value);
            return this;
        }

        /**
         * 获取DataSourceDefine
         * 
         * @return
         */
        public Map<String, Object> getDefine() {
            return mDefine;
        }

    }

    /**
     * DataLayerDefine内部类
     * 
     */
    public static class DataLayerDefine {
        /**
         * Maps each data source name to its DataSourceDefine. makeDataLayer(Map) unwraps these
         * objects into their raw maps.
         */
        private Map<String, Object> mDefine; //内部变量

        /**
         * 构造DataLayerDefine
         */
        public DataLayerDefine() {
            mDefine = new HashMap<String, Object>();
        }

        /**
         * 使用新的名称来添加DataSourceDefine
         * @param name DataSourceDefine的名称
         * @return 返回DataSourceDefine的实例
         */
        public DataSourceDefine addDataSource(String name) {
            DataSourceDefine ds = new DataSourceDefine();
            // A second call with the same name replaces the earlier define, and the returned
            // object is the one that is kept.
            mDefine.put(name, ds);
            return ds;

        }

        /**
         * 通过名称获取DataSourceDefine
         * @param name DataSourceDefine的名称
         * @return 返回DataSourceDefine的实例
         */
        public DataSourceDefine getDataSource(String name) {
            // Returns null for an unknown name. A value that is not a DataSourceDefine would fail
            // the cast.
            return (DataSourceDefine) mDefine.get(name);
        }

        /**
         * 获取DataLayerDefine
         * 
         * @return
         */
        public Map<String, Object> getDefine() {
            return mDefine;
        }
    }

    /**
     * 构造DataLayer实例，并调用DataLayerBase.makeDataLayer接口
     * @param in  数据层定义输入流
     * @return  返回DataLayer接口实例
     */
    public static DataLayerBase buildDataLayer(InputStream in) {
        // Returns null when the stream cannot be read, is too long, or is not valid JSON. In each
        // of these cases makeDataLayer returns false.
        DataLayerBase dl = new DataLayerBase();
        if (dl.makeDataLayer(in)) {
            return dl;
        }
        return null;
    }

    /**
     * 构造DataLayer实例，并调用DataLayerBase.makeDataLayer接口
     * @param define
     * @return 返回DataLayer接口实例
     */
    public static DataLayerBase buildDataLayer(DataLayerDefine define) {
        // makeDataLayer(Map) returns true whenever it finishes, so this overload yields the layer
        // unless building throws. Sources that could not be built are simply absent.
        DataLayerBase dl = new DataLayerBase();
        if (dl.makeDataLayer(define.getDefine())) {
            return dl;
        }
        return null;
    }

    public DataLayerBase() {
    }
    /**
     * 通过数据源名称来获取对应的数据源
     * @param name 数据源名称
     * @return 返回数据源对应的DataSourc接口
     */
    @Override
    public IDataSource dataSourceForName(String name) {
        // A null map means nothing has been added yet. A built map that lacks the name returns
        // null without logging.
        if (mDataSourceMap == null) {
            Logger.e(DataLayerBase.class, name + ": this source didn't exist");
            return null;
        }
        return mDataSourceMap.get(name);
    }

    /**
     * 添加新的数据源
     * 
     * @param name 新数据源名称
     * @param ds  新数据源定义Map
     */
    @Override
    public void addDataSource(String name, Map<String, Object> ds) {
        // Creates the map lazily on the first add.
        if (mDataSourceMap == null) {
            mDataSourceMap = new HashMap<String, IDataSource>();
        }
        // When makeDataSource returns null, for example for an unknown type, nothing is stored and
        // any earlier source under this name stays.
        IDataSource datasource = makeDataSource(ds);
        if (datasource != null) {
            mDataSourceMap.put(name, datasource);
        }
    }

    @Override
    public void addDataSource(Map<String, Map<String, Object>> dsList) {
        // Sources are built in the iteration order of the given map. This matters for combine
        // types, which look up their parts by name at build time.
        Set<String> keys = dsList.keySet();
        for (String key : keys) {
            addDataSource(key, dsList.get(key));
        }
    }

    /**
     * 添加新的数据源
     * 
     * @param name 新数据源名称
     * @param ds  新数据源DataSourc接口
     */
    @Override
    public void addDataSource(String name, IDataSource ds) {
        if (mDataSourceMap == null) {
            mDataSourceMap = new HashMap<String, IDataSource>();
        }
        // Replaces any source already stored under the name, without building or checking it.
        mDataSourceMap.put(name, ds);
    }

    /**
     * 构造数据源DataSource
     * @param ds 数据源定义Map
     * @return  数据源定义
     */
    protected IDataSource makeDataSource(Map<String, Object> ds) {
        IDataSource dataSource = null;
        // A missing type gives null, so no equalsIgnoreCase branch matches and the method returns
        // null.
        String type = (String) ds.get("type");
        // Type names are matched case-insensitively. An unknown type gives null, and no source is
        // added for it.
        if ("db".equalsIgnoreCase(type)) {
            // A db source is built from its sql string alone. The shared settings below still
            // apply to it.
            dataSource = new DbDataSource((String) ds.get("sql"));
        } else if ("cacheProxy".equalsIgnoreCase(type)) {
            dataSource = makeCacheProxyDataSource(ds);
        } else if ("cacheSearch".equalsIgnoreCase(type)) {
            dataSource = makeCacheProxySearchDataSource(ds);
        } else if ("PenddingRequest".equalsIgnoreCase(type)) {
            // Built from the api_ns and api_name pair plus ref_type, all read as strings.
            dataSource = new PendingRequestDataSource(new Api((String) ds.get("api_ns"), (String) ds.get("api_name")), (String) ds.get("ref_type"));
        } else if ("listMap".equalsIgnoreCase(type)) {
            // Wraps the inline data list carried in the define itself.
            dataSource = new ListMapDataSource((List) ds.get("data"), true);
        } else if ("combine".equalsIgnoreCase(type)) {
            List<String> list = (List<String>) ds.get("list");//以上类型必需已经定义完成
            dataSource = makeCombineDataSource(list);
        }  else if ("incrementCache".equalsIgnoreCase(type)) {
            // 差量数据缓存数据源
            dataSource = makeIncrementDataSource(ds);
        }
        if (dataSource == null) {
            return null;
        }
        // pagesize is read as a string and parsed, so "20" sets a page size of 20. A non-numeric
        // value throws NumberFormatException out of makeDataSource, and addDataSource does not
        // catch it.
        String ps = MapHelper.getStringValueByKey(ds, "pagesize", null);
        if (ps != null) {
            int pageSize = Integer.valueOf(ps);
            dataSource.setPageSize(pageSize);
        }
        // 根据lastPage的条件，默认是1
        int lastPageCondition = MapHelper.getIntValueByKey(ds, "lastPageCondition", DataSourceConst.kParamNameLastPageConditionLessThanPageSize);
        // Every built source gets a last-page rule, either the define's value or the default
        // constant.
        dataSource.setLastPageCondition(lastPageCondition);
        // 添加别名和动作
        Map<String, String> alias = (Map<String, String>) ds.get("alias");
        if (alias != null) {
            dataSource.setAlias(alias);
        }
        Map<String, String> actions = (Map<String, String>) ds.get("action_field");
        if (actions != null) {
            dataSource.setActionField(actions);
        }
        //设置dataSource的原定义
        dataSource.setRawDefine(ds);
        //添加js转换器的属性定义
        String js = MapHelper.getStringValueByKey(ds, "js_convertor", "");
        if (!StringUtils.isEmpty(js)) {
            dataSource.setJsConvertorFile(js);
        }
        return dataSource;
    }

    /**
     * 构建一个DataSourse,原子类型--普通的cacheProxy类型
     * 
     * @param ds 数据源原始数据
     * @return
     */
    protected IDataSource makeCacheProxyDataSource(Map<String, Object> ds) {
        //参数id 默认值
        String classId = MapHelper.getStringValueByKey(ds, "classId", "");
        //接口标识
        Map<String, Object> apiId = (Map<String, Object>) ds.get("apiId");
        // apiId must be present as a map with ns and name entries. Without it the get on apiId
        // throws NullPointerException.
        Api api = new Api((String) apiId.get("ns"), (String) apiId.get("name"));// 和classId对应的相同接口
        //js解析名称
        String jsparser = MapHelper.getStringValueByKey(ds, "js_parser", "");
        //存在js却不存在classId,构造新的classId
        if (!StringUtils.isEmpty(jsparser) && (StringUtils.isEmpty(classId))) {
            // When only js_parser is given, its value is used as the classId. For example,
            // js_parser "feed" with no classId gives classId "feed".
            classId = jsparser;
        }
        //api http对象原始资料
        String url = null;
        //api The JsObject has params and postbody params
        Object uri = ds.get("api");
        String postBody = null; //The RawString -- postbody
        Map<String, Object> params = null; //The params of just map. -- params

        Map<String, Object> uriDef;
        if (uri instanceof String) {
            url = (String) uri;
        } else {
            uriDef = (Map<String, Object>) uri;
            url = (String) (uriDef.get("url"));
            Object paramBody = uriDef.get("param");
            if (paramBody instanceof String) {
                postBody = (String) paramBody;
            } else {
                params = (Map<String, Object>) paramBody;
            }
        }

        // Config placeholders are expanded before the HttpWrapper is created. A null url, meaning
        // no api entry, reaches Pattern.matcher, which throws.
        url = formatUrl(url);
        HttpWrapper client = new HttpWrapper(url);
        try {
            // A raw post body takes precedence. When param is neither a string nor a map, or is
            // absent, no body is set.
            if (postBody != null) {
                client.setPostString(postBody);
            } else if (params != null) {
                client.addPostDictionary(params);
            }
        } catch (JSONException e) {
            // A JSON error while setting the body is only logged. The client is still used,
            // without that body.
            Logger.w(getClass(),"" + e.getMessage());
        }
        //after params set header
        Map<String, String> header = (Map<String, String>) ds.get("header");
        if (header != null) {
            client.addHeader(header);
        }
        //cacheProxy
        CacheProxy proxy;
        // mode defaults to list. Any value other than list, in any letter case, gives a detail
        // proxy.
        String mode = MapHelper.getStringValueByKey(ds, "mode", "list");

        if (mode.equalsIgnoreCase("list")) {
            proxy = CacheProxyFactory.initListRequestWithHttpWrapper(client, api, classId);
        } else {
            proxy = CacheProxyFactory.initDetailRequestWithHttpWrapper(client, api, classId);
        }
        // A classId that names no proxy gives no source.
        if (proxy == null) {
            return null;
        }
        //过期时间
        long expire = MapHelper.getLongValueByKey(ds, "expire", 0L);
        // expire defaults to 0 when the define has no expire key.
        proxy.setExpire(expire);
        //增量模式标识
        int increment = MapHelper.getIntValueByKey(ds, "increment", 0);
        // Any increment value above zero turns increment mode on. For example, 1 enables it, while
        // 0 or a negative number leaves it off.
        proxy.setIncrementMode( increment>0 );
        //request_field
        Map<String, Object> requestField = (Map<String, Object>) ds.get("request_field");
        // request_field renames the request parameters. An empty or missing entry leaves the
        // proxy's own parameter name unchanged.
        if (requestField != null) {
            String lastSeqField =  MapHelper.getStringValueByKey(requestField,"last_seq","");
            String page = MapHelper.getStringValueByKey(requestField, "page", "");
            String pageSize = MapHelper.getStringValueByKey(requestField, "page_size", "");
            String start = MapHelper.getStringValueByKey(requestField, "start", "");
            if (!StringUtils.isEmpty(lastSeqField)) {
                proxy.setApiParamNameForLastSeq(lastSeqField);
            }
            if (!StringUtils.isEmpty(page)) {
                proxy.setApiParamNameForPage(page);
            }
            if (!StringUtils.isEmpty(pageSize)) {
                proxy.setApiParamNameForPageSize(pageSize);
            }
            if (!StringUtils.isEmpty(start)) {
                proxy.setApiParamNameForStart(start);
            }
        }
        //返回数据字段
        Map<String, Object> responseField = (Map<String, Object>) ds.get("response_field");
        // response_field names the key and sort fields of the response. Empty entries are skipped
        // in the same way.
        if (responseField != null) {
            String keyField = MapHelper.getStringValueByKey(responseField, "key_field", "");
            String sortField = MapHelper.getStringValueByKey(responseField, "sort_field", "");
            if (!StringUtils.isEmpty(keyField)) {
                proxy.setKeyField(keyField);
            }
            if (!StringUtils.isEmpty(sortField)) {
                proxy.setSortField(sortField);
            }
        }
        //lastPageCondition(see CacheProxy.setLastPageCondition)
        int lastPageCondition = MapHelper.getIntValueByKey(ds, "lastPageCondition", DataSourceConst.kParamNameLastPageConditionLessThanPageSize);
        // The proxy gets the last-page rule here, and makeDataSource later sets the same value on
        // the wrapping data source.
        proxy.setLastPageCondition(lastPageCondition);
        
        return new CacheProxyDataSource(proxy);
    }

    /**
     * 构建差量数据缓存数据源
     * @param ds 数据定义
     * @return 数据源定义接口实例
     */
    protected IDataSource makeIncrementDataSource(Map<String, Object> ds) {
        IDataSource datasource = null;
        
        // Writes into the caller's define map, overriding any increment or mode given there. The
        // stored raw define therefore shows increment 1 and mode list.
        ds.put("increment", 1);
        ds.put("mode", "list");
        Map<String, Object> apiId = (Map<String, Object>) ds.get("apiId");
        // apiId is read here and again inside makeCacheProxyDataSource. Both must find ns and
        // name.
        Api api = new Api((String) apiId.get("ns"), (String) apiId.get("name"));// 和classId对应的相同接口
        
        datasource = makeCacheProxyDataSource(ds);
        if (datasource == null) {
            return null;
        }
        // The cast holds because makeCacheProxyDataSource returns either a CacheProxyDataSource or
        // null, and null was handled above.
        return new CacheProxyIncrementDataSource((CacheProxyDataSource)datasource, api);
    }

    /**
     * 构造CacheProxySearchResultDataSource数据源
     * @param ds 数据源定义Map
     * @return  数据源定义接口实例
     */
    protected IDataSource makeCacheProxySearchDataSource(Map<String, Object> ds) {
        //接口标识
        Map<String, Object> apiId = (Map<String, Object>) ds.get("apiId");
        // A search source needs only apiId, the wc keyword and member_private. It makes no
        // HttpWrapper.
        Api api = new Api((String) apiId.get("ns"), (String) apiId.get("name"));// 和classId对应的相同接口

        //搜索关键内容
        String wc = MapHelper.getStringValueByKey(ds, "wc", "");
        //是否仅仅查询查询自己信息 0:查询全部 1：私有查询
        int memberPrivate =  MapHelper.getIntValueByKey(ds, "member_private", 0);
        // Any value above zero restricts the search. For example, member_private 1 gives true and
        // 0 gives false.
        boolean memRestrict = (memberPrivate>0);
        return new CacheProxySearchResultDataSource(api, wc, memRestrict);
    }


    /**
     * 构造复合数据源
     * @param list 数据源名称List集合
     * @return 数据源定义接口实例
     */
    private IDataSource makeCombineDataSource(List<String> list) {
        //添加组合的dataSource,就是多个存在的数据源
        List<IDataSource> theDsList = new ArrayList<IDataSource>();
        // Each part is looked up in the sources already built. A name not yet added yields null,
        // and that null is placed in the list as it is.
        for(String key:list) {
            IDataSource theDs = dataSourceForName(key);
            theDsList.add(theDs);
        }
        //构造集合类型CombineDataSource
        return new CombineDataSource(theDsList);
    }
    

    protected void setDataReadyBlock(IDataLayer.VoidBlock block) {
        // The block is also replaced by each retrieveData(list, block) round.
        mDataReadyBlock = block;
    }

    @Override
    public synchronized void retrieveDataAsync(final IDataLayer.VoidBlock readyBlock) {
        // The values are copied so that the new thread walks a fixed list. mDataSourceMap must
        // already exist, or this line throws.
        final List<IDataSource> dslist = new ArrayList<IDataSource>(mDataSourceMap.values());
        // Each call starts its own thread. The round itself is synchronized on this layer, so
        // concurrent rounds run one after another.
        Thread asyncThread = new Thread() {
            @Override
            public void run() {
                retrieveData(dslist, readyBlock);
            }
            
        };
        asyncThread.start();
    }
    
    
    @Override
    public synchronized void retrieveData() {
        final List<IDataSource> dslist = new ArrayList<IDataSource>(mDataSourceMap.values());
        // With a null block, the round still tracks pending sources, but nothing is triggered when
        // they finish.
        retrieveData(dslist, null);
    }

    @Override
    public synchronized void retrieveDataAsync(final List<IDataSource> datasourceList,
            final IDataLayer.VoidBlock readyBlock) {
        // The caller's list is used directly, not copied, so it should not change while the thread
        // runs.
        Thread asyncGo = new Thread() {
            @Override
            public void run() {
                retrieveData(datasourceList, readyBlock);
            }
        };
        asyncGo.start();
    }
    
    /**
     * 加载数据源列表，全部完成后触发readyBlock
     * @param datasourceList
     * @param readyBlock
     */
    protected synchronized void retrieveData(List<IDataSource> datasourceList, final IDataLayer.VoidBlock readyBlock) {
        // Global arguments are bound to this layer before any source is asked for a page.
        DataSourceGlobalArgument.bindGlobalArgument(this);
        // Replaces any previous block. If an earlier round still has sources pending, their
        // completions also count toward this block.
        mDataReadyBlock = readyBlock; //同步通知，通知入口
        // All are pending before any is requested: a source that completes at once must not find
        // the list empty and run the ready block before the others are loaded.
        mTriggeredDataSources.addAll(datasourceList);
        for (IDataSource datasource : datasourceList) {
            // Each source loads its next page and reports back through the completion callback.
            retrieveData(datasource);
        }
    }

    /**
     * The source is already recorded as pending, so that dataReady can remove it when the
     * completion arrives.
     */
    private void retrieveData(IDataSource datasource) {
        datasource.nextPageWithCompletion(new IDataSource.IDataSourceComplete() {

            @Override
            public void completion(IDataSource ds) {
                Thread dataReady = new Thread() {
                    @Override
                    public void run() {
                        dataReady(ds);
                    }
                };
                // run() executes on the calling thread, so dataReady happens synchronously inside
                // the completion callback and takes this layer's lock there.
                dataReady.run(); // 为了防止多线程修改代充List,这里必需同步。
            }
        });
    }

    /**
     * 数据源加载完成，全部完成后触发通知
     * @param ds
     */
    private synchronized void dataReady(IDataSource ds) {
        // remove drops only the first matching entry. A source listed twice in a round needs two
        // completions before the list empties.
        mTriggeredDataSources.remove(ds);
        // For example, with three sources pending, the first two completions leave one entry. The
        // third empties the list and triggers the block once.
        if (mTriggeredDataSources.size() == 0 && mDataReadyBlock != null) {
            mDataReadyBlock.triggerBlock();
        }

    }

    public boolean isDataReady() {
        // Reports false regardless of loading state. isReady gives the count-based check instead.
        return false;
    }

    public void cancel() {
        
    }

    /**
     * 此同步方法是锁定阻塞
     * @param execBlock
     * @param readyBlock
     */
    protected void syncRetrieve(IDataLayer.VoidBlock execBlock, IDataLayer.VoidBlock readyBlock) {
        // The pending list is cleared before execBlock runs, so sources from an earlier round no
        // longer count toward the new ready block.
        setDataReadyBlock(readyBlock);
        if (mTriggeredDataSources == null) {
            mTriggeredDataSources = new ArrayList<Object>();
        } else {
            mTriggeredDataSources.clear();
        }
        // mSynclock is separate from the object monitor used by the synchronized methods. It only
        // serializes callers of syncRetrieve.
        mSynclock.lock();
        execBlock.triggerBlock();
        mSynclock.unlock();
    }

    protected void asyncRetrieve(IDataLayer.VoidBlock execBlock, IDataLayer.VoidBlock readyBlock) {
    }

    /**
     * 通过名字抓取字符串表达
     * 
     * @param field
     * @return string
     */
    @Override
    public String valueForField(String field, String datasource) { // 数据的正常寻址需要确定好指针。
        // An unknown source name returns an empty string rather than null. mDataSourceMap itself
        // must be non-null.
        IDataSource ds = mDataSourceMap.get(datasource);
        if (ds == null) {
            return "";
        }

        IDataResult dl = ds.result();
        if (dl == null) {
            Logger.e(DataLayerBase.class, datasource + ":" + field + " has no value");
            return "";
        } else {
            // The result's pointer is fixed before each read, so the field comes from the current
            // cursor position.
            dl.fixPointer();
            // This two-argument form reads the i18n string, with an empty default.
            return dl.i18nStringForField(field, "");
        }
    }

    /**
     * 通过名字抓取数据表达
     * 
     * @param field
     * @return string
     */
    @Override
    public String valueForField(String field, String datasource, String defaultValue) { // 数据的正常寻址需要确定好指针。
        IDataSource ds = mDataSourceMap.get(datasource);
        if (ds == null) {
            return defaultValue;
        }

        IDataResult dl = ds.result();
        if (dl == null) {
            Logger.e(DataLayerBase.class, datasource + ":" + field + " has no value");
            return defaultValue;
        } else {
            dl.fixPointer();
            // Unlike the two-argument form, this reads the plain string value, and the caller's
            // default covers a missing source, a missing result or a missing field.
            return dl.stringForField(field, defaultValue);
        }
    }

    /**
     * 返回字段的值，int 类型
     * 
     * @param field 字段的原始字段名
     * @param datasource 数据源名称
     * @param defaultValue 默认值
     * @return int 返回字段的值
     */
    @Override
    public int valueForFieldForInt(String field, String datasource, int defaultValue) {
        IDataSource ds = mDataSourceMap.get(datasource);
        if (ds == null) {
            return defaultValue;
        }
        IDataResult dl = ds.result();
        if (dl == null) {
            Logger.e(DataLayerBase.class, datasource + ":" + field + " has no value");
            return defaultValue;
        } else {
            dl.fixPointer();
            // The same lookup as the string readers, but the value is read as an int with the
            // caller's default.
            return dl.intForField(field, defaultValue);
        }
    }

    /**
     * 默认需要动态获取整型的值
     * 
     * @param field
     * @param datasource
     * @return
     */
    @Override
    public int valueForFieldForInt(String field, String datasource) {
        IDataSource ds = mDataSourceMap.get(datasource);
        if (ds == null) {
            return 0;
        }
        IDataResult dl = ds.result();
        if (dl == null) {
            Logger.e(DataLayerBase.class, datasource + ":" + field + " has no value");
            return 0;
        } else {
            dl.fixPointer();
            // Zero stands in for a missing source, a missing result or a missing field.
            return dl.intForField(field, 0);
        }
    }

    /**
     * 获取name 类型的值
     * 
     * @param field nm_partrentJyCaf  别名则为parentJyCaf
     * @param datasource
     * @return
     */
    @Override
    public String nameForField(String field, String datasource) {
        IDataSource ds = mDataSourceMap.get(datasource);
        if (ds == null) {
            return "";
        }
        IDataResult dl = ds.result();
        if (dl == null) {
            Logger.e(DataLayerBase.class, datasource + ":" + field + " has no value");
            return "";
        } else {
            dl.fixPointer();
            // Returns the result's name for the field. A missing source or result gives an empty
            // string.
            return dl.nameForField(field);
        }
    }

    /**
     * 通过字段索引获取包含小类ID的path集合
     * @param field  字段索引
     * @param datasource 数据源
     * @return  包含的小类的ID集合
     */
    @Override
    public List<String> pathForField(String field, String datasource) {
        List<String> result = new ArrayList<String>();
        // The value is split on the pipe character, so "12|34|56" gives ["12", "34", "56"]. An
        // unknown source yields "", and splitting that gives a list with one empty string.
        String path = valueForField(field, datasource);
        if (path == null) {
            return result;
        }
        String[] paths = path.split("\\|");
        int length;
        if ((length = paths.length) == 0) {
            return result;
        }
        for (int i = 0; i < length; i++) {
            result.add(paths[i]);
        }
        return result;
    }

    /**
     * viewForField
     * 
     * @param field
     * @param datasource
     * @return
     */
    @Override
    public View viewForField(String field, String datasource) {
        // Returns null for every field and source.
        return null;
    }
    
    /**
     * 从当前结果的移动指针位置, 当是集合数据的时候，此动作会修改结果内部指针的位置
     * 
     * @param position
     */
    @Override
    public boolean moveToPosition(int position) {
        if (mDataSourceMap == null) {
            return false;
        }
        boolean result = true;
        // Every source is moved even after one fails. The method returns true only when all moves
        // succeed.
        Iterator<Map.Entry<String, IDataSource>> ite = mDataSourceMap.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, IDataSource> entry = ite.next();
            if (!moveToPosition(entry.getValue(), position)) {
                result = false;
            }
        }
        return result;

    }

    /**
     * 从当前结果的移动指针位置,是否移动成功 when the IDataResult of datasource name assign to dataSource is a list, the
     * current IDataResult will change！
     * 
     * @param datasource
     * @param position
     */
    @Override
    public boolean moveToPosition(String datasource, int position) {
        if (mDataSourceMap == null) {
            return false;
        }
    // An unknown name gets null from the map, which the private moveToPosition turns into false.
    return moveToPosition(mDataSourceMap.get(datasource), position);
    }

    /**
     * 是否能够移动数据指针到下一个位置
     */
    @Override
    public boolean next() {
        if (mDataSourceMap == null) {
            return false;
        }
        // Every source is advanced, and the result is true only when each one could move to a next
        // row.
        boolean result = true;
        Iterator<Map.Entry<String, IDataSource>> ite = mDataSourceMap.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, IDataSource> entry = ite.next();
            if (!next(entry.getValue())) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 是否能够移动数据源数据指针到下一个位置
     */
    @Override
    public boolean next(String datasource) {
        if (mDataSourceMap == null) {
            return false;
        }
        return next(mDataSourceMap.get(datasource));
    }
    
    /**
     * 将所有DataSource的数据点，恢复到数据原始点,和next移动相反
     */
    @Override
    public boolean reset() {
        if (mDataSourceMap == null) {
            return false;
        }
        // Every source's cursor is reset, and the method returns true once the map exists,
        // whatever the sources report.
        Iterator<Map.Entry<String, IDataSource>> ite = mDataSourceMap.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, IDataSource> entry = ite.next();
            entry.getValue().reset();
        }
        return true;
       
    }

    /**
     * 将数据源的数据点，恢复到数据原始点,和next移动相反
     */
    @Override
    public boolean reset(String datasource) {
        if (mDataSourceMap == null) {
            return false;
        }
        IDataSource ds = mDataSourceMap.get(datasource);
        // The name must be present in the map: ds is dereferenced without a null check.
        ds.reset();
        return true;
    }
    /**
     * 移动指针的内部实现
     * @param ds
     * @param position
     */
    private boolean moveToPosition(IDataSource ds, int position) {
        if (ds == null) {
            return false;
        }
        // Moves the full result set, not the current-row result used by the field readers.
        IDataResult allResult = ds.allResult();
        // Only indexes from 0 to total minus one are accepted. With 5 rows, position 4 moves and
        // position 5 returns false without moving.
        if (position >= 0 && position < allResult.total()) {
            allResult.moveTo(position);
            return true;
        } else {
            return false;
        }

    }

    /**
     * 当前数据源是否能够移动指针到下一个位置,内部实现
     * @param ds
     */
    private boolean next(IDataSource ds) {
        if (ds == null) {
            return false;
        }
        IDataResult allResult = ds.allResult();
        // Delegates to the full result's own next, which decides whether a further row exists.
        return allResult.next();
    }

    @Override
    public boolean isReady() {
        // True once at least one source is registered, whether or not its data has loaded.
        if (mDataSourceMap == null || mDataSourceMap.size() <= 0) {
            return false;
        }
        return true;
    }

    @Override
    public void bindParam(String key, Object value) {
        // Wraps the single pair in a new map so it goes through the same path as applyParam.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(key, value);
        applyParam(map);
    }

    @Override
    public void applyParam(Map<String, Object> param) {

        // With no sources registered, the parameters are dropped.
        if (mDataSourceMap == null || mDataSourceMap.size() <= 0) {
            return ;
        }
        Iterator<Map.Entry<String, IDataSource>> ite = mDataSourceMap.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, IDataSource> entry = ite.next();
            // The same map instance is handed to every source, so a source that changes it affects
            // the sources after it.
            entry.getValue().applyParam(param);
        }

    }

    @Override
    public void bindData(String dataSource, Map<String, String> dataMap, String... params) {

    }
    
    /**
     * actionForField
     * 
     * @param field
     * @param datasource
     * @param controller
     */
    @Override
    public IActionInterface actionForField(String field, String datasource, Object controller) {
        // Follows the same lookup as valueForField, but returns null for a missing source or
        // result. The controller is passed through to the result.
        IDataSource ds = mDataSourceMap.get(datasource);
        if (ds == null) {
            return null;
        }
        IDataResult dl = ds.result();
        if (dl == null) {
            Logger.e(DataLayerBase.class, datasource + ":" + field + " has no value");
            return null;
        } else {
            dl.fixPointer();
            return dl.actionForField(field, controller);
        }
    }
    
    /**
     * 通过config信息格式化uri
     * 
     * @param url 通用url
     * @return url 格式化后的url
     */
    private String formatUrl(String url) {
        //格式: ${Config:Plugin.Key1.Key2}
        String regEx = "\\$\\{Config:([a-zA-Z0-9_]+)\\.([a-zA-Z0-9_\\.]+)\\}";
        // Matches placeholders of the form ${Config:Plugin.Key}, where the plugin part has no dots
        // and the key may contain them.
        Pattern p = Pattern.compile(regEx);
        Matcher matcher = p.matcher(url);
        while (matcher.find()) {
            String replaceStr = matcher.group(0);
            String pluginName = matcher.group(1);
            String configKey = matcher.group(2);
            // For example, ${Config:im.server.host} gives plugin im and key server.host. That
            // value is read from the SDK config reader with an empty default.
            String value = SdkManager.sharedManager().getConfigReader().getConfig(pluginName, configKey, "");
            // Replaces every literal occurrence of that placeholder. The matcher keeps scanning
            // the original string, so repeated placeholders are replaced on the first pass and
            // then again with the same value.
            url = url.replace(replaceStr, value);
        }
        return url;
    }
    /**
     * 根据json生成DataLayer实例
     * @param strDataLayerDefine
     * @return
     */
    @Override
    public boolean makeDataLayer(String strDataLayerDefine) {
        // Invalid JSON returns false before any source is added.
        Json2Std json2Std = new Json2Std(strDataLayerDefine);
        if (!json2Std.isValidJson()) {
            return false;
        }
        Map<String, Object> mapDefine = json2Std.getResultMap();
        return makeDataLayer(mapDefine);
    }
    
    /**
     * 通过指定的mapDefine构造具体的DataLayer实例 
     * @param mapDefine  raw map
     * @return
     */
    public boolean  makeDataLayer(Map<String, Object> mapDefine) {
        // Each top-level entry is one data source, named by its key.
        Iterator<Map.Entry<String, Object>> ite = mapDefine.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, Object> entry = ite.next();
            String name = entry.getKey();
            Object define = entry.getValue();
            Map<String, Object> dataSourceDefine;
            // The value is either a DataSourceDefine from the builder, which is unwrapped, or a
            // raw map parsed from JSON.
            if (define instanceof DataSourceDefine) {
                dataSourceDefine = ((DataSourceDefine) define).getDefine();
            } else {
                dataSourceDefine = (Map<String, Object>) define;
            }
            // Sources that cannot be built are skipped inside addDataSource. The method still
            // returns true even if none was added.
            addDataSource(name, dataSourceDefine);
        }
        return true;
    }
 
    /**
     * 根据输入流生成DataLayer的实例,实际是通过json拼串
     */
    @Override
    public boolean makeDataLayer(InputStream inputStream) {
        // Uses the same bounded read as loadFromJson. The decoded text then goes through the JSON
        // path above.
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        byte[] data = new byte[2048];
        try {
            // Same limit as DataSourceDefine.loadFromJson: the define must be shorter than 2048
            // bytes, or false is returned.
            int length = 0, read;
            while (length < data.length && (read = bis.read(data, length, data.length - length)) != -1) {
                length += read;
            }
            if (length == data.length) {
                Logger.e(DataLayerBase.class, "the allocate byte too small to read config");
                return false;
            }
            String strDataLayerDefine = new String(data, 0, length, "UTF-8");
            // The result of the string overload, including false for invalid JSON, is returned as
            // is.
            return makeDataLayer(strDataLayerDefine);
        } catch (IOException e) {
            Logger.e(DataLayerBase.class, "IOException: " + e.getMessage());
        }
        return false;
    }
    
    /**
     * 同步请求网络数据
     * 
     * @param isForce 是否强制刷新,不经过缓存访问网络
     * @return 数据源名称与结果的映射
     * @throws SdkException
     */
    @Override
    public Map<String, IDataResult> retrieveData(boolean isForce) throws SdkException {
        // Global arguments are bound before any source is queried.
        DataSourceGlobalArgument.bindGlobalArgument(this);//添加默认的dataSourceparam的参数
        Map<String, IDataResult> resultMap = new HashMap<String, IDataResult>(mDataSourceMap.size());

        Iterator<Map.Entry<String, IDataSource>> ite = mDataSourceMap.entrySet().iterator();
        while(ite.hasNext()) {
            Map.Entry<String, IDataSource> entry = ite.next();
            // Sources are queried one at a time in map order. An SdkException from one stops the
            // loop and propagates, and no map is returned.
            IDataResult result = entry.getValue().retrieveData(isForce);
            resultMap.put(entry.getKey(), result);
        }
        return resultMap;
    }

    /**
     * 同步请求网络
     * 
     * @param dsName 数组源名字
     * @param isForce 是否强制刷新,不经过缓存访问网络
     * @return 数据源结果
     * @throws SdkException
     */
    @Override
    public IDataResult retrieveData(String dsName, boolean isForce) throws SdkException {
        DataSourceGlobalArgument.bindGlobalArgument(this); //添加默认的dataSourceparam的参数
        // dsName must name a registered source, since the looked-up value is dereferenced
        // directly.
        return mDataSourceMap.get(dsName).retrieveData(isForce);
    }
    /**
     * 异步请求网络数据, 多个结果通过
     * {@link com.nd.smartcan.datalayer.interfaces.IDataLayer.IDataLayerRetrieveListener}
     * 回调通知
     * 
     * @param listener 异步获取回调函数
     * @param isForce 是否强制刷新,不经过缓存访问网络
     */
    @Override
    public void retrieveDataAsync(IDataLayer.IDataLayerRetrieveListener listener, boolean isForce){
        DataSourceGlobalArgument.bindGlobalArgument(this);//添加默认的dataSourceparam的参数
        
        // One listener is shared by all sources. It holds a copy of the source list so that
        // allDone fires once, after every source has reported done.
        BaseDataSourceRetrieveListener innerListener = new BaseDataSourceRetrieveListener(new ArrayList<IDataSource>(mDataSourceMap.values()),  listener);

        IDataSource iDataSource;

        Iterator<Map.Entry<String, IDataSource>> ite = mDataSourceMap.entrySet().iterator();
        while(ite.hasNext()) {
            Map.Entry<String, IDataSource> entry = ite.next();
            iDataSource = entry.getValue();
            // Each source gets the same shared listener. Results arrive per source through that
            // listener's callbacks.
            retrieveDataAsync(iDataSource, innerListener, isForce);
        }
    }
    
    /**
     * 异步请求指定数据源的网络数据, 结果通过
     * {@link com.nd.smartcan.datalayer.interfaces.IDataLayer.IDataLayerRetrieveListener}
     * 回调通知
     * 
     * @param dsName 数据源名称
     * @param listener 异步获取回调函数
     * @param isForce 是否强制刷新,不经过缓存访问网络
     */
    @Override
    public void retrieveDataAsyncByDsName(String dsName, IDataLayer.IDataLayerRetrieveListener listener, boolean isForce){
        // An unknown name does nothing, and the listener is never called. Unlike the all-sources
        // form, this form does not bind global arguments first.
        IDataSource iDataSource = mDataSourceMap.get(dsName);
        if (iDataSource != null) {
            BaseDataSourceRetrieveListener innerListener = new BaseDataSourceRetrieveListener(iDataSource,  listener);
            retrieveDataAsync(iDataSource, innerListener, isForce);
        }
    }
    
    
    /**
     * 异步请求网络数据, 回调接口通过
     * {@link com.nd.smartcan.datalayer.interfaces.IDataLayer.IDataLayerRetrieveListener}
     * 回调通知
     * 
     * @param ds 数据源
     * @param listener 异步获取回调函数
     * @param isForce 是否强制刷新,不经过缓存访问网络
     */
    @Override
    public void retrieveDataAsync(IDataSource ds, IDataLayer.IDataLayerRetrieveListener listener, boolean isForce) {
        IDataSource.IDataSourceRetrieveListener innerListener = new BaseDataSourceRetrieveListener(ds, listener);
        // Wraps the caller's listener with a one-source tracker, so allDone follows that source's
        // done.
        retrieveDataAsync(ds, innerListener, isForce);
    }

    private void retrieveDataAsync(IDataSource ds, IDataSource.IDataSourceRetrieveListener innerListener, boolean isForce) {
        // The source runs the request and reports through the listener it is given.
        ds.retrieveDataAsync(innerListener, isForce);
    }
    
    /**
     * Tracks the sources of one asynchronous request. It forwards each callback to the caller's
     * listener and adds allDone when the last source reports done.
     */
    private class BaseDataSourceRetrieveListener implements IDataSource.IDataSourceRetrieveListener {

        /**
         * Its own list, filled in the constructor, so removals here do not affect the layer's map
         * or the caller's list.
         */
        private ArrayList<IDataSource> mLstDataSource = new ArrayList<IDataSource>();
        private IDataLayerRetrieveListener mDataLayerRetrieveListener;
        
        public BaseDataSourceRetrieveListener(IDataSource ds, IDataLayerRetrieveListener l) {
            mLstDataSource.add(ds);
            mDataLayerRetrieveListener = l;
        }
        
        public BaseDataSourceRetrieveListener(ArrayList<IDataSource> lstDataSource, IDataLayerRetrieveListener l) {
            mLstDataSource.addAll(lstDataSource);
            mDataLayerRetrieveListener = l;
        }

        @Override
        public void onServerDataRetrieve(IDataSource ds, IDataResult result, SdkException e) {
            // Server results and errors are forwarded unchanged, with no effect on tracking.
            mDataLayerRetrieveListener.onServerDataRetrieve(ds, result, e);
        }

        @Override
        public void onCacheDataRetrieve(IDataSource ds, IDataResult result, boolean isExpire, SdkException e) {
            // Cache results are forwarded unchanged, including the expiry flag.
            mDataLayerRetrieveListener.onCacheDataRetrieve(ds, result, isExpire, e);
        }

        @Override
        public synchronized void done(IDataSource ds) {
            mDataLayerRetrieveListener.done(ds);
            mLstDataSource.remove(ds);
            if (mLstDataSource.size() == 0) {
                mDataLayerRetrieveListener.allDone();
            }
        }
        
    }

}
