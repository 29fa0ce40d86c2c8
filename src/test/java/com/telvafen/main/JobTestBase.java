package com.telvafen.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ImageDecoder;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.service.ChatService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solbefen.handler.InitHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared set-up of the job tests: the replacement servers, fresh app singletons, waiting helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobTestBase.FileImageDecoder.class)
public abstract class JobTestBase {

	/** SDK 35's ImageView.setImageURI(file) decodes through nCreate(fd, length, ..), which the legacy graphics shadow lacks. */
	@Implements(ImageDecoder.class)
	public static class FileImageDecoder extends ShadowImageDecoder {
		@Implementation
		protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
			return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, src);
		}
	}

	@BeforeClass
	public static void startServers() {
		replacement.Servers.ensureStarted();
	}

	/** The app keeps Context-holding singletons in statics; each test gets a fresh application. */
	@Before
	public void resetSingletons() throws Exception {
		for (String name : new String[] { "com.solbefen.handler.CacheManager", "com.solbefen.handler.PushMessageHandler",
				"com.solbefen.handler.InitHelper", "com.example.myclass.MyDialog", "com.example.myclass.MyImageLoader",
				"com.main.utils.VoicePlayer" }) {
			for (Field f : Class.forName(name).getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		MyApplication.dhelper = null;
	}

	/** The chat service's binder, as the system hands it to HomePage and ChildFragmentActivity. */
	protected static void bindChat() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent it = new Intent("com.solbefen.main.CHAT_ACTION").setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(it, new ComponentName(app, ChatService.class),
				Robolectric.buildService(ChatService.class).get().onBind(it));
	}

	protected InitHelper prefs() {
		return InitHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	/** A stored topic and, when mid is not null, a signed-in user. */
	protected void signedIn(String topicId, String topicTitle, String mid) {
		prefs().put("3", topicId);
		prefs().put("11", topicTitle);
		if (mid != null) {
			prefs().put("9", mid);
		}
	}

	/** Runs the main looper (and background tasks' results) until cond holds, or fails after 15 s. */
	protected void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		assertTrue("timed out waiting for " + what, cond.getAsBoolean());
	}

	/** A check that may throw; a throw (as while the server has no such record yet) counts as not yet. */
	protected interface Check {
		boolean holds() throws Exception;
	}

	protected void waitForCheck(String what, Check check) {
		waitFor(what, () -> {
			try {
				return check.holds();
			} catch (Exception e) {
				return false;
			}
		});
	}

	protected Intent nextStarted(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity was started", intent != null);
		return intent;
	}

	/** Starts the screen that `from` asked for, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Activity from) throws Exception {
		Intent intent = nextStarted(from);
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The host intent of a fragment screen, extras given as name, value pairs. */
	protected static Intent screen(Class<?> fragment, String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ChildFragmentActivity.class).putExtra("classname", fragment.getName());
		for (int k = 0; k < extras.length; k += 2) {
			i.putExtra(extras[k], extras[k + 1]);
		}
		return i;
	}

	protected static ChildFragmentActivity open(Intent i) {
		return Robolectric.buildActivity(ChildFragmentActivity.class, i).setup().get();
	}

	protected static ChildFragmentActivity open(Class<?> fragment, String... extras) {
		return open(screen(fragment, extras));
	}

	/** The fragment on top of the host, once pending transactions have run. */
	@SuppressWarnings("unchecked")
	protected static <T extends Fragment> T top(ChildFragmentActivity a) {
		shadowOf(Looper.getMainLooper()).idle();
		return (T) a.getSupportFragmentManager().findFragmentById(R.id.frame);
	}

	/** Every visible text under a view, in order. */
	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	protected static JsonObject obj(String s) {
		return JsonParser.parseString(s).getAsJsonObject();
	}

	protected static JsonArray arr(String s) {
		return JsonParser.parseString(s).getAsJsonArray();
	}

	protected static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** A new account on the replacement server (topic 2); returns its mid. */
	protected static String user(String name) throws Exception {
		JsonObject r = obj(api("m=profile&a=postregister&password=pw&topicid=2&screenname=" + name + "&email=" + name + System.nanoTime() + "@t.example"));
		return obj(r.get("message").getAsString()).get("mid").getAsString();
	}

	/** GET on the replacement API (m, a and query), to read what reached the server. */
	protected static String api(String query) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("app.baseurl") + query).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
