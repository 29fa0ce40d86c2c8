/*
 * Owns one chat connection on a dedicated thread: the constructor builds a MINA connector with a
 * UTF-8 line codec, a heartbeat filter and a ChatMessageHandler, and run() connects, sends a login
 * line, waits for the session to close and disposes the connector. sendMsg and endConnection come
 * from other threads and share mIoSession and pending with connect() under this object's lock.
 * There is no retry; a failed lookup or connect ends run() at once.
 */
package com.solbefen.chat;

import com.google.gson.JsonObject;
import com.solbefen.handler.InitHelper;
import com.main.utils.InfoPrinter;
import com.main.utils.ParseDomainName;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class ChatThread extends Thread {

	private IoSession mIoSession;
	private ChatMessageHandler.MessageStateInterface messageStateInterface;
	private SocketConnector connector;
	private ChatMessageHandler mChatMessageHandler;
	private SocketAddress soketAddress;
	private boolean isReconnection = true;
	/**
	 * Lines given to sendMsg before a session exists; connect() writes them after the login line,
	 * then empties the list.
	 */
	private List<String> pending = new ArrayList<String>();

	public ChatThread(
			ChatMessageHandler.MessageStateInterface _stateListener,
			boolean isReconnection) {
		mChatMessageHandler = null;
		ipaddress = "";
		messageStateInterface = _stateListener;
		this.isReconnection = isReconnection;
		mChatMessageHandler = new ChatMessageHandler(messageStateInterface);
		init();
	}

	protected void init() {
		connector = new NioSocketConnector();
		// Each written String goes out as one UTF-8 line and each received line comes back as a
		// String, so a message holding a line break arrives as two.
		IoFilter filter=new ProtocolCodecFilter(new TextLineCodecFactory(Charset.forName("utf-8")));
		connector.getFilterChain().addLast("vestigge", filter);
		// ExceptionHandler here resolves to the nested class, which hides the package-level one;
		// BOTH_IDLE makes the filter send a heartbeat after 20 seconds without reads or writes.
		KeepAliveFilter heartAliveFilter = new KeepAliveFilter(new KeepAliveHandler(),IdleStatus.BOTH_IDLE, new ExceptionHandler(messageStateInterface));
        heartAliveFilter.setRequestInterval(20);   // 心跳请求间隔为20秒
        heartAliveFilter.setForwardEvent(true);
        connector.getSessionConfig().setKeepAlive(true);            // 开启TCP keepalive
        
        connector.getFilterChain().addLast("heartbeat", heartAliveFilter);
		connector.setHandler(mChatMessageHandler);
	}
	private String ipaddress = "";

	protected void connect() {
		// The address is looked up once per ChatThread; an empty result skips connecting, leaving
		// mIoSession null.
		if (ipaddress.equals("")) {
			ParseDomainName parseDomainName = new ParseDomainName(
					com.main.utils.Constant.chat_server);
			String ip = parseDomainName.getServerIp();
			ipaddress = ip;
		}
		if (!ipaddress.equals("")) {
			soketAddress = new InetSocketAddress(ipaddress, com.main.utils.Constant.chat_server_port);
			ConnectFuture future = connector.connect(soketAddress);
			future.join();
			if (future.isConnected()) {
				JsonObject object = new JsonObject();
				object.addProperty("mid", InitHelper.getInstance().getMid());
				object.addProperty("connect", Boolean.valueOf(true));
				object.addProperty("icon_url", InitHelper.getInstance()
						.getMyIcon());
				object.addProperty("screen_name", InitHelper.getInstance()
						.getScreen_Name());
				object.addProperty("user_gender", "m");
				object.addProperty("level", Integer.valueOf(5));
				object.addProperty("topicid", InitHelper.getInstance()
						.getTopicid());
				object.addProperty("xingzuo", Integer.valueOf(1));
				if (isReconnection) {
					object.addProperty("reconn", Boolean.valueOf(true));
				}
				// Assigning, writing the login and flushing under one lock keeps sendMsg from
				// slipping a line in before the login or between queued lines.
				synchronized (this) {
					mIoSession = future.getSession();
					mIoSession.write(object.toString());
					for (String msg : pending) {
						mIoSession.write(msg);
					}
					pending.clear();
				}
			} else {
				InfoPrinter.printLog("connection make failed!");
			}
		}
	}

	@Override
	public void run() {
		connect();
		IoSession session;
		synchronized (this) {
			session = mIoSession;
		}
		// The thread waits until the session closes, then releases the connector.
		if (session != null) {
			session.getCloseFuture().awaitUninterruptibly();
		}
		// Also reached when no session was made; the connector is not used again after this.
		connector.dispose();
		// No Runnable was given to Thread, so this does nothing.
		super.run();
	}

	public synchronized void sendMsg(String msg) {
		// Messages given before the session exists are written after the login object.
		if (mIoSession != null) {
			mIoSession.write(msg);
		} else {
			pending.add(msg);
		}
	}

	/**
	 * close(true) drops any unsent writes, and the close then wakes run(). Called before a session
	 * exists, it does nothing and connect() still proceeds.
	 */
	public synchronized void endConnection() {
		if (mIoSession != null) {
			mIoSession.close(true);
		}
	}

	/**
	 * Invoked when a "q" gets no "p" in time: the listener hears code 21 while the session is
	 * still open, then the close also fires sessionClosed.
	 */
	class ExceptionHandler implements KeepAliveRequestTimeoutHandler {
		ChatMessageHandler.MessageStateInterface listener;

		public ExceptionHandler(
				ChatMessageHandler.MessageStateInterface messageStateInterface) {
			listener = messageStateInterface;
		}

		public void keepAliveRequestTimedOut(KeepAliveFilter filter,
				IoSession session) throws Exception {
			if (listener != null)
				listener.SessionStateChanged(session, "session miss connection",
						ChatMessageHandler.ACTION_DISCONNECTION_MINE);
			session.close(true);
		}
	}

	/**
	 * The filter checks each incoming message with isRequest and isResponse, answers "q" with "p"
	 * and keeps both from reaching ChatMessageHandler, so a chat line exactly "q" or "p" is taken
	 * as a heartbeat and the prints fire for ordinary lines too.
	 */
	private static class KeepAliveHandler implements KeepAliveMessageFactory {

		private static final String int_req = "q";
		private static final String int_rep = "p"; 

		@Override
		public Object getRequest(IoSession session) {
			return KeepAliveHandler.int_req;
		}

		@Override
		public Object getResponse(IoSession session, Object request) {
			return KeepAliveHandler.int_rep;
		}

		@Override
		public boolean isRequest(IoSession session, Object message) {
			System.out.println("请求心跳包信息: " + message);
			return message.equals(int_req);
		}

		@Override
		public boolean isResponse(IoSession session, Object message) {
			System.out.println("反应心跳包信息: " + message);
			return message.equals(int_rep);
		}

	}

}
