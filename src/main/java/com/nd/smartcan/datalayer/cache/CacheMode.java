/*
 * Two modes: listCache for a record list, detailCache for one object.
 */
package com.nd.smartcan.datalayer.cache;

/**
 * 缓存模式: 列表或单一对象
 */
public enum CacheMode {
	listCache, detailCache
}
