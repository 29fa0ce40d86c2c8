/*
 * Robolectric tests for the reading article lists and detail screens, questions and answers, app
 * update prompts and APK downloads, all run against the same server and base helpers as the
 * profile tests. Each test opens a screen with start, waits for asynchronous loads with waitFor,
 * and then checks views, prefs or the server. Tests about reloading record AsyncTask's thread pool
 * counters before opening a screen. They then wait for at least one more finished task and an idle
 * main looper, which tells a fresh request apart from rows that were already shown.
 */
package com.telvafen.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.service.ChatService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.main.utils.Constant;
import com.main.utils.MD5Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** VOA reading, questions and answers, updates and downloads. */
public class ReadingTest extends JobTestBase {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A null intent is replaced with an explicit intent for cls; setup runs the activity through
	 * to its resumed state.
	 */
	private <T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent == null ? new Intent(app(), cls) : intent).setup().get();
	}

	/**
	 * PullToRefreshListView wraps a ListView, so the adapter comes from getRefreshableView. Any
	 * other view is cast to ListView.
	 */
	private static ListAdapter rows(android.app.Activity a, int id) {
		View v = a.findViewById(id);
		return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView().getAdapter() : ((ListView) v).getAdapter();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private VOAExpandActivity openedArticle(android.app.Activity from) throws Exception {
		VOAExpandActivity e = follow(from);
		waitFor("article", () -> text(e, R.id.tv_title).length() > 0);
		return e;
	}

	@Test
	public void voaListLoadsNewestFirstAndOpensAnArticle() throws Exception {
		VOAList a = start(VOAList.class, null);
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.listview_digg)).getRefreshableView();
		// The list is expected to hold exactly 5 rows once loaded. Row 1, built with a null
		// convertView, must show the moon article.
		waitFor("diggs", () -> lv.getAdapter().getCount() == 5);
		assertTrue(texts(lv.getAdapter().getView(1, null, lv)).contains("Scientists Find Water Ice on the Moon"));
		// Loading also stores a last-load time under VOAList.KEY_DIGG_LASTLOAD.
		assertTrue(prefs().get(VOAList.KEY_DIGG_LASTLOAD).length() > 0);
		// Position 2 is expected to open the article with id "2" through the "bundle" extra.
		lv.performItemClick(null, 2, 0);
		Intent i = nextStarted(a);
		assertEquals(VOAExpandActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("2", i.getBundleExtra("bundle").getString("id"));
	}

	@Test
	public void articleShowsTextShareBarAndPlaysItsAudio() throws Exception {
		Bundle b = new Bundle();
		b.putString("id", "1");
		VOAExpandActivity a = start(VOAExpandActivity.class, new Intent(app(), VOAExpandActivity.class).putExtra("bundle", b));
		waitFor("article", () -> text(a, R.id.tv_title).length() > 0);
		assertEquals("Science", text(a, R.id.tv_catalog));
		assertTrue(text(a, R.id.tv_content).startsWith("Scientists say they have found water ice"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_share).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_voice).getVisibility());
		// The speaker's tag holds the audio URL, and the cached file is named by the MD5 of that
		// URL. The media info registered for that path has a 2000 ms duration, so
		// ShadowMediaPlayer can prepare it.
		String url = a.findViewById(R.id.img_speaker).getTag().toString();
		File cached = new File(Constant.VOICE_CACHE_FOLDER, MD5Util.getMD5String(url));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// The create listener collects each shadow player, so the test can wait for the first one
		// to reach STARTED.
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		a.findViewById(R.id.img_speaker).performClick();
		waitFor("audio playing", () -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		// A file over 500 bytes shows that the audio was downloaded into the cache before it
		// played.
		assertTrue(cached.length() > 500);
	}

	@Test
	public void olderHomeShowsTheFeaturedVoaAndOpensIt() throws Exception {
		signedIn("2", "Topic", null);
		MainActivity a = start(MainActivity.class, null);
		waitFor("featured voa", () -> text(a, R.id.tv_title_voa).length() > 0);
		assertEquals("Scientists Find Water Ice on the Moon", text(a, R.id.tv_title_voa));
		a.findViewById(R.id.img_voa).performClick();
		// Tapping the featured image opens article id "1".
		assertEquals("1", nextStarted(a).getBundleExtra("bundle").getString("id"));
	}

	@Test
	public void olderVoaListOpensTheOlderArticleScreen() throws Exception {
		DgList a = start(DgList.class, null);
		ListAdapter r = rows(a, R.id.listview_digg);
		waitFor("diggs", () -> r.getCount() == 5);
		((PullToRefreshListView) a.findViewById(R.id.listview_digg)).getRefreshableView().performItemClick(null, 3, 0);
		VaExpandActivity e = follow(a);
		waitFor("article", () -> text(e, R.id.tv_title).length() > 0);
		assertEquals("City Parks Grow Greener", text(e, R.id.tv_title));
		assertEquals(View.VISIBLE, e.findViewById(R.id.layout_share).getVisibility());
	}

	@Test
	public void olderHomeFeedListsPostsVoaAndWelcomeUsers() throws Exception {
		// Registers a newcomer on topic 7, so the welcome-users grid has someone to show.
		api("m=profile&a=postregister&email=l5@x.example&password=p&screenname=Newcomer&gender=f&topicid=7");
		signedIn("7", "Topic", "m-l5");
		NewMainActivity a = start(NewMainActivity.class, null);
		ListAdapter r = rows(a, R.id.listview);
		waitFor("feed", () -> r.getCount() > 3);
		waitFor("welcome users", () -> a.view_Welcomeusers.getVisibility() == View.VISIBLE);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < r.getCount(); i++) {
			// Null items are skipped so toString runs only on real rows.
			if (r.getItem(i) != null) {
				shown.add(r.getItem(i).toString());
			}
		}
		assertTrue(shown.toString().contains("Learning English With Songs"));
		// The first grid tile opens a profile with screen_name Newcomer.
		a.gridView.performItemClick(null, 0, 0);
		assertEquals("Newcomer", nextStarted(a).getStringExtra("screen_name"));
	}

	@Test
	public void questionsOfMyTopicAreListedAndOneOpens() throws Exception {
		signedIn("2", "Topic", "m-q");
		QuestionActivity a = start(QuestionActivity.class, null);
		ListView lv = (ListView) a.findViewById(R.id.listview_question);
		waitFor("questions", () -> lv.getAdapter().getCount() > 0);
		assertTrue(texts(lv.getAdapter().getView(0, null, lv)).contains("How do I sound more natural?"));
		lv.performItemClick(null, 0, 0);
		com.telvafen.main.QuestionExpand e = follow(a);
		waitFor("question", () -> text(e, R.id.tv_name).length() > 0);
		assertEquals("How do I sound more natural?", text(e, R.id.tv_name));
		assertEquals(View.VISIBLE, e.findViewById(R.id.layout_share).getVisibility());
	}

	@Test
	public void askAQuestionReachesTheServer() throws Exception {
		signedIn("2", "Topic", "m-ask");
		QuestionActivity a = start(QuestionActivity.class, null);
		ListView lv = (ListView) a.findViewById(R.id.listview_question);
		waitFor("questions", () -> lv.getAdapter().getCount() > 0);
		a.findViewById(R.id.ibtn_next).performClick();
		// peek leaves the intent queued for follow(a), and the test keeps it so the result can be
		// sent back later.
		Intent ask = shadowOf(a).peekNextStartedActivity();
		AddQuestion q = follow(a);
		assertEquals(View.VISIBLE, q.findViewById(R.id.ibtn_next).getVisibility());
		((EditText) q.findViewById(R.id.et_name)).setText("What does cheers mean?");
		((EditText) q.findViewById(R.id.et_content)).setText("Heard it in a shop");
		q.findViewById(R.id.ibtn_next).performClick();
		waitFor("question screen closed", q::isFinishing);
		assertTrue(api("m=question&a=getquestion&page=1&topicid=2").contains("\"mid\":\"m-ask\""));
		// Sends AddQuestion's result code and intent back to QuestionActivity by hand. After that,
		// the new question must be in the top row.
		shadowOf(a).receiveResult(ask, shadowOf(q).getResultCode(), shadowOf(q).getResultIntent());
		assertTrue(texts(lv.getAdapter().getView(0, null, lv)).contains("What does cheers mean?"));
	}

	@Test
	public void answerAQuestionFromItsRow() throws Exception {
		signedIn("2", "Topic", "m-ans");
		QuestionActivity a = start(QuestionActivity.class, null);
		ListView lv = (ListView) a.findViewById(R.id.listview_question);
		waitFor("questions", () -> lv.getAdapter().getCount() > 0);
		// The answer bar stays hidden until a row's add button is tapped; this uses the last row.
		assertEquals(View.GONE, a.findViewById(R.id.layout_bottom_query).getVisibility());
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.img_add).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_bottom_query).getVisibility());
		((EditText) a.findViewById(R.id.et_query)).setText("Say it with a smile");
		a.findViewById(R.id.img_done).performClick();
		// The answer is polled on question 1, and it must carry the answering user's mid.
		waitForCheck("answer stored", () -> api("m=question&a=getquestionbyid&qid=1").contains("Say it with a smile"));
		assertTrue(api("m=question&a=getquestionbyid&qid=1").contains("\"mid\":\"m-ans\""));
	}

	@Test
	public void homeAsksTheUpdateAgent() {
		// Clears logs first, so only messages from this HomePage launch are searched.
		ShadowLog.clear();
		signedIn("2", "Topic", "m-n1");
		Intent it = new Intent("com.solbefen.main.CHAT_ACTION").setPackage(app().getPackageName());
		// Registers ChatService's binder for the chat action intent, so HomePage can bind that
		// service during setup.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(it,
				new ComponentName(app(), ChatService.class), Robolectric.buildService(ChatService.class).create().get().onBind(it));
		start(HomePage.class, null);
		// Passes only if the update agent's log tag records "update: no update".
		assertTrue(ShadowLog.getLogsForTag("UmengUpdateAgent").stream().anyMatch(l -> l.msg.equals("update: no update")));
	}

	@Test
	public void newerVersionOffersUpdateDownloadsAndInstalls() throws Exception {
		signedIn("2", "Topic", null);
		MainActivity a = start(MainActivity.class, null);
		waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		// The dialog text must mention a new version, and pref "19" must be written when the
		// dialog is shown.
		assertTrue(texts(d.getWindow().getDecorView()).toString().contains("新版本"));
		assertTrue(prefs().get("19").length() > 0);
		// Accepting downloads a 4096-byte file to download/kyq.apk and then asks to install it
		// with the package-archive MIME type.
		d.findViewById(R.id.btn_yes).performClick();
		File apk = new File(Environment.getExternalStorageDirectory(), "download/kyq.apk");
		waitFor("install asked", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent install = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		assertEquals(4096, apk.length());
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download posts exactly one notification.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void missingTtsOffersTheEngineApkDownload() throws Exception {
		TTSSetup a = start(TTSSetup.class, null);
		// The first for-result start is the voice-data check, which is answered with MISSING_DATA.
		Intent check = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA, null);
		// Drains any other queued for-result starts, so the next one read after btn_go is the
		// install intent.
		while (shadowOf(a).getNextStartedActivityForResult() != null) {
		}
		a.findViewById(R.id.btn_go).performClick();
		waitFor("install asked", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent install = shadowOf(a).getNextStartedActivityForResult().intent;
		assertTrue(install.getData().getPath().endsWith("download/tts.apk"));
		assertEquals(4096, new File(install.getData().getPath()).length());
	}

	@Test
	public void articleImageIsDownloadedOnceIntoTheImageCache() throws Exception {
		Bundle b = new Bundle();
		b.putString("id", "2");
		Intent intent = new Intent(app(), VOAExpandActivity.class).putExtra("bundle", b);
		VOAExpandActivity a = start(VOAExpandActivity.class, intent);
		waitFor("article", () -> text(a, R.id.tv_title).length() > 0);
		// Pulls the imageurl value out of the raw JSON text with a regex. The cache file name is
		// the MD5 of that URL, appended to IMAGE_CACHE_FOLDER.
		String url = api("m=other&a=getdiggexpand&id=2").replaceAll(".*\"imageurl\":\"([^\"]+)\".*", "$1");
		File img = new File(Constant.IMAGE_CACHE_FOLDER + MD5Util.getMD5String(url));
		// The image counts as shown once the view has a height and the cached file is not empty;
		// this article has no audio bar.
		waitFor("image shown", () -> a.findViewById(R.id.img_digg).getLayoutParams().height > 0 && img.length() > 0);
		assertEquals(View.GONE, a.findViewById(R.id.layout_voice).getVisibility());
	}

	@Test
	public void voaListReusesTodaysPageAndReloadsOnANewDay() {
		ListView first = ((PullToRefreshListView) start(VOAList.class, null).findViewById(R.id.listview_digg)).getRefreshableView();
		waitFor("diggs", () -> first.getAdapter().getCount() == 5);
		VOAList again = start(VOAList.class, null);
		// A second open on the same day shows 5 rows at once, with no waitFor.
		assertEquals(5, rows(again, R.id.listview_digg).getCount());
		// Moving the last load two days back makes the next open reload.
		prefs().put(VOAList.KEY_DIGG_LASTLOAD, System.currentTimeMillis() - 2 * 86400000L + "");
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Waits until no request is running before reading the completed count, so the baseline is
		// stable.
		waitFor("no request running", () -> pool.getActiveCount() == 0);
		long done = pool.getCompletedTaskCount();
		VOAList nextDay = start(VOAList.class, null);
		// A completed count above the baseline proves that the new screen sent its own request,
		// and the list still has exactly 5 rows.
		waitFor("reloaded", () -> pool.getCompletedTaskCount() > done && shadowOf(Looper.getMainLooper()).isIdle());
		assertEquals(5, rows(nextDay, R.id.listview_digg).getCount());
	}

	@Test
	public void updateDialogIsOfferedAtMostOncePerDay() {
		signedIn("2", "Topic", null);
		// A current time in pref "19" suppresses the update dialog, while a time two days earlier
		// brings it back.
		prefs().put("19", System.currentTimeMillis() + "");
		MainActivity a = start(MainActivity.class, null);
		waitFor("featured voa", () -> text(a, R.id.tv_title_voa).length() > 0);
		assertNull(ShadowDialog.getLatestDialog());
		prefs().put("19", System.currentTimeMillis() - 2 * 86400000L + "");
		MainActivity b = start(MainActivity.class, null);
		waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// Declining closes the dialog and starts no install.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(b).getNextStartedActivityForResult());
	}

	@Test
	public void questionListShowsItsCacheAtOnceThenReplacesItWithoutDuplicates() throws Exception {
		signedIn("2", "Topic", "m-qc");
		ListView first = (ListView) start(QuestionActivity.class, null).findViewById(R.id.listview_question);
		waitFor("questions", () -> first.getAdapter().getCount() > 0);
		int n = first.getAdapter().getCount();
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor("no request running", () -> pool.getActiveCount() == 0);
		long done = pool.getCompletedTaskCount();
		ListView again = (ListView) start(QuestionActivity.class, null).findViewById(R.id.listview_question);
		// The reopened screen shows the cached count at once. After its own request finishes the
		// count is still n, so the reload replaced the rows instead of appending copies.
		assertEquals(n, again.getAdapter().getCount());
		waitFor("reloaded", () -> pool.getCompletedTaskCount() > done && shadowOf(Looper.getMainLooper()).isIdle());
		assertEquals(n, again.getAdapter().getCount());
	}
}
