package com.solbefen.handler;

/**
 * callback for the result of a task
 */
public interface InterfaceHandler {
	public void handMsg(Object... objs);
}
