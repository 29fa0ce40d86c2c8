/*
 * Starts each Task as a new MyAsyncTask on the shared thread pool, so requests run in parallel.
 */
package com.solbefen.handler;

import android.os.AsyncTask;

import com.example.mmode.Task;
import com.main.utils.InfoPrinter;

public class MyHandler {

	public MyHandler() {
	}

	public static void putTask(Task task) {
		InfoPrinter.printLog(task.getURL());
		MyAsyncTask myAsync = new MyAsyncTask(task);
		myAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
	}
}
