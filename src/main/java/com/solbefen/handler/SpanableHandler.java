package com.solbefen.handler;

import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.example.push_adapter.ContentAdapter;
import com.example.sql.DictSearchHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpanableHandler {

	private ContentAdapter.ContentAdapterListener listener;
	private DictSearchHelper dictHelper;

	public SpanableHandler(ContentAdapter.ContentAdapterListener listener,
			DictSearchHelper dictHelper) {

		this.listener = listener;
		this.dictHelper = dictHelper;
	}

	/**
	 * 设置可点击文字
	 * 
	 * @param tv
	 * @param content
	 */
	public void setSpanable(TextView tv, String content) {

		int start = 0;

		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setText(content, TextView.BufferType.SPANNABLE);
		tv.setHighlightColor(Color.parseColor("#dedede"));
		// The SPANNABLE buffer type makes getText return a Spannable, so this cast holds and spans
		// land on the text the view shows.
		Spannable spannable = (Spannable) tv.getText();

		Integer[] indices = getIndices(tv.getText().toString());
		// one extra pass covers the text after the last separator
		for (int i = 0; i <= indices.length; i++) {

			ClickableSpan clickableSpan = getClickableSpan();

			int index;
			if (i < indices.length) {
				index = indices[i];
			} else {
				index = spannable.length();
			}
			// Skips empty runs, such as two adjacent separators. Example: "it's ok" has one
			// separator at 4, giving spans [0,4) and then [5,7).
			if (index > start)
				spannable.setSpan(clickableSpan, start, index,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			start = index + 1;
		}
	}

	/**
	 * 获取点击事件
	 * 
	 * @return
	 */
	private ClickableSpan getClickableSpan() {
		ClickableSpan clickableSpan = new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				TextView textview = (TextView) widget;
				int start = textview.getSelectionStart();
				int end = textview.getSelectionEnd();
				// Without a usable selection, start is negative or end is zero, and nothing is
				// queried.
				if (start < 0 || end <= 0)
					return;
				String selectionText = textview.getText()
						.subSequence(textview.getSelectionStart(),
								textview.getSelectionEnd()).toString();
				listener.queryWord(dictHelper.getMatchWord(selectionText));
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
				ds.setColor(Color.GRAY);
			}
		};
		return clickableSpan;
	}

	/**
	 * 获取符号位置
	 * 
	 * @param s
	 * @return
	 */
	private Integer[] getIndices(String s) {

		List<Integer> indices = new ArrayList<Integer>();
		for (int i = 0; i < s.length(); i++) {
			String ch = new StringBuilder(String.valueOf(s.charAt(i))).toString();
			if (!(ch.equals("'") || Character.isLetter(s.charAt(i))) && !isChinese(s.charAt(i)))
				indices.add(i);
		}
		return indices.toArray(new Integer[] {});
	}

	public static boolean isChinese(char c) {

		String regEx = "[\u4e00-\u9fa5]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(new StringBuilder(String.valueOf(c)).toString());

		return m.find();
	}
}
