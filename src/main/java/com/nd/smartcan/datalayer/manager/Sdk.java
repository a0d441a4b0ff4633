package com.nd.smartcan.datalayer.manager;

/**
 * SDK模块, 由SdkManager按名称保存
 */
public class Sdk {
}
