/*
 * Shows a wishlist dialog whose list is filled by a WishlistAdapter for an issue and page, with
 * back, close and email buttons. Each constructor stores the context and then calls init, which
 * builds the view; the rollover constructor ignores its link and leaves both ids at 0, like the
 * context-only one. The email button joins three fixed HTML fragments into one body and offers it
 * to a mail chooser. Field initialisers, including the listeners and the HTML fragments, run
 * before any constructor body, so they are ready when init runs.
 */
package com.galtero.ui.action;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.adapter.WishlistAdapter;
import com.cydador.landscapearchitectbusiness.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class WishlistDialog extends Dialog {
	
	private Context context;
	private ListView lv;
	private Button removeItem;
	private ImageView backButton;
	private ImageView closeButton;
	private ImageView emailButton;
	private final static String LOG_TAG = "WishlistDialog";
	/**
	 * Passed to the adapter with pageId; 0 unless the three-argument constructor is used.
	 */
	private int issueId;
	private int pageId;
	private File imageFile;
	
	public WishlistDialog(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public WishlistDialog(Context context, int issueId, int pageId) {
		super(context);
		this.context = context;
		this.issueId = issueId;
		this.pageId = pageId;
		init();
	}
	
	public WishlistDialog(Context context, RolloverLink rollover) {
		super(context);
		this.context = context;
		init();
	}

		private View.OnClickListener backListener = new View.OnClickListener() {
			public void onClick(View v) {
				// cancel() also fires any registered cancel listener before dismissing, which the
				// close button's dismiss() does not.
				cancel();
			}
		};

		private View.OnClickListener closeListener = new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		};
		
		private View.OnClickListener emailListener = new View.OnClickListener() {
			public void onClick(View v) {
				// One header, one product block and the closing tags, so the body always holds a
				// single item.
				String body = 
					body_header + body_content_element + body_end;
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
				emailIntent.setType("text/html");
				String data = "mailto:";
				// Html.fromHtml turns the markup into styled text, so the mail app receives
				// formatting rather than raw tags.
				emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
				// A mailto URI with no address lets the user choose the recipient in the picked
				// app.
				emailIntent.setData(Uri.parse(data));
				context.startActivity(Intent.createChooser(emailIntent, "Send email"));
			};
		};
		
		private void init() {
			// Window features must be requested before setContentView, so this order is required.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.wishlist_dialog);

			lv = (ListView)findViewById(R.id.rollover_wishlist_list);
			WishlistAdapter adapter = new WishlistAdapter(context, issueId, pageId);
			adapter.checkWishlistDB();
			lv.setAdapter(adapter);
			

			backButton = (ImageView)findViewById(R.id.wishlist_back_button);
			backButton.setOnClickListener(backListener);				

			closeButton = (ImageView)findViewById(R.id.wishlist_delete_button);
			closeButton.setOnClickListener(closeListener);
			
			emailButton = (ImageView)findViewById(R.id.wishlist_email_button);
			emailButton.setOnClickListener(emailListener);
		}

        /**
         * Opening part of the mail body: document head, logo heading, greeting block with braced
         * placeholders, and the wishlist heading; body_end closes it.
         */
        private String body_header = 
                "<html><head>" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                "<title>Wishlist</title></head>" +
                "<body bgcolor=\"#cccccc\" style=\"padding:0px; margin:0px; font-family:Arial, Helvetica, sans-serif; font-size:12px;\">" +
                "<div style=\"width:545px; margin:0px auto; padding:20px;\">" +
                "<!-- logo -->" +
                "<h1 style=\"display:block; height:40px; margin:0px;\"><img src=\"http://www.bluetoad.com/publication/repo20/16972/82328/uploads/3776365/gtzvuh4jymsuo4cibilt_roadster_helmet_mattblk_LG.jpg\" height=\"40\" border=\"0\"/></h1>" +
                "<div style=\"padding:10px 0px; display:block; font-size:12px; line-height:18px; color:#151515; border-bottom:1px solid #a6a6a6\">" +
                "           Dear {friendsname}," +
                "<div style=\"display:block; padding:10px 0px;\">{sendersmessage}</div>" +
                "{sendersname}." +
                "</div>" +
                "<h2 style=\"font-family:20px; display:block; margin:0px; padding:10px 0px;\">Wishlist</h2>";
        
        private String imageSource = 
        "http://d27vj430nutdmd.cloudfront.net/18779/76355/uploads/3541941/COMP_01_274_54_592_268.jpg";
			
        /**
         * Markup for one product row, with braced placeholders for title, details, price and page.
         */
        private String body_content_element = 
                "<div style=\"background-color:#e6e6e6; display:block; height:auto; width:600px; padding:10px 15px; border:1px solid #c5c5c5; background: -moz-linear-gradient(top,#fefefe,#e6e6e6); background: -webkit-gradient(linear,left top, left bottom,from(#fefefe),to(#e6e6e6)); filter: progid:DXImageTransform.Microsoft.gradient(GradientType=0,startColorstr=#fffefefe, endColorstr=#ffe6e6e6); background-image: -o-linear-gradient(rgb(254,254,254),rgb(230,230,230));\">" +
                "<div style=\"float:left;\">" +
                "<img src=\"http://www.bluetoad.com/publication/repo20/16972/82328/uploads/3776365/gtzvuh4jymsuo4cibilt_roadster_helmet_mattblk_LG.jpg\" /></div>" +
                "<div style=\"width:10px; float:left;\">&nbsp;</div>" +
                "<div style=\"float:left;\">" +
                "<h3 style=\"font-size:14px; margin:0px;padding-bottom:3px;\">{productstitle}</h3>" +
                "<div style=\"padding-bottom:8px;\">                   {productsdetails}</div>" +
                "               Price: {productsprice}&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
                "               Page: {pagename}</div><br style=\"clear:both\" /></div>";
        
        /**
         * Closes the outer container div and the document opened by body_header.
         */
        private String body_end = 
                "</div>" +
                "</body></html>";
		

        private String constructBase64String() {
        	String ret = "";
        	imageFile = new File("/mnt/sdcard/Android/data/com.galtero.chso/18779/files/rollover3541945/3541945-004.jpg");
        	// One read fills at most this many bytes, and the whole array is encoded whatever the
        	// read returned.
        	int byteSize = 16000;
        	byte[] arr = new byte[byteSize];
        	try {
        		InputStream fileOutput = new FileInputStream(imageFile);
        		int read = fileOutput.read(arr);
        	} catch (IOException ioe) {
        		// The trace is printed and encoding still runs on the buffer as it stands.
        		ioe.printStackTrace();
        	}
        	// 16000 bytes give ceil(16000 / 3) = 5334 groups, so 21336 characters, with DEFAULT
        	// adding a line break every 76 of them.
        	ret = Base64.encodeToString(arr,Base64.DEFAULT);
        	Log.v(LOG_TAG, "ret = " + ret);
        	return ret;
        }
}
