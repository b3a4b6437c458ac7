/*
 * Runs tasks on one shared pool of four fixed workers fed by a priority queue. addTask removes
 * queued tasks equal to the new one, then hands the new one to the executor.
 */
package com.zallarix.weiyu.utils.async;

import java.util.Collections;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 共享任务池：数个工作线程从优先队列取任务，优先级数值大的先执行；
 * 新任务会替换队列中同flag、尚未开始的任务。
 */
public class AsyncPool {
	private static final int WORKERS = 4;
	private static final AsyncPool pool = new AsyncPool();
	private final PriorityBlockingQueue<Runnable> queue;
	private final ThreadPoolExecutor executor;

	private AsyncPool() {
		// Reverses the tasks' natural ordering, so the largest element is taken first; queued
		// tasks must therefore be mutually comparable.
		queue = new PriorityBlockingQueue<Runnable>(11, Collections.<Runnable>reverseOrder());
		executor = new ThreadPoolExecutor(WORKERS, WORKERS, 0L, TimeUnit.MILLISECONDS, queue);
	}

	public static AsyncPool getInstance() {
		return pool;
	}

	/**
	 * Only tasks still waiting can be removed; running ones continue. While fewer than four
	 * workers exist, ThreadPoolExecutor starts a worker with the task directly, so priority only
	 * orders tasks that have to wait.
	 */
	public void addTask(ExecuteTask task) {
		for (Runnable r : queue) {
			if (task.equals((ExecuteTask) r))
				queue.remove(r);
		}
		executor.execute(task);
	}
}
