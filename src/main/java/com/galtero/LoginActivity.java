/*
 * Login screen for a single issue. It reads the issue and magazine ids from the starting intent,
 * shows the cached cover and title, and asks an AuthorizationProcessor for the issue's stored
 * authorization preferences; it asks again for each login or coupon the user submits. Each
 * processor reports back through onAuthPreferencesLoad or onAuthPreferencesLoadFails, and both of
 * those unregister this activity. Preferences that carry a coupon, a reader or nothing record
 * credentials in AuthorizationDB, set the application cookie and hand over to DownloadDlgActivity.
 * Otherwise the form is shown again, after at most one retry with the stored magazine credentials,
 * and the form view decides whether the preview and subscribe buttons appear.
 */
package com.galtero;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtero.db.CurrentPageHelper;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.AuthorizationDB;
import com.galtero.downloader.AuthorizationProcessor;
import com.galtero.downloader.IssueCache;
import com.galtero.downloader.Subscription;
import com.galtero.downloader.SubscriptionFormRequest;
import com.galtero.helper.AuthorizationPreferencesStore;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.Issue;
import com.galtero.structure.Price;
import com.galtero.ui.action.WebAction;
import com.galtero.ui.adapter.PriceAdapter;
import com.cydador.landscapearchitectbusiness.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

 public class LoginActivity extends Activity implements AuthorizationProcessor.IOnAuthPreferencesLoadListener, SubscriptionFormRequest.IOnSubscriptionsReceiveListener {
    private final String LOG_TAG = getClass().getName().toString(); // For Log

    /**
     * Extra keys the launching intent supplies; onCreate reads both with getInt, so a missing key
     * yields 0.
     */
    public static final String ISSUEID_KEY = "issueIdKey";
    public static final String MAGAZINEID_KEY = "magazineIdKey";

    private LinearLayout loginLayout;
    private LinearLayout loginLayout2;
    private Button authButton1;
    private Button authButton2;
    private Button previewButton;
    private Button subscribeButton;
    private TextView or;
    private TextView cpIdPrompt;
    private TextView pubTitle;
    private EditText loginText;
    private EditText pwdText;
    private EditText couponIdText;
    private TextView authIndicator;

    private ImageView issueCoverView;
    /**
     * The processor whose result is currently awaited; it is replaced by each submit,
     * stored-credential retry or initial load, and set to null once preferences arrive.
     */
    private AuthorizationProcessor authPrefsLoader;
    /**
     * Last preferences received, possibly null; setAuthFormView reads them to choose the preview
     * and subscribe buttons, and the subscribe click reads the registration URL from them.
     */
    private AuthorizationProcessor.AuthorizationPreferences downloadDlgAuthPrefs;

    /**
     * Incremented before comparison in onAuthPreferencesLoad, so the stored magazine login is
     * retried only while the new value stays below 2, that is once; it is reset to 0 when
     * preferences lead to the download dialog.
     */
    private int authorizationAttempt = 0; // retries with the stored magazine credentials
    private int issueId;
    private int magazineId; 
    /**
     * Set by a login/password submit; onCreateDialog builds the publisher-website dialog only
     * while it is true, and either dialog button clears it.
     */
    private boolean isDialogNeeded = false;
    /**
     * Created lazily in setAuthFormView, only when the preferences offer a valid payment option;
     * its answer arrives in subscriptionReceive or subscriptionReceiveFail.
     */
    private SubscriptionFormRequest subscriptionRequest; // started once per login screen
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IssueCache issueCoversCache = IssueCache.getInstance();
        StatsCollector statsCollector = GalteRoApplication.getStatsCollectorInstance();
        statsCollector.resetIssueId();
        statsCollector.resetCurrentPageId();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Displays wider than 550 pixels get the login800 layout; the lookups below expect the
        // same view ids in either layout.
        if(metrics.widthPixels > 550) {
            setContentView(R.layout.login800);
        } else {
            setContentView(R.layout.login);
        }
        
        loginLayout = (LinearLayout)findViewById(R.id.loginFormLayout);
        loginLayout2 = (LinearLayout)findViewById(R.id.loginFormLayout2);
        pubTitle = (TextView)findViewById(R.id.login_pub_title);
        authIndicator = (TextView)findViewById(R.id.authProcessText);
        issueCoverView = (ImageView)findViewById(R.id.issueCover);
        loginText = (EditText)findViewById(R.id.loginText);
        pwdText = (EditText)findViewById(R.id.pwdText);
        authButton1 = (Button)findViewById(R.id.authButton);
        or = (TextView)findViewById(R.id.OR);
        cpIdPrompt = (TextView)findViewById(R.id.cpIdPrompt);
        couponIdText = (EditText)findViewById(R.id.cpIdText);
        authButton2 = (Button)findViewById(R.id.authButton2);
        //For hide Auth with Coupon ID
        int couponId = getResources().getInteger(R.integer.coupon_code);
        // A coupon_code resource of 0 hides the coupon controls; View.GONE means they also take
        // no layout space.
        if(couponId==0) {
        	or.setVisibility(View.GONE);
            cpIdPrompt.setVisibility(View.GONE);
            couponIdText.setVisibility(View.GONE);
            authButton2.setVisibility(View.GONE);
        }
        
        previewButton = (Button)findViewById(R.id.previewButton);
        subscribeButton = (Button)findViewById(R.id.subscribeOnlineButton);

        // The form starts hidden behind the progress text until the stored preferences for the
        // issue have loaded.
        setAuthProcessView();
        // The listener reads issueId when clicked, so the value assigned from the intent later in
        // onCreate is the one used.
        previewButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {

                // Only the handler reacts to the download: MSG_ISSUERECEIVED opens the page reader,
                // MSG_ISSUERECEIVEFAILED is consumed without action.
                IssueDownload issueDownload = new IssueDownload(issueId, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch(msg.what) {
                            case IssueDownload.MSG_ISSUERECEIVED:
                                startPageActivity();
                                break;
                            case IssueDownload.MSG_ISSUERECEIVEFAILED:
                                break;
                            default:
                                super.handleMessage(msg);
                        }
                    }
                }, GalteRoApplication.getInstance().getCookieString());
            }
        });
        authButton1.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                String login = loginText.getText().toString().trim();
                String password = pwdText.getText().toString().trim();

                // Both fields must be non-empty after trimming; otherwise the click does nothing
                // and the form stays visible.
                if(login.length()!=0 && password.length()!=0) {
                    setAuthProcessView();

                    // The new processor replaces the reference, and its result comes back to
                    // onAuthPreferencesLoad just like the initial load.
                    authPrefsLoader = new AuthorizationProcessor(issueId, login, password);
                    authPrefsLoader.addListener(LoginActivity.this);
                    authPrefsLoader.start();
                    
                    // Marks a manual login so that a failed retry may later offer the publisher
                    // website through onCreateDialog.
                    isDialogNeeded = true;
                }
            }
        });
        authButton2.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                String couponId = couponIdText.getText().toString().trim();

                if(couponId.length()>0) {
                    setAuthProcessView();

                    // The coupon is passed in the login position with a null password; unlike the
                    // login button, this path leaves isDialogNeeded unchanged.
                    authPrefsLoader = new AuthorizationProcessor(issueId, couponId, null);
                    authPrefsLoader.addListener(LoginActivity.this);
                    authPrefsLoader.start();
                }
            }
        });

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        issueId = extras.getInt(ISSUEID_KEY);
        magazineId = extras.getInt(MAGAZINEID_KEY);
        Issue issue = issueCoversCache.get(issueId);

        // Title and cover are set only when the cached issue has a cover path; a file that fails
        // to decode leaves the image view as it was.
        if (issue != null) {
            String coverFN = issue.getCover();
            if (coverFN != null) {

            	pubTitle.setText(issue.getName());
                Bitmap coverImage = BitmapFactory.decodeFile(coverFN);
                if(coverImage!= null)
                    issueCoverView.setImageBitmap(coverImage);
            }
        }

        // load the stored authorization preferences for this issue
        authPrefsLoader = new AuthorizationProcessor(issueId);
        authPrefsLoader.addListener(this);
        authPrefsLoader.start();
    }
    protected void onDestroy() {
        if(authPrefsLoader != null) authPrefsLoader.removeListener(this);
        super.onDestroy();
    }

    /**
     * Handles the result of every processor. The form fields are read again here because the
     * initial load and a stored-credential retry carry no form values of their own. When prefs is
     * null, nothing happens beyond clearing the processor, so the progress view stays on screen.
     */
    public void onAuthPreferencesLoad(int issueId, AuthorizationProcessor.AuthorizationPreferences prefs) {

    	downloadDlgAuthPrefs = prefs;
       	authPrefsLoader.removeListener(this);
        // Cleared so onDestroy skips it; a retry below installs a fresh processor.
        authPrefsLoader = null;

        String login = loginText.getText().toString().trim();
        String password = pwdText.getText().toString().trim();
        String coupon = couponIdText.getText().toString().trim();
        
        // Magazine-level saved credentials, looked up before branching but used only when the
        // preferences grant nothing.
        AuthorizationDB.AuthorizationData issueAuthData =  AuthorizationDB.checkAuthDBForMagazineAuthData(magazineId);
        
        Log.v (LOG_TAG, "  issueAuthData = " + issueAuthData);
        
        if(prefs != null) {
            AuthorizationPreferencesStore.getInstance().setCurrentAuthorizationPreferences(issueId, prefs);

            // A coupon, a reader or empty preferences all lead to the download dialog; any other
            // preferences fall through to the stored-credential retry.
            if(prefs.hasCoupon()|| prefs.hasReader() || prefs.isEmpty()) {
            	Log.v (LOG_TAG, " has something ++++++++++++++++++++");
            	
            	authorizationAttempt=0;  //count of retries = 0 
            	// Empty preferences record the issue without credentials. Otherwise the typed
            	// login, password and coupon are recorded only when no entry exists yet for this
            	// magazine and issue, and they are also saved at magazine level when a login was
            	// typed.
            	if( prefs.isEmpty() ){
           	 		Log.v (LOG_TAG, " FOR EMPTY PREFS!!!!!!!!!!!!!!!!!!!!!!!!1" );
           	 		AuthorizationDB.fillAuthDB(magazineId, issueId);
           	 	}
            	else
            		if ( AuthorizationDB.checkAuthDB(magazineId, issueId) == null ){
            			Log.v (LOG_TAG, " 222222222222222" );
            			
            			AuthorizationDB.fillAuthDB(magazineId, issueId, login, password, coupon);
            			if ( !login.equals("") ){
            				AuthorizationDB.fillAuthDBWithMagazineAuthData(magazineId, login, password, coupon);
            				Log.v (LOG_TAG, " set new magazine auth data" );
            			}
            		}
            	
                // The cookie is reset first, then set from prefs.getId() as either a coupon or a
                // reader cookie; empty preferences leave it reset.
                GalteRoApplication.getInstance().resetCookieString();
                if(prefs.hasCoupon())
                    GalteRoApplication.getInstance().setCouponCookieString(prefs.getId());
                else if(prefs.hasReader())
                    GalteRoApplication.getInstance().setReaderIdCookieString(prefs.getId());
                
                startDownloadDlgActivity();
            }
            else{   
            	if ( issueAuthData != null){
            		Log.v (LOG_TAG, " hasn't something ++++++++++++++++++++" );
            			
            		String user  = issueAuthData.getLogin();
            		String pwd = issueAuthData.getPassword();
            			
            		if ( user != null && pwd != null && !user.equals("") && !pwd.equals("") ){
            			// Pre-increment: the first failure makes the count 1 and retries with the
            			// saved magazine login, while the second makes it 2 and skips the retry.
            			// Returning keeps the progress view up until the retry answers.
            			if ( ++authorizationAttempt < 2 ){
            				authPrefsLoader = new AuthorizationProcessor (issueId, user, pwd);
            				authPrefsLoader.addListener(this);
            				authPrefsLoader.start();
            				Log.v (LOG_TAG, "  authorizationAttempt = " + authorizationAttempt);
               				return; 
            			}
            				
            			// After the retry has been used and the user typed both fields, the
            			// website dialog is requested only when link_to_publisher_website is 1 and
            			// the cached issue has a non-empty publication URL.
            			if ( login != null && !login.equals("") && password != null && !password.equals("") )
                        	if( getResources().getInteger(R.integer.link_to_publisher_website) == 1 ){
		                		String url=  IssueCache.getInstance().get(issueId).getPublicationUrl();
	            				if (url != null && !url.equals(""))
	            					showDialog(1);
                        	}
            		}
            	}
            	// Every path that neither started a download nor a retry ends with the form shown
            	// again.
            	setAuthFormView();   
            }
        }
    }
    
    /**
     * Builds the publisher-website dialog whenever isDialogNeeded is set, whatever the id, and
     * returns null otherwise. Activity keeps a created dialog per id, so later showDialog(1) calls
     * reuse it.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        	if(isDialogNeeded){
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		builder.setMessage("Do you want to visit the publisher's website?")
        		.setCancelable(false)
        		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        				// The URL is fetched again from IssueCache at click time; a failure to
        				// parse or launch it is only logged.
        				String url = IssueCache.getInstance().get(issueId).getPublicationUrl();

                        isDialogNeeded=false;
        			         		    	
        				try {
        					Intent BrowserAction = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        					BrowserAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        					startActivityForResult(BrowserAction, WebAction.BROWSER_REQUESTCODE);
        				} catch (Exception e) {
        					Log.e(getClass().getName(), "Can't load page: \"" + url + "\"");
        				}
        			}
        		})
        		.setNegativeButton("No", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        				isDialogNeeded = false;
        				dialog.cancel();
        			}
        		});

        		result = builder.create();
            }
        return result;
    } 
    
    /**
     * Shows the form again without touching downloadDlgAuthPrefs, so the buttons follow the last
     * preferences received.
     */
    public void onAuthPreferencesLoadFails(int issueId) {

        authPrefsLoader.removeListener(this);

        setAuthFormView();
    }

    /**
     * INVISIBLE rather than GONE keeps the form's space reserved while the indicator shows.
     */
    private void setAuthProcessView() {
        loginLayout.setVisibility(View.INVISIBLE);
        loginLayout2.setVisibility(View.INVISIBLE);
        authIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the form and hides the indicator; the preview and subscribe buttons depend on
     * downloadDlgAuthPrefs, and both are hidden when it is null.
     */
    private void setAuthFormView() {
        loginLayout2.setVisibility(View.VISIBLE);
        loginLayout.setVisibility(View.VISIBLE);

        if(downloadDlgAuthPrefs != null) {
            // Preview appears when the preferences allow at least one preview page and is hidden
            // when they allow none; a negative count leaves it as it was.
            if (downloadDlgAuthPrefs.getPreviewPages() > 0 && previewButton.getVisibility() != View.VISIBLE)
                previewButton.setVisibility(View.VISIBLE);
            else if (downloadDlgAuthPrefs.getPreviewPages() == 0 && previewButton.getVisibility() == View.VISIBLE)
                previewButton.setVisibility(View.INVISIBLE);

            if (downloadDlgAuthPrefs.validPaimentOption()) {
                subscribeButton.setVisibility(View.VISIBLE);
                // Created at most once per activity, even though the form can be shown several
                // times.
                if (subscriptionRequest == null) subscriptionRequest = new SubscriptionFormRequest(this, issueId, this);
                // The listener is set again each time the form is shown, and it reads
                // downloadDlgAuthPrefs at click time, so the newest preferences supply the
                // registration URL.
                subscribeButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        String url = downloadDlgAuthPrefs.getRegUrl();
                        // Without a registration URL, the publication's login page is opened for
                        // this issue id.
                        if(url==null || url.trim().equals(""))
                            url = Config.getHardCodedPublicationUrl(LoginActivity.this)+"login.php?btx_hl=1&i="+issueId;

                        try {
                            Intent website = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            website.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(website);
                            // finish() runs only when startActivity did not throw; the statistics
                            // below are reported in either case.
                            finish();
                        } catch (Exception e) {
                            Log.e(getClass().getName(), "Can't load page: \"" + url + "\"");
                        }

                        // Collecting subscription statistics...
                        StatsCollector statsCollector = StatsCollector.getInstance();
                        // The issue id is set just for this report and reset right after it.
                        statsCollector.setIssueId(issueId);
                        statsCollector.reportSubscription();
                        statsCollector.resetIssueId();
                    }
                });
            }
            else subscribeButton.setVisibility(View.INVISIBLE);
        }
        else {
            previewButton.setVisibility(View.INVISIBLE);
            subscribeButton.setVisibility(View.INVISIBLE);
        }
        authIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * The issue id travels under the literal key "issueId" rather than ISSUEID_KEY, and this
     * activity finishes right after starting the request.
     */
    private void startDownloadDlgActivity() {
        Intent intent = new Intent(this, DownloadDlgActivity.class);
        intent.putExtra("issueId", issueId);
        startActivityForResult(intent, 1);
        finish();
    }


    /**
     * Opens the page reader at the page saved for this magazine and issue, taking the magazine id
     * from the cached issue rather than from the intent, then finishes this activity.
     */
    private void startPageActivity() {

        IssueCache issueCache = IssueCache.getInstance();
        Issue issue = issueCache.get(issueId);
        int magazineId = issue.getMagazineId();
        LocalPreferences localPreferences = LocalPreferences.getInstance();
        Intent intent = new Intent(this, PageActivity.class);
        intent.putExtra("issueId", issueId);

        int pNum = CurrentPageHelper.getInstance(this).getCurrentPage(magazineId, issueId);
        intent.putExtra("pageNum", pNum);
        GalteRoApplication.getInstance().closeInterstitialTable();
        localPreferences.setGalleryOpenFromIssueList(true);
        startActivity(intent);
        finish();
    }

    /**
     * Turns subscriptions into prices for a chooser dialog. iIndex counts every subscription,
     * whether it is included or not, so each Price keeps its subscription's position in subList
     * and its item index. For example, [cheque, paypal with two online items] gives prices indexed
     * (1,0) and (1,1). No dialog appears when subList is null or nothing qualifies.
     */
    public void subscriptionReceive(List<Subscription> subList) {
        if(subList != null) {
            int iIndex = 0;
            List<Price> priceList = null;
            for(Iterator<Subscription> itSub = subList.iterator(); itSub.hasNext();) {
                Subscription subTmp = itSub.next();

                String paymentMethod = subTmp.getPaymentMethod();

                // Only online subscription items payable by "all" or "paypal" become prices
                int itemSize = subTmp.getItemSize();
                // itemSize is tested first, so a subscription without items never reaches the
                // payment method comparison.
                if(itemSize>0 && (paymentMethod.equalsIgnoreCase("all") || paymentMethod.equalsIgnoreCase("paypal"))) {
                    for(int i=0; i<itemSize; i++) {
                        Subscription.Item itemTmp = subTmp.getItemAt(i);
                        if(itemTmp.getSubscriptionType().equalsIgnoreCase("online")) {
                            // The description joins the publication name, the subscription
                            // description and the type; the price comes from the subscription and
                            // is shared by all of its items.
                            Price priceTmp = new Price(itemTmp.getIssueName(), (itemTmp.getPublicationName() + " - " + subTmp.getDescription() + "," + itemTmp.getSubscriptionType()), subTmp.getPrice(), iIndex, i);
                            if(priceList==null) priceList = new ArrayList<Price>();
                            priceList.add(priceTmp);
                        }
                    }
                }
                iIndex++;
            }
            // The builder gets no click listener; the adapter receives the full subList alongside
            // the filtered prices.
            if(priceList!=null) new AlertDialog.Builder(this).setAdapter(new PriceAdapter(this, issueId, priceList, subList), null).show();
        }
    }
    /**
     * Only logs: no dialog is shown and the form stays as it is.
     */
    public void subscriptionReceiveFail() {
        Log.w("LoginActivity", "Subscription form data receive failed!");
    }
}
