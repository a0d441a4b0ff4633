package com.nd.smartcan.datalayer.interfaces;

import android.os.Message;

/**
 * Callback target; callResult.obj carries the data of the call.
 */
public interface ICallbackable {
	Object handleCallBack(Message callContext, Message callResult);
}
