/* Stand-in for the maker's library class, written from its callers in this project. */
package com.nd.smartcan.commons.util.helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class ExecutorsHelper {
	private static final ExecutorsHelper INSTANCE = new ExecutorsHelper();

	private final AtomicInteger mCount = new AtomicInteger();
	private final ExecutorService mNetworkExecutor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "network-" + mCount.incrementAndGet());
		t.setDaemon(true);
		return t;
	});

	private ExecutorsHelper() {
	}

	public static ExecutorsHelper instance() {
		return INSTANCE;
	}

	public ExecutorService getNetworkExecutor() {
		return mNetworkExecutor;
	}
}
