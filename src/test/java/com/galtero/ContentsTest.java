/*
 * Opens the contents list of an online issue and checks that a row's page button starts
 * PageActivity at pageNum 2 and that its note button opens the article. It then steps the
 * article's font size through the menu: large, small twice, then middle. Runs at xhdpi, so the
 * sizes compared are pixel values at 2x density.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cydador.landscapearchitectbusiness.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Contents and articles (on a 2x-density screen, where text sizes in px and sp differ). */
@Config(qualifiers = "xhdpi")
public class ContentsTest extends OnlineIssue {

	@Test
	public void contentsJumpToAPageAndShowTheArticleInThreeFontSizes() throws Exception {
		PageActivity page = openOnline();
		ContentsActivity contents = Host.start(toolbar(page, R.string.contents));
		ListView list = contents.findViewById(R.id.content_list);
		assertTrue(Host.idleUntil(() -> list.getChildCount() == 3, 30000));
		assertEquals("When to plant - R. Rose", text(list.getChildAt(2), R.id.content_title));
		list.getChildAt(2).findViewById(R.id.content_page).performClick();
		Intent jump = next();
		assertEquals(PageActivity.class.getName(), jump.getComponent().getClassName());
		assertEquals(2, jump.getIntExtra("pageNum", -1));
		list.getChildAt(1).findViewById(R.id.content_note).performClick();
		ArticleActivity article = Host.start(next());
		assertEquals("Garden benches", text(article.getWindow().getDecorView(), R.id.article_title));
		TextView body = article.findViewById(R.id.article_body);
		assertEquals("Teak benches last for decades when they are oiled each spring.", body.getText().toString());
		float normal = body.getTextSize();
		shadowOf(article).clickMenuItem(R.id.mi_font_size_large);
		// Large scales the size by 1.2; the 0.5 px tolerance absorbs rounding.
		assertEquals(normal * 1.2f, body.getTextSize(), 0.5f);
		// Two steps down from large are expected to end one step below normal, at normal / 1.2.
		shadowOf(article).clickMenuItem(R.id.mi_font_size_small);
		shadowOf(article).clickMenuItem(R.id.mi_font_size_small);
		assertEquals(normal / 1.2f, body.getTextSize(), 0.5f);
		shadowOf(article).clickMenuItem(R.id.mi_font_size_middle);
		// Middle restores the starting size, within 0.01 px.
		assertEquals(normal, body.getTextSize(), 0.01f);
	}
}
