/*
 * Reacts to a missing heartbeat answer on HeartBreakFilter sessions: it prints the GMT time,
 * closes the session at once without flushing writes, and only then reports "connection lost" with
 * code 21, so the listener gets a session that is already closing.
 */
package com.solbefen.chat;

import java.sql.Date;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;

/**
 * 服务器连接超时监听handler
 * 
 */
class ExceptionHandler implements KeepAliveRequestTimeoutHandler {
	private ChatMessageHandler.MessageStateInterface messageStateInterface;

	public ExceptionHandler(ChatMessageHandler.MessageStateInterface listener) {
		messageStateInterface = listener;
	}

	@Override
	public void keepAliveRequestTimedOut(KeepAliveFilter filter,
			IoSession session) throws Exception {

		System.out.println("Connection lost, session will be closed:"
				+ new Date(System.currentTimeMillis()).toGMTString());
		session.close(true);
		if (messageStateInterface != null) {
			messageStateInterface.SessionStateChanged(session,
					"connection lost",
					ChatMessageHandler.ACTION_DISCONNECTION_MINE);
		}

	}
}
