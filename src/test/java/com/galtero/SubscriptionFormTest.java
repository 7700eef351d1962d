/*
 * Walks the screens from the storage choice to paid issue 2002's login, where a price list dialog
 * opens. It sends a coupon that is refused, checks the dialog's single row, and opens the
 * subscription form from the price button. The form is sent first empty, which must show a message
 * and send nothing, then with an e-mail. After that, ContentServer records exactly one import XML
 * and an e=24 event.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.structure.Issue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ContentServer;

/** The paid issue's login form offers the subscriptions; the chosen one's form is checked and sent. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionFormTest {

	@Test
	public void priceOpensFormThatIsCheckedAndSent() throws Exception {
		ContentServer.start();
		ContentServer.reset();
		try {
			Host.device();
			Robolectric.buildActivity(StorageSelectionActivity.class).setup().get()
					.findViewById(R.id.storageSelectionContinue).performClick();
			Host.idleFor(200);
			MagazineActivity magazine = Host.start(Host.nextStarted());
			AdapterView<?> list = magazine.findViewById(R.id.main_issues);
			assertTrue(Host.idleUntil(() -> list.getChildCount() > 1, 15000));
			View cover = list.getChildAt(0);
			// Each cover's tag holds its Issue; the loop walks the children until it reaches the
			// one for issue 2002.
			for (int i = 0; ((Issue) cover.getTag()).getId() != 2002; i++)
				cover = list.getChildAt(i);
			list.performItemClick(cover, list.getPositionForView(cover), 0);
			LoginActivity login = Host.start(Host.nextStarted());
			// The price dialog is an AlertDialog with a list, and the wait ends once it is the
			// latest dialog.
			assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
					&& ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null, 15000));
			AlertDialog prices = (AlertDialog) ShadowDialog.getLatestDialog();
			Host.idleFor(200);
			// a refused coupon shows the form again, but no second price list
			((EditText) login.findViewById(R.id.cpIdText)).setText("WRONG");
			login.findViewById(R.id.authButton2).performClick();
			// The progress text is hidden again once the coupon answer has come back, and the
			// extra second gives any new dialog time to appear.
			assertTrue(Host.idleUntil(() -> login.findViewById(R.id.authProcessText).getVisibility() != View.VISIBLE, 10000));
			Host.idleFor(1000);
			// The dialogs are compared by identity, so even a new dialog with the same content
			// would fail.
			assertTrue(ShadowDialog.getLatestDialog() == prices);
			View row = prices.getListView().getChildAt(0);
			assertEquals(1, prices.getListView().getCount());
			assertEquals("Summer 2012", ((TextView) row.findViewById(R.id.item_issue_name)).getText().toString());
			assertEquals("Garden Pages - One year,online", ((TextView) row.findViewById(R.id.item_data)).getText().toString());
			Button price = row.findViewById(R.id.prcie_button);
			assertEquals("$19.99", price.getText().toString());
			price.performClick();
			SubscriptionActivity form = Host.start(Host.nextStarted());

			form.findViewById(R.id.sendUserDataForm).performClick();
			Host.idleFor(300);
			// The empty form is refused with a dialog naming the empty e-mail field, and nothing
			// reaches the server.
			Dialog missing = ShadowDialog.getLatestDialog();
			assertTrue(missing.isShowing());
			assertEquals("Please fill in the field \"E-mail\".", ((TextView) missing.findViewById(android.R.id.message)).getText().toString());
			assertEquals(0, ContentServer.imports().size());
			missing.dismiss();

			TableLayout fields = form.findViewById(R.id.subscriptionFormLayout);
			((EditText) fields.getChildAt(0).findViewById(R.id.fieldInput)).setText(" reader@garden.example ");
			form.findViewById(R.id.sendUserDataForm).performClick();
			assertTrue(Host.idleUntil(() -> ContentServer.imports().size() == 1, 10000));
			assertEquals("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><subscription_import user=\"publisher_login\""
					+ " pass=\"publisher_pass\" method=\"insert\" subscription_id=\"subscription_id\">"
					+ "<email>reader@garden.example</email><country>Germany</country></subscription_import>",
					ContentServer.imports().get(0));
			// After the import, the app reports event e=24.
			assertTrue(Host.idleUntil(() -> ContentServer.events().toString().contains("e=24&"), 10000));
		} finally {
			ContentServer.stop();
		}
	}
}
