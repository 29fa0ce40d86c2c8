/*
 * Bundles the heartbeat settings into one filter: after 30 seconds with no reads or writes it
 * sends a request, and 20 seconds without an answer hands the session to the package
 * ExceptionHandler.
 */
package com.solbefen.chat;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;

public class HeartBreakFilter extends KeepAliveFilter {
	private static final int INTERVAL = 30;
	private static final int TIMEOUT = 20;
	public ChatMessageHandler.MessageStateInterface messageStateInterface;

	public HeartBreakFilter(KeepAliveMessageFactory messageFactory,
			ChatMessageHandler.MessageStateInterface listener) {
		super(messageFactory, IdleStatus.BOTH_IDLE, new ExceptionHandler(
				listener), INTERVAL, TIMEOUT);
	}

	public HeartBreakFilter(ChatMessageHandler.MessageStateInterface listener) {
		super(new KeepLiveMessageImp(), IdleStatus.BOTH_IDLE,
				new ExceptionHandler(listener), INTERVAL, TIMEOUT);
		// Idle events stop here instead of reaching ChatMessageHandler.sessionIdle.
		this.setForwardEvent(false);
		messageStateInterface = listener;
	}

}
