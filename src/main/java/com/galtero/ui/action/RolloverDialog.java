/*
 * Shows a product popup for one RolloverLink with its title, price, HTML description, footer link,
 * an image carousel with a zoom panel, and buttons for wishlist, buy now, email and a wishlist
 * browser. The constructor measures the screen to choose the large or small layout, then init
 * looks up the views and attaches their listeners. Callers must then call setRolloverLink before
 * renderDialog, which fills the views from the link and shows the dialog. The wishlist button
 * inserts into or deletes from the wishlist and wishlist_checkbox tables and sets the host
 * activity's wishlist menu flag. The window does not dim the page behind it and lets touches
 * outside the dialog reach that page.
 */
package com.galtero.ui.action;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtero.Config;
import com.galtero.ManagedActivity;
import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.structure.links.RegularLink;
import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.BigImageCarousel;
import com.galtero.ui.ImagesCarousel;
import com.cydador.landscapearchitectbusiness.R;

import java.util.Timer;
import java.util.TimerTask;

public class RolloverDialog extends Dialog {
	
	private final String LOG_TAG = getClass().getName().toString();
	
	private Context mContext;
	private RolloverLink rollover;
	
	private TextView title;  //Title in the top portion of the widget (under small image)
	private TextView superTitle;  //Big Title in the bottom portion of the widget , centered
	private TextView price;
	private TextView description;
	private TextView footer;
	private TextView show_buttons;
	
	private Button addToWishListButton;
	private Button findNearbyButton;
	private Button buyNowButton;
	
	private ImageView closeButton;
	private ImageView email;
	private ImageView heart;
	
	private BigImageCarousel bigImageCarousel;
	private ImagesCarousel carousel;
	private DisplayMetrics display;
	private LinearLayout buttonsLayout;
	private LinearLayout buttons_panel;
	/**
	 * Email popup; emailListener checks whether it is null or showing to decide between closing it
	 * and opening a new one.
	 */
	private PopupWindow window;
	
	private RelativeLayout main_panel;
	private RelativeLayout titlePanel;
	private RelativeLayout imagesPanel;
	private RelativeLayout textPanel;
	private RelativeLayout big_image_panel;
	private BigImageCarousel zoomCarousel;
	private ImageView invokeWishlist;
	private ImageView back_button;
	private ImageView im;
	/**
	 * Prefix for relative buy-now URLs; field initializers run after super(context), so
	 * getContext() is already valid here.
	 */
	private final String BASE_URL = getContext().getString(R.string.PUBLISHER_WEB) + "publication";
	
	/**
	 * Set by resolveScreenSizes before init runs, and init uses it to decide which layout is
	 * inflated.
	 */
	private boolean bigScreenMode = false;
	private float density = 1.0f;
	private int orientation;
	
	private final int MARGINS_COLORS_FOR_IMAGES = 0xFF909296;
	private final int SUPERTITLE_TEXT_COLOR = 0xFF717880;
	private int   marginsColorForPanels      = 0xFF424242;
    private int    dialogWidth;
    private int    dialogHeight;
    /**
     * Kept in a field so the find-nearby wishlist dialog can re-show this dialog through its
     * cancel listener.
     */
    private WishlistDialog wdlg;

    private View.OnClickListener  closeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			RolloverDialog.this.dismiss();
		}
	};

	private View.OnClickListener footerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the footer URL in an external browser; a null URL does nothing, and a failure
			// to start the activity is only logged.
			String url = rollover.getFooterUrl();
			
			Log.v(LOG_TAG, "url = "+url);
			
			if(url != null){ 
			try
			{
				final Intent BrowserAction = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				BrowserAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				((Activity)mContext).startActivityForResult(BrowserAction, WebAction.BROWSER_REQUESTCODE);
				
			}
			catch(Exception e)
			{
				Log.e(getClass().getName(), "Can't load page: \""+url+"\"");
			}
			}
		}
	};

	
	private View.OnClickListener findNearbyListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
					wdlg = new WishlistDialog( mContext , rollover.getIssueId() , rollover.getPageId() );
					// Hidden rather than dismissed so the same dialog, with its current views, can
					// be shown again when the wishlist is cancelled.
					RolloverDialog.this.hide(); 
					wdlg.show();
					// bring this dialog back when the wishlist is cancelled
					wdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							RolloverDialog.this.show();
						}
					});
			}
		};
	
	private View.OnClickListener wishlistListener = new View.OnClickListener() {
			@Override	
		public void onClick(View v) {
		buttonsLayout.bringToFront();	
			// The button label is the toggle state; renderDialog and this listener both set it, so
			// the label and the rollover's stored flag must stay in step.
			if(addToWishListButton.getText().equals("ADD TO WISHLIST"))
			{
				heart.setVisibility(View.VISIBLE);
			addToWishListButton.setBackgroundDrawable(mContext.getResources()
				.getDrawable(R.drawable.lower_rollover_button_dark));

				//when addToWishListButton has been pressed add row to table wishlist
				rollover.setAddedToWishlist(true);
				// Both inserts run in one transaction; insert exceptions are caught and printed,
				// so the transaction is still marked successful and committed.
				SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
				db.beginTransaction();
				
				/**     Adding row into WISHLIST TABLE!*/				
				
				ContentValues cv = new ContentValues();
				cv.clear();
				Log.v(LOG_TAG, " after cv.clear(); rollover = "+rollover);
				Log.v(LOG_TAG,   "rollover.getIssueId()   "+rollover.getIssueId()+"" +
						" rollover.getPageId()    "+rollover.getPageId()+"" +
						"  rollover.getRolloverId() "+rollover.getRolloverId());
				cv.put("wiid", rollover.getIssueId());
				cv.put("wpid", rollover.getPageId());
				cv.put("wrolloverid" , rollover.getRolloverId());
				try {
					// insertOrThrow throws on a constraint failure such as a duplicate row, and
					// the catch below only prints it.
					db.insertOrThrow("wishlist", null, cv);
					
				} catch ( Exception e) {
					e.printStackTrace();
				}
				rollover.setAddedToWishlist(true);
				/**    Adding checkbox into WISHLIST_CHECKBOX TABLE!*/	
				cv.clear();
				cv.put("w_checkbox_rid", rollover.getRolloverId());
				cv.put("w_checkbox_presence", "true");
				// Holds the row id from the checkbox insert, or 0 if that insert threw; the menu
				// flag is set unless it equals -1.
				float result = 0.0f;
				try {
				result = db.insertOrThrow("wishlist_checkbox", null, cv);
				} catch ( Exception e) {
					e.printStackTrace();
				}
				
				/**set flag on the menu button of activity*/
				
				   if (result!=-1) if(mContext instanceof ManagedActivity){
						((ManagedActivity)mContext).setWishListVisibility(true);
				 }
				
				Log.v(LOG_TAG, "result of insertion!_!_!_!__!_!_!_!_!_!_!_!_!_!_!_!_!_!_!_  = "+result);
				db.setTransactionSuccessful();
				db.endTransaction();

				addToWishListButton.setText("REMOVE FROM WISHLIST");

			} else {
				heart.setVisibility(View.GONE);
			rollover.setAddedToWishlist(false);
			addToWishListButton.setBackgroundDrawable(mContext.getResources()
				.getDrawable(R.drawable.lower_rollover_button));
			
			int the_rollover_id;
			the_rollover_id = rollover.getRolloverId();
			
			//when addToWishListButton has been "pressed" again delete row in table wishlist
			SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
			
		/**    delete checkbox from WISHLIST TABLE we have to compare the Rollover ID*/	
			db.beginTransaction();
			// Rows are matched on the rollover id alone, so every wishlist row for this rollover
			// is removed whatever its issue or page.
			db.delete("wishlist", "wrolloverid"+"="+ the_rollover_id, null);
			/**    compile SQL statement "SELECT COUNT(*)" and assign its result to a variable*/
			String sql = "SELECT COUNT(*) FROM wishlist";
			// The count runs after the delete inside the same transaction, so it sees only the
			// remaining rows; a result of zero clears the activity's wishlist flag below.
			SQLiteStatement statement = db.compileStatement(sql);
			long count = statement.simpleQueryForLong();
			/**    delete checkbox from WISHLIST_CHECKBOX TABLE as well!*/
			db.delete("wishlist_checkbox", "w_checkbox_rid"+"="+ the_rollover_id, null);
			Log.v(LOG_TAG," Rollover ID = "+the_rollover_id);

			db.setTransactionSuccessful();
			db.endTransaction();
			
			if(count == 0){
				if(mContext instanceof ManagedActivity){
						((ManagedActivity)mContext).setWishListVisibility(false);
				 }
			}
			
			//when addToWishListButton has been "pressed" again change it's text to former one
			addToWishListButton.setText("ADD TO WISHLIST");
			
		}
			
	}};
	
	private View.OnClickListener buyNowListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A plain link for the same issue and page carries the URL, so its default action
			// decides how the target is opened.
			RegularLink link = new RegularLink(rollover.getIssueId(), rollover.getPageId());

			String endUrl = rollover.getUrl();
			// A relative URL that contains a dash loses its first dash and gets BASE_URL
			// prepended; for example "12-34" becomes BASE_URL + "1234". Absolute URLs and URLs
			// without a dash pass through unchanged.
			if ( !endUrl.startsWith( "http://" ) && !endUrl.startsWith( "https://" )
					&& endUrl.contains( "-" ) ) {
				int index = endUrl.indexOf( '-' );
				StringBuilder sb = new StringBuilder(endUrl);
				sb.deleteCharAt( index );
				endUrl = BASE_URL + sb.toString();

			}
			link.setUrl( endUrl );
			Action action = link.getDefaultAction(mContext);
			// Dismissed before the action runs so the target opens without this dialog on top.
			RolloverDialog.this.dismiss();
			action.action();

		}
	};
	
	private View.OnClickListener emailListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
		// A second tap on the email icon closes the open popup instead of creating another.
		if (window != null && window.isShowing()) {
			window.dismiss();
			
		} else {	
			Log.v(LOG_TAG, "emailListener works");
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View contentView = inflater.inflate(R.layout.rollover_popup, null, false);
	        
			// A daemon timer closes the popup after 3000 ms; the dismiss is posted through
			// closeButton so it runs on the UI thread, and the timer cancels itself after its
			// single run.
			final Timer timer = new Timer(true);
			
	        timer.schedule(new TimerTask() {
	           public void run() {
	                closeButton.post(new Runnable() {
	                public void run() {
	                     window.dismiss();
	                    }
	                });
	              timer.cancel(); 
	           }
	        }, 3000);		//closes the popup information		 
	        
	        // The popup is a fixed 160 by 40 pixel window anchored below the email icon.
	        window = new PopupWindow(contentView, 160, 40, true);
	        window.setFocusable(false);
	        window.setOutsideTouchable(true);
	        window.showAsDropDown(email);
	        Log.v(LOG_TAG, "url = "+rollover.getImageUrl());
	        contentView.findViewById(R.id.rollover_popup_email).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					  // Opens a chooser for an empty mailto: message; returning false leaves the
					  // touch unconsumed.
					  final Intent       emailIntent      = new Intent(Intent.ACTION_SENDTO);
					  emailIntent.setType( "text/html" );
					  String aEmailList = "mailto:";
					  emailIntent.setData(Uri.parse(aEmailList));
					  mContext.startActivity(Intent.createChooser(emailIntent, "Send email"));
					
					return false;
				}
			});
	      }
	}};
	
	private View.OnClickListener showButtonsListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		
			// Used only with the small layout, where init looks up buttons_panel and attaches this
			// listener; each tap flips the panel between visible and gone.
			if(buttons_panel.getVisibility() != View.VISIBLE)
				buttons_panel.setVisibility(View.VISIBLE);
			else 
				buttons_panel.setVisibility(View.GONE);
			
		}
	};
	
	private View.OnClickListener imageListener  = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Log.v(LOG_TAG, "big_image_panel "+big_image_panel);
			// Hands the rollover to the zoom carousel, then replaces the text and image panels
			// with the zoom panel; backListener swaps them back.
			zoomCarousel.setParentRollover(rollover);
			textPanel.setVisibility(View.GONE);
			imagesPanel.setVisibility(View.GONE);
			big_image_panel.setVisibility(View.VISIBLE);
			back_button.setVisibility(View.VISIBLE);
		}
	};
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			big_image_panel.setVisibility(View.GONE);
			textPanel.setVisibility(View.VISIBLE);
			imagesPanel.setVisibility(View.VISIBLE);
		}
	};
	
	
	private View.OnClickListener invokeWishlistListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The cast requires the dialog to have been created from a PageActivity.
			WishlistDialog dlg = new 
					WishlistDialog((PageActivity)mContext , 
					rollover.getIssueId() , 10); 
			
			dlg.show();		
		}
	};
	
	public RolloverDialog(Context context) {
		super(context);
		
		// Clearing the dim flag and adding NOT_TOUCH_MODAL keep the page behind visible and let
		// touches outside the dialog reach it.
		Window w = getWindow();
		w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		w.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL); 
		this.mContext = context;
		// resolveScreenSizes must run before init, because init chooses the layout from
		// bigScreenMode.
		resolveScreenSizes();
		init();

	}
	
	private void init(){
		// Android requires requestWindowFeature to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(bigScreenMode)
			setContentView(R.layout.rollover_dialog);
		else {
			// Only the small layout's show_buttons toggle and floating buttons panel are looked up
			// and wired, so both fields stay null in large mode.
			setContentView(R.layout.rollover_dialog_small);
			
			show_buttons = (TextView) findViewById(R.id.rollover_show_buttons);
			buttons_panel = (LinearLayout) findViewById(R.id.rollover_floating_buttons);
			show_buttons.setOnClickListener(showButtonsListener);
		}
		
		main_panel  = (RelativeLayout) findViewById(R.id.rollover_layout_root);
		title       = (TextView) findViewById(R.id.rollover_title);
		superTitle  =(TextView) findViewById(R.id.rollover_super_title);
		price       =(TextView) findViewById(R.id.rollover_price);

		description = (TextView) findViewById(R.id.rollover_description);
		footer = (TextView) findViewById(R.id.rollover_footer);
		footer.setOnClickListener(footerListener);
		carousel = (ImagesCarousel) findViewById(R.id.rollovercarousel);
		carousel.setBigScreenMode(bigScreenMode);
		
		imagesPanel = (RelativeLayout) findViewById(R.id.rollover_images_panel);
		textPanel = (RelativeLayout) findViewById(R.id.rollover_text_panel);  
		big_image_panel = (RelativeLayout) findViewById(R.id.rollover_big_image_panel); 
		zoomCarousel =(BigImageCarousel) findViewById(R.id.rollover_big_image);
		zoomCarousel.setScale(2.0f);
		// swallow clicks on the zoomed image
		zoomCarousel.getImage().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		heart = (ImageView) findViewById(R.id.wishlist_heart);
		invokeWishlist = (ImageView) findViewById(R.id.invoke_wishlist);
		invokeWishlist.setOnClickListener(invokeWishlistListener);
		buttonsLayout = (LinearLayout) findViewById(R.id.rollover_buttons_layout);

		back_button = (ImageView) findViewById(R.id._rollover_back);
		back_button.setOnClickListener(backListener);
		
		bigImageCarousel =(BigImageCarousel) findViewById(R.id.rollover_image);
		// Tapping the main carousel image opens the zoom panel through imageListener.
		im = bigImageCarousel.getImage();
		im.setOnClickListener(imageListener);
		
		closeButton = (ImageView) findViewById(R.id.rollover_close_image);
		closeButton.setOnClickListener(closeListener);
		
		addToWishListButton = (Button) findViewById(R.id.rollover_add_to_wishlist);
		addToWishListButton.setOnClickListener(wishlistListener);
		
		findNearbyButton = (Button) findViewById(R.id.rollover_find_nearby);
		findNearbyButton.setOnClickListener(findNearbyListener);
		
		buyNowButton = (Button) findViewById(R.id.rollover_buy_now);
		buyNowButton.setOnClickListener(buyNowListener);
		
		email = (ImageView) findViewById(R.id.rollover_popup_email_image);
		email.setOnClickListener(emailListener);
		

	}
	
	private void resolveScreenSizes(){
		display = mContext.getResources().getDisplayMetrics();
		// Portrait applies only when height is strictly greater than width, so a square screen
		// counts as landscape. Large mode needs a width above 541 px in portrait or above 961 px
		// in landscape; for example 600x1024 portrait and 1280x800 landscape qualify, 480x800 does
		// not, and density is read only when large mode is chosen.
		orientation = (display.heightPixels>display.widthPixels) ? Config.ORIENTATION_PORTRAIT : Config.ORIENTATION_LANDSCAPE;
		if(orientation == Config.ORIENTATION_PORTRAIT && display.widthPixels>541){
			density = mContext.getResources().getDisplayMetrics().density;
			bigScreenMode= true;
		}
		if(orientation == Config.ORIENTATION_LANDSCAPE && display.widthPixels>961){
			density = mContext.getResources().getDisplayMetrics().density;
			bigScreenMode= true;
		}
		 
	}
	
	/**
	 * Precondition: setRolloverLink must already have been called, since every value shown here is
	 * read from rollover.
	 */
	public void renderDialog(){
		
		//colors for background
		int boxFillColor = rollover.getBoxfillColor();
		main_panel.setBackgroundColor(marginsColorForPanels);
		imagesPanel.setBackgroundColor(boxFillColor);
		textPanel.setBackgroundColor(boxFillColor);
		big_image_panel.setBackgroundColor(boxFillColor);
		
		//border colors around images
		carousel.setImagesMarginsColor(MARGINS_COLORS_FOR_IMAGES);
		carousel.setBigScreenMode(bigScreenMode);
		// Links are loaded only before the dialog is first shown, so rendering again while it is
		// visible keeps the carousel's current images.
		if(!isShowing())
			carousel.setLinks(rollover.getLinks());
		
		String url = rollover.getUrl();
		// A null or empty URL, or one starting with /html_helpers or javascript:void(), has no
		// purchase target, so the button is greyed and made unclickable.
		if(url == null || url.equals("") || url.startsWith("/html_helpers") || url.startsWith("javascript:void()"))
		{
			buyNowButton.setClickable(false);
			buyNowButton.setTextColor(Color.GRAY);
			
		}
		
		String titleText = rollover.getTitle();
		if(titleText!=null && !titleText.equals("")){
			title.setText(titleText);
			title.setTextColor(rollover.getTitleColor());
			title.setVisibility(View.VISIBLE);
		}else
			title.setVisibility(View.GONE);

		
		// The large title repeats the title in upper case, or is blank when there is no title, and
		// always uses the fixed grey color.
		superTitle.setText(titleText != null ? titleText.toUpperCase() : "");
		superTitle.setTextColor(SUPERTITLE_TEXT_COLOR);

		
		String priceText = rollover.getPrice();
		if(priceText!=null && !priceText.equals(""))
		{
			// A null or empty price hides the row; otherwise the text is prefixed with "Price: ".
			price.setText("Price: "+rollover.getPrice());
			price.setTextColor(rollover.getPriceColor());
			price.setVisibility(View.VISIBLE);
		}else
			price.setVisibility(View.GONE);
			
			
		//description text in the lower rate with colored background
		String rolloverDescription = rollover.getRolloverDescription();
		String footerDescription = rollover.getFooter();
		
		if(rolloverDescription != null)
		{	
			// Html.fromHtml turns the markup into styled text; a null description hides the view,
			// while an empty one stays visible.
			description.setText(Html.fromHtml(rolloverDescription));  //text without html tags
			description.setTextColor(rollover.getDescriptionColor());
			description.setVisibility(View.VISIBLE);			
		}else
			description.setVisibility(View.GONE);
		
		
		if(footerDescription != null)
		{
			footer.setText(Html.fromHtml(footerDescription));//text without html tags
			footer.setVisibility(View.VISIBLE);
		}else footer.setVisibility(View.GONE);

			
		 // Syncs the label and the heart with the stored flag, because wishlistListener picks its
		 // branch from this label.
		 if(rollover.isAddedToWishlist()){
			 
			 addToWishListButton.setText("REMOVE FROM WISHLIST");
			 heart.setVisibility(View.VISIBLE);
		 }else {
			 addToWishListButton.setText("ADD TO WISHLIST");
			 heart.setVisibility(View.GONE);
		 }
	    // The dialog is shown on the first call; later calls only refresh the views.
	    if(!isShowing())	
			show();
	}
	
	/**
	 * Both carousels report back to the same RolloverAction.
	 */
	public void setParentAction(RolloverAction action){
		carousel.setParentAction(action);
		bigImageCarousel.setParentAction(action);
	}
	
	public void setDensity(float density) {
		this.density = density;
	}
	/**
	 * Must be called before renderDialog; the main image carousel receives the link here, while
	 * the zoom carousel receives it only when it is opened.
	 */
	public void setRolloverLink(RolloverLink link){
		this.rollover=link;
		bigImageCarousel.setParentRollover(rollover);
		Log.v(LOG_TAG, "image in parent rollover = "+this.rollover.getImageUrl());
	}

	/**
	 * The layout was already chosen in the constructor, so this affects only the carousel on the
	 * next renderDialog.
	 */
	public void setBigScreenMode(boolean bigScreenMode) {
		this.bigScreenMode = bigScreenMode;
	}
	
}
