package com.galtero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.structure.Issue;
import com.galtero.ui.layer.PageViewLayout;
import com.galtero.ui.toolbar.ToolButton;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** J12 contents and articles. */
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
		assertEquals(normal * 1.2f, body.getTextSize(), 0.5f);
		shadowOf(article).clickMenuItem(R.id.mi_font_size_small);
		shadowOf(article).clickMenuItem(R.id.mi_font_size_small);
		assertEquals(normal / 1.2f, body.getTextSize(), 0.5f);
		shadowOf(article).clickMenuItem(R.id.mi_font_size_middle);
		assertEquals(normal, body.getTextSize(), 0.01f);
	}
}
