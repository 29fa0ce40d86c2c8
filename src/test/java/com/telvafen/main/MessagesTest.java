/*
 * Robolectric tests for the message features. They run against a live server whose base URL comes
 * from the app.baseurl system property. Helpers create users, posts, comments and voice messages
 * over HTTP. xg and baidu then send broadcasts to the app's own package to stand in for push
 * deliveries. Each test checks the screens, notification id 1, the pushmsg and
 * com_example_mmode_Msg tables, or the server's answers. Before each test, the static callback
 * registries of both push receivers are emptied.
 */
package com.telvafen.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.example.mmode.Msg;
import com.example.mmode.Profile;
import com.example.push_sns.XgpushReceiver;
import com.example.sql.DBHelper;
import com.main.utils.Constant;
import com.main.utils.MD5Util;
import com.main.utils.RecordUtil;
import com.solbefen.handler.HttpManager;
import com.telvafen.fragments.HelianListFragment;
import com.telvafen.fragments.PostDetailFragment;
import com.telvafen.fragments.ShowProfileFragment;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Message centre, badge, push receivers, voice conversation, recipient choice, conversation lists. */
public class MessagesTest extends JobTestBase {

	/**
	 * Incremented by every user call and appended after the nanoTime, so two mids made within the
	 * same nanosecond still differ.
	 */
	static int n;

	/** Conversation screens of earlier tests stay registered with the push receivers. */
	@Before
	public void noListeners() throws Exception {
		MyReceiver.callbacks.clear();
		// XgpushReceiver's registry is read by reflection on its static field callbacks. get(null)
		// works because the field is static, and the value is cast to Map so it can be cleared.
		java.lang.reflect.Field f = XgpushReceiver.class.getDeclaredField("callbacks");
		f.setAccessible(true);
		((java.util.Map<?, ?>) f.get(null)).clear();
	}

	/** A user on the replacement server; returns its mid. */
	protected static String user(String name) {
		// Example: nanoTime 123 and n 0 give t13 followed by 1230. The same mid also forms the
		// e-mail local part, so the registration e-mail is unique too.
		String mid = "t13" + System.nanoTime() + (n++);
		// The server's reply to the registration is discarded, and the caller gets back only the
		// locally built mid.
		post("m=profile&a=postregister", "email", mid + "@x.example", "password", "pw", "screenname", name, "gender", "f", "topicid", "2", "mid", mid);
		return mid;
	}

	static String post(String ma, String... kv) {
		HashMap<String, Object> p = new HashMap<String, Object>();
		// kv is read as alternating key and value. An odd count makes kv[i + 1] throw
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < kv.length; i += 2) {
			p.put(kv[i], kv[i + 1]);
		}
		// The query such as m=profile&a=postregister is appended directly to the base URL, so the
		// property must end where a query string can start.
		return HttpManager.postData(p, System.getProperty("app.baseurl") + ma);
	}

	/** Me with a post that `other` comments on; returns the post id. */
	String commentedPost(String me, String other) throws Exception {
		// The post is added to circle 175 under topic 2.
		post("m=quanzi&a=addpost", "mid", me, "quanid", "175", "title", "My post", "text", "hello", "topicid", "2");
		// The regex keeps only the first id of the JSON array: [{"id":42,"title":...}] becomes 42.
		// A reply that does not start that way is returned whole, because replaceAll then has
		// nothing to replace.
		String id = api("m=quanzi&a=wodetiezi&mid=" + me).replaceAll("(?s)^\\[\\{\"id\":(\\d+).*", "$1");
		// Posting the comment through addcommentswithpush is what creates the push message the
		// centre and badge later show.
		post("m=quanzi&a=addcommentswithpush", "mid", other, "postid", id, "extras", "{\"text\":\"nice one\"}");
		return id;
	}

	@Test
	public void messageCentreListsRepliesAndOpensThePost() throws Exception {
		String me = user("Me"), other = user("Bob");
		String postid = commentedPost(me, other);
		signedIn("2", "Topic", me);
		PushMessageActivity a = Robolectric.buildActivity(PushMessageActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.listview_dialog);
		// More than one adapter entry is required before the row texts are read.
		waitFor("message listed", () -> list.getAdapter().getCount() > 1);
		assertTrue(texts(list).containsAll(List.of("Bob" + a.getString(R.string.pingluntiezi), "My post", "nice one")));
		// Opening the centre has to leave the server's unread count for me at zero.
		assertEquals("{\"counts\":0}", api("m=other&a=getpushmsgcount&mid=" + me));
		// Exactly one pushmsg row is stored locally for me.
		assertEquals(1, new DBHelper(a).rawQueryList("select * from pushmsg where mid = ?", new String[] { me }).size());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent next = nextStarted(a);
		// Clicking the first row opens the detail screen via ChildFragmentActivity's classname
		// extra, carrying the id returned by commentedPost.
		assertEquals(PostDetailFragment.class.getName(), next.getStringExtra("classname"));
		assertEquals(postid, next.getStringExtra("postid"));
	}

	static NotificationManager nm() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Reads EXTRA_TEXT of the notification posted under this id, or null when none is posted. A
	 * posted notification without text yields the string "null", because String.valueOf is
	 * applied.
	 */
	static String shown(int id) {
		Notification x = shadowOf(nm()).getNotification(id);
		return x == null ? null : String.valueOf(x.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void homeBadgeAndSummaryNotification() throws Exception {
		String me = user("Me"), other = user("Bob");
		commentedPost(me, other);
		signedIn("2", "Topic", me);
		bindChat();
		HomePage h = Robolectric.buildActivity(HomePage.class).setup().get();
		ImageButton badge = (ImageButton) h.findViewById(R.id.ibtn_message);
		// The drawable is identified by the resource id Robolectric recorded when creating it,
		// since Drawable equality cannot be compared directly.
		waitFor("badge lit", () -> shadowOf(badge.getDrawable()).getCreatedFromResId() == R.drawable.ic_message_highlight);
		// The summary is posted under id 1 and reads commenter:comment text.
		waitFor("summary shown", () -> shown(1) != null);
		assertEquals("Bob:nice one", shown(1));
		badge.performClick();
		assertEquals(PushMessageActivity.class.getName(), nextStarted(h).getComponent().getClassName());
		// Clicking the badge also resets it to the plain icon.
		assertEquals(R.drawable.ic_message, shadowOf(badge.getDrawable()).getCreatedFromResId());
	}

	/** A voice message from `from` to `to`, as the conversation screen posts it. */
	static void msg(String from, String to, String session) {
		// The Msg carries a fresh id from nanoTime, the bytes of a short literal as voice data
		// named v.amr, topic ids "2,1", the current time in milliseconds, 1200, and then session,
		// receiver and sender.
		HttpManager.postObject(System.getProperty("app.baseurl") + "m=msg&a=postmsg", new Msg("m" + System.nanoTime(), "", "",
				0, "hometown", "RIFFvoice".getBytes(), "v.amr", 0, "2,1", String.valueOf(System.currentTimeMillis()), 1200, session, to, from));
	}

	static void xg(String content, String custom) {
		// setPackage restricts the broadcast to this app's receivers. custom_content may be null,
		// which pushRoutingRules uses for plain notifications.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(XGPushManager.ACTION_PUSH_MESSAGE)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("title", "News").putExtra("content", content).putExtra("custom_content", custom));
	}

	@Test
	public void xgPushOfAChatMessageStoresItAndNotifies() throws Exception {
		String me = user("Me"), other = user("Bob");
		msg(other, me, "s" + me);
		signedIn("2", "Topic", me);
		xg("tomid" + me, null);
		waitFor("chat notification", () -> shown(1) != null);
		// The chat notification text is the xinduihua string followed by a fixed suffix.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.xinduihua) + "的新消息", shown(1));
		// The PendingIntent's saved intent shows which screen the notification opens.
		Intent open = shadowOf(shadowOf(nm()).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(PushMessageActivity.class.getName(), open.getComponent().getClassName());
		HashMap<String, String> row = stored(other).get(0);
		// Receiving the push stores the server message locally with status "1", and its voiceurl
		// names a downloaded, non-empty file.
		assertEquals("1", row.get("status"));
		assertTrue(new File(row.get("voiceurl")).length() > 0);
	}

	static List<HashMap<String, String>> stored(String from) {
		// A new DBHelper is made on each call; rows come back as column-name to string maps.
		return new DBHelper(RuntimeEnvironment.getApplication()).rawQueryList("select * from com_example_mmode_Msg where frommid = ?", new String[] { from });
	}

	@Test
	public void conversationListOpensTheVoiceConversation() throws Exception {
		String me = user("Me"), other = user("Bob");
		msg(other, me, "s" + me);
		signedIn("2", "Topic", me);
		bindChat();
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ChildFragmentActivity.class).putExtra("classname", HelianListFragment.class.getName());
		ChildFragmentActivity c = Robolectric.buildActivity(ChildFragmentActivity.class, start).setup().get();
		ListView list = (ListView) c.findViewById(R.id.listview);
		// The list must fill from the server before the sender's name and the sub-topic title can
		// be checked.
		waitFor("conversations listed", () -> list.getAdapter().getCount() > 0);
		assertTrue(texts(list).containsAll(List.of("Bob", "Describe your hometown")));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Checked right after the click, without waiting: opening the conversation has already set
		// the stored message to status "1".
		assertEquals("1", stored(other).get(0).get("status"));
		MessageExpandFragmentActivity x = follow(c);
		assertEquals("s" + me, x.getIntent().getStringExtra("sessionid"));
		MessageExpandFragment f = x.expandFragment;
		// contents is expected to hold two entries for the sub-topic before the voice check.
		waitFor("topic text", () -> f.contents.size() == 2);
		// Status 1 on the single item is what this test takes as the voice having been fetched.
		waitFor("voice fetched", () -> f.adapter.getCount() == 1 && ((Msg) f.adapter.getItem(0)).getStatus() == 1);
		assertTrue(texts(x.getWindow().getDecorView()).containsAll(List.of("Bob", "hometown", "Where do you live?")));
		Dialog d = record(x);
		((EditText) d.findViewById(R.id.et_keywords)).setText("my town");
		d.findViewById(R.id.btn_send).performClick();
		// The reply becomes the second adapter item and must reach status 2.
		waitFor("sent", () -> f.adapter.getCount() == 2 && ((Msg) f.adapter.getItem(1)).getStatus() == 2);
		String got = api("m=msg&a=getmsgbyuserid&userid=" + other);
		// The failure message is the server response. The reply must carry the typed keywords, the
		// conversation's session id and an uploaded file path.
		assertTrue(got, got.contains("\"keywords\":\"my town\"") && got.contains("\"sessionid\":\"s" + me + "\"") && got.contains("/files/"));
	}

	@Test
	public void newConversationStartsFromTheSubTopicsOfMyTopic() throws Exception {
		signedIn("2", "Topic", user("Me"));
		bindChat();
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ChildFragmentActivity.class).putExtra("classname", HelianListFragment.class.getName());
		ChildFragmentActivity c = Robolectric.buildActivity(ChildFragmentActivity.class, start).setup().get();
		// btn_ok on the conversation list starts a new conversation by listing sub-topics.
		c.findViewById(R.id.btn_ok).performClick();
		SubtopicListActivity subs = follow(c);
		ListView list = (ListView) subs.findViewById(R.id.listview);
		waitFor("sub-topics listed", () -> list.getAdapter().getCount() == 1);
		// getView(0, null, list) builds a fresh row view, so no layout pass is needed before
		// reading its texts.
		assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("Describe your hometown"));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent next = nextStarted(subs);
		assertEquals(MessageExpandFragmentActivity.class.getName(), next.getComponent().getClassName());
		// The picked sub-topic's sid and where = "topic" are what MessageExpandFragmentActivity
		// receives.
		assertEquals("1", next.getStringExtra("sid"));
		assertEquals("topic", next.getStringExtra("where"));
	}

	/** Records a voice on the conversation screen and returns the review dialog. */
	static Dialog record(MessageExpandFragmentActivity x) throws Exception {
		View rec = x.findViewById(R.id.layout_bottom_record);
		// The first click starts recording; the second click, further down, stops it.
		rec.performClick();
		// The recorder is the private field rec, read by reflection to learn the file path it
		// records to.
		java.lang.reflect.Field r = MessageExpandFragment.class.getDeclaredField("rec");
		r.setAccessible(true);
		// A small payload is written to that path so the file sent later is not empty.
		Files.write(new File(((RecordUtil) r.get(x.expandFragment)).getVoiceURL()).toPath(), "RIFFmine".getBytes());
		// The pause makes the recording long enough. Two back-to-back clicks instead give the
		// luyintaiduan toast, as recordingNeedsAUserAndALongEnoughVoice shows.
		Thread.sleep(350);
		rec.performClick();
		// The latest dialog shown is taken to be the review dialog that stopping opens.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void newConversationIsSentToAUserPickedFromMyFollows() throws Exception {
		String me = user("Me"), carol = user("Carol");
		signedIn("2", "Topic", me);
		Intent start = new Intent(RuntimeEnvironment.getApplication(), MessageExpandFragmentActivity.class).putExtra("sid", "1").putExtra("title", "Describe your hometown").putExtra("where", "topic");
		MessageExpandFragmentActivity x = Robolectric.buildActivity(MessageExpandFragmentActivity.class, start).setup().get();
		record(x).findViewById(R.id.btn_sendfriend).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(x).getNextStartedActivityForResult();
		// 12345 is the request code under which the follows picker result must return.
		assertEquals(12345, pick.requestCode);
		MyFollows m = Robolectric.buildActivity(MyFollows.class, pick.intent).setup().get();
		ListView list = (ListView) m.findViewById(R.id.listview);
		waitFor("random users", () -> list.getAdapter().getCount() > 0);
		int i = 0;
		while (!((Profile) list.getAdapter().getItem(i)).getMid().equals(carol)) i++;
		list.performItemClick(list.getChildAt(i), i, 0);
		// Picking a user finishes the picker.
		assertTrue(m.isFinishing());
		// Hands the picker's result intent back to the conversation screen as if the picker had
		// returned.
		shadowOf(x).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(m).getResultIntent());
		waitFor("sent", () -> x.expandFragment.adapter.getCount() == 1 && ((Msg) x.expandFragment.adapter.getItem(0)).getStatus() == 2);
		String got = api("m=msg&a=getmsgbyuserid&userid=" + carol);
		// The message sent to Carol must come from me and carry the topic ids "2,1".
		assertTrue(got, got.contains("\"frommid\":\"" + me + "\"") && got.contains("\"topicid\":\"2,1\""));
	}

	static void baidu(String message) {
		// Uses the Frontia message action with the payload in the extra "message", restricted to
		// this app's package.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(FrontiaPushMessageReceiver.ACTION_MESSAGE)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("message", message));
	}

	@Test
	public void baiduPushStoresAFriendAndNamesHimInChatNotifications() throws Exception {
		String me = user("Me"), other = user("Bob");
		msg(other, me, "s" + me);
		signedIn("2", "Topic", me);
		// The first broadcast carries the sender's profile JSON from the server. The second one's
		// chat notification can then put the stored name Bob in front of the fixed suffix.
		baidu(api("m=profile&a=getprofilebymid&mid=" + other));
		baidu("tomid" + me);
		waitFor("chat notification", () -> shown(1) != null);
		assertEquals("Bob的新消息", shown(1));
		assertEquals("1", stored(other).get(0).get("status"));
	}

	@Test
	public void messageCentreLabelsMarksAndVoicesAndOpensProfiles() throws Exception {
		String me = user("Me"), other = user("Bob");
		String postid = commentedPost(me, other);
		post("m=quanzi&a=youyongtiezi", "mid", other, "postid", postid);
		// Takes the first spk value from the topic content as a voice file: ...,"spk":"a.amr",...
		// gives a.amr.
		String voice = api("m=topic&a=gettopiccontent&sid=1").replaceAll("(?s).*?\"spk\":\"([^\"]+)\".*", "$1");
		// A second comment, with voice and a duration of 2500, sits beside the text comment and
		// the youyong mark.
		post("m=quanzi&a=addcommentswithpush", "mid", other, "postid", postid, "voice", voice, "voice_duration", "2500", "extras", "{}");
		signedIn("2", "Topic", me);
		PushMessageActivity a = Robolectric.buildActivity(PushMessageActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.listview_dialog);
		// Four adapter entries are awaited, but only positions 0 to 2 are read below.
		waitFor("messages listed", () -> list.getAdapter().getCount() == 4);
		List<String> t = new ArrayList<String>();
		int v = -1;
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			t.addAll(texts(row));
			// v becomes the position of the row showing 2', which is the voice comment with
			// duration 2500. It stays -1 if no row shows it.
			v = texts(row).contains("2'") ? i : v;
		}
		assertTrue(t.contains("Bob" + a.getString(R.string.biaojiyouyong)));
		// Both comments, text and voice, are labelled with the pingluntiezi string.
		assertEquals(2, t.stream().filter(x -> x.equals("Bob" + a.getString(R.string.pingluntiezi))).count());
		list.setSelection(v);
		// setSelection plus populateItems make row v a laid-out child. Its child index is v minus
		// the first visible position.
		shadowOf(list).populateItems();
		View row = list.getChildAt(v - list.getFirstVisiblePosition());
		row.findViewById(R.id.tv_voice).performClick();
		// The played voice is cached under the MD5 of its URL in VOICE_CACHE_FOLDER.
		waitFor("voice fetched", () -> new File(Constant.VOICE_CACHE_FOLDER, MD5Util.getMD5String(voice)).length() > 0);
		// Tapping the avatar on that row opens the commenter's profile.
		row.findViewById(R.id.img).performClick();
		Intent profile = nextStarted(a);
		assertEquals(ShowProfileFragment.class.getName(), profile.getStringExtra("classname"));
		assertEquals(other, profile.getStringExtra("mid"));
	}

	@Test
	public void pushRoutingRules() throws Exception {
		String me = user("Me"), other = user("Bob");
		commentedPost(me, other);
		// Same first-id regex as commentedPost, here applied to the server's push-message list.
		String id = api("m=other&a=getpushmsgs&mid=" + me).replaceAll("(?s)^\\[\\{\"id\":(\\d+).*", "$1");
		// No one is signed in yet, so neither the tomid nor the pushid push may post notification
		// 1.
		xg("tomid" + me, null);
		xg("pushid" + id, null);
		// The condition holds at once; the wait only gives the broadcasts a turn before the null
		// check.
		waitFor("idle", () -> true);
		assertNull(shown(1));
		signedIn("2", "Topic", me);
		// Signed in, a push addressed to another user's mid still posts nothing.
		xg("mid" + other, null);
		waitFor("idle", () -> true);
		assertNull(shown(1));
		xg("pushid" + id, null);
		waitFor("push by id shown", () -> shown(1) != null);
		assertEquals("Bob:nice one", shown(1));
		// A custom_content with an id turns the notification into an article link: its content is
		// the text, and it opens VOAExpandActivity with that id.
		xg("Moon water found", "{\"id\":\"1\"}");
		waitFor("article notification", () -> "Moon water found".equals(shown(1)));
		Intent open = shadowOf(shadowOf(nm()).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(VOAExpandActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("id"));
		// Without custom_content, the content alone becomes the notification text.
		xg("Plain news", null);
		waitFor("plain notification", () -> "Plain news".equals(shown(1)));
	}

	@Test
	public void recordingNeedsAUserAndALongEnoughVoice() throws Exception {
		signedIn("2", "Topic", null);
		Intent start = new Intent(RuntimeEnvironment.getApplication(), MessageExpandFragmentActivity.class).putExtra("sid", "1").putExtra("where", "topic");
		MessageExpandFragmentActivity x = Robolectric.buildActivity(MessageExpandFragmentActivity.class, start).setup().get();
		x.findViewById(R.id.layout_bottom_record).performClick();
		// With no signed-in user, tapping record asks for registration under request code 200
		// instead of recording.
		ShadowActivity.IntentForResult reg = shadowOf(x).getNextStartedActivityForResult();
		assertEquals(RegisterChooseActivity.class.getName(), reg.intent.getComponent().getClassName());
		assertEquals(200, reg.requestCode);
		// Storing a mid under preference key "9" signs a user in on the already-open screen.
		prefs().put("9", user("Me"));
		View rec = x.findViewById(R.id.layout_bottom_record);
		rec.performClick();
		// Stopping immediately after starting is too short: a toast appears, and no dialog
		// carrying btn_redo is shown.
		rec.performClick();
		assertEquals(x.getString(R.string.luyintaiduan), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.findViewById(R.id.btn_redo) != null));
	}

	@Test
	public void openConversationTakesAnIncomingPushWithoutNotification() throws Exception {
		String me = user("Me"), other = user("Bob");
		signedIn("2", "Topic", me);
		// The screen is opened directly on a conversation with session "live"+me, so the message
		// that follows belongs to it.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), MessageExpandFragmentActivity.class).putExtra("userid", "").putExtra("tomid", other)
				.putExtra("sessionid", "live" + me).putExtra("sid", "1").putExtra("screenname", "Bob").putExtra("where", "message").putExtra("usericon", "").putExtra("title", "Describe your hometown");
		MessageExpandFragmentActivity x = Robolectric.buildActivity(MessageExpandFragmentActivity.class, start).setup().get();
		msg(other, me, "live" + me);
		xg("tomid" + me, null);
		// The pushed message lands in the open conversation with status 1.
		waitFor("message in the open conversation", () -> x.expandFragment.adapter.getCount() == 1 && ((Msg) x.expandFragment.adapter.getItem(0)).getStatus() == 1);
		assertTrue(texts(x.getWindow().getDecorView()).contains("hometown"));
		// A message taken in by the open conversation posts no notification.
		assertNull(shown(1));
	}
}
