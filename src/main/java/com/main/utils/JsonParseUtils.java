package com.main.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 解析一次json字符串; 不是对象/数组时返回空对象/空数组, 从不返回null
 */
public class JsonParseUtils {
	private JsonElement element;

	public JsonParseUtils(String json) {
		try {
			element = JsonParser.parseString(json);
		} catch (Exception e) {
			element = JsonNull.INSTANCE;
		}
	}

	public JsonObject getJsonObject() {
		return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
	}

	public JsonArray getJsonArray() {
		return element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
	}

	public boolean hasKey(String key) {
		return getJsonObject().has(key);
	}
}
