/*
 * A word with its detail text, both set only by the constructor.
 */
package com.example.mmode;

public class Word {
	private String word;
	private String detail;

	public Word(String word, String detail) {
		this.word = word;
		this.detail = detail;
	}
}
