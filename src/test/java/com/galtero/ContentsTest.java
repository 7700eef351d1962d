package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;
import android.widget.ListView;
import android.widget.TextView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.downloader.ContentsDownloader;
import com.galtero.structure.Content;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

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
		assertEquals(normal * 1.2f, body.getTextSize(), 0.5f);
		shadowOf(article).clickMenuItem(R.id.mi_font_size_small);
		shadowOf(article).clickMenuItem(R.id.mi_font_size_small);
		assertEquals(normal / 1.2f, body.getTextSize(), 0.5f);
		shadowOf(article).clickMenuItem(R.id.mi_font_size_middle);
		assertEquals(normal, body.getTextSize(), 0.01f);
	}

	/** Contents of issue 2101 do not parse; issue 2102's landscape twin 2103 has an article while its portrait does not parse. */
	@Test
	public void contentsThatDoNotParseFailOnlyTheirOrientation() throws Exception {
		HttpServer server = Host.serve(query -> query.contains("id_issue=-2103")
				? "<contents><content article_id=\"9\" page=\"1\" title=\"Roses\" author=\"R\" url=\"9.html\">Red</content></contents>"
				: "<contents><content");
		try {
			Host.device();
			GalteRoApplication.getInstance().createDatabase();
			SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
			ContentValues row = new ContentValues();
			row.put("issue_id", 2101);
			row.put("pIssueId", 0);
			row.put("altIssueId", 0);
			db.insert("issuelist", null, row);
			row.put("issue_id", 2102);
			row.put("altIssueId", 2103);
			db.insert("issuelist", null, row);
			String[] result = new String[2];
			for (int i = 0; i < 2; i++) {
				int slot = i;
				new ContentsDownloader(2101 + i, new ContentsDownloader.IIssueContentListener() {
					public void onIssueContentLoad(int id, SparseArray<List<Content>> contentByXML) {
						result[slot] = contentByXML.get(1).get(0).getTitle();
					}

					public void onIssueContentFails(int id) {
						result[slot] = "failed";
					}
				});
			}
			assertTrue(Host.idleUntil(() -> result[0] != null && result[1] != null, 10000));
			assertEquals("failed", result[0]);
			assertEquals("Roses", result[1]);
		} finally {
			server.stop(0);
		}
	}
}
