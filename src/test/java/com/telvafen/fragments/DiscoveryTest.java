/*
 * Exercises the discovery feed on HomePage's second tab and the post lists opened in
 * ChildFragmentActivity, after creating authors and posts on the server through api(). The static
 * helpers make posts, read existing server data, lay lists out so their rows become child views,
 * find rows by text and fire a refresh. PostDetailTest imports these helpers. The tests check
 * which posts show and how paging, refresh and topic changes behave. They also check where taps on
 * rows, images, voice and the banner lead.
 */
package com.telvafen.fragments;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.example.sql.DBHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.main.utils.Constant;
import com.main.utils.MD5Util;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.HomePage;
import com.telvafen.main.JobTestBase;
import com.telvafen.main.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The discovery feed, playing/enlarging/opening from a post list, collected posts. */
public class DiscoveryTest extends JobTestBase {

	/**
	 * PostDetailTest also calls this on a fresh instance: it binds chat and makes every recording
	 * report 3000 ms with no preparation delay.
	 */
	@Before
	public void chatAndMedia() {
		bindChat();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/** A new post in the open circle; extra is more query (text, image, voice...). Returns its id. */
	static String post(String mid, String topic, String title, String extra) throws Exception {
		// Every post goes into circle 175, and its id is taken from the first entry of the
		// author's own post list, so the helper relies on that list putting the newest post first.
		api("m=quanzi&a=addpost&quanid=175&mid=" + mid + "&topicid=" + topic + "&title=" + enc(title) + extra);
		return arr(api("m=quanzi&a=wodetiezi&mid=" + mid)).get(0).getAsJsonObject().get("id").getAsString();
	}

	static String courseVoice() throws Exception {
		// The first course of scene 1 supplies a voice URL the server can serve, reused as a
		// post's recording.
		return arr(api("m=course&a=getcourselist&sense_id=1")).get(0).getAsJsonObject().getAsJsonObject("extras").get("voice_normal").getAsString();
	}

	static String pinnedImage(String topic) throws Exception {
		// Takes the image of the first post on page 1 of a topic's feed, so test posts can carry
		// an image the server already holds.
		return arr(api("m=quanzi&a=faxian&page=1&topicid=" + topic)).get(0).getAsJsonObject().getAsJsonObject("extras").get("image").getAsString();
	}

	/** Lays a list out so that its rows exist as child views. */
	static ListView laidOut(PullToRefreshListView p) {
		// Measuring and laying out at exactly 1080 by 6000 pixels makes the list tall enough for
		// the rows these tests create to exist as children, which row() and texts() can then see.
		ListView lv = p.getRefreshableView();
		lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 1080, 6000);
		return lv;
	}

	static View row(ListView lv, String text) {
		// Only rows that currently exist as children are searched, and the error lists every text
		// found so a failure shows what was there instead.
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (texts(lv.getChildAt(i)).contains(text)) {
				return lv.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(lv));
	}

	/** Point type ids stored locally for mid. */
	static List<String> points(String mid) {
		List<String> out = new ArrayList<String>();
		// Reads the app's local point table, not the server, so it shows only points recorded on
		// the device for that member.
		new DBHelper(RuntimeEnvironment.getApplication()).rawQueryList("select typeid from point where mid=?", new String[] { mid })
				.forEach(m -> out.add(m.get("typeid")));
		return out;
	}

	/** What a pull released past the threshold does: the list's refresh listener runs. */
	@SuppressWarnings("unchecked")
	static void pull(PullToRefreshListView p) throws Exception {
		// Calls the refresh listener held in the private mOnRefreshListener directly, because no
		// finger drag is simulated.
		java.lang.reflect.Field f = com.handmark.pulltorefresh.library.PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		f.setAccessible(true);
		((com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener<ListView>) f.get(p)).onRefresh(p);
	}

	private PullToRefreshListView feed(HomePage home) {
		// Idling the main looper lets the tab switch finish before the list is looked up.
		home.findViewById(R.id.rbtn_2).performClick();
		ShadowLooper.idleMainLooper();
		return (PullToRefreshListView) home.findViewById(R.id.listview_question);
	}

	/**
	 * An 800dp tall screen gives the banner pager a non-zero height, which is checked before the
	 * banner is tapped.
	 */
	@Test
	@Config(qualifiers = "h800dp")
	public void feedShowsTopicPostsAndBannerAndOpensPost() throws Exception {
		String ann = user("ann");
		String id = post(ann, "2", "Feed post", "&text=" + enc("<b>Hello</b> all"));
		signedIn("2", "IELTS", user("reader"));
		HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
		PullToRefreshListView p = feed(home);
		// Waits on the list's own children first, before laidOut() forces the larger layout.
		waitFor("feed rows laid out in the window", () -> texts(p.getRefreshableView()).contains("Feed post"));
		assertTrue(home.findViewById(R.id.viewpager).getHeight() > 0);
		ListView lv = laidOut(p);
		List<String> shown = texts(lv);
		// One pinned title must show and the other must not, and the post body must show with its
		// HTML tags removed, next to the circle name.
		assertTrue(shown.toString(), shown.contains("雅思口语 Part 2 备考贴"));
		assertFalse(shown.contains("外贸口语：每天一句询价表达"));
		assertTrue(shown.contains("Hello all") && shown.contains("口语广场"));
		View r = row(lv, "Feed post");
		// The adapter position is the child index plus the first visible position, which counts
		// the header view too; the id argument is unused.
		lv.performItemClick(r, lv.indexOfChild(r) + lv.getFirstVisiblePosition(), 0);
		Intent i = nextStarted(home);
		assertEquals(PostDetailFragment.class.getName(), i.getStringExtra("classname"));
		assertEquals(id, i.getStringExtra("postid"));
		assertEquals("Feed post", obj(i.getStringExtra("content")).get("title").getAsString());
		// A down and an up at the same point 50 ms apart make a tap on the banner. It opens the
		// pinned post by id and title without a "content" extra, and a server lookup confirms the
		// id belongs to that post.
		com.example.myclass.ChildViewPager banner = (com.example.myclass.ChildViewPager) lv.findViewById(R.id.viewpager);
		long t = SystemClock.uptimeMillis();
		banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent b = nextStarted(home);
		assertEquals("雅思口语 Part 2 备考贴", b.getStringExtra("title"));
		assertFalse(b.hasExtra("content"));
		assertEquals("雅思口语 Part 2 备考贴", obj(api("m=quanzi&a=getpostdetail&postid=" + b.getStringExtra("postid"))).get("title").getAsString());
	}

	@Test
	public void feedRefreshesLoadsMoreAndFollowsTopicChange() throws Exception {
		// Deriving the topic from the clock makes it unlikely that earlier runs' posts share this
		// feed.
		String topic = String.valueOf(900 + (System.nanoTime() % 90000));
		String ann = user("paging");
		// 21 posts fill one page of 20 with one left over, and P1, the first created, is what the
		// second page must bring in.
		for (int k = 1; k <= 21; k++) {
			post(ann, topic, "P" + k, "");
		}
		signedIn(topic, "Mine", ann);
		HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
		PullToRefreshListView p = feed(home);
		ListView lv = p.getRefreshableView();
		waitFor("first page", () -> lv.getAdapter().getCount() >= 20 + lv.getHeaderViewsCount());
		View footer = home.findViewById(R.id.layout_loadmore);
		assertEquals(View.VISIBLE, footer.getVisibility());
		assertEquals(1, lv.getHeaderViewsCount());
		// Clicks the load-more footer as a list item; once the last page is in, the footer is
		// hidden.
		lv.performItemClick(footer, lv.getAdapter().getCount() - 2, 0);
		waitFor("second page", () -> texts(laidOut(p)).contains("P1"));
		assertEquals(View.GONE, footer.getVisibility());
		post(ann, topic, "Fresh", "");
		// A post made after the first load shows only once the refresh listener reloads the feed.
		pull(p);
		waitFor("refreshed", () -> texts(laidOut(p)).contains("Fresh"));
		String other = String.valueOf(Long.parseLong(topic) + 1);
		post(ann, other, "Other topic", "");
		// Switching tabs away and back makes the feed reload for the topic now stored under
		// preference "3", and the earlier topic's posts must be gone.
		prefs().put("3", other);
		home.findViewById(R.id.rbtn_1).performClick();
		home.findViewById(R.id.rbtn_2).performClick();
		waitFor("topic reloaded", () -> texts(laidOut(p)).contains("Other topic"));
		assertFalse(texts(laidOut(p)).contains("Fresh"));
	}

	@Test
	public void postListPlaysVoiceEnlargesImageAndOpensAuthor() throws Exception {
		String ann = user("voicy");
		String voice = courseVoice(), image = pinnedImage("2");
		// A voice duration of 2500 ms shows on the row as "2'".
		post(ann, "2", "Voice post", "&voice=" + enc(voice) + "&voice_duration=2500&image=" + enc(image));
		signedIn("2", "IELTS", ann);
		ChildFragmentActivity a = open(screen(PostListFragment.class, "type", "wodetiezi", "mid", ann, "title", "Posts"));
		PullToRefreshListView p = (PullToRefreshListView) top(a).getView().findViewById(R.id.listview_question);
		waitFor("list", () -> texts(laidOut(p)).contains("Voice post"));
		View r = row(laidOut(p), "Voice post");
		assertTrue(texts(r).contains("2'"));
		// Deleting the cached copy makes the tap download the recording before the player icon
		// starts animating.
		new File(Constant.VOICE_CACHE_FOLDER, MD5Util.getMD5String(voice)).delete();
		r.findViewById(R.id.tv_voice).performClick();
		waitFor("voice downloaded and playing", () -> {
			View v = row(laidOut(p), "Voice post").findViewById(R.id.img_player);
			return v.getBackground() instanceof AnimationDrawable && ((AnimationDrawable) v.getBackground()).isRunning();
		});
		assertTrue(new File(Constant.VOICE_CACHE_FOLDER, MD5Util.getMD5String(voice)).length() > 0);
		// Tapping the image shows the large image in a dialog, and tapping that image closes the
		// dialog.
		row(laidOut(p), "Voice post").findViewById(R.id.img_content).performClick();
		waitFor("big image", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.img_showbigimage) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.img_showbigimage).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Tapping R.id.img opens ShowProfileFragment for the author, with their id and the screen
		// name given to user().
		row(laidOut(p), "Voice post").findViewById(R.id.img).performClick();
		Intent i = nextStarted(a);
		assertEquals(ShowProfileFragment.class.getName(), i.getStringExtra("classname"));
		assertEquals(ann, i.getStringExtra("mid"));
		assertEquals("voicy", i.getStringExtra("screen_name"));
	}

	@Test
	public void collectedPostsAreListed() throws Exception {
		String ann = user("collector");
		String id = post(user("writer"), "2", "Worth keeping", "&text=keep");
		post(ann, "2", "Not collected", "");
		// Only the other writer's post is collected, so ann's own post must stay out of the
		// favourites list.
		api("m=quanzi&a=shoucangtiezi&mid=" + ann + "&postid=" + id);
		signedIn("2", "IELTS", ann);
		ChildFragmentActivity a = open(screen(PostListFragment.class, "type", "shoucang", "title", "My favourites"));
		Fragment f = top(a);
		PullToRefreshListView p = (PullToRefreshListView) f.getView().findViewById(R.id.listview_question);
		waitFor("collected", () -> texts(laidOut(p)).contains("Worth keeping"));
		assertFalse(texts(laidOut(p)).contains("Not collected"));
		assertTrue(texts(f.getView()).contains("My favourites"));
	}
}
