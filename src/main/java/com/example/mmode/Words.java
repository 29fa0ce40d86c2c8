/*
 * Vocabulary-book entry: a word and its definition, optionally with a type and an update time kept
 * as text.
 */
package com.example.mmode;

/**
 * 生词本条目
 */
public class Words {
	private String word;
	private String definition;
	private int type;
	private String updatetime;// 毫秒

	/**
	 * Leaves type at 0 and updatetime null.
	 */
	public Words(String word, String definition) {
		this.word = word;
		this.definition = definition;
	}

	public Words(String word, String definition, int type, String updatetime) {
		this(word, definition);
		this.type = type;
		this.updatetime = updatetime;
	}

	public String getWord() {
		return word;
	}

	public String getDefinition() {
		return definition;
	}

	/**
	 * Returns the millisecond time string, or null when the two-argument constructor was used.
	 */
	public String getTimestamp() {
		return updatetime;
	}

	/** 建议列表(ArrayAdapter)显示的文字 */
	@Override
	public String toString() {
		return word;
	}
}
