package com.main.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.telvafen.main.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.UUID;

/**
 * 常用工具: 尺寸换算、日期格式、文件读取, 以及按对象字段拼SQL
 */
public class Utils {
	private Context context;

	public Utils() {
		this(MyApplication.mycontext);
	}

	public Utils(Context context) {
		this.context = context;
	}

	public int dip2px(float dp) {
		return dip2px(dp, context);
	}

	public static int dip2px(float dp, Context c) {
		return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
	}

	public int getStatusBarHeight() {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	public static int getScreenWidth(Context c) {
		return c.getResources().getDisplayMetrics().widthPixels;
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/** 本地时区下的日序号 */
	private static long dayIndex(Date d) {
		long t = d.getTime();
		return Math.floorDiv(t + TimeZone.getDefault().getOffset(t), 86400000L);
	}

	/** from到to相隔的自然天数, 昨天到今天为1 */
	public static int daysBetween(Date from, Date to) {
		return (int) (dayIndex(to) - dayIndex(from));
	}

	/** a减b的自然天数 */
	public static int daysOfTwo(Date a, Date b) {
		return (int) (dayIndex(a) - dayIndex(b));
	}

	public static PackageInfo getAppInfo(Context c) {
		try {
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getAppVersionName(Context c) {
		PackageInfo info = getAppInfo(c);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	public static byte[] getByteArrayFromFile(String path) {
		try {
			return readAll(new FileInputStream(path));
		} catch (Exception e) {
			return null;
		}
	}

	public static String getStringFromTxt(String assetName, Context c) {
		try {
			return new String(readAll(c.getAssets().open(assetName)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** Whether a "-"-joined id list such as "-12-34" holds id as a whole segment. */
	public static boolean containsId(String ids, String id) {
		return (ids + "-").contains("-" + id + "-");
	}

	/** The "-"-joined id list without the whole segment id, e.g. "-12-34" less 12 gives "-34". */
	public static String removeId(String ids, String id) {
		String s = (ids + "-").replace("-" + id + "-", "-");
		return s.substring(0, s.length() - 1);
	}

	/** 倒计时文字, 秒数 -> mm:ss */
	public static String getDaojishi(int seconds) {
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	public static String getDateFormatByPatern(String pattern, long millis) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	public static String getDateTime(String millis) {
		return getDateTime(millis, "MM-dd HH:mm");
	}

	/** 毫秒字符串按pattern格式化, 不是数字时原样返回 */
	public static String getDateTime(String millis, String pattern) {
		try {
			return getDateFormatByPatern(pattern, Long.parseLong(millis));
		} catch (Exception e) {
			return millis == null ? "" : millis;
		}
	}

	public static String getDateTimeFromLong(long millis) {
		return getDateFormatByPatern("yyyy-MM-dd HH:mm", millis);
	}

	public static String getTimeStampFormatHaomiao(String millis) {
		return getDateTime(millis, "yyyy-MM-dd HH:mm");
	}

	public static void playVoice(String url) {
		MediaPlayer player = null;
		try {
			player = new MediaPlayer();
			player.setDataSource(url);
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					mp.release();
					return true;
				}
			});
			player.prepareAsync();
		} catch (Exception e) {
			if (player != null) {
				player.release();
			}
		}
	}

	/** ScrollView里的ListView: 高度设为所有行高之和加行间距(dp) */
	public static void setHeight(BaseAdapter adapter, ListView lv, int dividerDp, Context c) {
		int width = View.MeasureSpec.makeMeasureSpec(lv.getWidth() > 0 ? lv.getWidth() : getScreenWidth(c), View.MeasureSpec.EXACTLY);
		int total = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, lv);
			item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			total += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams lp = lv.getLayoutParams();
		lp.height = total + dip2px(dividerDp, c) * Math.max(adapter.getCount() - 1, 0);
		lv.setLayoutParams(lp);
	}

	/** 表名 = 类全名把'.'换成'_', 如 com_example_mmode_Msg */
	public static String getTableNameByObject(Object o) {
		return o.getClass().getName().replace('.', '_');
	}

	/** 对象的String/int字段 -> SQL字面值(字符串按SQL规则转义单引号); 值为0的id留给自增主键 */
	private static LinkedHashMap<String, Object> sqlFields(Object o) {
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		for (Field f : o.getClass().getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) || (f.getType() != String.class && f.getType() != int.class)) {
				continue;
			}
			try {
				f.setAccessible(true);
				map.put(f.getName(), f.get(o));
			} catch (Exception e) {
			}
		}
		if (Integer.valueOf(0).equals(map.get("id"))) {
			map.remove("id");
		}
		return map;
	}

	/** insert into 表(字段...) values(?...), 值由sqlArgs给出 */
	public static String insetObj(Object o) {
		LinkedHashMap<String, Object> map = sqlFields(o);
		return "insert into " + getTableNameByObject(o) + "(" + String.join(",", map.keySet()) + ") values("
				+ String.join(",", java.util.Collections.nCopies(map.size(), "?")) + ")";
	}

	/** 同insetObj, 但keyField的值已存在时不插入 */
	public static String insertDistinctObj(Object o, String keyField) {
		LinkedHashMap<String, Object> map = sqlFields(o);
		String table = getTableNameByObject(o);
		return "insert into " + table + "(" + String.join(",", map.keySet()) + ") select "
				+ String.join(",", java.util.Collections.nCopies(map.size(), "?"))
				+ " where not exists (select 1 from " + table + " where " + keyField + " = ?)";
	}

	/** insetObj/insertDistinctObj的参数值, keyField不为null时追加其值 */
	public static Object[] sqlArgs(Object o, String keyField) {
		LinkedHashMap<String, Object> map = sqlFields(o);
		java.util.List<Object> args = new java.util.ArrayList<Object>(map.values());
		if (keyField != null) {
			args.add(map.get(keyField));
		}
		return args.toArray();
	}

	/** key_t,value_t两个参数的replace语句 */
	public static String insertDistinctPrepareString(String table) {
		return "replace into " + table + " (key_t,value_t) values (?,?)";
	}
}
