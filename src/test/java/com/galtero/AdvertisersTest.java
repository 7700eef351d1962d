package com.galtero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cydador.landscapearchitectbusiness.R;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;

/** Advertisers. */
public class AdvertisersTest extends OnlineIssue {

	private static Path data;

	@Before
	public void data() throws Exception {
		data = Host.freshData();
	}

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

	@Test
	public void topLevelAdvertisersAfterAContainerAreListed() throws Exception {
		Path issue = data.resolve("2001.xml");
		Files.writeString(issue, Files.readString(issue).replace("<advertisers>", "<advertisers><container title=\"Partners\">"
				+ "<advertiser title=\"B\"><link internal_page_no=\"1\" url=\"\" type=\"1\" ad_id=\"1\" description=\"b\"/></advertiser></container>"));
		PageActivity page = openOnline();
		// the lists an earlier test stored stay in the app's database
		GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB().delete("advertisers", null, null);
		AdvertisersActivity ads = Host.start(toolbar(page, R.string.advertisers));
		ListView list = ads.findViewById(R.id.advertiser_list);
		assertTrue("the two top-level advertisers are listed", Host.idleUntil(() -> list.getChildCount() == 2, 30000));
		assertEquals("Acme Garden Tools", text(list.getChildAt(0), R.id.ad_title));
	}
}
