/*
 * Robolectric tests of the practice chat. ChatService and the chat fragments talk to a real relay
 * at the host and port given by the app.chat.host and app.chat.port system properties, and to the
 * HTTP API through api(). Each test starts with users() or history(): these register fresh
 * accounts, sign "Me" in, prepare an uncreated ChatService and connect Pat as a Partner socket
 * client. connect() or chat() then creates the service, and the tests drive the screens and check
 * what Pat receives, DBHelper rows, dialogs, toasts and notifications. close() shuts the sockets
 * and any created service after each test.
 */
package com.telvafen.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.service.ChatService;
import com.example.sql.DBHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.main.utils.Constant;
import com.main.utils.MD5Util;
import com.solbefen.chat.ChatThread;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.JobTestBase;
import com.telvafen.main.Laucher;
import com.telvafen.main.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** Practice chat through ChatService against the replacement relay; the partner is a second relay client. */
public class ChatTest extends JobTestBase {

	/** The other user: a plain text-line client of the relay. */
	static class Partner {
		final Socket so;
		final OutputStream out;
		/**
		 * The reader thread adds every line that starts with "{" here, parsed as JSON; next()
		 * drains it.
		 */
		final LinkedBlockingQueue<JsonObject> in = new LinkedBlockingQueue<>();

		Partner(String mid, String name, String topic) throws Exception {
			so = new Socket(System.getProperty("app.chat.host"), Integer.getInteger("app.chat.port"));
			out = so.getOutputStream();
			// The reader runs until the socket closes; the end of stream or the resulting
			// exception ends it silently. It is a daemon so a blocked read never keeps the JVM
			// running.
			Thread t = new Thread(() -> {
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(so.getInputStream(), StandardCharsets.UTF_8));
					for (String l; (l = r.readLine()) != null;)
						if (l.startsWith("{")) in.add(JsonParser.parseString(l).getAsJsonObject());
				} catch (Exception e) {
				}
			});
			t.setDaemon(true);
			t.start();
			// The first line is the connect login carrying mid, name, gender and topic. partner()
			// then waits until the API reports this mid online.
			send("{\"mid\":\"" + mid + "\",\"connect\":true,\"screen_name\":\"" + name + "\",\"icon_url\":\"\",\"user_gender\":\"f\",\"topicid\":\"" + topic + "\"}");
		}

		void send(String line) throws Exception {
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		/**
		 * Waits up to 10 seconds for a message that matches p. Messages that fail p are removed
		 * from the queue and lost, so a test must ask for messages in the order they arrive.
		 */
		JsonObject next(Predicate<JsonObject> p) throws Exception {
			long end = System.currentTimeMillis() + 10000;
			for (JsonObject o; System.currentTimeMillis() < end;) {
				// Idling the main looper on each pass lets work the app posted to the main thread
				// run while the test waits.
				shadowOf(Looper.getMainLooper()).idle();
				if ((o = in.poll(20, TimeUnit.MILLISECONDS)) != null && p.test(o)) return o;
			}
			throw new AssertionError("partner got nothing matching");
		}
	}

	ServiceController<ChatService> service;
	/**
	 * close() destroys the service only when this is set.
	 */
	boolean created;
	final List<Partner> partners = new ArrayList<>();
	Partner partner;
	/**
	 * chatid is random for each test instance, so chats stored by other tests never match
	 * getChats(chatid).
	 */
	String me, pat, chatid = "c-" + UUID.randomUUID();
	/** Each test's users share a topic of their own, so the relay's matching sees only them. */
	static int topics = 1000;
	/**
	 * JUnit builds a new instance for each test, so the first test gets topic "1001", the next
	 * "1002", and so on.
	 */
	final String topic = String.valueOf(++topics);

	String register(String name) throws Exception {
		// A random email keeps each registration unique. The message field is itself a JSON
		// string, so it is parsed a second time to reach mid.
		JsonObject r = JsonParser.parseString(api("m=profile&a=postregister&password=pw&topicid=" + topic + "&screenname=" + name + "&email=" + UUID.randomUUID() + "@t.org")).getAsJsonObject();
		return JsonParser.parseString(r.get("message").getAsString()).getAsJsonObject().get("mid").getAsString();
	}

	Partner partner(String mid, String name, String topic) throws Exception {
		// Tracked in partners so close() shuts its socket even when the test ends early.
		Partner p = new Partner(mid, name, topic);
		partners.add(p);
		waitFor(name + " online", () -> online(mid));
		return p;
	}

	/** Me signed in (profile as the login stores it), the service bound but not yet created, and Pat online. */
	void users() throws Exception {
		me = register("Me");
		pat = register("Pat");
		signedIn(topic, "Topic", me);
		prefs().put("5", "{\"mid\":\"" + me + "\",\"screen_name\":\"Me\",\"icon_url\":\"\",\"user_gender\":\"m\"}");
		newService();
		partner = partner(pat, "Pat", topic);
		// last_type_time is static, so it is reset here; a value left by an earlier test in the
		// same JVM would otherwise carry over.
		Field typed = ChatFragment.class.getDeclaredField("last_type_time");
		typed.setAccessible(true);
		typed.set(null, 0L);
	}

	/** A service as a fresh start finds it: built and bound, not yet created or connected. */
	void newService() throws Exception {
		service = Robolectric.buildService(ChatService.class);
		// Any bindService to ChatService in this app now returns this controller's binder, so
		// screens that bind later talk to this service instance.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), ChatService.class), service.get().onBind(null));
		// isConnectionAlive is also static; clearing it makes the new service start as not
		// connected, whatever an earlier service left behind.
		Field alive = ChatService.class.getDeclaredField("isConnectionAlive");
		alive.setAccessible(true);
		alive.set(null, false);
	}

	/** Creates the service (it connects once a mid is stored) and waits until the relay has me. */
	void connect() throws Exception {
		// Set before create() so close() still destroys the service if the wait below times out.
		created = true;
		service.create();
		waitFor("relay login", () -> online(me));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean online(String mid) {
		try {
			// Any failure of the API call counts as offline, so waitFor keeps polling instead of
			// stopping with an exception.
			return api("m=profile&a=getprofilebymid&mid=" + mid).contains("\"isonline\":1");
		} catch (Exception e) {
			return false;
		}
	}

	ChildFragmentActivity host(Class<? extends Fragment> cls, String key, String value) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ChildFragmentActivity.class).putExtra("classname", cls.getName());
		if (key != null) i.putExtra(key, value);
		// setup() takes the activity through create, start and resume, so the fragment named by
		// classname is already shown when this returns.
		return Robolectric.buildActivity(ChildFragmentActivity.class, i).setup().get();
	}

	/** A running session with Pat, opened over the setting screen the way its match answer opens it. */
	ChatFragment chat(String extra) throws Exception {
		// The chat is pushed over ChatSettingFragment, so leaving it returns to the setting
		// screen. timedSessionHintsCountdownAndLeave and timeUpEndsSessionWithoutConfirm check
		// this.
		ChatFragment f = chatOver(host(ChatSettingFragment.class, null, null), extra);
		connect();
		return f;
	}

	/** A session with Pat pushed over the host's top screen. */
	ChatFragment chatOver(ChildFragmentActivity a, String extra) {
		Bundle b = new Bundle();
		// extra is inserted before the closing brace, so it must begin with a comma. For example
		// ",\"course_id\":\"1\"" ends the object with "huati":"Food","course_id":"1"}.
		b.putString("user", "{\"chatid\":\"" + chatid + "\",\"shichang\":5,\"mid\":\"" + pat + "\",\"screen_name\":\"Pat\",\"icon_url\":\"\",\"huati\":\"Food\"" + extra + "}");
		ChatFragment f = new ChatFragment();
		f.setArguments(b);
		a.addFragmentBackstack(f, "chatfragemtnt ");
		return f;
	}

	@After
	public void close() throws Exception {
		for (Partner p : partners) p.so.close();
		if (created) service.destroy();
	}

	static <T extends Fragment> T top(android.support.v4.app.FragmentActivity a, Class<T> cls) {
		// Looks only at the fragment in R.id.frame and returns null for any other type, so waitFor
		// conditions can test the result against null.
		Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.frame);
		return cls.isInstance(f) ? cls.cast(f) : null;
	}

	static List<String> rows(ChatFragment f) {
		List<String> out = new ArrayList<>();
		// Each row view is built fresh through getView with no recycled view, and its texts are
		// appended in row order.
		for (int i = 0; i < f.mAdapter.getCount(); i++) out.addAll(texts(f.mAdapter.getView(i, null, f.listView)));
		return out;
	}

	static AlertDialog alert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void setUpPracticeAndGetMatched() throws Exception {
		users();
		ChildFragmentActivity a = null;
		JsonObject ask = null;
		// Each round asks from a fresh start, before the service has connected; the earlier
		// services stay up, as a destroyed one would reconnect and take the relay's answer.
		for (int round = 0; round < 5; round++) {
			if (round > 0) {
				newService();
			}
			a = host(ChatSettingFragment.class, null, null);
			created = true;
			service.create();
			((TextView) a.findViewById(R.id.et_huati)).setText("Travel");
			((SeekBar) a.findViewById(R.id.seek_shichang)).setProgress(50);
			a.findViewById(R.id.btn_start).performClick();
			assertEquals("匹配用户中...", ((TextView) a.findViewById(R.id.tv_tips)).getText().toString());
			// Action 17 is the invitation; every round's new service must send one to Pat.
			ask = partner.next(o -> o.get("action").getAsInt() == 17);
			assertEquals(pat, ask.get("to").getAsString());
		}
		// Only the last round's screen is kept; it is the one expected to open the chat.
		ChildFragmentActivity chat = a;
		assertEquals("Travel", ask.get("huati").getAsString());
		assertEquals(5, ask.get("shichang").getAsInt());
		// Pat answers by sending the ask back as action 19 with to and from swapped. This should
		// open the chat on my side and store the session under the ask's chatid.
		ask.addProperty("action", 19);
		ask.addProperty("to", me);
		ask.addProperty("from", pat);
		ask.addProperty("mid", pat);
		ask.addProperty("screen_name", "Pat");
		partner.send(ask.toString());
		waitFor("chat opened", () -> top(chat, ChatFragment.class) != null);
		assertEquals("和Pat练习中...", top(chat, ChatFragment.class).btn_back.getText().toString());
		JsonObject row = new DBHelper(chat).getDuilianJsonObject(pat);
		assertEquals(ask.get("chatid").getAsString(), row.get("chatid").getAsString());
		assertEquals("Travel", row.get("huati").getAsString());
	}

	@Test
	public void acceptIncomingInvitation() throws Exception {
		users();
		ChildFragmentActivity home = host(UserProfileFragment.class, null, null);
		connect();
		partner.send("{\"action\":17,\"from\":\"" + pat + "\",\"to\":\"" + me + "\",\"huati\":\"Music\",\"shichang\":3,\"chatid\":\"" + chatid + "\"}");
		waitFor("invitation", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shadowOf(alert()).getMessage().toString().startsWith("Pat 邀请你练习口语"));
		// Accepting sends action 19 from me with the same chatid and stores the session. The chat
		// then runs in the activity returned by follow(home).
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JsonObject yes = partner.next(o -> o.get("action").getAsInt() == 19);
		assertEquals(me, yes.get("from").getAsString());
		assertEquals(chatid, yes.get("chatid").getAsString());
		assertEquals(chatid, new DBHelper(home).getDuilianJsonObject(pat).get("chatid").getAsString());
		ChildFragmentActivity chat = follow(home);
		assertEquals("和Pat练习中...", top(chat, ChatFragment.class).btn_back.getText().toString());
	}

	@Test
	public void chatByText() throws Exception {
		users();
		ChatFragment f = chat("");
		f.et.setText("Hello Pat");
		f.tv_send.performClick();
		assertEquals("Hello Pat", partner.next(o -> o.has("msg")).get("msg").getAsString());
		partner.send("{\"from\":\"" + pat + "\",\"to\":\"" + me + "\",\"msg\":\"Hi there\"}");
		waitFor("reply shown", () -> rows(f).contains("Hi there"));
		assertTrue(rows(f).contains("Hello Pat"));
		List<JsonObject> stored = new DBHelper(f.getActivity()).getChats(chatid);
		// Stored chats come back in order: my message first, then Pat's reply.
		assertEquals("Hello Pat", stored.get(0).get("msg").getAsString());
		assertEquals("Hi there", stored.get(1).get("msg").getAsString());
	}

	@Test
	public void sendVoiceMessage() throws Exception {
		users();
		ChatFragment f = chat("");
		f.img_voice.performClick();
		// Tapping the voice button sends Pat action 11 before any recording exists.
		assertEquals(11, partner.next(o -> o.has("action")).get("action").getAsInt());
		View panel = f.getView().findViewById(R.id.view_record);
		assertEquals(View.VISIBLE, panel.getVisibility());
		byte[] voice = "#!AMR\n0123456789".getBytes(StandardCharsets.UTF_8);
		// Known bytes are written straight into the recording file, so the upload has content that
		// can be compared after download.
		Files.write(new File(f.mRecordUtil.getVoiceURL()).toPath(), voice);
		panel.findViewById(R.id.layout_record).performClick();
		panel.findViewById(R.id.ibtn_send).performClick();
		// Pat receives a URL, and downloading it must return exactly the bytes written above.
		String url = partner.next(o -> o.has("voice")).get("voice").getAsString();
		assertTrue(url, url.startsWith("http"));
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(java.util.Arrays.equals(voice, in.readAllBytes()));
		}
		assertTrue(new DBHelper(f.getActivity()).getChats(chatid).get(0).has("voice_duration"));
		int last = f.mAdapter.getCount() - 1;
		// An empty URL for the last row marks its upload as failed, which is expected to show the
		// error icon.
		f.updateVoiceMessageUploaded("", last);
		assertEquals(View.VISIBLE, f.mAdapter.getView(last, null, f.listView).findViewById(R.id.img_load_error_b).getVisibility());
	}

	String courseVoice() throws Exception {
		return JsonParser.parseString(api("m=course&a=getcoursedialogue&id=1")).getAsJsonObject().getAsJsonObject("extras").get("voice_special").getAsString();
	}

	@Test
	public void playReceivedVoice() throws Exception {
		users();
		String url = courseVoice();
		// Every media source reports 3000 ms, so the received row shows 3' (3000 / 1000 = 3).
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ChatFragment f = chat("");
		partner.send("{\"from\":\"" + pat + "\",\"to\":\"" + me + "\",\"voice\":\"" + url + "\",\"voice_duration\":3000}");
		// The download is cached in VOICE_CACHE_FOLDER under the MD5 of the URL. The wait ends
		// once one row is shown, nothing is playing (-1) and that file has content.
		File cached = new File(Constant.VOICE_CACHE_FOLDER, MD5Util.getMD5String(url));
		waitFor("voice downloaded", () -> f.mAdapter.getCount() == 1 && f.mAdapter.getCurrentPosition() == -1 && cached.length() > 0);
		assertTrue(rows(f).contains("3'"));
		f.mAdapter.getView(0, null, f.listView).findViewById(R.id.tv_a).performClick();
		assertTrue("played from the downloaded copy", f.recordUtil.isPlaying());
	}

	@Test
	public void timedSessionHintsCountdownAndLeave() throws Exception {
		users();
		ChatFragment f = chat("");
		// Typing alone, with no send tap, makes the fragment send action 10 with the chatid;
		// users() cleared last_type_time first.
		f.et.setText("W");
		JsonObject typing = partner.next(o -> o.has("action"));
		assertEquals(10, typing.get("action").getAsInt());
		assertEquals(chatid, typing.get("chatid").getAsString());
		partner.send("{\"from\":\"" + pat + "\",\"to\":\"" + me + "\",\"action\":11}");
		waitFor("partner hint", () -> rows(f).contains("对方录音中..."));
		// With shichang 5, the countdown on btn_ok is expected to read 04:5x soon after the chat
		// opens.
		waitFor("countdown", () -> f.btn_ok.getText().toString().startsWith("04:5"));
		ChildFragmentActivity a = (ChildFragmentActivity) f.getActivity();
		f.btn_back.performClick();
		// Confirming the leave dialog sends action 24 to Pat and returns to the setting screen.
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(24, partner.next(o -> o.has("action")).get("action").getAsInt());
		assertTrue(top(a, ChatSettingFragment.class) != null);
	}

	@Test
	public void courseDialogueBesideChat() throws Exception {
		users();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ChatFragment f = chat(",\"course_id\":\"1\"");
		// Course 1 is expected to give four dialogue lines, and the wait also requires the loading
		// dialog to be gone.
		waitFor("dialogue and audio", () -> f.list_dialogue.size() == 4 && !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(texts(f.list_course.getAdapter().getView(0, null, f.list_course)).contains("Checking in"));
		JsonObject line = f.list_dialogue.get(1);
		f.mDialogueAdapter.getView(1, null, f.list_course).findViewById(R.id.layout_container).performClick();
		assertEquals(1, f.mDialogueAdapter.getPosition());
		// Idles for the line's own span plus 300 ms. For a line with special_start 1000 and
		// special_end 4000 that is 3300 ms, after which the position must be back at -1.
		ShadowLooper.idleMainLooper(line.get("special_end").getAsInt() - line.get("special_start").getAsInt() + 300, TimeUnit.MILLISECONDS);
		assertEquals("line played to its end", -1, f.mDialogueAdapter.getPosition());
	}

	@Test
	public void pickOnlineUser() throws Exception {
		users();
		// Pat reconnects on topic "other" while Quin takes this test's topic; Pat must still
		// appear in the online list.
		partners.remove(partner);
		partner.so.close();
		partner = partner(pat, "Pat", "other");
		String quin = register("Quin");
		partner(quin, "Quin", topic);
		ChildFragmentActivity a = host(SelectOnlineUser.class, "mid", me);
		connect();
		SelectOnlineUser s = top(a, SelectOnlineUser.class);
		waitFor("online users", () -> s.mList.stream().anyMatch(o -> o.get("mid").getAsString().equals(pat)));
		int i = 0;
		while (!s.mList.get(i).get("mid").getAsString().equals(pat)) i++;
		s.mAdapter.getView(i, null, s.listview).findViewById(R.id.layout).performClick();
		waitFor("setting", () -> top(a, ChatSettingFragment.class) != null);
		top(a, ChatSettingFragment.class).et_huati.setText("Sports");
		top(a, ChatSettingFragment.class).btn_start.performClick();
		assertEquals(pat, partner.next(o -> o.get("action").getAsInt() == 17).get("to").getAsString());
	}

	/** Pat: one stored session; Quin: two. */
	String history() throws Exception {
		users();
		String quin = register("Quin");
		DBHelper h = new DBHelper(RuntimeEnvironment.getApplication());
		// Timestamps start 100 s in the past and rise by 1000 ms per row, so c-q2 is the newest
		// session.
		long t = System.currentTimeMillis() - 100000;
		String[][] s = { { pat, "Pat", "c-p1" }, { quin, "Quin", "c-q1" }, { quin, "Quin", "c-q2" } };
		for (String[] x : s) {
			// Each session gets one session row and two chats: my Hello and the partner's Bye.
			h.InsertDuilian(x[2], x[0], "{\"huati\":\"" + x[2] + "\",\"shichang\":5,\"screen_name\":\"" + x[1] + "\",\"icon_url\":\"\",\"user_gender\":\"f\"}", t += 1000);
			h.insertChat(x[2], x[0], "{\"from\":\"" + me + "\",\"to\":\"" + x[0] + "\",\"msg\":\"Hello " + x[2] + "\"}", t += 1000);
			h.insertChat(x[2], x[0], "{\"from\":\"" + x[0] + "\",\"to\":\"" + me + "\",\"msg\":\"Bye " + x[2] + "\"}", t += 1000);
		}
		return quin;
	}

	MessageListFragment openHistory(ChildFragmentActivity a) {
		a.findViewById(R.id.layout_lianxi).performClick();
		// Two entries are expected, Pat and Quin, once loading is done.
		waitFor("partners listed", () -> top(a, MessageListFragment.class) != null && top(a, MessageListFragment.class).adapter.getCount() == 2);
		return top(a, MessageListFragment.class);
	}

	static int indexOf(List<JsonObject> l, String mid) {
		int i = 0;
		while (!l.get(i).get("mid").getAsString().equals(mid)) i++;
		return i;
	}

	@Test
	public void reviewPracticeHistory() throws Exception {
		String quin = history();
		ChildFragmentActivity a = host(UserProfileFragment.class, null, null);
		MessageListFragment m = openHistory(a);
		assertTrue(m.getView().findViewById(R.id.stateBtn) == null);
		int p = indexOf(m.mList, pat);
		// Pat has one session, so the tap replays it in the same activity. Quin has two, so the
		// tap below opens a session list in a new activity.
		m.listview.performItemClick(m.adapter.getView(p, null, m.listview), p, 0);
		waitFor("replay", () -> top(a, ChatFragment.class) != null);
		ChatFragment replay = top(a, ChatFragment.class);
		assertEquals(List.of("Hello c-p1", "Bye c-p1"), rows(replay));
		// A replay hides the reply bar.
		assertEquals(View.INVISIBLE, replay.view_huifu.getVisibility());
		a.onBackPressed();
		int q = indexOf(m.mList, quin);
		m.listview.performItemClick(m.adapter.getView(q, null, m.listview), q, 0);
		ChildFragmentActivity sub = follow(a);
		SubMessageListFragment s = top(sub, SubMessageListFragment.class);
		waitFor("sessions", () -> s.adapter.getCount() == 2);
		assertEquals("和Quin练习记录", s.btn_back.getText().toString());
		// Position 0 is the newest session, c-q2.
		s.listview.performItemClick(s.adapter.getView(0, null, s.listview), 0, 0);
		waitFor("session replay", () -> top(sub, ChatFragment.class) != null);
		assertEquals(List.of("Hello c-q2", "Bye c-q2"), rows(top(sub, ChatFragment.class)));
	}

	@Test
	public void deleteAndBlockConversation() throws Exception {
		history();
		// Creates a follow relation through the API so the block can be seen removing it.
		api("m=profile&a=postfollows&status=1&owner_mid=" + pat + "&follow_mid=" + me);
		assertTrue(api("m=profile&a=getguanzhu&mid=" + me).contains(pat));
		ChildFragmentActivity a = host(UserProfileFragment.class, null, null);
		MessageListFragment m = openHistory(a);
		int p = indexOf(m.mList, pat);
		m.listview.getOnItemLongClickListener().onItemLongClick(m.listview, null, p, 0);
		// Item 1 of the long-press menu is expected to delete Pat's sessions and remove the
		// follow.
		shadowOf(alert()).clickOnItem(1);
		waitForCheck("blocked", () -> !api("m=profile&a=getguanzhu&mid=" + me).contains(pat));
		assertEquals(1, m.adapter.getCount());
		assertTrue(new DBHelper(a).getSubDuilianList(pat).isEmpty());
		// Only Quin's entry remains, with a count of 2 for his two sessions.
		assertEquals(2, new DBHelper(a).getDuilianList("").get(0).get("count").getAsInt());
	}

	@Test
	public void serviceStoresAndNotifiesWithNoScreen() throws Exception {
		String quin = history();
		new DBHelper(RuntimeEnvironment.getApplication()).InsertDuilian("c-q3", quin, "{\"screen_name\":\"Quin\"}", System.currentTimeMillis());
		connect();
		// Delivers a start command with flags 0 and start id 1, as a started service would
		// receive.
		service.startCommand(0, 1);
		partner.send("{\"from\":\"" + pat + "\",\"to\":\"" + me + "\",\"action\":10,\"chatid\":\"c-p1\"}");
		partner.send("{\"from\":\"" + pat + "\",\"to\":\"" + me + "\",\"msg\":\"Are you there?\",\"chatid\":\"c-p1\"}");
		DBHelper h = new DBHelper(RuntimeEnvironment.getApplication());
		// The two seeded chats plus Pat's new message make 3 rows for c-p1; the action 10 line is
		// not counted.
		waitFor("stored", () -> h.getChats("c-p1").size() == 3);
		assertEquals("Are you there?", h.getChats("c-p1").get(2).get("msg").getAsString());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification must carry Pat's name as title, the message as text and a content
		// intent for Laucher.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Pat", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Are you there?", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Laucher.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		service.destroy();
		created = false;
		// After pref "9" is cleared, a new service is created and destroyed at once; this part
		// only has to complete without an exception.
		prefs().put("9", "");
		newService();
		service.create().destroy();
	}

	@Test
	public void matchRefusesEmptyTopicBoundsCoinsAndKeepsSearching() throws Exception {
		users();
		// With 15 points, the coin label reads as x/15.
		prefs().put("points", "15");
		String olga = register("Olga");
		// The ask targets Olga, who has no relay client, so nothing may reach Pat.
		ChildFragmentActivity a = host(ChatSettingFragment.class, "mid", olga);
		connect();
		ChatSettingFragment s = top(a, ChatSettingFragment.class);
		s.btn_start.performClick();
		assertEquals("请填写练习话题", ShadowToast.getTextOfLatestToast());
		assertEquals("", s.tv_tips.getText().toString());
		// Two plus taps reach 10 of the 15 points; two minus taps then bring the amount back to 0.
		s.tv_jia.performClick();
		s.tv_jia.performClick();
		assertEquals("支付圈币(10/15)", s.tv_quanbi.getText().toString());
		s.tv_jian.performClick();
		s.tv_jian.performClick();
		assertEquals("0", s.et_quanbi.getText().toString());
		s.et_quanbi.setText("5");
		// Minus from 5 gives 0, never a negative amount.
		s.tv_jian.performClick();
		assertEquals("0", s.et_quanbi.getText().toString());
		s.et_quanbi.setText("");
		// From an empty field, plus gives 10, while minus leaves the field empty.
		s.tv_jia.performClick();
		assertEquals("10", s.et_quanbi.getText().toString());
		s.et_quanbi.setText("");
		s.tv_jian.performClick();
		assertEquals("", s.et_quanbi.getText().toString());
		s.et_huati.setText("Films");
		s.btn_start.performClick();
		waitFor("still searching", () -> s.tv_tips.getText().toString().equals("作死寻找中..."));
		assertTrue(partner.in.isEmpty());
	}

	@Test
	public void timeUpEndsSessionWithoutConfirm() throws Exception {
		users();
		ChatFragment f = chat("");
		Field length = ChatFragment.class.getDeclaredField("length");
		length.setAccessible(true);
		// The private length field is shrunk so time-up arrives during the wait.
		length.setInt(f, 2);
		waitFor("time up", () -> rows(f).contains("此次英语对练时间已到"));
		// Earlier dialogs are cleared so the check below sees only a dialog opened by the back
		// tap.
		ShadowDialog.reset();
		ChildFragmentActivity a = (ChildFragmentActivity) f.getActivity();
		f.btn_back.performClick();
		assertTrue(ShadowDialog.getLatestDialog() == null);
		assertTrue(top(a, ChatSettingFragment.class) != null);
	}

	@Test
	public void lostConnectionShowsTipReconnectsAndSendsQueuedText() throws Exception {
		users();
		ChatFragment f = chat("");
		f.et.setText("still there?");
		Field t = ChatService.class.getDeclaredField("mChatThread");
		t.setAccessible(true);
		((ChatThread) t.get(service.get())).endConnection();
		waitFor("tip", () -> rows(f).contains("对练云服务连接中断，点击重新连接") && !online(me));
		f.tv_send.performClick();
		// Sending while disconnected must still reach Pat once the service is back online.
		for (long end = System.currentTimeMillis() + 10000; !online(me) && System.currentTimeMillis() < end;) Thread.sleep(20);
		assertEquals("still there?", partner.next(o -> o.has("msg")).get("msg").getAsString());
		((ChatThread) t.get(service.get())).endConnection();
		// The rows are the first tip, my message and a second tip, so the new tip sits at index 2;
		// tapping it reconnects.
		waitFor("second tip", () -> f.mAdapter.getCount() == 3);
		f.mAdapter.getView(2, null, f.listView).findViewById(R.id.tv_content).performClick();
		waitFor("reconnected", () -> rows(f).contains("已连接对练云服务，继续练习吧"));
		assertTrue(online(me));
		((ChildFragmentActivity) f.getActivity()).removeChatListener();
		((ChatThread) t.get(service.get())).endConnection();
		waitFor("closed while no screen listens", () -> !online(me));
		shadowOf(Looper.getMainLooper()).idle();
		service.get().send("{\"from\":\"" + me + "\",\"to\":\"" + pat + "\",\"msg\":\"back again\",\"chatid\":\"" + chatid + "\"}");
		assertEquals("back again", partner.next(o -> o.has("msg")).get("msg").getAsString());
	}

	@Test
	public void leftSetupAndChatScreensNoLongerListen() throws Exception {
		users();
		DBHelper h = new DBHelper(RuntimeEnvironment.getApplication());
		h.InsertDuilian(chatid, pat, "{\"screen_name\":\"Pat\"}", System.currentTimeMillis());
		ActivityController<ChildFragmentActivity> c = Robolectric.buildActivity(ChildFragmentActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChildFragmentActivity.class).putExtra("classname", UserProfileFragment.class.getName())).setup();
		ChildFragmentActivity a = c.get();
		connect();
		ChatSettingFragment s = new ChatSettingFragment();
		s.setArguments(new Bundle());
		a.addFragmentBackstack(s, "chatsetting");
		shadowOf(Looper.getMainLooper()).idle();
		s.et_huati.setText("Films");
		s.btn_start.performClick();
		JsonObject ask = partner.next(o -> o.has("action") && o.get("action").getAsInt() == 17);
		// Leaving the setting screen before Pat answers means the late action 19 must open no
		// chat, and the next message is only stored.
		a.onBackPressed();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ask.addProperty("action", 19);
		ask.addProperty("to", me);
		ask.addProperty("from", pat);
		partner.send(ask.toString());
		partner.send("{\"from\":\"" + pat + "\",\"to\":\"" + me + "\",\"msg\":\"late\",\"chatid\":\"" + chatid + "\"}");
		waitFor("stored with no screen", () -> h.getChats(chatid).size() == 1);
		assertTrue(top(a, UserProfileFragment.class) != null);
		chatOver(a, "");
		shadowOf(Looper.getMainLooper()).idle();
		// After a chat screen has been opened and left, a pause and resume follow; a new message
		// must again be stored and raise a notification.
		a.onBackPressed();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		c.pause().resume();
		partner.send("{\"from\":\"" + pat + "\",\"to\":\"" + me + "\",\"msg\":\"after the chat\",\"chatid\":\"" + chatid + "\"}");
		waitFor("stored and notified", () -> h.getChats(chatid).size() == 2);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(n -> "after the chat".equals(n.extras.getString(Notification.EXTRA_TEXT))));
	}

	@Test
	public void declinedInvitationAnswers20AndOpensNothing() throws Exception {
		users();
		ChildFragmentActivity a = host(UserProfileFragment.class, null, null);
		connect();
		ShadowDialog.reset();
		partner.send("{\"action\":17,\"from\":\"" + pat + "\",\"to\":\"" + me + "\",\"huati\":\"Art\",\"shichang\":3,\"chatid\":\"" + chatid + "\"}");
		waitFor("invitation", () -> ShadowDialog.getLatestDialog() != null);
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		JsonObject no = partner.next(o -> o.has("action") && o.get("action").getAsInt() != 17);
		// Declining answers Pat with action 20, stores no session and starts no activity.
		assertEquals(20, no.get("action").getAsInt());
		assertTrue(new DBHelper(a).getSubDuilianList(pat).isEmpty());
		assertTrue(shadowOf(a).getNextStartedActivity() == null);
	}

	@Test
	public void sessionListDeletesOnlyThatSession() throws Exception {
		String quin = history();
		ChildFragmentActivity a = host(UserProfileFragment.class, null, null);
		MessageListFragment m = openHistory(a);
		int q = indexOf(m.mList, quin);
		m.listview.performItemClick(m.adapter.getView(q, null, m.listview), q, 0);
		SubMessageListFragment s = top(follow(a), SubMessageListFragment.class);
		waitFor("sessions", () -> s.adapter.getCount() == 2);
		// Records the chatid of the row being deleted, to check afterwards that it is the one
		// removed.
		String gone = s.mList.get(0).get("chatid").getAsString();
		s.listview.getOnItemLongClickListener().onItemLongClick(s.listview, null, 0, 0);
		// Item 0 deletes only that session; Quin's other session must stay in the database.
		shadowOf(alert()).clickOnItem(0);
		assertEquals(1, s.adapter.getCount());
		List<JsonObject> left = new DBHelper(a).getSubDuilianList(quin);
		assertEquals(1, left.size());
		assertTrue(!left.get(0).get("chatid").getAsString().equals(gone));
	}
}
