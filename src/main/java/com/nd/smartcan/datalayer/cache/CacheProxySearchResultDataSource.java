package com.nd.smartcan.datalayer.cache;

import com.nd.smartcan.datalayer.PagedDataSource;
import com.nd.smartcan.datalayer.db.DbDataSource;
import com.nd.smartcan.datalayer.interfaces.IDataResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 缓存搜索数据源
 * 
 * Pages over the rows already cached for an api that match a condition. No request is sent.
 */
public class CacheProxySearchResultDataSource extends PagedDataSource {
	/** 缓存接口 **/
	private Api mApi;
	/** 查询条件，可含${name}参数 **/
	private String mWc;
	/** 是否仅查询当前用户及公共的记录 **/
	private boolean mMemberRestrict;

	public CacheProxySearchResultDataSource(Api api, String wc, boolean memberRestrict) {
		mApi = api;
		mWc = wc;
		mMemberRestrict = memberRestrict;
	}

	/**
	 * ${name} placeholders in the condition are filled from the bound params, as a db source
	 * fills its SQL.
	 */
	@Override
	protected IDataResult readPage(int page, boolean forceRequest) {
		List<String> args = new ArrayList<String>();
		String wc = DbDataSource.replaceArgument(mBindParam, mWc, args);
		CacheProxyResult cpResult = CacheProxyResult.listResultWithCondition(wc, mApi,
				mMemberRestrict, page, mPageSize, null, args.toArray(new String[0]));
		IDataResult result = cpResult.makeDataResultFromList();
		result.setTotal(cpResult.totalRows());
		return result;
	}
}
