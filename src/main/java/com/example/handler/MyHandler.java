/*
 * Every Task runs on a new MyAsyncTask, since an AsyncTask executes only once.
 */
package com.example.handler;

import com.example.mmode.Task;
import com.main.utils.InfoPrinter;

public class MyHandler {

	public static void putTask(Task task) {
		InfoPrinter.printLog(task.getURL());
		MyAsyncTask myAsync = new MyAsyncTask(task);
		myAsync.execute(task);
	}

}
