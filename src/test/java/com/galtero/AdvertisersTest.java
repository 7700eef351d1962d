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

/** J13 advertisers. */
public class AdvertisersTest extends OnlineIssue {

	@Test
	public void advertisersOpenTheirPageWebMailAndPhone() throws Exception {
		PageActivity page = openOnline();
		AdvertisersActivity ads = Host.start(toolbar(page, R.string.advertisers));
		ListView list = ads.findViewById(R.id.advertiser_list);
		assertTrue(Host.idleUntil(() -> list.getChildCount() == 2, 30000));
		View acme = list.getChildAt(0);
		assertEquals("Acme Garden Tools", text(acme, R.id.ad_title));
		acme.findViewById(R.id.ad_page).performClick();
		Intent jump = next();
		assertEquals(PageActivity.class.getName(), jump.getComponent().getClassName());
		assertEquals(0, jump.getIntExtra("pageNum", -1));
		acme.findViewById(R.id.ad_url).performClick();
		Intent web = next();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://127.0.0.1:8765/web/acme.html", web.getDataString());
		acme.findViewById(R.id.ad_email).performClick();
		Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"info@acme.example", "sales@acme.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		acme.findViewById(R.id.ad_call).performClick();
		Intent call = next();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:555-0100", call.getDataString());
	}
}
