/*
 * Each doAction builds a fresh Message, so no result message is shared between calls, and passes
 * it to the callback together with the context Message fixed at construction; the callback's
 * return value is returned as is.
 */
package com.nd.smartcan.datalayer.tools;

import android.os.Message;

import com.nd.smartcan.datalayer.interfaces.IActionInterface;
import com.nd.smartcan.datalayer.interfaces.ICallbackable;

import java.util.Map;

/**
 * 把IActionInterface调用转给ICallbackable, 参数放在callResult.obj中
 */
public class ActionCallBack implements IActionInterface {
	private ICallbackable mCallback;
	private Message mCallContext;

	public ActionCallBack(ICallbackable callback, Message callContext) {
		mCallback = callback;
		mCallContext = callContext;
	}

	@Override
	public Object doAction() {
		// The no-argument form leaves callResult.obj null.
		return doAction(null);
	}

	@Override
	public Object doAction(Map<String, Object> map) {
		Message callResult = new Message();
		callResult.obj = map;
		return mCallback.handleCallBack(mCallContext, callResult);
	}
}
