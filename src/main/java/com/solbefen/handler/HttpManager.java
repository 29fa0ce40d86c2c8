package com.solbefen.handler;

import com.google.gson.Gson;
import com.main.utils.Constant;
import com.main.utils.MD5Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 所有网络请求: 返回响应文本(下载类返回本地文件路径), 失败返回""
 */
public class HttpManager {
	private static final int TIMEOUT = 20000;
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	public static String getRequest(String url) {
		try {
			return new String(read(open(url, null, null)), UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	/** 对象以Gson序列化成JSON提交 */
	public static String postObject(String url, Object obj) {
		return post(url, "application/json; charset=UTF-8", new Gson().toJson(obj).getBytes(UTF_8));
	}

	/** 表单提交(urlencoded), 值取toString() */
	public static String postData(HashMap<String, Object> params, String url) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				if (sb.length() > 0) sb.append('&');
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue().toString(), "UTF-8"));
			}
		} catch (Exception e) {
			return "";
		}
		return post(url, "application/x-www-form-urlencoded; charset=UTF-8", sb.toString().getBytes(UTF_8));
	}

	/** 上传一个文件, multipart中的字段名为"file"; params为附加的文本字段, 可为null */
	public static String postFile(String url, String filePath, HashMap<String, Object> params) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (params != null) map.putAll(params);
		map.put("file", filePath);
		return postMultiPartParams(map, url);
	}

	/** multipart提交: 值为本地已存在文件路径的作为文件段(字段名即key), 其余作为文本段 */
	public static String postMultiPartParams(HashMap<String, Object> params, String url) {
		String boundary = UUID.randomUUID().toString();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (Map.Entry<String, Object> e : params.entrySet()) {
				if (e.getValue() == null) continue;
				String value = e.getValue().toString();
				File file = new File(value);
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"").getBytes(UTF_8));
				if (file.isFile()) {
					out.write(("; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
					out.write(read(new FileInputStream(file)));
				} else {
					out.write(("\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + value).getBytes(UTF_8));
				}
				out.write("\r\n".getBytes());
			}
			out.write(("--" + boundary + "--\r\n").getBytes());
			return post(url, "multipart/form-data; boundary=" + boundary, out.toByteArray());
		} catch (Exception e) {
			return "";
		}
	}

	/** 下载声音文件到 VOICE_CACHE_FOLDER/fileName, 返回本地绝对路径 */
	public static String getSndRequest(String url, String fileName) {
		return download(url, new File(Constant.VOICE_CACHE_FOLDER, fileName));
	}

	public static String getSndRequestByHttpUrl(String url) {
		return getSndRequest(url, MD5Util.getMD5String(url));
	}

	/** 下载图片到 IMAGE_CACHE_FOLDER+MD5(url), 与ImageDownloadTask.getImagepathByUrl一致 */
	public static String getImageRequest(String url) {
		return download(url, new File(Constant.IMAGE_CACHE_FOLDER + MD5Util.getMD5String(url)));
	}

	/** 先写临时文件再改名, 避免半截文件被当成缓存 */
	private static String download(String url, File file) {
		File tmp = new File(file.getPath() + ".tmp");
		try {
			file.getParentFile().mkdirs();
			byte[] data = read(open(url, null, null));
			OutputStream out = new FileOutputStream(tmp);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			if (data.length > 0 && tmp.renameTo(file)) {
				return file.getAbsolutePath();
			}
		} catch (Exception e) {
		}
		tmp.delete();
		return "";
	}

	private static String post(String url, String contentType, byte[] body) {
		try {
			return new String(read(open(url, contentType, body)), UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	/** body为null时GET, 否则POST; HTTP错误码时getInputStream抛异常 */
	private static InputStream open(String url, String contentType, byte[] body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(escape(url)).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		if (body != null) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		return conn.getInputStream();
	}

	/** URL里的空格、中文等非法字符按UTF-8百分号编码(如TTS的q=原文), 已编码部分不变 */
	private static String escape(String url) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); ) {
			int cp = url.codePointAt(i);
			String c = new String(Character.toChars(cp));
			i += c.length();
			if (cp <= 0x20 || cp >= 0x7f || "\"<>\\^`{|}".indexOf(cp) >= 0) {
				sb.append(URLEncoder.encode(c, "UTF-8").replace("+", "%20"));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		try {
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return bos.toByteArray();
	}
}
