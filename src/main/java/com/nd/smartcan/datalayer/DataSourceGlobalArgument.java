/*
 * Copies the static mGlobalBindArgument values into a layer through applyParam, skipping an empty
 * map.
 */
package com.nd.smartcan.datalayer;

/**
 * 全局绑定参数, 在取数据前应用到数据层的所有数据源
 */
public class DataSourceGlobalArgument {

	public static void bindGlobalArgument(DataLayerBase dataLayer) {
		if (DataLayerBase.mGlobalBindArgument.isEmpty()) {
			return;
		}
		dataLayer.applyParam(DataLayerBase.mGlobalBindArgument);
	}
}
