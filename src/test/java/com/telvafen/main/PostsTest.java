/*
 * Tests for writing, listing and deleting circle posts, and for opening one user's posts and
 * circles from a profile. Server data is seeded through api and the CirclesTest helpers circle and
 * join. Screens are driven through CirclesTest.v, rows and chooseOption. MediaStoreProvider is
 * registered under the media authority so the camera flow can run without a real media store.
 * picture, pullDown and longPress supply images, a refresh drag and long clicks.
 */
package com.telvafen.main;

import static com.telvafen.main.CirclesTest.circle;
import static com.telvafen.main.CirclesTest.join;
import static com.telvafen.main.CirclesTest.rows;
import static com.telvafen.main.CirclesTest.v;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telvafen.fragments.AddPostFragment;
import com.telvafen.fragments.PostDetailFragment;
import com.telvafen.fragments.PostListFragment;
import com.telvafen.fragments.QuanziDetailFragment;
import com.telvafen.fragments.QuanziListFragment;
import com.telvafen.fragments.ShowProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Publishing, listing and deleting posts; one user's posts and circles. */
public class PostsTest extends JobTestBase {

	/** The system media store: the camera intent's file is scanned into a content Uri (apps targeting below R). */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Holds the arg of the latest call; it is static so a test can read it after the screen
		 * has called the provider.
		 */
		static String scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// emptyTitleRefusedAndCameraPhotoSent treats this argument as the file path the camera
			// result is expected in.
			scanned = arg;
			Bundle out = new Bundle();
			// Every call answers with the same fixed content Uri in EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void chatBinder() {
		bindChat();
	}

	static void post(String mid, String quanid, String title) throws Exception {
		// The title goes into the query without encoding; the tests here pass only letters and
		// digits.
		api("m=quanzi&a=addpost&topicid=2&mid=" + mid + "&quanid=" + quanid + "&title=" + title);
	}

	static JsonArray postsOf(String mid) throws Exception {
		return arr(api("m=quanzi&a=wodetiezi&mid=" + mid));
	}

	static File picture(String name) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Writes a 40 by 30 ARGB bitmap as a JPEG at quality 90. try-with-resources closes the
			// stream before the file is used.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	static ListView list(Fragment f) {
		// The pull-to-refresh wrapper holds the real ListView. Positions in that list count its
		// header rows.
		return ((PullToRefreshListView) v(f, R.id.listview_question)).getRefreshableView();
	}

	static void pullDown(View ptr) {
		long t = android.os.SystemClock.uptimeMillis();
		// Five touch points at x = 100: down at y 60, moves to 90, 100 and 900, then up at 900.
		// Together they form a long downward drag.
		int[] ys = { 60, 90, 100, 900, 900 };
		for (int i = 0; i < ys.length; i++) {
			// The first event is DOWN, the last is UP, and those between are MOVE. They are spaced
			// 20 ms apart and share one down time.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 100, ys[i], 0));
		}
	}

	static void longPress(ListView lv, int row) {
		// Calls the listener directly with a null view. Adding the header count turns data row 0
		// into its list position.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, row + lv.getHeaderViewsCount(), 0);
	}

	@Test
	public void publishPostWithGalleryPhotoAndVoice() throws Exception {
		String me = user("poster14");
		String c = circle(me, "Posts14", "914");
		signedIn("914", "T", me);
		ChildFragmentActivity a = open(AddPostFragment.class, "quanid", c);
		Fragment f = top(a);
		((EditText) v(f, R.id.et_name)).setText("My first post");
		((EditText) v(f, R.id.et_content)).setText("Hello circle");
		// The gallery pick is answered with a file Uri for a freshly written JPEG.
		v(f, R.id.btn_picture).performClick();
		Intent pick = shadowOf(a).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("gallery14.jpg"))));
		assertEquals(View.VISIBLE, v(f, R.id.layout_image).getVisibility());
		v(f, R.id.btn_voice).performClick();
		assertEquals(View.VISIBLE, v(f, R.id.layout_recording).getVisibility());
		v(f, R.id.layout_record).performClick();
		// layout_record and then ibtn_send finish a voice clip. tv_voice's tag then holds the
		// clip's file path.
		v(f, R.id.ibtn_send).performClick();
		assertEquals(View.VISIBLE, v(f, R.id.layout_voice).getVisibility());
		// Writes the AMR file header "#!AMR\n" plus three bytes, so the voice upload has a
		// non-empty file.
		Files.write(new File(v(f, R.id.tv_voice).getTag().toString()).toPath(), new byte[] { '#', '!', 'A', 'M', 'R', '\n', 1, 2, 3 });
		v(f, R.id.btn_ok).performClick();
		waitFor("published", () -> "帖子发布成功！".equals(ShadowToast.getTextOfLatestToast()));
		JsonObject p = postsOf(me).get(0).getAsJsonObject();
		assertEquals("My first post", p.get("title").getAsString());
		assertEquals("Hello circle", p.get("text").getAsString());
		assertEquals(c, p.get("quanid").getAsString());
		JsonObject extras = p.getAsJsonObject("extras");
		// Image and voice are uploaded and stored in extras as server file paths, together with
		// the voice duration.
		assertTrue(extras.get("image").getAsString().contains("/files/"));
		assertTrue(extras.get("voice").getAsString().contains("/files/"));
		assertTrue(extras.has("voice_duration"));
	}

	@Test
	public void emptyTitleRefusedAndCameraPhotoSent() throws Exception {
		String me = user("camera14");
		String c = circle(me, "Cam14", "914");
		signedIn("914", "T", me);
		// Registers the stub under the authority "media", the one MediaStore uses, so the screen's
		// provider call reaches it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		new File(com.main.utils.Constant.IMAGE_CACHE_FOLDER).mkdirs();
		ChildFragmentActivity a = open(AddPostFragment.class, "quanid", c);
		Fragment f = top(a);
		// Publishing with no title is refused with the wanshanziliao toast.
		v(f, R.id.btn_ok).performClick();
		assertEquals(a.getString(R.string.wanshanziliao), ShadowToast.getTextOfLatestToast());
		v(f, R.id.btn_paizhao).performClick();
		Intent cam = shadowOf(a).peekNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		// A cancelled capture leaves the image area hidden.
		shadowOf(a).receiveResult(cam, Activity.RESULT_CANCELED, new Intent());
		assertEquals(View.GONE, v(f, R.id.layout_image).getVisibility());
		v(f, R.id.btn_paizhao).performClick();
		cam = shadowOf(a).peekNextStartedActivityForResult().intent;
		File shot = new File(MediaStoreProvider.scanned);
		// The picture is placed at the path the screen gave the provider before the OK result
		// arrives with an empty intent.
		Files.copy(picture("camera14.jpg").toPath(), shot.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, new Intent());
		assertEquals(View.VISIBLE, v(f, R.id.layout_image).getVisibility());
		((EditText) v(f, R.id.et_name)).setText("Snapshot");
		v(f, R.id.btn_ok).performClick();
		waitFor("published", () -> "帖子发布成功！".equals(ShadowToast.getTextOfLatestToast()));
		JsonObject p = postsOf(me).get(0).getAsJsonObject();
		assertEquals("Snapshot", p.get("title").getAsString());
		assertTrue(p.getAsJsonObject("extras").get("image").getAsString().contains("/files/"));
		// A post without a recorded clip carries an image but no voice key.
		assertFalse(p.getAsJsonObject("extras").has("voice"));
	}

	@Test
	public void circlePostListRefreshesAndLoadsMore() throws Exception {
		String me = user("reader19");
		String c = circle(me, "Busy19", "919");
		for (int i = 1; i <= 22; i++) {
			post(me, c, "P" + i);
		}
		signedIn("919", "T", me);
		ChildFragmentActivity a = open(QuanziDetailFragment.class, "quanid", c);
		Fragment d = top(a);
		// The detail title ends with the post count in brackets, here (22).
		waitFor("detail loaded", () -> ((android.widget.TextView) v(d, R.id.tv_tiezi_title)).getText().toString().endsWith("(22)"));
		v(d, R.id.tv_tiezi_title).performClick();
		Fragment f = top(a);
		assertTrue(f instanceof PostListFragment);
		ListView lv = list(f);
		// The first page holds 20 of the 22 posts.
		waitFor("first page", () -> rows(lv) == 20);
		post(me, c, "Fresh");
		pullDown(v(f, R.id.listview_question));
		// After the refresh the page still holds 20 rows, and position 1, just below the header,
		// is the new post.
		waitFor("refreshed", () -> rows(lv) == 20 && "Fresh".equals(((com.example.mmode.Posts) lv.getItemAtPosition(1)).getTitle()));
		View footer = f.getView().findViewById(R.id.layout_loadmore);
		assertEquals(View.VISIBLE, footer.getVisibility());
		int at = lv.getAdapter().getCount() - 1;
		// The footer is clicked at the last adapter position, which loads the next page.
		lv.performItemClick(footer, at, 0);
		waitFor("second page", () -> rows(lv) == 23);
		// 23 posts with one header put the oldest, P1, at position 23.
		assertEquals("P1", ((com.example.mmode.Posts) lv.getItemAtPosition(23)).getTitle());
		shadowOf(lv).populateItems();
		// Position 2 is the second-newest post, P22, since Fresh is at position 1.
		lv.performItemClick(lv.getChildAt(2), 2, 0);
		Fragment detail = top(a);
		assertTrue(detail instanceof PostDetailFragment);
		assertEquals("P22", detail.getArguments().getString("title"));
	}

	@Test
	public void ownerDeletesMembersPostByLongPress() throws Exception {
		String owner = user("boss20"), author = user("author20");
		String c = circle(owner, "Mod20", "920");
		join(author, c);
		post(author, c, "Spam20");
		signedIn("920", "T", owner);
		Fragment f = top(open(PostListFragment.class, "quanid", c, "name", "Mod20", "createusermid", owner));
		ListView lv = list(f);
		waitFor("posts listed", () -> rows(lv) == 1);
		longPress(lv, 0);
		// The circle owner may delete another member's post through the long-press option.
		CirclesTest.chooseOption("删除帖子");
		waitFor("row removed", () -> rows(lv) == 0);
		assertEquals(0, postsOf(author).size());
	}

	@Test
	public void onlyAuthorOrOwnerMayDeleteAndFailureIsShown() throws Exception {
		String owner = user("boss20b"), author = user("author20b"), other = user("other20b");
		String c = circle(owner, "Mod20b", "920");
		post(author, c, "Mine20");
		signedIn("920", "T", other);
		Fragment f = top(open(PostListFragment.class, "quanid", c, "name", "Mod20b", "createusermid", owner));
		ListView lv = list(f);
		waitFor("posts listed", () -> rows(lv) == 1);
		android.app.Dialog before = ShadowAlertDialog.getLatestDialog();
		longPress(lv, 0);
		// For a user who is neither author nor owner, the long press opens no new dialog, so the
		// latest dialog is still the earlier one.
		assertTrue(before == ShadowAlertDialog.getLatestDialog());
		signedIn("920", "T", author);
		Fragment mine = top(open(PostListFragment.class, "quanid", c, "name", "Mod20b", "createusermid", owner));
		ListView lv2 = list(mine);
		waitFor("posts listed", () -> rows(lv2) == 1);
		longPress(lv2, 0);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The post is deleted on the server behind the open list, so the screen's own delete
		// request fails.
		api("m=quanzi&a=deletepost&mid=" + author + "&id=" + postsOf(author).get(0).getAsJsonObject().get("id").getAsString());
		shadowOf(d).clickOnItem(0);
		waitFor("failure shown", () -> "帖子删除失败!".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure toast, the row stays in the list.
		assertEquals(1, rows(lv2));
	}

	@Test
	public void profileOpensUsersPostsAndCircles() throws Exception {
		String owner = user("boss24"), star = user("star24"), me = user("viewer24");
		String c1 = circle(owner, "One24", "924"), c2 = circle(owner, "Two24", "924");
		join(star, c1);
		join(star, c2);
		for (int i = 1; i <= 21; i++) {
			post(star, c1, "S" + i);
		}
		signedIn("924", "T", me);
		ChildFragmentActivity a = open(ShowProfileFragment.class, "mid", star, "screen_name", "star24");
		Fragment p = top(a);
		// The post count on the profile reads 21 once loaded.
		waitFor("profile loaded", () -> "21".contentEquals(((android.widget.TextView) v(p, R.id.tv_tiezi)).getText()));
		v(p, R.id.layout_tiezi).performClick();
		Fragment f = top(a);
		assertTrue(f instanceof PostListFragment);
		ListView lv = list(f);
		waitFor("first page", () -> rows(lv) == 20);
		View footer = f.getView().findViewById(R.id.layout_loadmore);
		lv.performItemClick(footer, lv.getAdapter().getCount() - 1, 0);
		waitFor("second page", () -> rows(lv) == 21);
		// With 21 posts and one header row, the oldest, S1, is at position 21.
		assertEquals("S1", ((com.example.mmode.Posts) lv.getItemAtPosition(21)).getTitle());
		a.onBackPressed();
		v(p, R.id.layout_quanzis).performClick();
		Fragment q = top(a);
		assertTrue(q instanceof QuanziListFragment);
		// The back button's label is the screen name followed by a fixed suffix.
		assertEquals("star24的圈子", ((android.widget.Button) v(q, R.id.btn_back)).getText().toString());
		// The grid shows the two circles star24 joined, though owner created both.
		waitFor("circles shown", () -> v(q, R.id.gridview_users) != null && ((GridView) v(q, R.id.gridview_users)).getAdapter().getCount() == 2);
	}
}
