/*
 * Tests cover word lookup inside an article view and on the dictionary home, online translation of
 * Chinese input, the word book list with deletion and spoken playback, and the TTS voice-data
 * check. Results are read from the tv_definition text and from book(), which maps each key_t in
 * the words table to its type. In these tests a lookup saves type "0" and btn_add saves type "1".
 * article() copies the database in with DatabaseMoveHelper before opening article "1", and
 * wordBook() seeds two entries through WHelper.
 */
package com.telvafen.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.sql.DBHelper;
import com.example.sql.DatabaseMoveHelper;
import com.main.utils.Constant;
import com.main.utils.MD5Util;
import com.solbefen.handler.WHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Dictionary look-up, translation, word book, speech and the TTS check. */
public class WordsTest extends JobTestBase {

	/**
	 * The wait on tv_title means every caller starts only after the article has loaded.
	 */
	private VOAExpandActivity article() {
		new DatabaseMoveHelper(RuntimeEnvironment.getApplication()).init();
		Bundle b = new Bundle();
		b.putString("id", "1");
		VOAExpandActivity a = Robolectric.buildActivity(VOAExpandActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), VOAExpandActivity.class).putExtra("bundle", b)).setup().get();
		waitFor("article", () -> ((TextView) a.findViewById(R.id.tv_title)).getText().length() > 0);
		return a;
	}

	/** type of each word in the word book, key -> type */
	private static HashMap<String, String> book() {
		// A later row with the same key_t replaces an earlier one, so each key appears once; an
		// empty table gives an empty map.
		HashMap<String, String> out = new HashMap<String, String>();
		for (HashMap<String, String> r : new DBHelper(RuntimeEnvironment.getApplication()).rawQueryList("select * from words", new String[0])) {
			out.put(r.get("key_t"), r.get("type"));
		}
		return out;
	}

	private static String definition(VOAExpandActivity a) {
		return ((TextView) a.findViewById(R.id.tv_definition)).getText().toString();
	}

	/**
	 * Typing "a", appending "cc" and then deleting index 2 leaves "ac". The recommend list shows
	 * four suggestions with "accident" at position 1. Picking it fills the definition, hides the
	 * list and saves the word with type "0".
	 */
	@Test
	public void typingSuggestsWordsAndPickedWordIsLookedUpAndSaved() {
		VOAExpandActivity a = article();
		EditText et = (EditText) a.findViewById(R.id.et_query);
		ListView rec = (ListView) a.findViewById(R.id.listview_recommend);
		et.setText("a");
		et.append("cc");
		et.getText().delete(2, 3);
		assertEquals(View.VISIBLE, rec.getVisibility());
		assertEquals(4, rec.getAdapter().getCount());
		assertEquals("accident", texts(rec.getAdapter().getView(1, null, rec)).get(0));
		rec.performItemClick(null, 1, 0);
		assertEquals("accident  n. something bad that happens by chance", definition(a));
		assertEquals(View.GONE, rec.getVisibility());
		assertEquals("0", book().get("accident"));
	}

	@Test
	public void chineseTextIsTranslatedOnline() {
		VOAExpandActivity a = article();
		((EditText) a.findViewById(R.id.et_query)).setText("你好");
		a.findViewById(R.id.img_done).performClick();
		waitFor("translation", () -> definition(a).equals("hello"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_showdefinition).getVisibility());
		assertTrue(book().isEmpty());
	}

	@Test
	public void tappingAWordOfTheArticleLooksItUp() {
		VOAExpandActivity a = article();
		TextView content = (TextView) a.findViewById(R.id.tv_content);
		Spannable text = (Spannable) content.getText();
		int at = text.toString().indexOf("water");
		ClickableSpan span = text.getSpans(at, at, ClickableSpan.class)[0];
		assertEquals("water", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
		Selection.setSelection(text, text.getSpanStart(span), text.getSpanEnd(span));
		span.onClick(content);
		assertEquals("water  n. the clear liquid in rivers and rain", definition(a));
		assertEquals("0", book().get("water"));
	}

	@Test
	public void addButtonPutsTheShownWordInTheBookByHand() {
		VOAExpandActivity a = article();
		((EditText) a.findViewById(R.id.et_query)).setText("Help");
		a.findViewById(R.id.img_done).performClick();
		assertEquals("help  v. to make things easier for someone", definition(a));
		a.findViewById(R.id.btn_add).performClick();
		assertEquals("1", book().get("help"));
	}

	private WordsActivity wordBook() {
		WHelper w = new WHelper(RuntimeEnvironment.getApplication());
		// Two words are seeded with "1000" and "2000" as the last argument; the list then shows
		// three rows for them.
		w.add("water", "n. water", 0, "1000");
		w.add("find", "v. to discover", 0, "2000");
		return Robolectric.buildActivity(WordsActivity.class).setup().get();
	}

	@Test
	public void wordBookListsLookupsNewestFirstAndDeletesOne() {
		WordsActivity a = wordBook();
		ListView lv = (ListView) a.findViewById(R.id.listview_word);
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("find", texts(lv.getAdapter().getView(1, null, lv)).get(1));
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 2, 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(2, lv.getAdapter().getCount());
		assertFalse(book().containsKey("water"));
		assertTrue(book().containsKey("find"));
	}

	@Test
	public void withoutTtsEngineTheWordIsFetchedFromTheTtsServerCachedAndPlayed() {
		WordsActivity a = wordBook();
		File cached = new File(Constant.VOICE_CACHE_FOLDER, MD5Util.getMD5String(Constant.PRONUNCIATION_URL + "find"));
		cached.delete();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(400, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		ListView lv = (ListView) a.findViewById(R.id.listview_word);
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_first).performClick();
		waitFor("voice played", () -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		assertTrue(cached.length() > 44);
		assertEquals(DataSource.toDataSource(cached.getAbsolutePath()), players.get(0).getDataSource());
	}

	@Test
	public void ttsCheckPassingSharesTheEngineAndRemembersIt() {
		TTSSetup a = Robolectric.buildActivity(TTSSetup.class).setup().get();
		Intent check = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		assertNull(prefs().getTts(a));
		shadowOf(a).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		assertEquals("1", prefs().get("14"));
		assertEquals("语音朗读设置成功", ((Button) a.findViewById(R.id.btn_go)).getText().toString());
		assertNotNull(prefs().getTts(a));
	}

	@Test
	public void dictionaryHomeLooksUpAndShowsRecentWords() {
		new DatabaseMoveHelper(RuntimeEnvironment.getApplication()).init();
		signedIn("2", "Topic", null);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = (GridView) a.findViewById(R.id.listview_front);
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_tips).getVisibility());
		EditText et = (EditText) a.findViewById(R.id.et_query);
		et.setText("m");
		et.append("on");
		assertEquals(View.VISIBLE, a.findViewById(R.id.listview_recommend).getVisibility());
		et.setText("ice");
		a.findViewById(R.id.ibtn_query).performClick();
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("ice", texts(grid.getAdapter().getView(0, null, grid)).get(0));
		assertEquals(View.GONE, a.findViewById(R.id.tv_tips).getVisibility());
		assertEquals("", et.getText().toString());
		assertEquals("0", book().get("ice"));
	}

	@Test
	public void lookupRulesEmptyUnknownPunctuationAndChinese() {
		VOAExpandActivity a = article();
		EditText et = (EditText) a.findViewById(R.id.et_query);
		a.findViewById(R.id.img_done).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.layout_showdefinition).getVisibility());
		et.setText("zzzq");
		a.findViewById(R.id.img_done).performClick();
		assertEquals("查找失败，请修改单词后重新查找!", definition(a));
		et.setText("Water?");
		a.findViewById(R.id.img_done).performClick();
		assertEquals("water", et.getText().toString());
		assertEquals("{water=0}", book().toString());
		et.setText("w");
		et.append("a你");
		assertEquals(View.GONE, a.findViewById(R.id.listview_recommend).getVisibility());
	}

	@Test
	public void ttsCheckFailingAsksToInstallVoiceDataAndOffersTheEngineDownload() {
		TTSSetup a = Robolectric.buildActivity(TTSSetup.class).setup().get();
		Intent check = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA, null);
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(a).getNextStartedActivity().getAction());
		assertEquals(a.getString(R.string.chushihuashibai), ((Button) a.findViewById(R.id.btn_go)).getText().toString());
		assertEquals("", prefs().get("14"));
		while (shadowOf(a).getNextStartedActivityForResult() != null) {
		}
		WordsActivity w = Robolectric.buildActivity(WordsActivity.class).setup().get();
		assertNull(shadowOf(w).getNextStartedActivityForResult());
		prefs().put("14", "1");
		w = Robolectric.buildActivity(WordsActivity.class).setup().get();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, shadowOf(w).getNextStartedActivityForResult().intent.getAction());
	}
}
