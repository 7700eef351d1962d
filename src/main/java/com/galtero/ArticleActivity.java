/*
 * Displays an article title and body passed in the intent extras, and lets the options menu
 * shrink, enlarge or reset the body text size.
 */
package com.galtero;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.cydador.landscapearchitectbusiness.R;

public class ArticleActivity extends ManagedActivity {
	public final static String ARTICLE_TITLE = "articleTitle";
	public final static String ARTICLE_BODY = "articleBody";
	
	private TextView title;
	private TextView body;
	private float defaultTextSize;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article);
		
		title = (TextView) findViewById(R.id.article_title);
		body = (TextView) findViewById(R.id.article_body);

		// The size is read in pixels after inflation and is what the middle option restores.
		defaultTextSize = body.getTextSize();

		final Bundle extras = getIntent().getExtras();
		
		title.setText(extras.getString(ARTICLE_TITLE));
		String sBody = extras.getString(ARTICLE_BODY);
		// The body is set, with surrounding whitespace trimmed, only when the extra is present.
		if (sBody != null) {
			body.setText(sBody.trim());
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.font_size_menu, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.mi_font_size_small:
			// Each step scales the current size by 1.2, so steps compound: 20px becomes about
			// 16.7px and then 13.9px after two small steps.
			body.setTextSize(TypedValue.COMPLEX_UNIT_PX, body.getTextSize()/1.2f);
			break;
		case R.id.mi_font_size_middle:
			body.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
			break;
		case R.id.mi_font_size_large:
			body.setTextSize(TypedValue.COMPLEX_UNIT_PX, body.getTextSize()*1.2f);
			break;
		}
		// True is returned for every item, including ones not matched above.
		return true;
	}

}
