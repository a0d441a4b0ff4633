/*
 * Before each test it nulls the library's static singletons by reflection, empties the static
 * interface and global-argument maps, sets the Robolectric application on SdkManager and waits for
 * the threads that this starts. After each test it waits again and shuts down every WorkerThread
 * still registered. waitFor gives tests a polling wait for work done on other threads.
 */
package com.nd.smartcan.datalayer;

import com.nd.smartcan.datalayer.cache.CacheExpireChecker;
import com.nd.smartcan.datalayer.cache.CacheProxyDb;
import com.nd.smartcan.datalayer.cache.CacheProxyInformChecker;
import com.nd.smartcan.datalayer.db.DbConfManager;
import com.nd.smartcan.datalayer.db.DbManager;
import com.nd.smartcan.datalayer.db.KeyValueMap;
import com.nd.smartcan.datalayer.manager.InterfacesManager;
import com.nd.smartcan.datalayer.manager.SdkManager;
import com.nd.smartcan.datalayer.pending.PendingRequest;
import com.nd.smartcan.datalayer.tools.MemberWrapper;
import com.nd.smartcan.datalayer.tools.NotificationCenter;
import com.nd.smartcan.datalayer.tools.WorkerThread;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;

/**
 * Starts every test as a fresh app process would: the library's singletons are cleared, then the
 * app is set on SdkManager as an app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void startApp() throws Exception {
		// Each name must be a static field of that class, or getDeclaredField throws and the test
		// fails before it starts.
		clear(SdkManager.class, "mManager");
		clear(DbManager.class, "mInstance");
		clear(DbConfManager.class, "manager");
		clear(CacheProxyDb.class, "mInstance");
		clear(CacheProxyDb.class, "mInstanceMap");
		clear(CacheExpireChecker.class, "mInstance");
		clear(CacheProxyInformChecker.class, "mInstance");
		clear(PendingRequest.class, "mDaemonInstance");
		clear(KeyValueMap.class, "mDefaultInstance");
		clear(MemberWrapper.class, "mInstance");
		clear(NotificationCenter.class, "mSelf");
		clear(InterfacesManager.class, "interfacesManager");
		// These static maps are emptied rather than nulled, so values from an earlier test do not
		// carry over.
		InterfacesManager.interfaces.clear();
		DataLayerBase.mGlobalBindArgument.clear();
		// Comes after all the clears, so setApp meets only emptied state.
		SdkManager.sharedManager().setApp(RuntimeEnvironment.getApplication());
		joinCacheCleanups();
	}

	/** Waits for the expired-cache cleanups that setApp runs on their own threads. */
	private static void joinCacheCleanups() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Inner and anonymous classes are named after their outer class, as in SdkManager$1,
			// so this prefix picks threads of SdkManager's own Thread subclasses.
			if (thread.getClass().getName().startsWith(SdkManager.class.getName())) {
				// Each join waits at most 5 s; a thread still running after that is left alone.
				thread.join(5000);
			}
		}
	}

	/** Stops the workers and cache cleanups a test left running, so none touches the next test's app. */
	@After
	public void stopWorkers() throws Exception {
		joinCacheCleanups();
		// Reads the private static registry; null means no worker was created since the last
		// reset.
		Field controller = WorkerThread.class.getDeclaredField("mControllerInstance");
		controller.setAccessible(true);
		WorkerThread registry = (WorkerThread) controller.get(null);
		if (registry != null) {
			Field threads = WorkerThread.class.getDeclaredField("mThreadMap");
			threads.setAccessible(true);
			Map<String, WorkerThread> map = (Map<String, WorkerThread>) threads.get(registry);
			if (map != null) {
				// A copy is iterated so the loop is not disturbed if the map changes during
				// shutdown.
				for (WorkerThread worker : new ArrayList<WorkerThread>(map.values())) {
					worker.shutdown();
					worker.join(5000);
				}
			}
		}
		// Nulled afterwards so the next test starts with no registry.
		controller.set(null, null);
	}

	private static void clear(Class<?> cls, String field) throws Exception {
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		// For a static field the first argument of set is ignored, so this sets the field itself
		// to null.
		f.set(null, null);
	}

	/** Polls until the condition holds, failing after ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Boolean.TRUE.equals reads a null result as false instead of failing on unboxing; the
		// check repeats every 20 ms.
		while (!Boolean.TRUE.equals(condition.call())) {
			if (System.currentTimeMillis() > end) {
				fail("condition not met within 10 s");
			}
			Thread.sleep(20);
		}
	}
}
