/*
 * Tests for earning points and showing them. PointHandler.addPoint stores point rows locally in
 * the point table; rows with status 0 count as pending until uploaded. The server total is read
 * through gettotalpoint. Helpers seed server entries directly (give) and read pending rows and
 * on-screen pop-ups. Further tests cover the pop-up switch on the Me page, the points tab and
 * paging in the history list.
 */
package com.telvafen.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.ListView;

import com.example.sql.DBHelper;
import com.github.johnpersano.supertoasts.SuperToast;
import com.solbefen.handler.PointHandler;
import com.telvafen.fragments.PointFragment;
import com.telvafen.fragments.PointListFragment;
import com.telvafen.fragments.UserProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Earning points with the pop-up, the points history, the pop-up switch and the points tab. */
public class PointsTest extends JobTestBase {

	@Before
	public void chatBinder() {
		// Runs bindChat before every test, as the other suites here do.
		bindChat();
	}

	String me(String name) throws Exception {
		// The user is created by ProfileTest and signed into topic "2".
		String mid = ProfileTest.femaleUser(name);
		signedIn("2", "托福考试口语", mid);
		return mid;
	}

	static void give(String mid, String... types) throws Exception {
		StringBuilder ids = new StringBuilder("[");
		for (String t : types) {
			// Builds a JSON array of type ids. give(mid, "19", "12") yields
			// [{"typeid":"19"},{"typeid":"12"}]. A comma is added once the builder holds more than
			// the opening bracket.
			ids.append(ids.length() > 1 ? "," : "").append("{\"typeid\":\"").append(t).append("\"}");
		}
		// The array is URL-encoded by ProfileTest.enc because it travels as a query parameter.
		api("m=other&a=postpointlist&mid=" + mid + "&ids=" + ProfileTest.enc(ids + "]"));
	}

	static int total(String mid) throws Exception {
		return ProfileTest.obj(api("m=other&a=gettotalpoint&mid=" + mid)).get("points").getAsInt();
	}

	static List<String> pending(String mid) {
		List<String> out = new ArrayList<String>();
		for (HashMap<String, String> r : new DBHelper(RuntimeEnvironment.getApplication())
				.rawQueryList("select typeid from point where mid=? and status=0 order by id", new String[] { mid })) {
			out.add(r.get("typeid"));
		}
		return out;
	}

	static List<String> popups() {
		// Idling the main looper first lets posted pop-ups attach their windows before they are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> shown = new ArrayList<String>();
		WindowManagerGlobal g = WindowManagerGlobal.getInstance();
		// Reads the texts of every window root, not just the activity, since point pop-ups show as
		// separate windows.
		for (String n : g.getViewRootNames()) {
			shown.addAll(texts(g.getRootView(n)));
		}
		// Cancelling afterwards lets the next call see only pop-ups shown after it.
		SuperToast.cancelAllSuperToasts();
		return shown;
	}

	@Test
	public void pointsAreBatchedByFiveOrSentAtOnceWithPopup() throws Exception {
		String mid = me("Earner");
		MeActivity a = Robolectric.buildActivity(MeActivity.class).setup().get();
		PointHandler ph = new PointHandler(a);
		// Clears pop-ups left from opening the activity so that only addPoint's pop-ups are read.
		SuperToast.cancelAllSuperToasts();
		for (int i = 0; i < 4; i++) {
			ph.addPoint(4);
		}
		// A pop-up reading 5 is expected after four type-4 additions.
		assertTrue(popups().contains("5"));
		// Four type-4 additions stay local: four pending rows and a server total of 0.
		assertEquals(4, pending(mid).size());
		assertEquals(0, total(mid));
		// The fifth call, with true, clears all pending rows, and the server total becomes 35.
		ph.addPoint(5, true);
		waitFor("batch uploaded", () -> pending(mid).isEmpty());
		assertEquals(35, total(mid));
		// The three-argument call shows no pop-up reading 100 and still uploads, raising the total
		// by 100 to 135.
		ph.addPoint(14, false, true);
		assertFalse(popups().contains("100"));
		waitFor("sent at once", () -> pending(mid).isEmpty());
		assertEquals(135, total(mid));
	}

	@Test
	public void historyListsEarnedAndLostCoinsFromMePage() throws Exception {
		String mid = me("Saver");
		give(mid, "19", "12");
		ChildFragmentActivity a = open(UserProfileFragment.class);
		Fragment f = top(a);
		// tv_index_quanbi on the Me page opens the points history in a new ChildFragmentActivity.
		ProfileTest.click(f, R.id.tv_index_quanbi);
		ChildFragmentActivity l = follow(a);
		Fragment p = top(l);
		assertTrue(p instanceof PointListFragment);
		ListView lv = p.getView().findViewById(R.id.listview);
		waitFor("history", () -> ProfileTest.rows(lv) == 2);
		// Lays out the list so its row views exist before their texts are read.
		ProfileTest.layout(lv);
		List<String> t = texts(lv);
		assertTrue(t.toString(), t.containsAll(List.of("NO.1", "未签到", "50币", "NO.2", "注册", "150币")));
		// Type 19's entry must be listed above type 12's.
		assertTrue(t.indexOf("未签到") < t.indexOf("注册"));
	}

	@Test
	public void popupSwitchOnMePageSilencesPointPopups() throws Exception {
		me("Quiet");
		ChildFragmentActivity a = open(UserProfileFragment.class);
		CheckBox chk = top(a).getView().findViewById(R.id.chk_tanchu);
		// The pop-up switch starts checked.
		assertTrue(chk.isChecked());
		chk.performClick();
		// Unchecking stores "0" under KEY_TANCHU, and checking again stores "1".
		assertEquals("0", prefs().get(UserProfileFragment.KEY_TANCHU));
		SuperToast.cancelAllSuperToasts();
		new PointHandler(a).addPoint(3);
		// With the switch off, a type-3 addition shows no pop-up reading 10; with it back on, it
		// does.
		assertFalse(popups().contains("10"));
		chk.performClick();
		assertEquals("1", prefs().get(UserProfileFragment.KEY_TANCHU));
		new PointHandler(a).addPoint(3);
		assertTrue(popups().contains("10"));
	}

	private PointFragment pointTab() {
		HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
		PointFragment f = new PointFragment();
		// Adds a fresh PointFragment over HomePage's content. The looper is idled so the commit
		// runs and the view exists before returning.
		home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		shadowOf(Looper.getMainLooper()).idle();
		return f;
	}

	@Test
	public void pointsTabShowsTotalAndLatestThree() throws Exception {
		String mid = me("Tabby");
		give(mid, "1", "2", "3", "19");
		PointFragment f = pointTab();
		// Types 1, 2, 3 and 19 give a total of 185.
		waitFor("total", () -> ProfileTest.text(f, R.id.tv_point).equals("185"));
		ViewGroup rows = f.getView().findViewById(R.id.layout_pointlist);
		// All four entries appear as child rows, though only three labels are checked.
		assertEquals(4, rows.getChildCount());
		assertTrue(texts(rows).containsAll(List.of("注册", "点击有用", "听完一段语音")));
		ProfileTest.click(f, R.id.tv_pull_down);
		assertEquals(PointListFragment.class.getName(), nextStarted(f.getActivity()).getStringExtra("classname"));
		// When signed in, the unregistered prompt is hidden.
		assertEquals(View.GONE, f.getView().findViewById(R.id.layout_unregister).getVisibility());
		android.support.v4.app.FragmentManager fm = Robolectric.buildActivity(HomePage.class).setup().get().getSupportFragmentManager();
		PointFragment left = new PointFragment();
		fm.beginTransaction().add(android.R.id.content, left).commit();
		fm.executePendingTransactions();
		// A second tab is added and removed right away, before its request can reply.
		fm.beginTransaction().remove(left).commit();
		fm.executePendingTransactions();
		// Waits for that reply and delivers it, so the test fails if handling a reply in a removed
		// fragment throws.
		tasksAnswered("reply to the left tab");
	}

	/** Waits until no request task is running or queued, then delivers their results. */
	private void tasksAnswered(String what) {
		// Assumes AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor; only tasks on that pool
		// are awaited.
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(what, () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		// Idling afterwards runs the results the tasks posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pointRulesWithoutAccountOrServerAndPaging() throws Exception {
		PointFragment tab = pointTab();
		assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.layout_unregister).getVisibility());
		ProfileTest.click(tab, R.id.tv_start);
		Intent reg = nextStarted(tab.getActivity());
		assertEquals(RegisterChooseActivity.class.getName(), reg.getComponent().getClassName());
		PointHandler none = new PointHandler(tab.getActivity());
		// With no user signed in, addPoint stores nothing at all in the point table.
		none.addPoint(1);
		assertEquals(0, new DBHelper(RuntimeEnvironment.getApplication()).rawQueryList("select id from point", null).size());

		// The signed-in mid was never registered on the server.
		signedIn("2", "t", "nobody" + System.nanoTime());
		String ghost = prefs().getMid();
		new PointHandler(tab.getActivity()).addPoint(2, false, true);
		tasksAnswered("upload answered");
		// The server does not accept the at-once upload for the unregistered mid, so its single
		// type-2 row stays pending.
		assertEquals(List.of("2"), pending(ghost));

		String mid = me("Pager");
		String[] many = new String[21];
		java.util.Arrays.fill(many, "6");
		// Twenty-one entries make the history one row longer than its first page of 20.
		give(mid, many);
		ChildFragmentActivity a = open(PointListFragment.class);
		Fragment p = top(a);
		ListView lv = p.getView().findViewById(R.id.listview);
		waitFor("first page", () -> ProfileTest.rows(lv) == 20);
		// The load-more view sits inside the list; it hides once the second page brings all 21
		// rows.
		View more = lv.findViewById(R.id.layout);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		waitFor("second page", () -> ProfileTest.rows(lv) == 21);
		assertEquals(View.GONE, more.getVisibility());
	}
}
