/*
 * Checked exception that carries an integer code and an optional wrapped exception. The
 * two-argument constructor passes a null wrapped exception, so getException may return null.
 */
package com.nd.smartcan.datalayer.exception;

/**
 * SDK 异常类
 */
public class SdkException extends Exception {
    private static final long serialVersionUID = 1L;

    public int code;
    public static final int SYSTEM_CODE_SEGMENT = 100; //系统error code

    public static final int CACHE_NOT_RESULT = 20; //获取缓存结果为空
    public static final int SERVER_ERROR     = 21; //后台服务异常
    private Exception mException;

    public Exception getException(){
        return mException;
    }

    public SdkException(int nCode, String msg) {
        this(nCode, msg, null);
    }

    public SdkException(int nCode, String msg, Exception e) {
        super(msg);
        code = nCode;
        // The wrapped exception is kept in its own field and not passed to super, so getCause does
        // not return it.
        mException = e;
    }

    public int getCode() {
        return code;
    }
}
