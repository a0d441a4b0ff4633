/*
 * Runs a polling worker thread that repeatedly calls its IActionInterface with queued jobs or a
 * default parameter and sleeps between passes. A static registry keyed by thread name hands out
 * workers; callers configure one with setJobEntry and intervals, call startThread, and queue work
 * with notifyNewJob(param). Producers append to mWaitingJob under mJobLock, and the worker moves
 * staged jobs into mPenddingJob and drains them in order. It then waits on mWaitJob under
 * mSyncLock for the foreground or background interval or a signal, which pause, shutdown, network
 * and foreground changes send to cut the wait short.
 */
package com.nd.smartcan.datalayer.tools;

import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.interfaces.IActionInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 工作线程：使用此工作线程做异步通讯，自带休眠、唤醒策略
 * 
 */
public class WorkerThread extends Thread {
	// 线程名称
	private String name;
	// 线程是否关闭
	private boolean mShutDown = false;
	// 线程同步锁（锁1）
	final Lock mSyncLock = new ReentrantLock();
	// 线程同步锁（锁2）
	final Lock mJobLock = new ReentrantLock();
	// 线程信号量
	final Condition mWaitJob = mSyncLock.newCondition();
	
	// 需要处理的任务
	final Vector<Map<String, Object>> mPenddingJob = new Vector<Map<String, Object>>(); 
	// 等待操作的任务
	Vector<Map<String, Object>> mWaitingJob = new Vector<Map<String, Object>>();
	// 具体的工作任务：可以是上传数据，可以是取数据显示等等
	private IActionInterface mAction;
	// 上下文参数
	Map<String, Object> mContextParam;
	// 轮询间隔时间
	int mTimeInterval;
	// 默认参数
	Map<String, Object> mDefaultParam;
	// 暂停标志
	boolean mPause = false;
	// 是否需要网络
	boolean mNeedNetWork;
	// 是否需要sd卡
	boolean mNeedSdCard;
	// 无操作时间间隔--当应用置于后台时，使用此间隔做轮询
	int mTimeIntervalBackground;
	
	// map集合--保存线程名称与线程的键值对
	private Map<String, WorkerThread> mThreadMap;

	// 回调函数
	private IActionInterface mCompletionAction;
	// 完成后退出标志
	private boolean mQuitOnFinished = false;

	public WorkerThread() {

	}

	/**
	 * 设置上下文参数
	 * @param param
	 */
	public void setContextParam(Map<String, Object> param) {
		mContextParam = param;
	}
	
	/**
	 * controller单例
	 */
	private static WorkerThread mControllerInstance;	

	/**
	 * 若WorkerThread实例不存在，创建WorkerThread实例
	 * @return WorkerThread 
	 */
	private static WorkerThread getInstance() {
		if (mControllerInstance == null) {
			mControllerInstance = new WorkerThread();
		}
		return mControllerInstance;
	}

	
	/**
	 * 工厂入口
	 * @param threadName 线程名称
	 * @return WorkerThread
	 */
	public static WorkerThread workerWithName(String threadName) {
		// A blank name gets a random one, so two such calls normally get separate workers, though
		// a repeated random value returns the existing worker.
		if (StringUtils.isEmpty(threadName)) {
			// 随机的线程名称，0到10000之间
			threadName = "work_" + (int) (Math.random() * 10000);
		}
		// All workers share the registry of the lazily created controller instance, which the
		// shown code uses only for that registry.
		return getInstance().getThread(threadName);
	}

	/**
	 * 网络变化时调用，通知所有线程
	 */
	public static void networkChanged() {
		Logger.i(WorkerThread.class, "network state changed.");
		getInstance().notifyAllWorker();
	}
	
	/**
	 * app到前台时调用，通知所有的线程
	 */
	public static void appToForeground() {
		getInstance().notifyAllWorker();
	}

	/**
	 * 根据参数，返回对应线程
	 * @param threadName
	 * @return WorkerThread
	 */
	private WorkerThread getThread(String threadName) {
		if (mThreadMap == null) {
			mThreadMap = new HashMap<String, WorkerThread>();
		}
		// 操作集合，使用sync加锁
		synchronized (mThreadMap){
			WorkerThread aThread = mThreadMap.get(threadName);
			// A new worker is created but not started; the caller must call setJobEntry and then
			// startThread, because run calls mAction without a null check.
			if (aThread == null) {
				aThread = new WorkerThread();
				aThread.name = threadName;
				mThreadMap.put(threadName, aThread);
			}
			return aThread;
		}		
	}

	/**
	 * 移除某一个线程
	 * @param threadName
	 */
	private void removeThread(String threadName) {
		if (mThreadMap == null) {
			mThreadMap = new HashMap<String, WorkerThread>();
		}
		// 操作集合，使用sync加锁
		synchronized (mThreadMap){
			mThreadMap.remove(threadName);
		}
	}
	/**
	 * 通知所有工作线程
	 */
	private void notifyAllWorker() {
		if (mThreadMap == null) {
			mThreadMap = new HashMap<String, WorkerThread>();
		}
		synchronized (mThreadMap){
			Iterator<WorkerThread> it = mThreadMap.values().iterator();
			while(it.hasNext()){
				WorkerThread aThread = it.next();
				Logger.d(getClass(), "notify thread:" + aThread.name);
				aThread.notifyNewJob();
			}
		}	
	}

	/**
	 * 设置工作接口：若不设置action，将无法启动run函数
	 * @param act	工作接口
	 */
	public void setJobEntry(IActionInterface act) {
		mAction = act;
	}

	/**
	 * 设置默认参数，没有待处理的job时将其传给doAction
	 * @param param
	 */
	public void setDefaultParam(Map<String, Object> param) {
		this.mDefaultParam = param;
	}

	/**
	 * 设置轮询的时间间隔，单位秒
	 * @param sec
	 */
	public void setTimeInterval(int sec) {
		// The background interval defaults to sixty times this one unless it is already set; for
		// example, 30 seconds gives 1800 seconds in the background.
		this.mTimeInterval = sec;
		if (mTimeIntervalBackground == 0) {
			mTimeIntervalBackground = sec * 60;
		}
	}

	/**
	 * 如果程序退后台运行，需要的轮询时间间隔，单位秒
	 * @param sec
	 */
	public void setTimeIntervalBackground(int sec) {
		this.mTimeIntervalBackground = sec;
	}

	/**
	 *  如果job需要网络，将此标志置为true
	 * @param flag
	 */
	public void setNeedNetwork(boolean flag) {
		this.mNeedNetWork = flag;
	}

	/**
	 * 如果job需要sd卡，将此标志置为true
	 * @param flag
	 */
	public void setSdCard(boolean flag) {
		this.mNeedSdCard = flag;
	}

	/**
	 * 关闭当前线程
	 */
	public void shutdown() {
		// The completion action runs with null before the flag is set, the signal then wakes a
		// waiting run loop so it sees mShutDown and exits, and the name leaves the registry so a
		// later workerWithName creates a fresh worker.
		if(mCompletionAction != null) {
			mCompletionAction.doAction(null);
		}
		mShutDown = true;
		notifyNewJob();
		getInstance().removeThread(name);
	}

	/**
	 * 当前线程是否已关闭
	 * @return boolean
	 */
	public boolean isShutDown() {
		return mShutDown;
	}

	/**
	 * 暂停工作，全部挂起
	 */
	public void pauseJob() {
		mPause = true;
		notifyNewJob();
	}

	/**
	 * 恢复挂起的任务
	 */
	public void resumeJob() {
		mPause = false;
		notifyNewJob();
	}

	@Override
	public void run() {
		boolean tobeContinue = false;
		while (!mShutDown) {
			tobeContinue = false;
			// Each pass, doAction calls included, runs while holding mSyncLock, so signals sent
			// during a pass find the lock busy and are dropped; the flags that pauseJob or
			// shutdown set are read at the next check.
			mSyncLock.lock();
			// 网络环境
			if (mNeedNetWork && !SdkEnvironment.isNetworkAvailable()) {
				Logger.i(getClass(), "network not available, wait ");
				tobeContinue = true;
			}
			// sd卡环境
			if (mNeedSdCard && !SdkEnvironment.isSdcardExist()) {
				Logger.i(getClass(), "sdcard not available, wait ");
				tobeContinue = true;
			}
			//暂停
			if (mPause) {
				tobeContinue = true;
			}
			if (!tobeContinue) {
				// 取出需要处理的job
				Map<String, Object> param = getPendingJob();
				if(param == null){
					param = mDefaultParam;
				}
				Object result = null;
				// Jobs are drained one after another until the queue is empty or a pause is seen;
				// result keeps only the value from the last doAction call.
				while (param != null) {
					// 调用doAction
					result = mAction.doAction(param);
					if(mPause){
						break;
					}
					// 获取下一个 job
					param = getPendingJob();
				}
				// With quit-on-finished set, a pass whose last doAction returned null leaves the
				// worker polling; only a non-null result ends it.
				if(mQuitOnFinished && result != null) { // 执行完成并且有结果后退出线程
					Logger.d(getClass(), "quitOnFinished");
					// shutdown runs the completion action, once
					shutdown();
					// The lock is reentrant, so the notifyNewJob inside shutdown locks and
					// releases it on this thread, and this single unlock balances the lock taken
					// at the top of the pass.
					mSyncLock.unlock();
					return;
				}
			}
			// A zero background interval falls back to sixty times the foreground interval; if
			// both are zero, the wait below has no timeout.
			if(mTimeIntervalBackground == 0)
			{
				mTimeIntervalBackground = mTimeInterval * 60;
			}
				
			int sec;
			// 如果程序在前台，使用 mTimeInterval 间隔时间
			if (!SdkEnvironment.isAppOnForeground()){
				sec = mTimeIntervalBackground;
			}else{
				sec = mTimeInterval;
			}
			try {
				// An interval of 0 waits with no timeout until a signal from notifyNewJob,
				// networkChanged or appToForeground. A job queued after this pass last read the
				// queue found the lock held and sent no signal, so the loop runs again at once.
				if (!tobeContinue && !mWaitingJob.isEmpty()) {
					// that job runs on the next pass, without waiting
				} else if(sec == 0) {
					mWaitJob.await();
				} else {
					mWaitJob.await(sec, TimeUnit.SECONDS);
				}

			} catch (InterruptedException e) {
				Logger.i(getClass(), "InterruptedException");
			}
			mSyncLock.unlock();
		}
	}

	/**
	 * 唤醒工作线程
	 */
	public void notifyNewJob() {
		try {
			// tryLock waits at most 50 microseconds; if the worker holds the lock during a pass,
			// the signal is skipped instead of blocking the caller.
			if(mSyncLock.tryLock(50, TimeUnit.MICROSECONDS)){
				try {
					Logger.i(getClass(), "notify");
					mWaitJob.signal();
				} catch (Exception e) {
					Logger.i(getClass(), "InterruptedException");
				} finally {
					Logger.i(getClass(), "notifyMsg unlock");
					mSyncLock.unlock();
				}
			}	
		} catch (InterruptedException e) {
			Logger.w(getClass(), "" + e.getMessage());
		}
	}

	/**
	 * get the first job in the message queue
	 * @return
	 */
	public Map<String, Object> getPendingJob() {
		Map<String, Object> job = null;
		// Staged jobs move only once mPenddingJob is empty, and only if mJobLock is free within 50
		// microseconds; otherwise they stay staged for a later call.
		if (mPenddingJob.size() == 0) {
			try {
				if(mJobLock.tryLock(50, TimeUnit.MICROSECONDS)){
					try {
						mPenddingJob.addAll(mWaitingJob);
						mWaitingJob.clear();
					} catch (Exception e) {
						Logger.w(getClass(), "" + e.getMessage());
					} finally {
						mJobLock.unlock();
					}
				}
			} catch (Exception e2) {
				Logger.w(getClass(), "" + e2.getMessage());
			}
		}
		if (mPenddingJob.size() != 0) {
			// 取出第一个作为当前需要处理的job
			job = mPenddingJob.firstElement();
			if (job != null) {
				try {
					mPenddingJob.remove(0);
				} catch (Exception e) {
					Logger.w(getClass(), "" + e.getMessage());
				}
			}
		}
		return job;
	}

	/**
	 * 加入新的job
	 * @param obj
	 */
	public void notifyNewJob(Object obj) {
		// The object is wrapped under the key "param", so the job entry receives it as a one-entry
		// map.
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("param", obj);
		notifyNewJob(param);
	}
	
	/**
	 * 加入新的job
	 * @param param
	 */
	public void notifyNewJob(Map<String, Object> param) {
		try {
			// Jobs are staged under mJobLock, which the worker holds only while it moves them.
			mJobLock.lock();
			try {
				mWaitingJob.add(param);
			} catch (Exception e) {
				Logger.w(getClass(), "" + e.getMessage());
			} finally {
				mJobLock.unlock();
			}
			if(mSyncLock.tryLock(50, TimeUnit.MICROSECONDS)){
				try {
					Logger.i(getClass(), "notify");
					mWaitJob.signal();
				} catch (Exception e) {
					Logger.i(getClass(), "InterruptedException");
				} finally {
					Logger.i(getClass(), "notifyMsg unlock");
					mSyncLock.unlock();
				}
			}	
		} catch (InterruptedException e) {
			Logger.w(getClass(), "" + e.getMessage());
		}
	}

	/**
	 * 开启线程
	 */
	public void startThread() {
		// A thread that has already finished is not alive, and Thread.start then throws
		// IllegalThreadStateException, which is caught and logged, so a worker that has shut down
		// cannot be restarted.
		if (!this.isAlive()) {
			Logger.i(getClass(), "worker thread start");
			try {
				this.start();
			} catch (Exception e) {
				Logger.w(getClass(), "" + e.getMessage());
			}
		} else {
			Logger.i(getClass(), "worker thread already start");
		}
	}

	/**
	 * qing qiu wan cheng hou tui chu
	 * @param quitOnFinished
	 */
	public void setQuitOnFinished(boolean quitOnFinished) {
		mQuitOnFinished = quitOnFinished;
	}

	public boolean isQuitOnFinished() {
		return mQuitOnFinished;
	}

	/**
	 * shutdown runs this action with a null argument, whether it is called directly or through
	 * quit-on-finished.
	 */
	public void setCompleteAction(IActionInterface completeAction) {
		mCompletionAction = completeAction;
	}

	public IActionInterface getCompleteAction() {
		return mCompletionAction;
	}

}
