/*
 * Tests NotificationCenter: callbacks registered under a name run in registration order on a
 * thread other than the poster's when that name is posted, and each receives the posted map;
 * remove drops every callback of the name. record() builds a callback that logs its name, the
 * map's value v, and which thread ran it.
 */
package com.nd.smartcan.datalayer.tools;

import com.nd.smartcan.datalayer.AppTestBase;
import com.nd.smartcan.datalayer.interfaces.IActionInterface;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

/** NotificationCenter register / postNotification / remove. */
public class NotificationCenterTest extends AppTestBase {

	@Test
	public void postRunsCallbacksInOrderOffCallerThreadUntilRemoved() throws Exception {
		// A copy-on-write list, since callbacks append from another thread while the test reads.
		List<String> calls = new CopyOnWriteArrayList<String>();
		NotificationCenter center = NotificationCenter.instance();
		center.register("changed", record(calls, "a"));
		center.register("changed", record(calls, "b"));
		center.postNotification("changed", Collections.<String, Object>singletonMap("v", 1L));
		waitFor(() -> calls.size() == 2);
		assertEquals(Arrays.asList("a:1:other thread", "b:1:other thread"), calls);

		// remove drops both; a callback registered afterwards is the only one a post reaches
		center.remove("changed");
		center.register("changed", record(calls, "c"));
		center.postNotification("changed", Collections.<String, Object>singletonMap("v", 2L));
		waitFor(() -> calls.size() == 3);
		assertEquals("c:2:other thread", calls.get(2));
	}

	private static IActionInterface record(final List<String> calls, final String name) {
		// The registering thread, which is also the thread that posts.
		final Thread caller = Thread.currentThread();
		return new IActionInterface() {
			public Object doAction() {
				return doAction(null);
			}

			public Object doAction(Map<String, Object> map) {
				// The entry reads like "a:1:other thread" when the callback ran off the posting
				// thread.
				calls.add(name + ":" + map.get("v") + (Thread.currentThread() == caller ? ":caller" : ":other thread"));
				return null;
			}
		};
	}
}
