// Replacement for the app's HTTP backend (not available here): in-memory data shared with the chat relay.
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Stands in for the database of the app's backend: in-memory accounts, circles, posts, comments,
 * marks, push messages and points, shared by ApiServer and ChatRelay (online flags). Content the
 * app can only read comes from seed.json; uploads and generated pictures/sounds are files in a
 * temp dir, served by ApiServer under /files/.
 */
public class Store {
	final String base;
	final Path dir;
	final JsonObject seed;
	int seq = 1000;
	final Map<String, JsonObject> users = new LinkedHashMap<>();
	final Map<String, String> passwords = new HashMap<>();
	final Set<String> online = new HashSet<>();
	/** "owner follower" -> 1 follow, -1 block */
	final Map<String, Integer> follows = new LinkedHashMap<>();
	/** "p|creator|mid" profile likes, "c|creator|commentid" comment likes, "y|mid|postid" useful marks */
	final Set<String> likes = new HashSet<>();
	final Map<String, List<Integer>> favourites = new HashMap<>();
	final Map<Integer, JsonObject> circles = new LinkedHashMap<>();
	final Map<Integer, Set<String>> members = new HashMap<>();
	final Map<Integer, JsonArray> dialogues = new HashMap<>();
	final List<JsonObject> posts = new ArrayList<>(), comments = new ArrayList<>(), pms = new ArrayList<>(),
			points = new ArrayList<>(), msgs = new ArrayList<>(), samples = new ArrayList<>(),
			answers = new ArrayList<>(), records = new ArrayList<>(), courses = new ArrayList<>(),
			diggs = new ArrayList<>(), questions = new ArrayList<>(), subtopics = new ArrayList<>(),
			topics = new ArrayList<>();
	final Map<Integer, JsonArray> topicContents = new HashMap<>();
	final JsonObject version;
	final String admin;

	Store(String base) throws IOException {
		this.base = base;
		dir = Files.createTempDirectory("replacement-files");
		InputStream in = Store.class.getResourceAsStream("seed.json");
		if (in == null) in = Files.newInputStream(Path.of(System.getProperty("app.seed", "stubs/replacement/seed.json")));
		try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			seed = JsonParser.parseReader(r).getAsJsonObject();
		}
		JsonObject a = seed.getAsJsonObject("admin");
		admin = str(a, "mid");
		JsonObject au = addUser(admin, str(a, "screen_name"), str(a, "user_gender"), "0");
		au.addProperty("introc", str(a, "introc"));
		au.addProperty("icon_url", png("admin", 0xdd7744));
		JsonObject c = seed.getAsJsonObject("circle");
		int cid = c.get("id").getAsInt();
		circles.put(cid, o("id", cid, "name", str(c, "name"), "createusermid", admin, "createtime", now(),
				"extras", o("icon", png("circle", 0x3388cc), "xuanyan", str(c, "xuanyan")), "topicid", 0, "addpost", 1, "contact", ""));
		members(cid).add(admin);
		for (JsonElement e : seed.getAsJsonArray("pinned")) {
			JsonObject x = e.getAsJsonObject();
			int id = ++seq;
			JsonObject ex = o("image", png("pin" + id, 0xcc6633 + id * 0x10305));
			if (x.has("vedio")) ex.add("vedio", x.get("vedio"));
			posts.add(o("id", id, "title", str(x, "title"), "text", str(x, "text"), "extras", ex,
					"mid", admin, "quanid", cid, "topicid", x.get("topicid").getAsInt(), "status", 3, "createtime", now()));
		}
		for (JsonElement e : seed.getAsJsonArray("courses")) {
			JsonObject x = e.getAsJsonObject().deepCopy(), extras = new JsonObject();
			int id = x.get("id").getAsInt();
			dialogues.put(id, dialogue("course" + id, x.remove("lines").getAsJsonArray(), extras));
			x.add("extras", extras);
			courses.add(x);
		}
		for (JsonElement e : seed.getAsJsonArray("subtopics")) {
			JsonObject x = e.getAsJsonObject().deepCopy();
			JsonArray rows = new JsonArray(), src = x.remove("lines").getAsJsonArray();
			for (int i = 0; i < src.size(); i++) {
				JsonArray l = src.get(i).getAsJsonArray();
				String text = l.get(1).getAsString();
				rows.add(o("sid", str(x, "id"), "createtime", String.valueOf(now()), "role", l.get(0).getAsString(),
						"spk", file("sub" + str(x, "id") + "_" + i + ".wav", wav(List.of(tone(text, l.get(0).getAsInt(), 1)))), "content", text));
			}
			x.addProperty("updatetime", String.valueOf(now()));
			topicContents.put(x.get("id").getAsInt(), rows);
			subtopics.add(x);
		}
		for (JsonElement e : seed.getAsJsonArray("diggs")) {
			JsonObject x = e.getAsJsonObject().deepCopy();
			String id = str(x, "id"), img = png("digg" + id, 0x558844 + id.hashCode() * 0x3011);
			x.addProperty("pubdate", String.valueOf(now() - x.remove("days").getAsLong() * 86400000L));
			x.addProperty("imageurl", img);
			x.addProperty("scaleimage", img);
			byte[] snd = wav(List.of(new int[] {1500, 520}));
			if (x.remove("sound").getAsBoolean()) x.add("extras", o("sound", file("digg" + id + ".wav", snd), "size", snd.length));
			diggs.add(x);
		}
		for (JsonElement e : seed.getAsJsonArray("questions")) {
			JsonObject x = e.getAsJsonObject().deepCopy();
			String img = png("question" + str(x, "qid"), 0x884466);
			x.addProperty("image", img);
			x.addProperty("smallimage", img);
			x.addProperty("mid", admin);
			x.addProperty("createtime", String.valueOf(now()));
			questions.add(x);
		}
		for (JsonElement e : seed.getAsJsonArray("topics")) {
			JsonObject x = e.getAsJsonObject().deepCopy();
			x.addProperty("topicicon", png("topic" + str(x, "id"), 0x4477aa + x.get("id").getAsInt() * 0x1903));
			topics.add(x);
		}
		byte[] apk = new byte[4096];
		for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31);
		version = seed.getAsJsonObject("version").deepCopy();
		version.addProperty("url", file("update.apk", apk));
		file("googletts.apk", apk);
	}

	/** Lines [[role, text], ...] become rows whose offsets (ms) point into two generated recordings, normal and slow. */
	JsonArray dialogue(String name, JsonArray src, JsonObject extras) throws IOException {
		JsonArray rows = new JsonArray();
		List<int[]> normal = new ArrayList<>(), slow = new ArrayList<>();
		int n = 0, sl = 0;
		for (JsonElement e : src) {
			JsonArray l = e.getAsJsonArray();
			int role = l.get(0).getAsInt();
			String text = l.get(1).getAsString();
			int[] a = tone(text, role, 1), b = tone(text, role, 1.5);
			rows.add(o("role", role, "text_en", text, "normal_start", n, "normal_end", n + a[0], "special_start", sl, "special_end", sl + b[0]));
			normal.add(a);
			normal.add(new int[] {300, 0});
			slow.add(b);
			slow.add(new int[] {300, 0});
			n += a[0] + 300;
			sl += b[0] + 300;
		}
		extras.addProperty("voice_normal", file(name + ".wav", wav(normal)));
		extras.addProperty("voice_special", file(name + "_slow.wav", wav(slow)));
		return rows;
	}

	/** {length ms, pitch Hz} of a sentence: longer text, longer tone; one pitch per role. */
	static int[] tone(String text, int role, double slow) {
		return new int[] {(int) ((400 + 40 * text.length()) * slow), role == 0 ? 440 : 660};
	}

	/** 8 kHz 8-bit mono WAV of {ms, Hz} segments (0 Hz = silence). */
	static byte[] wav(List<int[]> segs) {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		for (int[] s : segs)
			for (int i = 0; i < s[0] * 8; i++)
				pcm.write(s[1] == 0 ? 128 : (int) (128 + 50 * Math.sin(2 * Math.PI * s[1] * i / 8000.0)));
		byte[] d = pcm.toByteArray();
		ByteBuffer b = ByteBuffer.allocate(44 + d.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + d.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(d.length).put(d);
		return b.array();
	}

	/** A 320x180 checked picture in the given colour, saved as name.png. */
	String png(String name, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 180; y++)
			for (int x = 0; x < 320; x++)
				img.setRGB(x, y, ((x / 40 + y / 45) % 2 == 0 ? rgb : rgb ^ 0x303030) & 0xffffff);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return file(name + ".png", out.toByteArray());
	}

	String file(String name, byte[] data) throws IOException {
		Files.write(dir.resolve(name), data);
		return base + "/files/" + name;
	}

	/** Stores an upload and returns its absolute URL. */
	String save(byte[] data, String filename) throws IOException {
		int dot = filename.lastIndexOf('.');
		return file("u" + (++seq) + (dot < 0 ? "" : filename.substring(dot).replaceAll("[^.A-Za-z0-9]", "")), data);
	}

	JsonObject addUser(String mid, String name, String gender, String topic) {
		JsonObject u = o("id", ++seq, "user_id", "", "user_name", "", "screen_name", name, "user_tag", topic, "icon_url", "",
				"user_gender", "f".equals(gender) ? "f" : "m", "mid", mid, "last_update", String.valueOf(now()), "status", 0,
				"introc", "", "email", "", "province", "", "city", "", "fdou", "", "xingzuo", -1, "times", 0);
		users.put(mid, u);
		return u;
	}

	String newMid() {
		return String.valueOf(now()) + (++seq);
	}

	JsonObject byEmail(String email) {
		for (JsonObject u : users.values())
			if (!email.isEmpty() && str(u, "email").equalsIgnoreCase(email)) return u;
		return null;
	}

	Set<String> members(int quanid) {
		return members.computeIfAbsent(quanid, k -> new LinkedHashSet<>());
	}

	JsonObject post(int id) {
		for (JsonObject x : posts)
			if (x.get("id").getAsInt() == id) return x;
		return null;
	}

	/** A push message to `to` about `actor`'s action, unless it is the actor's own thing. */
	void push(String to, String actor, String title, String name, JsonObject extras) {
		if (to == null || to.equals(actor) || !users.containsKey(to)) return;
		pms.add(o("id", ++seq, "mid", to, "rela_mid", actor, "title", title, "name", name, "createtime", now(), "status", 0, "extras", extras));
	}

	int total(String mid) {
		return points.stream().filter(x -> str(x, "mid").equals(mid)).mapToInt(x -> x.get("point").getAsInt()).sum();
	}

	// ---- tiny JSON helpers ----

	static long now() {
		return System.currentTimeMillis();
	}

	static JsonObject o(Object... kv) {
		JsonObject r = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof JsonElement) r.add((String) kv[i], (JsonElement) v);
			else if (v instanceof Number) r.addProperty((String) kv[i], (Number) v);
			else r.addProperty((String) kv[i], v == null ? "" : v.toString());
		}
		return r;
	}

	static String str(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static long num(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static JsonElement parse(String s) {
		try {
			return JsonParser.parseString(s == null ? "" : s);
		} catch (Exception e) {
			return new JsonObject();
		}
	}

	static JsonObject obj(String s) {
		JsonElement e = parse(s);
		return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	/** The "Result" envelope every posting caller reads. */
	static String r(String code, String message) {
		return o("code", code, "message", message, "attach", "").toString();
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02X", b));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
