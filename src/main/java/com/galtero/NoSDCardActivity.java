/*
 * Shows a full-screen exit message with a button that closes the screen. The text comes from an
 * optional integer resource id extra; when that extra is missing the id stays -1 and the layout's
 * own text remains.
 */
package com.galtero;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cydador.landscapearchitectbusiness.R;

public class NoSDCardActivity extends Activity{

	private Button mExitButton;
	private TextView mExitText;
	/**
	 * Extra key set by the application's quit handler whenever it is given a text id other than
	 * -1.
	 */
	public static final String KEY_TEXTRESOURCEID = "textResourceId";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		int textOutId = -1;
		if (extras != null && extras.containsKey(KEY_TEXTRESOURCEID)) {
			textOutId = extras.getInt(KEY_TEXTRESOURCEID);
		}
		setContentView(R.layout.nosdcard);
		mExitButton = (Button) findViewById(R.id.noSDButton);
		mExitButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
                finish();				
			}
		});
		mExitText = (TextView) findViewById(R.id.noSDText);
		if (textOutId != -1) {
			mExitText.setText(textOutId);
		}
	}

}
