/*
 * Stores point events for the current mid in the local point table and shows each point as a
 * toast. Rows start with status 0; savePoint sends all pending rows once five or more are waiting,
 * or at once on request, and a response with code "200" sets their status to 1. The uploading flag
 * blocks a second batch while one is in flight, but only on the non-immediate path. Separately,
 * checked URLs are remembered as MD5 keys in SharedPreferences.
 */
package com.solbefen.handler;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.example.mmode.HttpResultSet;
import com.example.mmode.PointType;
import com.example.mmode.Task;
import com.example.sql.DBHelper;
import com.github.johnpersano.supertoasts.SuperToast;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvafen.fragments.UserProfileFragment;
import com.telvafen.main.R;
import com.main.utils.MD5Util;
import com.main.utils.Urls;
import com.main.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class PointHandler {
	public static final String POINT_KEY = "point_key";
	public static final String LAST_POINT_SHOW_TIME = "last_point_show_time";
	/**
	 * The four drawables getRandomBackgroud picks from.
	 */
	private static final int[] backgrounds = new int[] { R.drawable.toast_hong,	R.drawable.toast_lan, 
		R.drawable.toast_lv, R.drawable.toast_zi };
	Context context;
	InitHelper initHelper;
	DBHelper mDbHelper;
	SharedPreferences sharedPreferences;
	/**
	 * Vertical toast range: 60 dp in pixels, down to half the screen height.
	 */
	int top = 0, bottom = 0;
	/**
	 * Set when an upload starts and cleared on any response, whatever its code.
	 */
	private boolean uploading = false;

	public PointHandler(Context context) {
		initHelper = InitHelper.getInstance(context);
		this.context = context;
		mDbHelper = new DBHelper(context);
		top = (int) new Utils().dip2px(60f, context);
		bottom = context.getResources().getDisplayMetrics().heightPixels / 2;
		sharedPreferences = context.getSharedPreferences("kyq",
				Context.MODE_APPEND);
	}

	/**
	 * Without a mid nothing is stored or shown; the other overloads still show the toast when mid
	 * is empty.
	 */
	public void addPoint(int id) {
		if (!initHelper.getMid().equals("")) {
			savePoint(id, false);
			showPointInScreen(id + "");
		}
	}

	/**
	 * Only the key's presence counts; the stored value is not read.
	 */
	public boolean hasCheckUrl(String url) {
		String key = MD5Util.getMD5String(url);
		return sharedPreferences.contains(key);
	}

	public void insertCheckedURLs(String url) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(MD5Util.getMD5String(url), 1);
		editor.commit();
	}

	/**
	 * The new row is inserted first, so the pending list includes it; for example, four pending
	 * rows plus this one make five and trigger an upload of all five.
	 */
	protected void savePoint(int id, boolean saveimmediately) {
		if (!initHelper.getMid().equals("")) {
			mDbHelper.insertPointTypeId(id, initHelper.getMid());
			String count_unupload = "select id,typeid,createtime from point where status = 0 and mid=?";
			List<HashMap<String, String>> list = mDbHelper.rawQueryList(
					count_unupload, new String[] { initHelper.getMid() });
			if (saveimmediately) {
				JsonArray array = new JsonArray();
				for (int j = 0; j < list.size(); j++) {
					JsonObject object = new JsonObject();
					HashMap<String, String> map = list.get(j);
					object.addProperty("typeid", map.get("typeid"));
					object.addProperty("createtime", map.get("createtime"));
					array.add(object);
				}
				uploadIdsToServer(array.toString(), list);
			} else {
				// Rows added during an upload wait until a later call finds five or more pending.
				if (list.size() >= 5 && !uploading) { // 未上传的有5条以上的拿去上传
					JsonArray array = new JsonArray();
					for (int j = 0; j < list.size(); j++) {
						JsonObject object = new JsonObject();
						HashMap<String, String> map = list.get(j);
						object.addProperty("typeid", map.get("typeid"));
						object.addProperty("createtime", map.get("createtime"));
						array.add(object);
					}
					uploadIdsToServer(array.toString(), list);
				}
			}
		}
	}

	public void addPoint(int id, boolean showToast) {
		savePoint(id, false);
		if (showToast) {
			showPointInScreen(id + "");
		}
	}
	
	/**
	 * @param showToast 是否要跳出展示
	 * @param saveToastImmediately 是否要立即告诉服务器
	 */
	public void addPoint(int id, boolean showToast, boolean saveToastImmediately) {
		savePoint(id, saveToastImmediately);
		if (showToast) {
			showPointInScreen(id + "");
		}
	}

	protected void showPointInScreen(String id) {
		Activity activity = (Activity) context;
		// context must be an Activity; a stored setting of "0" turns the toast off.
		if (!activity.isFinishing() && !initHelper.get(UserProfileFragment.KEY_TANCHU).equals("0")) { // 设置为不展示。
			String point = PointType.getPoint(id);
			int[] resourceIds = getRandGravityAndAnimation();
			SuperToast superToast = new SuperToast(context);
			superToast.setAnimations(SuperToast.Animations.FLYIN);
			superToast.setGravity(resourceIds[0], 0, getRandomYPosition());
			superToast.setDuration(2000);
			superToast.setText(point);
			superToast.show();
		}
	}

	private int[] getRandGravityAndAnimation() {
		int[] res = new int[3];
		int min = 3, max = 100;
		Random random = new Random();
		// nextInt(100) gives 0 to 99, modulo 98 folds 98 and 99 to 0 and 1, and adding 3 gives 3
		// to 100; even values fly in from the right and odd ones from the left.
		int s = random.nextInt(max) % (max - 2) + min;
		if (s % 2 == 0) { // 偶数从右边出来
			res[0] = Gravity.TOP | Gravity.RIGHT;
			res[1] = R.style.Flyin_right;
			res[2] = 1;
		} else { // 奇数从左边出来
			res[0] = Gravity.TOP | Gravity.LEFT;
			res[1] = R.style.Flyin_left;
			res[2] = 0;
		}
		return res;
	}

	private int getRandomBackgroud() {
		Random random = new Random();
		// nextInt() % 4 lies between -3 and 3, so abs gives an index from 0 to 3.
		int index = Math.abs(random.nextInt() % 4);
		return backgrounds[index];
	}

	private int getRandomYPosition() {
		int min = top, max = bottom;
		Random random = new Random();
		// With top 180 and bottom 960, nextInt(960) gives 0 to 959, modulo 781 gives 0 to 780, and
		// adding 180 gives 180 to 960; bottom must be positive.
		return random.nextInt(max) % (max - min + 1) + min;
	}

	protected AnimationSet getAnimations() {
		AnimationSet mAnimationSet = new AnimationSet(true);
		// Moves horizontally from -100 to 100 while holding y at 50.
		Animation anim_transaction = new TranslateAnimation(-100f, 100f, 50f,
				50f);
		mAnimationSet.addAnimation(anim_transaction);
		return mAnimationSet;
	}

	protected void uploadIdsToServer(String ids,
			final List<HashMap<String, String>> list) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("mid", initHelper.getMid());
		params.put("ids", ids);
		uploading = true;
		// objs[0] is the response body, since data-param posts deliver it first.
		MyHandler.putTask(new Task(new InterfaceHandler() {

			@Override
			public void handMsg(Object... objs) {
				uploading = false;
				HttpResultSet mHttpResultSet = new HttpResultSet(objs[0].toString());
				if (mHttpResultSet.getCode().equals("200")) {
					updatePointStatus(list);
				}
			}
		}, Urls.postPointIds(), params, Task.TYPE_POST_DATA_PARAMS, null));
	}

	protected void updatePointStatus(List<HashMap<String, String>> list) {
		StringBuilder builder = new StringBuilder();
		for (int j = 0; j < list.size(); j++) {
			builder.append(list.get(j).get("id"));
			builder.append(",");
		}
		// Drops the trailing comma, so list must not be empty.
		builder.deleteCharAt(builder.length() - 1);
		// For example, ids 3, 7 and 9 give "update point set status = 1 where id in(3,7,9)".
		String update = "update point set status = 1 where id in("
				+ builder.toString() + ")";
		mDbHelper.executeString(update);
	}
}
