/*
 * Wraps one comment object from the server and turns its "extras" field into a JSON object once,
 * when the object is built, so readers such as CommentsAdapter can query it directly.
 */
package com.example.mmode;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 评论实体类, 包装服务器返回的评论对象
 */
public class Comment {
	private JsonObject jsonObject;
	private JsonObject extraObject;

	public Comment(JsonObject jsonObject) {
		this.jsonObject = jsonObject;
		JsonElement extras = jsonObject.get("extras");
		// extras 可能是对象, 也可能是对象的 JSON 文本
		if (extras != null && extras.isJsonPrimitive())
			extras = new JsonParser().parse(extras.getAsString());
		// A missing, null or non-object extras, including text that parses to an array or a
		// number, becomes an empty object, so callers can use has() without null checks.
		extraObject = extras != null && extras.isJsonObject() ? extras.getAsJsonObject() : new JsonObject();
	}

	public JsonObject getJsonObject() {
		return jsonObject;
	}

	public JsonObject getExtraObject() {
		return extraObject;
	}

	/**
	 * Throws if "id" is absent, because get returns null; CommentsAdapter uses this value as the
	 * key for send states.
	 */
	public int getId() {
		return jsonObject.get("id").getAsInt();
	}

	public String getMid() {
		return jsonObject.get("mid").getAsString();
	}
}
