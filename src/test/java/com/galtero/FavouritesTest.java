/*
 * Tests favourites on issue 2001 opened online. The first test adds a favourite with a note by
 * touching the page's top-right corner, checks by pixels that the corner now draws differently,
 * then lists, opens and deletes it through MyFavoritesActivity. The second writes rows for two
 * issues straight into the favorites table and checks that deleting one keeps the other.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.downloader.IssueCache;
import com.galtero.ui.layer.PageViewLayout;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Favourites. */
public class FavouritesTest extends OnlineIssue {

	@Test
	public void favouriteWithNoteFromTheCornerIsListedOpenedAndDeleted() throws Exception {
		PageActivity page = openOnline();
		PageViewLayout layout = pageLayout(page);
		// the page (600 x 800) is fitted whole and centred: its top-right eighth adds a favourite
		float scale = Math.min(layout.getWidth() / 600f, layout.getHeight() / 800f);
		// 5 px inside the page's right and top edges; with the numbers above, x = (480 + 480) / 2
		// - 5 = 475 and y = (800 - 640) / 2 + 5 = 85.
		touch(layout, MotionEvent.ACTION_DOWN, (layout.getWidth() + 600 * scale) / 2 - 5, (layout.getHeight() - 800 * scale) / 2 + 5);
		Dialog add = ShadowDialog.getLatestDialog();
		assertNotNull(add.findViewById(R.id.add_favorite_comment));
		((EditText) add.findViewById(R.id.add_favorite_comment)).setText("bench ideas");
		add.findViewById(R.id.add_favorite_done).performClick();
		// the favourite page shows its curl with the delete icon in that corner
		assertTrue(Host.idleUntil(() -> {
			PageViewLayout shown = pageLayout(page);
			Bitmap b = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
			shown.draw(new Canvas(b));
			return b.getPixel(b.getWidth() / 2, b.getHeight() / 2)
					!= b.getPixel((int) ((b.getWidth() + 600 * scale) / 2) - 3, (int) ((b.getHeight() - 800 * scale) / 2) + 3);
		}, 5000));

		// The options menu is built on a RoboMenu so the favourites item can be selected without a
		// real action bar.
		Menu menu = new RoboMenu(page);
		page.onCreateOptionsMenu(menu);
		page.onOptionsItemSelected(menu.findItem(R.id.mi_my_favorites));
		// The Intent is kept so the list can be started twice more below.
		Intent open = next();
		MyFavoritesActivity favorites = Host.start(open);
		ListView list = favorites.findViewById(R.id.my_favorite_list);
		assertTrue(Host.idleUntil(() -> list.getChildCount() == 1, 30000));
		View row = list.getChildAt(0);
		assertEquals("bench ideas", text(row, R.id.my_favorite_comment));
		// the page's 150 px thumbnail, subsampled by powers of two towards 80 px
		assertEquals(150, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.my_favorite_thumb)).getDrawable()).getBitmap().getWidth());
		// Clicking the row is expected to return pageNum and issueId in the result Intent and to
		// finish the list.
		list.performItemClick(row, 0, 0);
		assertTrue(Host.idleUntil(favorites::isFinishing, 30000));
		assertEquals(0, shadowOf(favorites).getResultIntent().getIntExtra("pageNum", -1));
		assertEquals(2001, shadowOf(favorites).getResultIntent().getIntExtra("issueId", 0));

		MyFavoritesActivity edit = Host.start(open);
		ListView list2 = edit.findViewById(R.id.my_favorite_list);
		assertTrue(Host.idleUntil(() -> list2.getChildCount() == 1, 30000));
		shadowOf(edit).clickMenuItem(0);
		idle();
		((android.widget.CheckBox) list2.getChildAt(0).findViewById(R.id.my_favorite_check)).setChecked(true);
		edit.findViewById(R.id.my_favorite_delete_btn).performClick();
		idle();
		assertEquals(0, list2.getChildCount());
		MyFavoritesActivity again = Host.start(open);
		// With no favourites left, a fresh list shows the empty string in its loading text.
		assertEquals(again.getString(R.string.empty), text(again.getWindow().getDecorView(), R.id.myFavoritesLoading));
	}

	@Test
	public void deletingAnotherIssuesFavouriteKeepsThisIssuesSamePage() throws Exception {
		PageActivity page = openOnline();
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		for (int issue : new int[] {2001, 2002}) {
			ContentValues v = new ContentValues();
			// Both rows take issue 2001's magazine id, so they differ only in issueid and url.
			v.put("mid", IssueCache.getInstance().get(2001).getMagazineId());
			v.put("issueid", issue);
			v.put("pagenum", 0);
			v.put("url", "http://127.0.0.1:8765/" + issue + "/t1.png");
			db.insert("favorites", null, v);
		}
		Menu menu = new RoboMenu(page);
		page.onCreateOptionsMenu(menu);
		page.onOptionsItemSelected(menu.findItem(R.id.mi_my_favorites));
		MyFavoritesActivity edit = Host.start(next());
		ListView list = edit.findViewById(R.id.my_favorite_list);
		assertTrue(Host.idleUntil(() -> list.getChildCount() == 2, 30000));
		shadowOf(edit).clickMenuItem(0);
		idle();
		// sorted by issue: the second row is issue 2002's page
		((android.widget.CheckBox) list.getChildAt(1).findViewById(R.id.my_favorite_check)).setChecked(true);
		edit.findViewById(R.id.my_favorite_delete_btn).performClick();
		// group_concat joins the issueid of every row left; "2001" alone means exactly one row
		// remains. The table is cleared before the assert, so a failure leaves no rows behind for
		// later tests.
		String left = DatabaseUtils.stringForQuery(db, "select group_concat(issueid) from favorites", null);
		db.delete("favorites", null, null);
		assertEquals("the other issue's favourite alone is deleted", "2001", left);
	}
}
