/*
 * Opens PostDetailFragment in ChildFragmentActivity, signed in as a chosen reader, for posts made
 * on the server with DiscoveryTest's helpers, and checks what the screen shows and what each
 * action stores. Comments, replies, voice comments, likes and useful marks are checked on screen,
 * in the server's comment, detail and push lists, and in the local point table. The menu tests
 * rely on the order of R.array.menu_post. Some tests change the server URL or the signed-in user
 * mid-test to force failures, then confirm nothing was stored.
 */
package com.telvafen.fragments;

import static com.telvafen.fragments.DiscoveryTest.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.main.utils.Urls;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.JobTestBase;
import com.telvafen.main.LoginFragmentActivity;
import com.telvafen.main.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** A post with its comments, commenting, marks, menu actions and links. */
public class PostDetailTest extends JobTestBase {

	/**
	 * Member id of the post author, created afresh before each test.
	 */
	String author;

	@Before
	public void setUp() throws Exception {
		// Reuses DiscoveryTest's setup on a throwaway instance, so chat is bound and media
		// durations are set the same way.
		new DiscoveryTest().chatAndMedia();
		author = user("ann");
	}

	private Fragment detail(String postid, String reader) {
		signedIn("2", "IELTS", reader);
		ChildFragmentActivity a = open(screen(PostDetailFragment.class, "postid", postid, "title", "Post"));
		Fragment f = top(a);
		// The title view filling in marks the post as loaded; comments and images get their own
		// waits in the tests.
		waitFor("post shown", () -> ((TextView) f.getView().findViewById(R.id.tv_name)).getText().length() > 0);
		return f;
	}

	private static <T extends View> T v(Fragment f, int id) {
		return f.getView().findViewById(id);
	}

	/**
	 * Matches against the joined text of a row, so a substring of any text view in it is enough.
	 */
	private static View commentRow(Fragment f, String text) {
		ViewGroup list = v(f, R.id.layout_comments);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).toString().contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no comment " + text + " in " + texts(list));
	}

	private static String comments(String postid, String mid) throws Exception {
		return api("m=quanzi&a=getcomments&postid=" + postid + "&mid=" + mid);
	}

	private void comment(String mid, String postid, String text) throws Exception {
		// Posts directly to the server as mid, with the text wrapped in an extras JSON object
		// under "text".
		api("m=quanzi&a=addcommentswithpush&mid=" + mid + "&postid=" + postid + "&extras=" + enc("{\"text\":\"" + text + "\"}"));
	}

	/**
	 * Checks the label at that index against R.array.menu_post before clicking, so a reordered
	 * menu fails here instead of running the wrong action.
	 */
	private void menu(Fragment f, int item) {
		v(f, R.id.ibtn_next).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(f.getResources().getStringArray(R.array.menu_post)[item], d.getListView().getAdapter().getItem(item));
		shadowOf(d).clickOnItem(item);
	}

	private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog d) {
		return org.robolectric.Shadows.shadowOf(d);
	}

	@Test
	public void readsPostWithItsComments() throws Exception {
		// The HTML text must show as "Rich text", and the comment counter must end in "(1)" for
		// the single reply.
		String id = post(author, "2", "Detail title", "&text=" + enc("<i>Rich</i> text") + "&image=" + enc(pinnedImage("2")));
		comment(user("bob"), id, "First reply");
		Fragment f = detail(id, user("reader"));
		assertEquals("Detail title", ((TextView) v(f, R.id.tv_name)).getText().toString());
		assertEquals("Rich text", ((TextView) v(f, R.id.tv_content)).getText().toString());
		assertEquals("ann", ((TextView) v(f, R.id.tv_screenname)).getText().toString());
		assertTrue(((TextView) v(f, R.id.tv_quanziname)).getText().toString().endsWith("口语广场"));
		assertTrue(((TextView) v(f, R.id.tv_comments)).getText().toString().endsWith("(1)"));
		assertNotNull(((CheckBox) v(f, R.id.chk_awesome)).getTypeface());
		waitFor("comments", () -> texts(v(f, R.id.layout_comments)).contains("First reply"));
		assertTrue(texts(v(f, R.id.layout_comments)).contains("bob"));
		// The image view gets a tag once its image is ready, and only then does a tap show the
		// large image in a dialog.
		waitFor("image", () -> v(f, R.id.img_content).getTag() != null);
		v(f, R.id.img_content).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(((android.widget.ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.img_showbigimage)).getDrawable());
	}

	@Test
	public void commentsComeInPagesOfTwenty() throws Exception {
		String id = post(author, "2", "Busy", "&text=t");
		String bob = user("bob");
		// 21 comments overflow the first page of 20 by one.
		for (int k = 1; k <= 21; k++) {
			comment(bob, id, "c" + k + ".");
		}
		Fragment f = detail(id, user("pat"));
		ViewGroup list = v(f, R.id.layout_comments);
		// 20 comment rows plus the load-more footer make 21 children, and c21, the last written,
		// is not yet among them; after the footer click c21 appears and the count is 21 again.
		waitFor("first page", () -> list.getChildCount() == 21);
		View footer = list.getChildAt(20);
		assertEquals(R.id.layout_loadmore, footer.getId());
		assertFalse(texts(list).toString().contains("c21."));
		footer.performClick();
		waitFor("second page", () -> texts(list).toString().contains("c21."));
		assertEquals(21, list.getChildCount());
	}

	@Test
	public void postsTextCommentAndAtReply() throws Exception {
		String id = post(author, "2", "Talk", "&text=t");
		String bob = user("bob"), me = user("carl");
		comment(bob, id, "Hi all");
		Fragment f = detail(id, me);
		waitFor("comments", () -> texts(v(f, R.id.layout_comments)).contains("Hi all"));
		EditText et = v(f, R.id.et_text);
		et.setText("Nice post");
		// The text comment is sent as me and must appear in the server's comment list.
		v(f, R.id.tv_send).performClick();
		waitForCheck("comment stored", () -> comments(id, me).contains("Nice post"));
		// The reply icon on bob's row sets the input hint to R.string.at followed by his name, and
		// the next send is stored with his id as at_mid.
		commentRow(f, "Hi all").findViewById(R.id.img_huifu).performClick();
		assertEquals(f.getString(R.string.at) + "bob", et.getHint().toString());
		et.setText("Thanks bob");
		v(f, R.id.tv_send).performClick();
		waitForCheck("reply stored", () -> comments(id, me).contains("Thanks bob"));
		assertTrue(comments(id, me).contains("\"at_mid\":\"" + bob + "\""));
		// Both the member replied to and the post author get a push message containing the text
		// meant for them.
		assertTrue(api("m=other&a=getpushmsgs&mid=" + bob).contains("Thanks bob"));
		assertTrue(api("m=other&a=getpushmsgs&mid=" + author).contains("Nice post"));
		// Point types 4 and 7 must be recorded locally for the commenter.
		waitFor("points", () -> points(me).contains("4") && points(me).contains("7"));
		// The reply row joins the at string, the name, ": " and the reply text.
		assertTrue(texts(commentRow(f, "Thanks bob")).contains(f.getString(R.string.at) + "bob: Thanks bob"));
	}

	@Test
	public void postsVoiceComment() throws Exception {
		String id = post(author, "2", "Say it", "&text=t");
		String me = user("vera");
		Fragment f = detail(id, me);
		// The voice button hides the text input and shows the recording panel.
		v(f, R.id.img_voice).performClick();
		assertEquals(View.GONE, v(f, R.id.view_huifu).getVisibility());
		assertEquals(View.VISIBLE, v(f, R.id.view_record).getVisibility());
		// Writes a few bytes where the recorder says its file lives, so the send has a file to
		// upload without a microphone.
		File rec = new File(((PostDetailFragment) f).mRecordUtil.getVoiceURL());
		try (FileOutputStream out = new FileOutputStream(rec)) {
			out.write(new byte[] { '#', '!', 'A', 'M', 'R', '\n', 1, 2, 3 });
		}
		// Tapping the record area shows the send buttons; sending brings back the text input and
		// stores the comment with an http voice URL and point type 5.
		v(f, R.id.layout_record).performClick();
		assertEquals(View.VISIBLE, v(f, R.id.layout_btns).getVisibility());
		v(f, R.id.ibtn_send).performClick();
		assertEquals(View.VISIBLE, v(f, R.id.view_huifu).getVisibility());
		waitForCheck("voice comment stored", () -> comments(id, me).contains("\"voice\":\"http"));
		waitFor("points", () -> points(me).contains("5"));
	}

	@Test
	public void resendsFailedComment() throws Exception {
		String id = post(author, "2", "Flaky", "&text=t");
		String me = user("rita");
		Fragment f = detail(id, me);
		// Points the base URL at a local port that refuses connections; the finally block restores
		// it even if the wait fails, so the resend and later tests reach the server again.
		String base = Urls.baseurl;
		Urls.baseurl = "http://127.0.0.1:1/interface?";
		try {
			((EditText) v(f, R.id.et_text)).setText("Lost words");
			v(f, R.id.tv_send).performClick();
			waitFor("failure shown", () -> commentRow(f, "Lost words").findViewById(R.id.tv_chongfa).getVisibility() == View.VISIBLE);
		} finally {
			Urls.baseurl = base;
		}
		// The failure toast and the resend button show while the server still has no such comment.
		assertEquals("消息发送失败, 请重新发送!", ShadowToast.getTextOfLatestToast());
		assertFalse(comments(id, me).contains("Lost words"));
		// Resending shows the progress bar first, and both it and the resend button hide once the
		// comment is stored.
		commentRow(f, "Lost words").findViewById(R.id.tv_chongfa).performClick();
		assertEquals(View.VISIBLE, commentRow(f, "Lost words").findViewById(R.id.pbar).getVisibility());
		waitFor("resent", () -> commentRow(f, "Lost words").findViewById(R.id.tv_chongfa).getVisibility() == View.GONE
				&& commentRow(f, "Lost words").findViewById(R.id.pbar).getVisibility() == View.GONE);
		assertTrue(comments(id, me).contains("Lost words"));
	}

	@Test
	public void likesComment() throws Exception {
		String id = post(author, "2", "Likeable", "&text=t");
		String bob = user("bob"), me = user("lena");
		comment(bob, id, "Like me");
		Fragment f = detail(id, me);
		waitFor("comments", () -> texts(v(f, R.id.layout_comments)).contains("Like me"));
		CheckBox chk = commentRow(f, "Like me").findViewById(R.id.chk_awesome);
		// The like count shows 1 and the box is disabled at once, before the server confirms
		// awesomes 1 with byme 1.
		chk.performClick();
		assertEquals("1", chk.getText().toString());
		assertFalse(chk.isEnabled());
		waitForCheck("like stored", () -> comments(id, me).contains("\"awesomes\":1,\"byme\":1"));
		waitFor("points", () -> points(me).contains("6"));
		// The comment's author must get a push message containing the like text.
		assertTrue(api("m=other&a=getpushmsgs&mid=" + bob).contains("赞了你"));
	}

	@Test
	public void marksPostUseful() throws Exception {
		String id = post(author, "2", "Useful one", "&text=t");
		String me = user("uma");
		Fragment f = detail(id, me);
		CheckBox chk = v(f, R.id.chk_awesome);
		// The useful count starts at "0" and shows "1", checked, after one tap, with point type 3
		// recorded locally.
		assertEquals("0", chk.getText().toString());
		v(f, R.id.layout_youyong).performClick();
		assertEquals("1", chk.getText().toString());
		assertTrue(chk.isChecked());
		waitFor("points", () -> points(me).contains("3"));
		JsonObject d = obj(api("m=quanzi&a=getpostdetail&postid=" + id + "&mid=" + me));
		assertEquals(1, d.get("awesomes").getAsInt());
		assertEquals(1, d.get("myawesome").getAsInt());
		// A second tap leaves the server's count at 1.
		v(f, R.id.layout_youyong).performClick();
		assertEquals(1, obj(api("m=quanzi&a=getpostdetail&postid=" + id)).get("awesomes").getAsInt());
	}

	@Test
	public void collectsPostFromMenu() throws Exception {
		String id = post(author, "2", "Keep me", "&text=t");
		String me = user("cole");
		Fragment f = detail(id, me);
		// Menu index 0 collects the post, which must then be the first entry of the reader's
		// collection list.
		menu(f, 0);
		waitFor("collected", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(id, arr(api("m=quanzi&a=getshoucangtiezi&mid=" + me)).get(0).getAsJsonObject().get("id").getAsString());
	}

	@Test
	public void reportsPostFromMenu() throws Exception {
		String id = post(author, "2", "Spam", "&text=t");
		Fragment f = detail(id, user("rex"));
		// Index 2 reports the post; only the success toast is checked.
		menu(f, 2);
		waitFor("reported", () -> "提交成功!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void sharesPostText() throws Exception {
		String id = post(author, "2", "Share me", "&text=" + enc("Worth sharing"));
		Fragment f = detail(id, user("sam"));
		// Index 1 shares the post's text as plain text through ACTION_SEND.
		menu(f, 1);
		Intent i = nextStarted(f.getActivity());
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals("text/plain", i.getType());
		assertEquals("Worth sharing", i.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void opensVideoLink() throws Exception {
		// The pinned post of topic 6 carries a URL under "vedio", and its link must open that URL
		// with ACTION_VIEW.
		JsonObject pinned = arr(api("m=quanzi&a=faxian&page=1&topicid=6")).get(0).getAsJsonObject();
		String url = pinned.getAsJsonObject("extras").get("vedio").getAsString();
		Fragment f = detail(pinned.get("id").getAsString(), user("vic"));
		TextView tv = v(f, R.id.tv_vedio);
		assertEquals(View.VISIBLE, tv.getVisibility());
		tv.performClick();
		Intent i = nextStarted(f.getActivity());
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse(url), i.getData());
	}

	@Test
	public void withoutUserOrTextNothingIsSent() throws Exception {
		String id = post(author, "2", "Quiet", "&text=t");
		Fragment f = detail(id, user("ed"));
		((EditText) v(f, R.id.et_text)).setText("   ");
		// Text made only of spaces is not sent, so no comment row appears.
		v(f, R.id.tv_send).performClick();
		assertEquals(0, ((ViewGroup) v(f, R.id.layout_comments)).getChildCount());
		// With preference "9" emptied, send, useful and voice each show a dialog whose positive
		// button opens LoginFragmentActivity; resetting ShadowDialog first makes sure the dialog
		// checked is the one this click showed.
		prefs().put("9", "");
		for (int view : new int[] { R.id.tv_send, R.id.layout_youyong, R.id.img_voice }) {
			((EditText) v(f, R.id.et_text)).setText("hello");
			ShadowDialog.reset();
			v(f, view).performClick();
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertTrue(d.isShowing());
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
			Intent i = nextStarted(f.getActivity());
			assertEquals(LoginFragmentActivity.class.getName(), i.getComponent().getClassName());
		}
		// Neither a comment nor a useful mark reached the server during those prompts.
		assertEquals("[]", comments(id, ""));
		assertEquals(0, obj(api("m=quanzi&a=getpostdetail&postid=" + id)).get("awesomes").getAsInt());
		signedIn("2", "IELTS", user("fay"));
		// On a screen opened for post id 999999, sending leaves the typed text in the field.
		Fragment gone = top(open(screen(PostDetailFragment.class, "postid", "999999", "title", "Post")));
		((EditText) v(gone, R.id.et_text)).setText("hello");
		v(gone, R.id.tv_send).performClick();
		assertEquals("hello", ((EditText) v(gone, R.id.et_text)).getText().toString());
	}

	@Test
	public void rejectedMarksAreRolledBack() throws Exception {
		String id = post(author, "2", "Gone soon", "&text=t");
		String bob = user("bob"), me = user("gus");
		comment(bob, id, "Doomed");
		Fragment f = detail(id, me);
		waitFor("comments", () -> texts(v(f, R.id.layout_comments)).contains("Doomed"));
		// Deleting the post after the screen has loaded makes the useful mark fail, and the count
		// and check fall back to "0" with a toast.
		api("m=quanzi&a=deletepost&mid=" + author + "&id=" + id);
		v(f, R.id.layout_youyong).performClick();
		CheckBox chk = v(f, R.id.chk_awesome);
		waitFor("useful rolled back", () -> "添加有用失败,请重试!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", chk.getText().toString());
		assertFalse(chk.isChecked());
		// With the signed-in id switched to "ghost", the comment like fails as well, and the box
		// must be enabled again with empty text and unchecked.
		prefs().put("9", "ghost");
		CheckBox like = commentRow(f, "Doomed").findViewById(R.id.chk_awesome);
		like.performClick();
		waitFor("like rolled back", () -> like.isEnabled());
		assertEquals("", like.getText().toString());
		assertFalse(like.isChecked());
		// Neither failed mark left a local point row, for the reader or for "ghost".
		assertTrue(points(me).isEmpty() && points("ghost").isEmpty());
	}
}
