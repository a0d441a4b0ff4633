/*
 * Holds the string names and int codes for data source definitions. The first group names each
 * kind of source, from db and listMap to combine and cacheSearch. The next groups give parameter
 * keys for paging, SQL text, the JS converter, alias and action fields. The last group gives the
 * keys of a cacheProxy definition: API identity, expiry, list or detail mode, response fields,
 * request url, post data, headers and JS parser. Two int constants, 1 and 0, are the codes for the
 * last-page condition. Everything is public static final, so it is only read and never changed.
 */
package com.nd.smartcan.datalayer;

/**
 * 数据源常量定义
 * @brief DataSourceConst
 *
 */
public class DataSourceConst {
	/** 数据库数据源 **/
	public static final String kTypeDb = "db";
	/** 列表map数据源 **/
	public static final String kTypeList = "listMap";
	/** 等待资源返回的数据源 **/
	public static final String kTypePendingRequest = "PenddingRequest";
	/** 缓存代理代理 **/
	public static final String kTypeCacheProxy = "cacheProxy";
	/** 实时缓存 **/
	public static final String kTypeIncrementCache = "incrementCache";
	/** 组合数据源
	 * 本数据源主要用于处理多个数据源配置在一起,数据分页时处理的循环取数功能,作为总的数据源使用. */
	public static final String kTypeCombine = "combine";
	/** 缓存查询数据源 **/
	public static final String kTypeCacheSearch = "cacheSearch";
	
	// 抓取数据页面大小参数
	/** 页容量参数名 **/
	public static final String kParamNamePageSize = "pagesize";
	/**最后一页关键字**/
	public static final String kParamNameLastPageCondition = "lastPageCondition";
	/**当最后一页关键字**/
	public static final int kParamNameLastPageConditionLessThanPageSize = 1;
	/**非最后一页关键字**/
	public static final int kParamNameLastPageConditionZero = 0;
	
	public static final String kDbParamNameSql = "sql";
	/** js转换器 **/
	public static final String kParamNameJsConvertor = "js_convertor";
	/** 别名 **/
	public static final String kParamNameAlias = "alias";
	/** 操作 **/
	public static final String kParamNameActionField = "action_field";

	/** api集编号 **/
	public static final String kCacheProxyParamNameApiId = "apiId";
	/** api名称空间 **/
	public static final String kCacheProxyParamNameApiIdNameSpace = "ns";
	/** api名称 **/
	public static final String kCacheProxyParamNameApiIdName = "name";
	/** 认证信息 **/
	public static final String kCacheProxyParamNameClassId = "classId";
	/** 缓存过期参数 **/
	public static final String kCacheProxyParamNameExpire = "expire";
	/** 请求模式参数名 **/
	public static final String kCacheProxyParamNameMode = "mode";
	/** List模式 **/
	public static final String kCacheProxyParamNameModeList = "list";
	/** 单一对象模式 **/
	public static final String kCacheProxyParamNameModeDetail = "detail";
	/** 返回数据字段 **/
	public static final String kCacheProxyParamNameResponseField = "response_field";
	/** key字段 **/
	public static final String kCacheProxyParamNameResponseFieldKey = "key_field";
	/** 排序字段 **/
	public static final String kCacheProxyParamNameResponseFieldSort = "sort_field";
	/** api请求数据配置 **/
	public static final String kCacheProxyParamNameApi = "api";
	/** api请求url配置 **/
	public static final String kCacheProxyParamNameApiUrl = "url";
	/** api请求post数据 **/
	public static final String kCacheProxyParamNameApiPost = "param";
	/** api请求数据头 **/
	public static final String kCacheProxyParamNameApiHeader = "header";
	/** js解析器(国际化用) **/
	public static final String kCacheProxyParamNameJsParser = "js_parser";

}
