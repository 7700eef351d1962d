/*
 * Builds a form from the Subscription passed in the launching intent, one table row per field,
 * with an edit box for "text" fields and a spinner fed by SelectableFieldAdapter for "select"
 * fields. When the send button is pressed, the listener reads the rows back by index. It stops at
 * the first empty required text field and shows an alert naming that field. Otherwise it
 * serializes every value into a subscription_import XML document, which PostUserDataRunnable POSTs
 * on a new thread to the URL from resources. Row i of subscriptionFormLayout must stay field i,
 * because the listener matches rows to fields only by position.
 */
package com.galtero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galtero.downloader.Subscription;
import com.cydador.landscapearchitectbusiness.R;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class SubscriptionActivity extends ManagedActivity {
	
	/**
	 * Tag for the log lines written by PostUserDataRunnable.
	 */
	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Extra keys read in onCreate; the value under KEY_SUBSCRIPTIONDATA must be a Subscription
	 * parcelable, since it is cast without a check.
	 */
	public static final String KEY_ISSUEID = "issueId";
	public static final String KEY_ITEMINDEX = "itemIndex";
	public static final String KEY_SUBSCRIPTIONDATA = "subData";
	
	private static final int REQUIREDFIELDMISSING_DIALOG = 1;

	private int issueId;
	private int itemIndex;
	private TableLayout subscriptionFormLayout;
	private Button sendUserFormButton;
	private Subscription subscription;
	/**
	 * The send listener sets missingFieldDesc before showDialog, and both dialog callbacks format
	 * missingFieldMessage with it, so it must be set first.
	 */
	private String missingFieldDesc, missingFieldMessage;
	private PostUserDataRunnable postUserDataRunnable;
	
	/**
	 * These three values go out as the user, pass and subscription_id attributes of the root
	 * element in every posted document.
	 */
	private String publisherLogin = "publisher_login"; 
	private String publisherPassword = "publisher_pass";
	private String subscriptionId = "subscription_id";
	
	/**
	 * Read from application resources when the activity instance is built; the target of every
	 * POST.
	 */
	private String postDataUrl = GalteRoApplication.getInstance().getString(R.string.SUBSCRIPTION_IMPORT_URL);
	
	private View.OnClickListener sendButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			boolean showRequiredFieldMissingAlert = false;
			Subscription.Field field = null;
			
			int fieldSize = subscription.getFieldSize();
			// Row i pairs field i's name with its entered value, and the XML child elements are
			// written in this order.
			String[][] forXml = new String[fieldSize][2];
			
			for (int i = 0; i < fieldSize; i++) {
				field = subscription.getFieldAt(i);
				
				String fieldType = field.getFieldType();
				
				// Works only because onCreate added exactly one row per field, in field order.
				TableRow fieldLayout = (TableRow) subscriptionFormLayout.getChildAt(i);
				
				forXml[i][0] = field.getFieldName();
				
				if (fieldType.equals("text")) {
					EditText fieldTextInput = (EditText) fieldLayout.findViewById(R.id.fieldInput);
					String fieldText = fieldTextInput.getText().toString().trim();
					// Trimming makes a whitespace-only entry count as empty. The break leaves
					// field pointing at the offending field, which the dialog text then names.
					if (fieldText.equals("") && field.isFieldRequired()) {
						showRequiredFieldMissingAlert = true;
						break;
					}
					forXml[i][1] = fieldText;
				}else if (fieldType.equals("select")) {
					Spinner fieldSelectableInput = (Spinner) fieldLayout.findViewById(R.id.selectionValueSpinner);
					// The spinner position indexes straight into the field's selection values
					// because the adapter lists them in the same order; the printable name is
					// sent, not the id.
					int spinnerItemId = fieldSelectableInput.getSelectedItemPosition();
					forXml[i][1] = field.getSelectionValueAt(spinnerItemId).getPrintableName();
				}
			}
			
			if (showRequiredFieldMissingAlert) {
				missingFieldDesc = field.getDescription();
				showDialog(REQUIREDFIELDMISSING_DIALOG);
			}else {
				// Produces e.g. <subscription_import user=".." pass=".." method="insert"
				// subscription_id=".."><email>a@b</email></subscription_import>, one child per
				// field named after the field.
				XmlSerializer serializer = Xml.newSerializer();
				StringWriter writer = new StringWriter();
				
				String xmlData = null;
				
				try {
					serializer.setOutput(writer);
					serializer.startDocument("UTF-8", true);
					serializer.startTag("", "subscription_import");
					serializer.attribute("", "user", publisherLogin);
					serializer.attribute("", "pass", publisherPassword);
					serializer.attribute("", "method", "insert");
					serializer.attribute("", "subscription_id", subscriptionId);
					// Introducing user fields
					for (int i = 0; i < fieldSize; i++) {
						serializer.startTag("", forXml[i][0]);
						serializer.text(forXml[i][1]);
						serializer.endTag("", forXml[i][0]);
					}
					serializer.endTag("", "subscription_import");
					serializer.endDocument();
					
					xmlData = new String(writer.toString());

					writer.close();
				} catch (IOException ex) {
				}
				
				// xmlData stays null when serialization throws, and then nothing is posted.
				if (xmlData != null) {
					postUserDataRunnable = new PostUserDataRunnable(xmlData);
					// Network I/O runs on its own thread so the UI thread does not block on the
					// connection.
					new Thread(postUserDataRunnable).start();
				}
			}
		}
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.subscription);
		
		subscriptionFormLayout = (TableLayout) findViewById(R.id.subscriptionFormLayout);
		sendUserFormButton = (Button) findViewById(R.id.sendUserDataForm);
		missingFieldMessage = getResources().getString(R.string.subscriptionRequiredFieldMissingMessage);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TableRow fieldLayout = null;
		
		Bundle extras = getIntent().getExtras();
		
		issueId = extras.getInt(KEY_ISSUEID);
		itemIndex = extras.getInt(KEY_ITEMINDEX);
		Parcelable tmpParcelableObject = extras.getParcelable(KEY_SUBSCRIPTIONDATA);
		subscription = (Subscription) tmpParcelableObject;
		
		for (int i = 0; i < subscription.getFieldSize(); i++) {
			Subscription.Field field = subscription.getFieldAt(i);
			String fieldType = field.getFieldType();

			if (fieldType.equals("text")) {
				fieldLayout = (TableRow) inflater.inflate(R.layout.subfield, null);
			}else if (fieldType.equals("select")) {
				fieldLayout = (TableRow) inflater.inflate(R.layout.subselfield, null);
			}
			
			TextView fieldDescription = (TextView) fieldLayout.findViewById(R.id.fieldDescription);
			fieldDescription.setText(field.getDescription());
			
			TextView fieldRequired = (TextView) fieldLayout.findViewById(R.id.fieldRequired);
			// INVISIBLE instead of GONE keeps the marker's column width, so rows stay aligned.
			fieldRequired.setVisibility(field.isFieldRequired() ? View.VISIBLE : View.INVISIBLE);
			
			if (fieldType.equals("text")) {
				EditText fieldInput = (EditText) fieldLayout.findViewById(R.id.fieldInput);
			}else {
				Spinner fieldSelectableInput = (Spinner) fieldLayout.findViewById(R.id.selectionValueSpinner);
				// Each select row gets its own adapter over that field's values.
				fieldSelectableInput.setAdapter(new SelectableFieldAdapter(this, field.getSelectionValues()));
			}
			
			subscriptionFormLayout.addView(fieldLayout);
		}
		
		sendUserFormButton.setOnClickListener(sendButtonListener);
	}
	
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		
		if (REQUIREDFIELDMISSING_DIALOG == dialogId) {
			AlertDialog.Builder requiredFieldMissingAlertDialogBuilder = new AlertDialog.Builder(this);
			requiredFieldMissingAlertDialogBuilder.setCancelable(true).setIcon(android.R.drawable.ic_dialog_alert);
			// Runs only the first time this dialog id is shown; later showings reuse the dialog
			// and go through onPrepareDialog.
			requiredFieldMissingAlertDialogBuilder.setMessage(String.format(missingFieldMessage, missingFieldDesc));
			dialog = requiredFieldMissingAlertDialogBuilder.create();
		}else {
			dialog = super.onCreateDialog(dialogId);
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		if (REQUIREDFIELDMISSING_DIALOG == dialogId) {
			AlertDialog alert = (AlertDialog) dialog;

			// Resets the text on each showing, so a reused dialog names the field that is missing
			// now rather than the earlier one.
			alert.setMessage(String.format(missingFieldMessage, missingFieldDesc));;
		}else {
			super.onPrepareDialog(dialogId, dialog);
		}
	}
	
	private class PostUserDataRunnable implements Runnable {

		private String xlmData;
		
		public PostUserDataRunnable(String xmlData) {
			xlmData = xmlData;
		}
		
		@Override
		public void run() {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(postDataUrl).openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				// The body is encoded as UTF-8 below, matching this header and the encoding
				// declared in the XML.
				connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
				OutputStream outputStream = connection.getOutputStream();
				outputStream.write(xlmData.getBytes("UTF-8"));
				outputStream.close();
				// getResponseCode waits for the server's reply; any I/O failure is only logged and
				// nothing is retried.
				Log.d(TAG, "Subscription sent: " + connection.getResponseCode());
				connection.disconnect();
			} catch (IOException e) {
				Log.e(TAG, "run()", e);
			}
		}
		
	}
	
	private class SelectableFieldAdapter extends BaseAdapter {

		private List<Subscription.Field.SelectionValue> values;
		private Context context;
		private LayoutInflater li;
		
		public SelectableFieldAdapter(Context ctx, List<Subscription.Field.SelectionValue> inValues) {
			context = ctx;
			values = inValues;
			li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return values.size();
		}

		@Override
		public Object getItem(int pos) {
			return values.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			int itemId = -1;
			
			itemId = values.get(pos).getId();
			
			// A negative value id falls back to the position, e.g. id -1 at position 3 gives 3; id
			// 7 gives 7.
			return (itemId < 0 ? pos : (long) itemId);
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			View itemView = view;
			
			// Inflates only when no recycled view is passed in; a recycled view is just retitled.
			if (null == itemView) {
				itemView = (TextView) li.inflate(android.R.layout.simple_spinner_item, null);
			}
			
			TextView itemViewText = (TextView) itemView;
			itemViewText.setText(values.get(pos).getPrintableName());
			
			return itemViewText;
		}
		
	}

}
