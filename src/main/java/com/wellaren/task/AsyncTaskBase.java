/*
 * All tasks share one background thread, so a task queued later waits until every earlier
 * doInBackground has finished. Results are handed back through a Handler on the main looper.
 */
package com.wellaren.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A task with a background part: execute() runs onPreExecute(), then doInBackground() off the
 * main thread, then onPostExecute(result) on the main thread. Tasks run one after another, in the
 * order they were started.
 */
public abstract class AsyncTaskBase {
	public enum Status { PENDING, RUNNING, FINISHED }

	private static final Executor SERIAL = Executors.newSingleThreadExecutor();

	public volatile Status status = Status.PENDING;

	protected void onPreExecute() {
	}

	protected abstract Object doInBackground();

	protected void onCancelled() {
	}

	protected void onPostExecute(Object result) {
	}

	public final void execute() {
		// onPreExecute runs on the thread that calls execute.
		status = Status.RUNNING;
		onPreExecute();
		final Handler main = new Handler(Looper.getMainLooper());
		SERIAL.execute(new Runnable() {
			@Override
			public void run() {
				// If doInBackground throws, nothing is posted, so onPostExecute never runs and
				// status stays RUNNING.
				final Object result = doInBackground();
				main.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
						status = Status.FINISHED;
					}
				});
			}
		});
	}
}
