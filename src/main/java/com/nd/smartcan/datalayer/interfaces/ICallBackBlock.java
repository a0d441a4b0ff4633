/*
 * Holds IVoidBlock, a callback that takes no arguments and returns nothing.
 */
package com.nd.smartcan.datalayer.interfaces;

/**
 * 回调块定义
 */
public interface ICallBackBlock {
	interface IVoidBlock {
		void triggerBlock();
	}
}
