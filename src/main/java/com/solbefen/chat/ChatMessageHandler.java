/*
 * Passes each MINA session event to one optional MessageStateInterface listener as a state code
 * from 1 to 7 plus a text: the message text on receive and send, the idle status, the exception
 * message, or fixed strings for create and open. Only the close path builds a payload, a JSON
 * object with action 21, ACTION_DISCONNECTION_MINE; the other ACTION codes are left to callers.
 * The static isConnectionAlive flag turns true on create or open and false on close, for all
 * instances at once.
 */
package com.solbefen.chat;

import com.google.gson.JsonObject;
import com.main.utils.InfoPrinter;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class ChatMessageHandler extends IoHandlerAdapter {

	/**
	 * One value for every handler instance, so with two live connections it reflects whichever
	 * session changed last.
	 */
	public static boolean isConnectionAlive = false;

	// Session State
	public static final int SESSION_STATE_CREATED = 1;
	public static final int SESSION_STATE_OPENED = 2;
	public static final int SESSION_STATE_MESSAGERECEIVED = 3;
	public static final int SESSION_STATE_MESSAGESENT = 4;
	public static final int SESSION_STATE_DISCONNECTED = 5;
	public static final int SESSION_STATE_EXCEPTION = 6;
	public static final int SESSION_STATE_IDEL = 7;

	// Action Info
	public static final int ACTION_TYPE_TEXT = 10;
	public static final int ACTION_RECORDING = 11;
	public static final int ACTION_LISTENTING_RECORDING = 12;
	public static final int ACTION_LISTENTING_MESSAGE = 13;
	public static final int ACTION_RE_RECORDING = 14;
	public static final int ACTION_THINKING = 15;
	public static final int ACTION_MSG_SENDING = 16;

	public static final int ACTION_MATCH = 17;

	public static final int ACTION_REMATCH = 18;
	public static final int ACTION_ACCEPT_MATCH = 19;
	public static final int ACTION_DECLINE_MATCH = 20;
	public static final int ACTION_DISCONNECTION_MINE = 21;
	public static final int ACTION_DISCONNECTION_OTHER = 22;

	public static final int ACTION_FEEDBACK_SERVER = 23;

	public static final int ACTION_JIESHUDUILIAN_NORMAL = 24;
	public static final int ACTION_JIESHUDUILIAN_ERROR = 24;
	public static final int ACTION_TIME_END = 25;
	public static final int ACTION_RECONNECTION = 26;

	/**
	 * The listener may be null; each callback checks it, and addMessageStateInterface can set it
	 * later.
	 */
	public ChatMessageHandler(MessageStateInterface _stateInterface) {
		stateInterface = _stateInterface;
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		// Passes only getMessage(), which can be null for some throwables; this method does not
		// close the session.
		if (stateInterface != null) {
			stateInterface.SessionStateChanged(session, cause.getMessage(),
					SESSION_STATE_EXCEPTION);
		}
	}

	@Override
	public void inputClosed(IoSession session) throws Exception {
	}

	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		if (stateInterface != null) {
			// With ChatThread's text-line codec, message is one received line as a String, so
			// toString() yields the line itself.
			stateInterface.SessionStateChanged(session, message.toString(),
					SESSION_STATE_MESSAGERECEIVED);
		}
		super.messageReceived(session, message);
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		if (stateInterface != null) {
			stateInterface.SessionStateChanged(session, message.toString(),
					SESSION_STATE_MESSAGESENT);
		} else {
			InfoPrinter.printLog("listener is null");
		}
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		isConnectionAlive = false;
		// Any close, whether by endConnection, a heartbeat timeout or the server, reports the same
		// payload {"action":21} with state 5, so the cause is not visible here.
		if (stateInterface != null) {
			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("action", ACTION_DISCONNECTION_MINE);

			stateInterface.SessionStateChanged(session, jsonObject.toString(),
					SESSION_STATE_DISCONNECTED);
		} else {
			InfoPrinter.printLog("listener is null");
		}
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		isConnectionAlive = true;
		if (stateInterface != null) {

			stateInterface.SessionStateChanged(session, "sessioncreate",
					SESSION_STATE_CREATED);
		} else {
			InfoPrinter.printLog("listener is null");
		}

	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		if (stateInterface != null) {
			stateInterface.SessionStateChanged(session, status.toString(),
					SESSION_STATE_IDEL);
		}
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		isConnectionAlive = true;
		if (stateInterface != null) {
			stateInterface.SessionStateChanged(session, "",
					SESSION_STATE_OPENED);
		}

	}

	/**
	 * state carries a SESSION_STATE code, but the heartbeat timeout handlers put
	 * ACTION_DISCONNECTION_MINE (21) in it, so implementations see values outside 1–7.
	 */
	public interface MessageStateInterface {
		public void SessionStateChanged(IoSession session, String content,
				int state);
	}

	private MessageStateInterface stateInterface;

	public void addMessageStateInterface(MessageStateInterface stateInterface) {
		this.stateInterface = stateInterface;
	}

}
