/*
 * Public ns and name fields; the no-argument constructor sets both to empty strings.
 */
package com.nd.smartcan.datalayer.cache;

/**
 * 接口标识: 名称空间与名称
 */
public class Api {
	public String ns;
	public String name;

	public Api() {
		this("", "");
	}

	public Api(String ns, String name) {
		this.ns = ns;
		this.name = name;
	}
}
