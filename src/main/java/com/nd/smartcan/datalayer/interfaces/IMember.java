/*
 * Reports whether a member is logged in, plus their sequence and id.
 */
package com.nd.smartcan.datalayer.interfaces;

/**
 * 会员信息接口定义，用于查询会员信息
 *
 */
public interface IMember {
	boolean isLogin();
	String memberSeq();
	String getId();
}
