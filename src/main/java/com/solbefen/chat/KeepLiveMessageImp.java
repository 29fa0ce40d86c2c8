/*
 * Defines the "q" request and "p" answer heartbeat strings for HeartBreakFilter, matching
 * ChatThread's nested KeepAliveHandler, and logs each call with the peer address or the time and
 * the session's "mid" attribute.
 */
package com.solbefen.chat;

import java.sql.Date;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;

/**
 * 心跳包消息工厂, 请求为"q", 应答为"p"
 * 
 */
class KeepLiveMessageImp implements KeepAliveMessageFactory {

	private final static String int_req = "q";
	private final static String int_rep = "p";

	@Override
	public Object getRequest(IoSession session) {
		System.out.println("getRequest:" + session.getRemoteAddress());
		return int_req;
	}

	@Override
	public Object getResponse(IoSession session, Object request) {
		System.out.println("getResponse:" + session.getRemoteAddress());
		return int_rep;
	}

	@Override
	public boolean isRequest(IoSession session, Object obj) {
		// The filter calls this on every incoming message, chat lines included, so this log is
		// frequent; an unset "mid" prints as null.
		System.out.println("isRequest:"
				+ new Date(System.currentTimeMillis()).toGMTString() + ":"
				+ session.getAttribute("mid"));
		return obj.equals(int_req);
	}

	@Override
	public boolean isResponse(IoSession session, Object obj) {
		System.out.println("isResponse:"
				+ new Date(System.currentTimeMillis()).toGMTString() + ":"
				+ session.getAttribute("mid"));
		return obj.equals(int_rep);
	}

}
