// Replacement for the app's HTTP backend and TTS service (not available here), on 127.0.0.1.
package replacement;

import static replacement.Store.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Stands in for the app's backend (Urls.baseurl …/interface?m=..&a=..) on 127.0.0.1: every m/a the
 * code calls, with the replies its callers parse; uploads come back under /files/ and /tts speaks
 * text with espeak-ng. Query, form, multipart and JSON bodies all land in one parameter map.
 */
public class ApiServer {
	final Store s;
	final HttpServer http;

	public ApiServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s = new Store("http://127.0.0.1:" + port());
		http.createContext("/interface", ex -> reply(ex, 200, "application/json; charset=utf-8", api(ex).getBytes(StandardCharsets.UTF_8)));
		http.createContext("/files/", this::file);
		http.createContext("/tts", this::tts);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "api");
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	String api(HttpExchange ex) {
		try {
			Map<String, String> p = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			byte[] in = ex.getRequestBody().readAllBytes();
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			JsonElement body = null;
			if (ct.startsWith("multipart/")) multipart(in, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""), p);
			else if (ct.contains("json")) {
				body = parse(new String(in, StandardCharsets.UTF_8));
				if (body.isJsonObject())
					body.getAsJsonObject().entrySet().forEach(e -> { if (e.getValue().isJsonPrimitive()) p.put(e.getKey(), e.getValue().getAsString()); });
			} else form(new String(in, StandardCharsets.UTF_8), p);
			synchronized (s) {
				return call(p.getOrDefault("m", "") + "/" + p.getOrDefault("a", ""), p, body);
			}
		} catch (Exception e) {
			return r("500", e.toString());
		}
	}

	String call(String ma, Map<String, String> p, JsonElement body) throws IOException {
		String mid = p.getOrDefault("mid", "");
		JsonObject u = s.users.get(mid);
		switch (ma) {
		// ---- account and profile ----
		case "profile/postregister": return register(p);
		case "profile/postlogin": {
			JsonObject x = s.byEmail(p.getOrDefault("email", "").trim());
			String pw = p.getOrDefault("password", ""), stored = x == null ? null : s.passwords.get(str(x, "mid"));
			if (stored == null || !(stored.equalsIgnoreCase(pw) || stored.equalsIgnoreCase(md5(pw)))) return r("401", "邮箱或密码错误");
			x.addProperty("times", x.get("times").getAsInt() + 1);
			return r("200", x.toString());
		}
		case "profile/weibopost": {
			JsonObject w = obj(p.get("profile"));
			if (mid.isEmpty()) return r("400", "缺少微博帐号");
			if (u == null) u = s.addUser(mid, str(w, "screen_name"), str(w, "user_gender"), p.get("topicid"));
			if (w.has("icon_url")) u.addProperty("icon_url", str(w, "icon_url"));
			return r("200", u.toString());
		}
		case "profile/postprofile":
		case "profile/updatexingzuo": {
			if (u == null) return r("404", "用户不存在");
			for (String k : new String[] {"user_id", "user_name", "screen_name", "user_tag", "icon_url", "user_gender", "last_update", "introc", "email", "province", "city", "fdou"})
				if (p.containsKey(k)) u.addProperty(k, p.get(k));
			for (String k : new String[] {"status", "xingzuo"})
				if (p.containsKey(k)) u.addProperty(k, num(p.get(k), 0));
			return ok();
		}
		case "profile/postimage":
		case "other/uploadimage": return uploaded(p, "file") ? o("code", "200", "message", "ok", "attach", p.get("file")).toString() : r("400", "没有图片");
		case "profile/postuser":
		case "profile/postpush":
		case "other/registerdevice":
		case "other/postshareinfo":
		case "other/postadvise":
		case "other/jubao": return record(ma, p);
		case "other/getrecords": return rows(newest(s.records).filter(x -> str(x, "kind").equals(p.get("kind"))), p, JsonObject::deepCopy);
		case "profile/getprofilebymid": {
			if (u == null) return "{}";
			JsonObject x = u.deepCopy();
			x.addProperty("quanzi", s.members.values().stream().filter(m -> m.contains(mid)).count());
			x.addProperty("tiezis", s.posts.stream().filter(y -> str(y, "mid").equals(mid)).count());
			x.addProperty("awesomes", s.likes.stream().filter(k -> k.startsWith("p|") && k.endsWith("|" + mid)).count());
			x.addProperty("myawesome", s.likes.contains("p|" + p.get("guestmid") + "|" + mid) ? 1 : 0);
			x.addProperty("guanzhu", following(mid).count());
			x.addProperty("fensi", fans(mid).count());
			x.addProperty("isonline", s.online.contains(mid) ? 1 : 0);
			return x.toString();
		}
		case "profile/getprofile": return s.users.values().stream().filter(x -> str(x, "user_id").equals(p.get("user_id")) || str(x, "mid").equals(p.get("user_id")))
				.findFirst().map(JsonObject::toString).orElse("{}");
		case "profile/postfollows": {
			String owner = p.getOrDefault("owner_mid", ""), fan = p.getOrDefault("follow_mid", "");
			int st = (int) num(p.get("status"), 1);
			if (!s.users.containsKey(owner) || !s.users.containsKey(fan) || owner.equals(fan)) return r("400", "无效的用户");
			Integer old = st == 0 ? s.follows.remove(owner + " " + fan) : s.follows.put(owner + " " + fan, st);
			if (st == 1 && !Integer.valueOf(1).equals(old)) s.push(owner, fan, "新的关注", "", o("text", "关注了你"));
			return ok();
		}
		case "profile/getguanzhu": return rows(following(mid).map(s.users::get), p, JsonObject::deepCopy);
		case "profile/getfensi": return rows(fans(mid).map(s.users::get), p, JsonObject::deepCopy);
		case "profile/getwode": return u == null ? "{}"
				: o("mid", mid, "screen_name", str(u, "screen_name"), "icon_url", str(u, "icon_url"), "shoucang", s.favourites.getOrDefault(mid, List.of()).size()).toString();
		case "topic/postlikes": {
			if (u == null) return r("404", "用户不存在");
			u.addProperty("user_tag", p.getOrDefault("topicid", ""));
			return ok();
		}
		case "profile/getquanzi": return rows(topicUsers(p.get("topicid"), mid), p, JsonObject::deepCopy);
		case "profile/getwelcomeusers": return rows(newest(new ArrayList<>(s.users.values())).filter(x -> str(x, "user_tag").equals(p.get("topicid")) && !str(x, "mid").equals(mid)).limit(10), p, JsonObject::deepCopy);
		case "profile/getrandom": {
			List<JsonObject> l = topicUsers(p.get("topicid"), mid).collect(Collectors.toList());
			Collections.shuffle(l);
			return rows(l.stream().limit(10), p, JsonObject::deepCopy);
		}
		case "profile/search": return rows(s.users.values().stream().filter(x -> !p.getOrDefault("keyword", "").isEmpty() && str(x, "screen_name").contains(p.get("keyword"))), p, JsonObject::deepCopy);

		// ---- courses and practice ----
		case "course/getsenselist": return rows(StreamSupport.stream(s.seed.getAsJsonArray("senses").spliterator(), false).map(JsonElement::getAsJsonObject).filter(x -> topicOk(x, p)), p, JsonObject::deepCopy);
		case "course/getcourselist": return rows(s.courses.stream().filter(x -> str(x, "sense_id").equals(p.get("sense_id"))), p, JsonObject::deepCopy);
		case "course/getdialoguelist": return String.valueOf(s.dialogues.getOrDefault((int) num(p.get("course_id"), 0), new JsonArray()));
		case "course/getcoursedialogue": return s.courses.stream().filter(x -> str(x, "id").equals(p.get("id"))).findFirst().map(x -> {
			JsonObject y = x.deepCopy();
			y.add("dialogue", s.dialogues.get(x.get("id").getAsInt()));
			return y.toString();
		}).orElse("{}");
		case "practice/tagstatus":
		case "practice/addonlineuser": {
			if (u == null) return r("404", "用户不存在");
			if ("0".equals(p.get("status"))) s.online.remove(mid);
			else s.online.add(mid);
			return ok();
		}
		case "practice/getonlineuser": return rows(s.online.stream().filter(m -> !m.equals(mid) && s.users.containsKey(m)).map(s.users::get), p, x -> {
			JsonObject y = x.deepCopy();
			y.addProperty("status", 1);
			return y;
		});
		case "other/postvoice": return uploaded(p, "voice") ? p.get("voice") : "";

		// ---- circles and posts ----
		case "quanzi/faxian": {
			JsonArray a = new JsonArray();
			if (num(p.get("page"), 1) <= 1) newest(s.posts).filter(x -> x.get("status").getAsInt() == 3 && topicOk(x, p)).forEach(x -> a.add(post(x, mid)));
			a.addAll(list(newest(s.posts).filter(x -> x.get("status").getAsInt() != 3 && topicOk(x, p)), p, x -> post(x, mid)));
			return a.toString();
		}
		case "quanzi/getpostlist": return rows(newest(s.posts).filter(x -> str(x, "quanid").equals(p.get("quanid"))), p, x -> post(x, ""));
		case "quanzi/wodetiezi": return rows(newest(s.posts).filter(x -> str(x, "mid").equals(mid)), p, x -> post(x, mid));
		case "quanzi/getshoucangtiezi": return rows(s.favourites.getOrDefault(mid, List.of()).stream().map(s::post).filter(x -> x != null), p, x -> post(x, mid));
		case "quanzi/getpostdetail": {
			JsonObject x = s.post((int) num(p.get("postid"), 0));
			return x == null ? "{}" : post(x, mid).toString();
		}
		case "quanzi/addpost": {
			int q = (int) num(p.get("quanid"), 0);
			if (u == null || !s.circles.containsKey(q) || p.getOrDefault("title", "").isEmpty()) return r("400", "发帖失败");
			JsonObject e = new JsonObject();
			if (p.containsKey("image")) e.addProperty("image", p.get("image"));
			if (p.containsKey("voice")) {
				e.addProperty("voice", p.get("voice"));
				e.addProperty("voice_duration", num(p.get("voice_duration"), 0));
			}
			s.posts.add(o("id", ++s.seq, "title", p.get("title"), "text", p.getOrDefault("text", ""), "extras", e, "mid", mid, "quanid", q,
					"topicid", num(p.get("topicid"), 0), "status", 0, "createtime", now()));
			return ok();
		}
		case "quanzi/deletepost": {
			JsonObject x = s.post((int) num(p.get("id"), 0));
			if (x == null) return r("404", "帖子不存在");
			if (!mid.equals(str(x, "mid")) && !mid.equals(str(s.circles.get(x.get("quanid").getAsInt()), "createusermid"))) return r("403", "无权删除");
			s.posts.remove(x);
			return ok();
		}
		case "quanzi/getcomments": return rows(s.comments.stream().filter(c -> str(c, "postid").equals(p.get("postid"))), p, c -> {
			JsonObject y = author(c.deepCopy(), str(c, "mid"));
			y.addProperty("awesomes", s.likes.stream().filter(k -> k.startsWith("c|") && k.endsWith("|" + str(c, "id"))).count());
			y.addProperty("byme", s.likes.contains("c|" + mid + "|" + str(c, "id")) ? 1 : 0);
			return y;
		});
		case "quanzi/addcommentswithpush": return comment(p, u);
		case "quanzi/youyongtiezi": {
			JsonObject x = s.post((int) num(p.get("postid"), 0));
			if (x == null || u == null) return r("404", "帖子不存在");
			if (s.likes.add("y|" + mid + "|" + str(x, "id"))) s.push(str(x, "mid"), mid, "标记了有用", str(x, "title"), o("youyong", "1", "postid", str(x, "id")));
			return ok();
		}
		case "quanzi/postawesome": {
			String who = p.getOrDefault("creator", ""), c = "3".equals(p.get("type")) ? "c|" + who + "|" + p.get("rela_id") : "p|" + who + "|" + mid;
			if (!s.users.containsKey(who)) return r("404", "用户不存在");
			JsonObject x = obj(p.get("extras")), e = o("awesome", "1");
			if (x.has("postid")) e.add("postid", x.get("postid"));
			if (s.likes.add(c)) s.push(mid, who, "赞了你", str(x, "postname"), e);
			return ok();
		}
		case "quanzi/shoucangtiezi": {
			int id = (int) num(p.get("postid"), 0);
			if (u == null || s.post(id) == null) return r("404", "帖子不存在");
			List<Integer> f = s.favourites.computeIfAbsent(mid, k -> new ArrayList<>());
			if (!f.contains(id)) f.add(0, id);
			return ok();
		}
		case "quanzi/getquanzi": return rows(newest(new ArrayList<>(s.circles.values())).filter(c -> topicOk(c, p)), p, c -> circle(c, mid));
		case "quanzi/getmyquanzi": return rows(s.circles.values().stream().filter(c -> s.members(c.get("id").getAsInt()).contains(mid)), p, c -> circle(c, mid));
		case "quanzi/search": return rows(s.circles.values().stream().filter(c -> !p.getOrDefault("q", "").isEmpty() && (str(c, "name") + str(c, "extras")).contains(p.get("q"))), p, c -> circle(c, mid));
		case "quanzi/getquanzidetail": {
			JsonObject c = s.circles.get((int) num(p.get("id"), 0));
			if (c == null) return "{}";
			JsonObject x = circle(c, mid);
			JsonArray hot = new JsonArray();
			s.posts.stream().filter(y -> y.get("quanid").equals(c.get("id"))).map(y -> post(y, mid))
					.sorted((a, b) -> b.get("comments").getAsInt() + b.get("awesomes").getAsInt() - a.get("comments").getAsInt() - a.get("awesomes").getAsInt())
					.limit(5).forEach(hot::add);
			x.add("posts", hot);
			x.addProperty("screen_name", str(s.users.get(str(c, "createusermid")), "screen_name"));
			x.addProperty("postcount", x.get("tiezis").getAsInt());
			x.addProperty("quanusers", x.get("quanziusers").getAsInt());
			return x.toString();
		}
		case "quanzi/getquanziusers": return rows(s.members((int) num(p.get("quanid"), 0)).stream().map(s.users::get), p, JsonObject::deepCopy);
		case "quanzi/adduser": {
			int q = (int) num(p.get("quanid"), 0);
			if (u == null || !s.circles.containsKey(q)) return r("404", "圈子不存在");
			s.members(q).add(mid);
			return ok();
		}
		case "quanzi/removeuser": {
			JsonObject c = s.circles.get((int) num(p.get("quanid"), 0));
			if (c == null || str(c, "createusermid").equals(mid)) return r("400", "不能移除圈主");
			s.members(c.get("id").getAsInt()).remove(mid);
			return ok();
		}
		case "quanzi/deletequanzi": {
			JsonObject c = s.circles.get((int) num(p.get("id"), 0));
			if (c == null || !str(c, "createusermid").equals(mid)) return r("403", "无权删除圈子");
			s.circles.remove(c.get("id").getAsInt());
			s.members.remove(c.get("id").getAsInt());
			return ok();
		}
		case "quanzi/createquanzi": {
			String m = p.getOrDefault("createusermid", "");
			if (!s.users.containsKey(m) || p.getOrDefault("name", "").isEmpty()) return r("400", "创建圈子失败");
			int id = ++s.seq;
			s.circles.put(id, o("id", id, "name", p.get("name"), "createusermid", m, "createtime", now(), "extras",
					o("icon", p.getOrDefault("image", ""), "xuanyan", p.getOrDefault("xuanyan", "")), "topicid", num(p.get("topicid"), 0),
					"addpost", num(p.get("addpost"), 1), "contact", p.getOrDefault("contact", "")));
			s.members(id).add(m);
			return r("200", String.valueOf(id));
		}
		case "quanzi/modifyquanzi": {
			JsonObject c = s.circles.get((int) num(p.get("id"), 0));
			if (c == null || !str(c, "createusermid").equals(p.get("createusermid"))) return r("403", "无权修改圈子");
			JsonObject e = c.getAsJsonObject("extras");
			obj(p.get("extras")).entrySet().forEach(x -> e.add(x.getKey(), x.getValue()));
			if (p.containsKey("image")) e.addProperty("icon", p.get("image"));
			if (p.containsKey("xuanyan")) e.addProperty("xuanyan", p.get("xuanyan"));
			if (p.containsKey("name")) c.addProperty("name", p.get("name"));
			if (p.containsKey("addpost")) c.addProperty("addpost", num(p.get("addpost"), 1));
			return ok();
		}

		// ---- points and push messages ----
		case "other/postpointlist": {
			if (u == null) return r("404", "用户不存在");
			JsonElement ids = parse(p.get("ids"));
			for (JsonElement e : ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray()) {
				JsonObject x = e.getAsJsonObject();
				JsonArray def = s.seed.getAsJsonObject("points").getAsJsonArray(str(x, "typeid"));
				if (def != null) s.points.add(o("mid", mid, "typeid", num(str(x, "typeid"), 0), "name", def.get(0).getAsString(),
						"point", def.get(1).getAsInt(), "createtime", num(str(x, "createtime"), now())));
			}
			return ok();
		}
		case "other/gettotalpoint": return o("points", s.total(mid)).toString();
		case "other/getpointlist": {
			long n = num(p.get("rows"), 0);
			List<JsonObject> l = newest(s.points).filter(x -> str(x, "mid").equals(mid)).collect(Collectors.toList());
			if (n <= 0) return rows(l.stream(), p, JsonObject::deepCopy);
			JsonArray a = new JsonArray();
			l.stream().limit(n).forEach(a::add);
			return o("rows", a, "points", s.total(mid)).toString();
		}
		case "other/getpushmsgcount": return o("counts", s.pms.stream().filter(x -> unread(x, mid)).count()).toString();
		case "other/getpushmsgs": return rows(newest(s.pms).filter(x -> unread(x, mid)), p, this::pm);
		case "other/getpushmsgbyid": return s.pms.stream().filter(x -> str(x, "id").equals(p.get("id"))).findFirst().map(x -> pm(x).toString()).orElse("{}");
		case "other/updatepushmsg": {
			List<String> ids = Arrays.asList(p.getOrDefault("ids", "").split(","));
			s.pms.stream().filter(x -> ids.contains(str(x, "id"))).forEach(x -> x.addProperty("status", 1));
			return ok();
		}

		// ---- reading and tools ----
		case "other/getdigg": {
			long newer = num(p.get("id"), 0), older = num(p.get("miniid"), 0);
			Stream<JsonObject> d = s.diggs.stream().sorted((a, b) -> Long.compare(num(str(b, "pubdate"), 0), num(str(a, "pubdate"), 0)));
			if (newer > 0) d = d.filter(x -> num(str(x, "pubdate"), 0) > newer);
			if (older > 0) return rows(d.filter(x -> num(str(x, "pubdate"), 0) < older), Map.of(), JsonObject::deepCopy);
			return rows(d, newer > 0 ? Map.of() : p, JsonObject::deepCopy);
		}
		case "other/getdiggexpand": return s.diggs.stream().filter(x -> str(x, "id").equals(p.get("id"))).findFirst().map(JsonObject::toString).orElse("{}");
		case "other/translate": return o("trans_result", arr(o("src", p.getOrDefault("text", ""), "dst", translate(p.getOrDefault("text", ""))))).toString();
		case "other/q": return r("200", translate(p.getOrDefault("key", "")));
		case "word/getword": return rows(s.seed.getAsJsonObject("glossary").entrySet().stream().map(e -> o("word", e.getValue().getAsString(), "detail", e.getKey())), p, x -> x);
		case "question/checkversion": return s.version.toString();
		case "profile/getloading": {
			JsonArray d = new JsonArray();
			s.diggs.stream().filter(x -> !str(x, "imageurl").isEmpty()).limit(3).forEach(d::add);
			return o("specialvoa", d, "version", s.version.toString()).toString();
		}

		// ---- older screens: topics, voice messages, samples, questions ----
		case "topic/gettopiclist": return rows(s.topics.stream(), Map.of(), JsonObject::deepCopy);
		case "topic/getsubtopic": return rows(s.subtopics.stream().filter(x -> str(x, "pid").equals(p.get("pid"))), p, JsonObject::deepCopy);
		case "topic/getsubtopicbyid": return s.subtopics.stream().filter(x -> str(x, "id").equals(p.get("id"))).findFirst().map(JsonObject::toString).orElse("{}");
		case "topic/gettopiccontent": return String.valueOf(s.topicContents.getOrDefault((int) num(p.get("sid"), 0), new JsonArray()));
		case "topic/getsample": return rows(newest(s.samples).filter(x -> str(x, "sid").equals(p.get("sid"))), p, JsonObject::deepCopy);
		case "topic/postsamplevoice": {
			if (u == null || !uploaded(p, "file")) return r("400", "上传失败");
			s.samples.add(o("sid", p.get("sid"), "mid", mid, "name", str(u, "screen_name"), "len", num(p.get("len"), 0), "path", p.get("file")));
			return o("code", "200", "message", "ok", "attach", p.get("file")).toString();
		}
		case "profile/getmatch": {
			List<JsonObject> subs = s.subtopics.stream().filter(x -> str(x, "pid").equals(p.get("topicid"))).collect(Collectors.toList());
			List<JsonObject> l = topicUsers(p.get("topicid"), "").collect(Collectors.toList());
			if (subs.isEmpty() || l.isEmpty()) return "{}";
			Collections.shuffle(l);
			l.sort((a, b) -> Boolean.compare(s.online.contains(str(b, "mid")), s.online.contains(str(a, "mid"))));
			JsonObject sub = subs.get((int) (Math.random() * subs.size()));
			return o("content", o("pid", str(sub, "id"), "title", str(sub, "title"), "content", s.topicContents.get(sub.get("id").getAsInt())), "profile", l.get(0)).toString();
		}
		case "msg/postmsg": return postMsg(body);
		case "msg/getmsgbyid": return s.msgs.stream().filter(x -> str(x, "msgid").equals(p.get("msgid"))).findFirst().map(JsonObject::toString).orElse("{}");
		case "msg/getmsgbyuserid": return rows(newest(s.msgs).filter(x -> str(x, "tow").equals(p.get("userid")) || str(x, "tomid").equals(p.get("userid"))), p, JsonObject::deepCopy);
		case "msg/gethelianlist": return rows(helian(p.get("topicid")), p, this::helianRow);
		case "profile/gethomepage": {
			JsonArray a = arr(o("index_daizou", "精选帖子"));
			newest(s.posts).filter(x -> topicOk(x, p)).limit(5).forEach(x -> a.add(post(x, mid)));
			a.add(o("index_voa", "VOA精选"));
			s.diggs.stream().limit(3).forEach(a::add);
			a.add(o("index_match", "口语合练"));
			helian(p.get("topicid")).limit(5).forEach(x -> a.add(helianRow(x)));
			return a.toString();
		}
		case "question/getquestion": return rows(newest(s.questions).filter(x -> str(x, "topicid").isEmpty() || str(x, "topicid").equals(p.get("topicid"))), p, JsonObject::deepCopy);
		case "question/getquestionbyid": return s.questions.stream().filter(x -> str(x, "qid").equals(p.get("qid"))).findFirst().map(x -> {
			JsonObject y = x.deepCopy();
			y.add("answers", list(s.answers.stream().filter(a -> str(a, "qid").equals(p.get("qid"))), Map.of(), JsonObject::deepCopy));
			return y.toString();
		}).orElse("{}");
		case "question/postquestion": {
			JsonObject q = body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
			if (str(q, "title").isEmpty() && str(q, "content").isEmpty()) return r("400", "问题为空");
			for (String k : new String[] {"qid", "mid", "createtime", "content", "image", "title", "smallimage", "descr", "topicid"})
				q.addProperty(k, k.equals("qid") && str(q, k).isEmpty() ? String.valueOf(++s.seq) : str(q, k));
			s.questions.add(q);
			return r("200", str(q, "qid"));
		}
		case "question/postanswer": {
			if (p.getOrDefault("content", "").isEmpty() || s.questions.stream().noneMatch(x -> str(x, "qid").equals(p.get("qid")))) return r("400", "回答失败");
			s.answers.add(o("qid", p.get("qid"), "mid", mid, "likes", num(p.get("likes"), 0), "title", p.getOrDefault("title", ""), "content", p.get("content"), "createtime", String.valueOf(now())));
			return ok();
		}
		default: return r("404", "unknown " + ma);
		}
	}

	String register(Map<String, String> p) {
		String email = p.getOrDefault("email", "").trim(), pw = p.getOrDefault("password", ""), mid = p.getOrDefault("mid", "");
		if (email.isEmpty() || pw.isEmpty()) return r("400", "请填写邮箱和密码");
		if (s.byEmail(email) != null) return r("409", "该邮箱已被注册");
		if (mid.isEmpty() || s.users.containsKey(mid)) mid = s.newMid();
		JsonObject u = s.addUser(mid, p.getOrDefault("screenname", ""), p.get("gender"), p.getOrDefault("topicid", ""));
		u.addProperty("email", email);
		u.addProperty("user_id", p.getOrDefault("userid", ""));
		u.addProperty("user_name", p.getOrDefault("username", "").trim());
		s.passwords.put(mid, pw);
		return r("200", u.toString());
	}

	/** Stores the comment with uploaded files as URLs, then tells the post's author and the @-ed user. */
	String comment(Map<String, String> p, JsonObject u) {
		JsonObject x = s.post((int) num(p.get("postid"), 0));
		if (x == null || u == null) return r("404", "帖子不存在");
		String mid = str(u, "mid"), postid = str(x, "id"), author = str(x, "mid");
		JsonObject e = obj(p.get("extras")), n = new JsonObject();
		for (String k : new String[] {"voice", "image"})
			if (p.containsKey(k)) e.addProperty(k, p.get(k));
		if (p.containsKey("voice_duration")) e.addProperty("voice_duration", num(p.get("voice_duration"), 0));
		e.addProperty("postmid", author);
		s.comments.add(o("id", ++s.seq, "postid", postid, "mid", mid, "createtime", now(), "status", 0, "extras", e));
		for (String k : new String[] {"text", "voice", "voice_duration"})
			if (e.has(k)) n.add(k, e.get(k));
		n.addProperty("postid", postid);
		JsonObject c = n.deepCopy();
		c.addProperty("comment", "1");
		s.push(author, mid, "评论了你的帖子", str(x, "title"), c);
		if (!str(e, "at_mid").equals(author)) s.push(str(e, "at_mid"), mid, "回复了你", str(x, "title"), n);
		return ok();
	}

	/** A voice message (Msg as JSON, voice as bytes) to a named or else a matched user of the topic. */
	String postMsg(JsonElement body) throws IOException {
		if (body != null && body.isJsonPrimitive()) {
			JsonObject x = s.msgs.stream().filter(y -> str(y, "msgid").equals(body.getAsString())).findFirst().orElse(null);
			JsonObject to = x == null ? null : s.users.get(str(x, "tomid"));
			return x == null ? r("404", body.getAsString()) : o("code", "200", "message", str(x, "msgid"), "attach", to == null ? "" : to.toString()).toString();
		}
		JsonObject m = body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
		if (str(m, "msgid").isEmpty() || !s.users.containsKey(str(m, "frommid"))) return r("400", "消息无效");
		JsonElement v = m.remove("voice");
		if (v != null && v.isJsonArray() && v.getAsJsonArray().size() > 0) {
			byte[] b = new byte[v.getAsJsonArray().size()];
			for (int i = 0; i < b.length; i++) b[i] = v.getAsJsonArray().get(i).getAsByte();
			m.addProperty("voiceurl", s.save(b, str(m, "voiceurl")));
		}
		String topic = str(m, "topicid").split(",")[0];
		JsonObject to = s.users.values().stream().filter(x -> !str(m, "tow").isEmpty() && str(x, "user_id").equals(str(m, "tow")) || str(x, "mid").equals(str(m, "tomid")))
				.findFirst().orElse(topicUsers(topic, str(m, "frommid")).findAny().orElse(null));
		if (to != null) {
			m.addProperty("tow", str(to, "user_id"));
			m.addProperty("tomid", str(to, "mid"));
		}
		for (String k : new String[] {"tow", "fromw", "keywords", "voiceurl", "topicid", "createtime", "sessionid", "tomid", "frommid"})
			m.addProperty(k, str(m, k));
		m.addProperty("duration", num(str(m, "duration"), 0));
		s.msgs.add(m);
		return o("code", "200", "message", str(m, "msgid"), "attach", to == null ? "" : to.toString()).toString();
	}

	Stream<JsonObject> helian(String topic) {
		return newest(s.msgs).filter(x -> str(x, "topicid").split(",")[0].equals(topic)).collect(Collectors.toMap(x -> str(x, "sessionid"), x -> x, (a, b) -> a, java.util.LinkedHashMap::new)).values().stream();
	}

	/** A voice message with its sender and sub-topic title, as the conversation lists show it. */
	JsonObject helianRow(JsonObject m) {
		JsonObject y = m.deepCopy(), from = s.users.get(str(m, "frommid"));
		String[] t = str(m, "topicid").split(",");
		String sub = t.length > 1 ? t[1] : "";
		y.addProperty("subtopicid", sub);
		y.addProperty("mid", str(m, "frommid"));
		y.addProperty("title", s.subtopics.stream().filter(x -> str(x, "id").equals(sub)).map(x -> str(x, "title")).findFirst().orElse(str(m, "keywords")));
		for (String k : new String[] {"screen_name", "icon_url", "user_gender"}) y.addProperty(k, str(from, k));
		y.addProperty("xingzuo", from == null ? -1 : from.get("xingzuo").getAsInt());
		return y;
	}

	String record(String what, Map<String, String> p) {
		JsonObject x = new JsonObject();
		p.forEach(x::addProperty);
		x.addProperty("kind", what);
		x.addProperty("createtime", now());
		s.records.add(x);
		return ok();
	}

	/** Chinese text to English by the longest glossary entries; other characters stay as they are. */
	String translate(String text) {
		JsonObject g = s.seed.getAsJsonObject("glossary");
		List<String> out = new ArrayList<>();
		StringBuilder raw = new StringBuilder();
		for (int i = 0, j; i < text.length(); i = j) {
			for (j = text.length(); j > i + 1 && !g.has(text.substring(i, j)); j--);
			String w = text.substring(i, j);
			if (!g.has(w)) raw.append(w);
			else {
				if (!raw.toString().isBlank()) out.add(raw.toString().trim());
				raw.setLength(0);
				out.add(g.get(w).getAsString());
			}
		}
		if (!raw.toString().isBlank()) out.add(raw.toString().trim());
		return String.join(" ", out);
	}

	JsonObject post(JsonObject x, String viewer) {
		JsonObject y = author(x.deepCopy(), str(x, "mid"));
		String id = str(x, "id");
		y.addProperty("name", str(s.circles.get(x.get("quanid").getAsInt()), "name"));
		y.addProperty("awesomes", s.likes.stream().filter(k -> k.startsWith("y|") && k.endsWith("|" + id)).count());
		y.addProperty("comments", s.comments.stream().filter(c -> str(c, "postid").equals(id)).count());
		y.addProperty("myawesome", s.likes.contains("y|" + viewer + "|" + id) ? 1 : 0);
		return y;
	}

	JsonObject circle(JsonObject c, String mid) {
		JsonObject y = c.deepCopy();
		boolean in = s.members(c.get("id").getAsInt()).contains(mid);
		y.addProperty("usermid", in ? mid : "");
		y.addProperty("users", in ? 1 : 0);
		y.addProperty("tiezis", s.posts.stream().filter(x -> x.get("quanid").equals(c.get("id"))).count());
		y.addProperty("quanziusers", s.members(c.get("id").getAsInt()).size());
		return y;
	}

	JsonObject pm(JsonObject x) {
		JsonObject y = x.deepCopy(), a = s.users.get(str(x, "rela_mid"));
		for (String k : new String[] {"screen_name", "icon_url", "user_gender"}) y.addProperty(k, str(a, k));
		return y;
	}

	JsonObject author(JsonObject y, String mid) {
		y.addProperty("screen_name", str(s.users.get(mid), "screen_name"));
		y.addProperty("icon_url", str(s.users.get(mid), "icon_url"));
		return y;
	}

	boolean unread(JsonObject x, String mid) {
		return str(x, "mid").equals(mid) && x.get("status").getAsInt() == 0;
	}

	Stream<String> following(String mid) {
		return s.follows.entrySet().stream().filter(e -> e.getValue() == 1 && e.getKey().endsWith(" " + mid)).map(e -> e.getKey().split(" ")[0]);
	}

	Stream<String> fans(String mid) {
		return s.follows.entrySet().stream().filter(e -> e.getValue() == 1 && e.getKey().startsWith(mid + " ")).map(e -> e.getKey().split(" ")[1]);
	}

	Stream<JsonObject> topicUsers(String topic, String except) {
		return s.users.values().stream().filter(x -> str(x, "user_tag").equals(topic) && !str(x, "mid").equals(except));
	}

	/** A row of topic 0 belongs to every topic. */
	boolean uploaded(Map<String, String> p, String k) {
		return p.getOrDefault(k, "").startsWith(s.base + "/files/");
	}

	static boolean topicOk(JsonObject x, Map<String, String> p) {
		return str(x, "topicid").equals("0") || str(x, "topicid").equals(p.getOrDefault("topicid", ""));
	}

	static Stream<JsonObject> newest(List<JsonObject> l) {
		return IntStream.range(0, l.size()).mapToObj(i -> l.get(l.size() - 1 - i));
	}

	/** Page `page` (from 1) of 20 rows; no page parameter gives the first page. */
	static JsonArray list(Stream<JsonObject> rows, Map<String, String> p, Function<JsonObject, JsonObject> f) {
		JsonArray a = new JsonArray();
		rows.skip((Math.max(1, num(p.getOrDefault("page", ""), 1)) - 1) * 20).limit(20).map(f).forEach(a::add);
		return a;
	}

	static String rows(Stream<JsonObject> rows, Map<String, String> p, Function<JsonObject, JsonObject> f) {
		return list(rows, p, f).toString();
	}

	static JsonArray arr(JsonElement e) {
		JsonArray a = new JsonArray();
		a.add(e);
		return a;
	}

	static String ok() {
		return r("200", "ok");
	}

	static void form(String q, Map<String, String> p) {
		if (q == null) return;
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty()) p.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
		}
	}

	static String dec(String v) {
		try {
			return URLDecoder.decode(v, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return v;
		}
	}

	static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\""), FILE = Pattern.compile("filename=\"([^\"]*)\"");

	/** Text parts become parameters; a file part is stored and its parameter is the file's URL. */
	void multipart(byte[] in, String boundary, Map<String, String> p) throws IOException {
		byte[] b = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		for (int i = indexOf(in, b, 0), next; i >= 0; i = next) {
			int start = i + b.length + 2, head = indexOf(in, "\r\n\r\n".getBytes(), start);
			next = indexOf(in, b, start);
			if (next < 0 || head < 0 || head > next) break;
			String h = new String(in, start, head - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(in, head + 4, next - 2);
			Matcher n = NAME.matcher(h), f = FILE.matcher(h);
			if (!n.find()) continue;
			if (f.find()) {
				if (data.length > 0) p.put(n.group(1), s.save(data, f.group(1)));
			} else p.put(n.group(1), new String(data, StandardCharsets.UTF_8));
		}
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	void file(HttpExchange ex) throws IOException {
		Path f = s.dir.resolve(ex.getRequestURI().getPath().substring(7)).normalize();
		if (!f.startsWith(s.dir) || !Files.isRegularFile(f)) reply(ex, 404, "text/plain", "not found".getBytes());
		else {
			String n = f.getFileName().toString();
			reply(ex, 200, n.endsWith(".png") ? "image/png" : n.endsWith(".wav") ? "audio/wav" : n.matches(".*\\.jpe?g_?") ? "image/jpeg" : "application/octet-stream", Files.readAllBytes(f));
		}
	}

	/** Speech of ?q= as WAV made by espeak-ng; 503 when espeak-ng is not installed. */
	void tts(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		form(ex.getRequestURI().getRawQuery(), p);
		Path f = Files.createTempFile(s.dir, "tts", ".wav");
		try {
			Process pr = new ProcessBuilder("espeak-ng", "-w", f.toString(), "--", p.getOrDefault("q", "")).redirectErrorStream(true).start();
			pr.getInputStream().readAllBytes();
			if (pr.waitFor() == 0 && Files.size(f) > 0) reply(ex, 200, "audio/wav", Files.readAllBytes(f));
			else reply(ex, 500, "text/plain", "espeak-ng failed".getBytes());
		} catch (IOException | InterruptedException e) {
			reply(ex, 503, "text/plain", "espeak-ng is not available".getBytes());
		} finally {
			Files.deleteIfExists(f);
		}
	}

	static void reply(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}
