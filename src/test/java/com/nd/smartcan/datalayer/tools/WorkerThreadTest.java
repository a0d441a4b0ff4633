/*
 * Tests WorkerThread: named workers are taken from a registry with workerWithName, fed jobs with
 * notifyNewJob, and run each job through the entry set before startThread. worker() installs an
 * entry that records every job in mRan and pauses the worker on the job "pause"; waitIdle waits
 * for Thread.State.WAITING. The tests cover job order and the default param, jobs posted while
 * mJobLock is held, waiting for a network, pause and resume, quitting when finished, shutdown, and
 * a finished worker leaving the registry.
 */
package com.nd.smartcan.datalayer.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nd.smartcan.datalayer.AppTestBase;
import com.nd.smartcan.datalayer.interfaces.IActionInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class WorkerThreadTest extends AppTestBase {

	/**
	 * Copy-on-write, since worker threads append while the test thread reads.
	 */
	private final List<Object> mRan = new CopyOnWriteArrayList<Object>();

	/** A worker whose job entry records each job's "param" (or the whole default map); a job "pause" pauses it. */
	private WorkerThread worker(String name, final Object result) {
		final WorkerThread worker = WorkerThread.workerWithName(name);
		worker.setJobEntry(new IActionInterface() {
			public Object doAction() {
				return doAction(null);
			}

			public Object doAction(Map<String, Object> map) {
				// A job posted with a value arrives under "param"; a wake-up without one passes
				// the default map, which is recorded whole.
				Object job = map.containsKey("param") ? map.get("param") : map;
				mRan.add(job);
				if ("pause".equals(job)) {
					worker.pauseJob();
				}
				return result;
			}
		});
		return worker;
	}

	/** Waits until the worker sleeps in its wait, where nothing else wakes it. */
	private static void waitIdle(final WorkerThread worker) throws Exception {
		// An untimed wait, unlike the timed wait PendingRequestTest expects of its worker.
		waitFor(() -> worker.getState() == Thread.State.WAITING);
	}

	@Test
	public void queuedJobsRunInOrderThenDefaultParam() throws Exception {
		WorkerThread worker = worker("upload", null);
		assertSame(worker, WorkerThread.workerWithName("upload"));
		// A name always maps to one instance, and different names to different workers.
		assertNotSame(worker, WorkerThread.workerWithName("other"));
		worker.setDefaultParam(Collections.<String, Object>singletonMap("d", 1));
		worker.notifyNewJob("a");
		worker.notifyNewJob("b");
		// Jobs queued before startThread run once it starts, in the order they were posted.
		worker.startThread();
		waitIdle(worker);
		assertEquals(List.of("a", "b"), mRan);
		// woken with no job, the default param runs
		worker.notifyNewJob();
		waitFor(() -> mRan.size() == 3);
		assertEquals(Collections.singletonMap("d", 1), mRan.get(2));
	}

	/** Another thread holds the job lock, as the worker does while it moves jobs: no job is lost or left waiting. */
	@Test
	public void jobsPostedWhileTheJobLockIsHeldStillRun() throws Exception {
		final WorkerThread worker = worker("busy", null);
		worker.setDefaultParam(Collections.<String, Object>singletonMap("d", 1));
		worker.startThread();
		waitIdle(worker);
		final CountDownLatch held = new CountDownLatch(1);
		// Holds the job lock for 200 ms from another thread while a job is posted.
		new Thread(() -> {
			worker.mJobLock.lock();
			held.countDown();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			worker.mJobLock.unlock();
		}).start();
		held.await();
		worker.notifyNewJob("a");
		waitFor(() -> mRan.contains("a"));
		// queued, but the pass it woke could not take it: it runs without another signal
		mRan.clear();
		worker.mJobLock.lock();
		// The test thread holds the lock while "b" is posted.
		worker.notifyNewJob("b");
		// Something runs while the lock is held, yet that pass cannot take "b"; after the unlock
		// "b" runs with no further notifyNewJob.
		waitFor(() -> !mRan.isEmpty());
		worker.mJobLock.unlock();
		waitFor(() -> mRan.contains("b"));
	}

	@Test
	public void waitsForNetworkAndResumesAfterPause() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		WorkerThread worker = worker("net", null);
		// With setNeedNetwork, nothing runs while there is no active network.
		worker.setNeedNetwork(true);
		worker.notifyNewJob("pause");
		worker.notifyNewJob("b");
		worker.startThread();
		waitIdle(worker);
		assertEquals(List.of(), mRan);
		shadowOf(cm).setActiveNetworkInfo(network);
		// Restoring the network and announcing it wakes the worker.
		WorkerThread.networkChanged();
		// the job "pause" pauses the worker: the rest stays queued until resumeJob
		waitFor(() -> mRan.size() == 1);
		waitIdle(worker);
		assertEquals(List.of("pause"), mRan);
		// resumeJob lets the job still queued behind the pause run.
		worker.resumeJob();
		waitFor(() -> mRan.size() == 2);
		assertEquals("b", mRan.get(1));
	}

	@Test
	public void quitsOnFinishedAndShutdownLeavesRegistry() throws Exception {
		WorkerThread worker = worker("once", "done");
		// Once the queue is empty the thread ends, and the complete action runs after the last
		// job.
		worker.setQuitOnFinished(true);
		worker.setCompleteAction(new IActionInterface() {
			public Object doAction() {
				return doAction(null);
			}

			public Object doAction(Map<String, Object> map) {
				mRan.add("completed");
				return null;
			}
		});
		worker.notifyNewJob("a");
		worker.startThread();
		worker.join(10000);
		assertEquals(List.of("a", "completed"), mRan);
		// A finished worker leaves the registry, so the same name gives a new instance.
		assertNotSame(worker, WorkerThread.workerWithName("once"));

		WorkerThread idle = worker("idle", null);
		idle.startThread();
		waitIdle(idle);
		// shutdown ends a worker that is idle in its wait and takes it out of the registry.
		idle.shutdown();
		idle.join(10000);
		assertEquals(Thread.State.TERMINATED, idle.getState());
		assertNotSame(idle, WorkerThread.workerWithName("idle"));
	}
}
