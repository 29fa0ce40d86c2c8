/*
 * Tests resolve the launcher activity from the manifest the way a home screen would, then check
 * its three paths: a first start with no saved state, a saved topic with no user, and a signed-in
 * user. launch() requires exactly one ACTION_MAIN and CATEGORY_LAUNCHER activity in the package
 * and casts it to Laucher, so a different launcher class fails on that cast.
 */
package com.telvafen.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.example.myclass.MyViewPager;
import com.telvafen.fragments.UserRegistrationLoginFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

/** The program's start from the manifest's launcher (also the README's start command). */
public class StartTest extends JobTestBase {

	/**
	 * The resolved package and class names are set on the intent, so the activity receives the
	 * same intent a launcher would send. Class.forName loads the class by its manifest name rather
	 * than by a compile-time reference.
	 */
	private Laucher launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		assertEquals(1, found.size());
		main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		return (Laucher) Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(android.app.Activity.class), main).setup().get();
	}

	/**
	 * With nothing saved, the first screen shows the qingxuanzezhuti title and lists five topics.
	 * Each of the five pager pages is selected and the main looper idled, so page content is built
	 * before texts searches it. The dictionary counts as installed once prefs key "10" is
	 * non-empty, and ae.db must then exist under englishzone/db.
	 */
	@Test
	public void firstStartShowsTopicPickerAndInstallsDictionary() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		Laucher a = launch();
		ListView list = (ListView) a.findViewById(R.id.listview);
		assertEquals(a.getString(R.string.qingxuanzezhuti), ((TextView) a.findViewById(R.id.tv_name)).getText().toString());
		waitFor("topics listed", () -> list.getAdapter().getCount() == 5);
		MyViewPager pager = (MyViewPager) a.findViewById(R.id.viewpager_laucher);
		for (int page = 0; page < 5; page++) {
			pager.setCurrentItem(page);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(texts(pager).contains("Foreign trade English"));
		System.out.println("First screen: " + texts(a.getWindow().getDecorView()));
		waitFor("dictionary installed", () -> prefs().get("10").length() > 0);
		assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "englishzone/db/ae.db").exists());
	}

	@Test
	public void topicWithoutUserOpensSignUpChoice() throws Exception {
		// With a topic saved but null as the third signedIn argument, the launcher goes straight
		// to LoginFragmentActivity hosting UserRegistrationLoginFragment.
		signedIn("2", "Topic", null);
		Laucher a = launch();
		Intent next = nextStarted(a);
		assertEquals(LoginFragmentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(UserRegistrationLoginFragment.class.getName(), next.getStringExtra("classname"));
	}

	@Test
	public void signedInUserSeesSplashThenHome() throws Exception {
		signedIn("2", "Topic", "m1");
		Laucher a = launch();
		// The splash moves on only after time passes. Advancing the main looper by 1600 ms runs
		// the delayed step that starts HomePage.
		ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(HomePage.class.getName(), nextStarted(a).getComponent().getClassName());
	}
}
