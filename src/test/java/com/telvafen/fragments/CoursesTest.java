/*
 * Drives the course screens through Robolectric against the server that api() reaches: the home
 * grid of scenes, a scene's course list and its paging, a course's dialogue played at two speeds,
 * and the hand-off to chat practice. The helpers open CourseListFragment inside
 * ChildFragmentActivity, wait for the scene's two courses and open the first one, whose dialogue
 * has four lines, so every test depends on that server data. Each test sets media durations
 * through the shadow provider before it starts.
 */
package com.telvafen.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.main.utils.Constant;
import com.main.utils.MD5Util;
import com.main.utils.VoicePlayer;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.HomePage;
import com.telvafen.main.JobTestBase;
import com.telvafen.main.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

/** Scenes, courses, a course dialogue and practising it. */
public class CoursesTest extends JobTestBase {

	@Before
	public void chatBinder() {
		// Every data source reports 60000 ms and no preparation delay, long enough for each line's
		// start and end offsets to fall inside the recording.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		bindChat();
	}

	/**
	 * Passes the fragment class, title and scene id as extras, the same three extras the home grid
	 * puts on the intent it starts.
	 */
	private ChildFragmentActivity courses(int senseId, String title) {
		prefs();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ChildFragmentActivity.class);
		i.putExtra("classname", CourseListFragment.class.getName());
		i.putExtra("title", title);
		i.putExtra("sense_id", senseId);
		return Robolectric.buildActivity(ChildFragmentActivity.class, i).setup().get();
	}

	/**
	 * Builds the row through the adapter instead of using a laid-out child, so no layout pass is
	 * needed; the position also serves as the id.
	 */
	private static void clickRow(ListView list, int pos) {
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	/**
	 * Waits for both courses, opens row 0 and waits until its dialogue holds four lines, the shape
	 * the playback and practice tests assume.
	 */
	private DialogueFragment openCourse(ChildFragmentActivity a) {
		CourseListFragment list = top(a);
		waitFor("courses", () -> list.mAdapter.getCount() == 2);
		clickRow(list.listView, 0);
		DialogueFragment d = top(a);
		waitFor("dialogue lines", () -> d.mList.size() == 4);
		return d;
	}

	/**
	 * The cache path for one speed's recording is the voice cache folder plus the MD5 of that
	 * speed's URL under "extras".
	 */
	private static File cached(JsonObject course, String speed) {
		String url = course.getAsJsonObject("extras").get(speed).getAsString();
		return new File(Constant.VOICE_CACHE_FOLDER + "/" + MD5Util.getMD5String(url));
	}

	/**
	 * Reads VoicePlayer's private player field by reflection, so tests can see when the shared
	 * instance replaces or starts its MediaPlayer.
	 */
	private static MediaPlayer player() throws Exception {
		Field f = VoicePlayer.class.getDeclaredField("player");
		f.setAccessible(true);
		return (MediaPlayer) f.get(VoicePlayer.getInstance());
	}

	@Test
	public void homeTabListsScenesOfMyTopicAndOpensOne() throws Exception {
		signedIn("2", "IELTS", "10000");
		HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
		GridView grid = (GridView) home.findViewById(R.id.gridview);
		// The adapter may still be null when the wait starts, so it is checked before its count.
		waitFor("scenes", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		View cell = grid.getAdapter().getView(1, null, grid);
		assertTrue(texts(cell).contains("雅思 Part 1 话题"));
		// Cell 1 is passed as both position and id; the intent this starts must carry scene id 2
		// and the cell's title.
		grid.performItemClick(cell, 1, 1);
		Intent next = nextStarted(home);
		assertEquals(CourseListFragment.class.getName(), next.getStringExtra("classname"));
		assertEquals(2, next.getIntExtra("sense_id", 0));
		assertEquals("雅思 Part 1 话题", next.getStringExtra("title"));
	}

	@Test
	public void sceneListsCoursesAndRowOpensDialogue() throws Exception {
		ChildFragmentActivity a = courses(1, "机场出行");
		CourseListFragment list = top(a);
		waitFor("courses", () -> list.mAdapter.getCount() == 2);
		assertTrue(texts(a.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("机场出行", "Checking in", "At the gate")));
		// Row 1 is the second course, so the dialogue must show its title rather than the first
		// course's.
		clickRow(list.listView, 1);
		DialogueFragment d = top(a);
		assertEquals("At the gate", d.json_course.get("title").getAsString());
	}

	@Test
	public void loadMoreAsksForTheNextPageOfCourses() throws Exception {
		// The register reply wraps the profile as a JSON string under "message", which is why it
		// is parsed twice to reach "mid".
		String reg = api("m=profile&a=postregister&email=c2@example.com&password=p&screenname=C2");
		String mid = JsonParser.parseString(JsonParser.parseString(reg).getAsJsonObject().get("message").getAsString())
				.getAsJsonObject().get("mid").getAsString();
		StringBuilder ids = new StringBuilder("[");
		// Records 25 points of type 2 on the server for the new user before signing in as that
		// user.
		for (int i = 0; i < 25; i++) {
			ids.append(i == 0 ? "" : ",").append("{\"typeid\":\"2\"}");
		}
		api("m=other&a=postpointlist&mid=" + mid + "&ids=" + URLEncoder.encode(ids + "]", "UTF-8"));
		signedIn("0", "Any", mid);
		ChildFragmentActivity a = courses(1, "机场出行");
		CourseListFragment list = top(a);
		waitFor("courses", () -> list.mAdapter.getCount() == 2);
		// A page of 18 courses with ids 100 to 117 is handed straight to the list, after which the
		// load-more footer must be showing.
		StringBuilder page = new StringBuilder("[");
		for (int i = 0; i < 18; i++) {
			page.append(i == 0 ? "" : ",").append("{\"id\":").append(100 + i).append(",\"title\":\"c").append(i).append("\"}");
		}
		list.handleCourseList(page + "]");
		View footer = a.findViewById(R.id.layout);
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.performClick();
		// The footer label switches to R.string.jiazai at once on click and back to
		// R.string.xiayiye when the next page lands, leaving 20 courses that each have a title.
		assertEquals(a.getString(R.string.jiazai), list.tv_tips.getText().toString());
		waitFor("next page", () -> list.tv_tips.getText().toString().equals(a.getString(R.string.xiayiye)));
		assertEquals(20, list.courseList.size());
		for (JsonObject c : list.courseList) {
			assertTrue(c.has("title"));
		}
	}

	@Test
	public void dialoguePlaysALineAtTheChosenSpeed() throws Exception {
		prefs().put("voice_speed", "");
		ChildFragmentActivity a = courses(1, "机场出行");
		DialogueFragment d = openCourse(a);
		waitFor("normal recording", () -> cached(d.json_course, DialogueFragment.NORMAL_SPEED).exists());
		waitForCheck("player ready", () -> player() != null);
		assertTrue(texts(d.listView).contains("Sure, here you are."));
		JsonObject line = d.mList.get(1);
		ListView lv = d.listView;
		// Adapter view 2 shows mList entry 1, one row after its list index, which is why the
		// adapter reports position 1 while that line plays.
		View row = lv.getAdapter().getView(2, null, lv).findViewById(R.id.layout_container);
		long clicked = android.os.SystemClock.uptimeMillis();
		row.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(player().isPlaying());
		// The line starts where it is stored, however far the clock has moved since the click.
		int from = player().getCurrentPosition() - line.get("normal_start").getAsInt();
		// The player may have run on for as long as the clock has moved since the click. For
		// example, with 30 ms elapsed, any position from normal_start to normal_start + 30 passes.
		assertTrue(from + " ms", from >= 0 && from <= android.os.SystemClock.uptimeMillis() - clicked);
		assertEquals(1, d.mAdapter.getPosition());
		// Advancing the looper by the line's length plus 100 ms lets the scheduled stop run, so
		// the player is paused and the highlight drops to -1.
		ShadowLooper.idleMainLooper(line.get("normal_end").getAsInt() - line.get("normal_start").getAsInt() + 100, TimeUnit.MILLISECONDS);
		assertFalse(player().isPlaying());
		assertEquals(-1, d.mAdapter.getPosition());

		// Keeps the normal-speed player so the wait below can tell when a new player has replaced
		// it.
		MediaPlayer normal = player();
		d.ibtn_speed.performClick();
		// The speed button stores SPECIAL_SPEED in preferences, and the slow recording must be
		// cached once its new player exists.
		assertEquals(DialogueFragment.SPECIAL_SPEED, prefs().get("voice_speed"));
		waitForCheck("slow recording", () -> player() != normal && player() != null);
		assertTrue(cached(d.json_course, DialogueFragment.SPECIAL_SPEED).exists());
		lv.getAdapter().getView(2, null, lv).findViewById(R.id.layout_container).performClick();
		ShadowLooper.idleMainLooper();
		// This time the start must equal special_start exactly, with no allowance for elapsed
		// time.
		assertEquals(line.get("special_start").getAsInt(), player().getCurrentPosition());
	}

	@Test
	public void practiseOpensChatSettingWithTheCourse() throws Exception {
		signedIn("0", "Any", "10000");
		ChildFragmentActivity a = courses(1, "机场出行");
		DialogueFragment d = openCourse(a);
		// The practice button shows R.string.misc_kaishilianxi, and clicking it must open
		// ChatSettingFragment with the course title as the topic and all four lines as its
		// "dialogue" argument.
		assertEquals(a.getString(R.string.misc_kaishilianxi), d.tv_together.getText().toString());
		d.tv_together.performClick();
		ChatSettingFragment chat = top(a);
		assertEquals("Checking in", chat.et_huati.getText().toString());
		assertEquals(4, JsonParser.parseString(chat.getArguments().getString("dialogue")).getAsJsonArray().size());
	}
}
