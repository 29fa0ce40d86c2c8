package com.main.utils;

import java.security.MessageDigest;

/**
 * 32位大写十六进制MD5, 用作缓存文件名、请求标记和密码摘要
 */
public class MD5Util {

	public static String getMD5String(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
