/*
 * Wires the taps of one advertiser row: each setter stores a view and attaches a listener that
 * reads its data from the view's tag when tapped. Page taps open PageActivity and close the
 * current screen, web taps open a URL, email taps open a mail chooser and call taps dial a number.
 * The page and advertiser ids from the plain setters are read only at click time, so they may be
 * set in any order before a tap. Email taps on an advertiser page start an asynchronous link
 * lookup that is used only for reporting.
 */
package com.galtero.ui.holder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.downloader.ILinkLoadListener;
import com.galtero.downloader.LinkDownloader;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.Advertiser;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.RegularLink;

import java.util.List;

public class AdvertiserViewHolder extends ViewHolder {
	private TextView title;
	private ImageView pageImage;
	private ImageView webImage;
	private ImageView emailImage;
	private ImageView callImage;
	/**
	 * These ids are copied into stats reports at tap time and stay 0 until their setters run.
	 */
	private int cpageId;
	private int apageId;
	private int advertiserId;
	
	public AdvertiserViewHolder(Context context, int issueId) {
		super(context, issueId);
	}
	
	public TextView getTitle() {
		return title;
	}
	public void setTitle(TextView title) {
		this.title = title;
	}
	public ImageView getPageImage() {
		return pageImage;
	}
	public void setPageImage(ImageView pageImage) {
		this.pageImage = pageImage;
		if (pageImage != null) {
			pageImage.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The tag holds a 1-based page number, so a tag of 5 opens pageNum 4 but is
					// reported as page 5. Nothing happens unless the context is an Activity,
					// because that Activity is finished after the start.
					Integer tag = (Integer)v.getTag();
					if(tag!=null&&context instanceof Activity) {
						Activity contextActivity=(Activity)context;
						Intent goToPage = new Intent(context, PageActivity.class);
						goToPage.putExtra("issueId", issueId);
						goToPage.putExtra("pageNum", tag-1);
						goToPage.putExtra("isPageJumpReportSent", false);
						goToPage.putExtra("PageJumpSource", "menu");
						contextActivity.startActivity(goToPage);
						contextActivity.finish();
						StatsCollector.getInstance().reportAdMenuPageLinkClick(apageId, tag, advertiserId);
					}
				}});
		}
	}
	
	public ImageView getWebImage() {
		return webImage;
	}
	
	public void setCurrentPageId(int pid) {
		this.cpageId = pid;
	}
	
	public void setAdvertiserPageId(int apid) {
		this.apageId = apid;
	}

	public void setAdvertiserId(int advId) {
		this.advertiserId  = advId;
	}

	public void setWebImage(ImageView webImage) {
		this.webImage = webImage;
		if (webImage != null) {
			webImage.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {							
						if(v.getTag() != null) {
							// The tag is read as a URL string. FLAG_ACTIVITY_NEW_TASK lets the
							// start succeed even when the context is not an Activity.
							Intent goIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(v.getTag().toString()));
							goIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
							context.startActivity(goIntent);
							
							// Reporting comes after the start, so if the start throws, the
							// exception is logged and no click is reported.
							RegularLink forReporting = new RegularLink(issueId, cpageId);
							forReporting.setUrl(v.getTag().toString());
							forReporting.setAdvertiserId(advertiserId);
							StatsCollector.getInstance().reportExternalLinkClick(forReporting, "menu");
						}
					}
					catch (Exception e) {
						Log.e(this.getClass().getName(), "Can't load page: \"" + v.getTag().toString() + "\"");
					}
				}});
		}
	}
	public ImageView getEmailImage() {
		return emailImage;
	}
	public void setEmailImage(ImageView emailImage) {
		this.emailImage = emailImage;
		if (emailImage != null) {
			emailImage.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(v.getTag()!=null) {
						String mailString=v.getTag().toString();
						// Only a positive advertiser page id triggers the reporter, which loads
						// that page's links in the background before it reports.
						if(apageId>0){
							new EMailClickReporter(issueId, apageId, advertiserId);
						}
						// Addresses are split on a comma followed by one whitespace character, so
						// "x, y" gives two entries while "x,y" stays one address.
						String[] mails=mailString.split("\\,\\s");
						if(mails==null||mails.length==1)
							mails=new String[]{mailString};
						
						Intent i = new Intent(Intent.ACTION_SEND);
	                    i.setType ("message/rfc822") ;
	                    i.putExtra(Intent.EXTRA_EMAIL  , mails);
	                    i.putExtra(Intent.EXTRA_SUBJECT, "");
	                    i.putExtra(Intent.EXTRA_TEXT   , "");
	                    context.startActivity(Intent.createChooser(i, "Select email application."));
					}
					
				}
			});
		}
	}

	public ImageView getCallImage() {
		return callImage;
	}

	public void setCallImage(ImageView callImage) {
		this.callImage = callImage;
		if (callImage != null) {
			callImage.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Here the tag is the Advertiser itself, not a string. Its call value is
					// trimmed and prefixed with tel:, and any failure while dialing or reporting
					// is logged.
					Advertiser adv =(Advertiser) v.getTag();
					if (adv != null) {
						try {
							String number = "tel:" + adv.getCall().toString().trim();
							Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
							context.startActivity(callIntent);
							GalteRoApplication.getStatsCollectorInstance().reportPhoneCall(adv.getId(), number);
						} catch (Exception e) {
							Log.e(this.getClass().getName(),
								"Can't call, phone: \""	+ v.getTag().toString() + "\"");
						}
					}
				}
			});
		}
	}
	/**
	 * Performs a one-shot lookup: the constructor starts downloading the page's links at once, and
	 * either callback detaches the listener so only one result is handled.
	 */
	private class EMailClickReporter implements ILinkLoadListener {
		private LinkDownloader lLoader;
		private int issueId;
		private int advId;
		public EMailClickReporter(int issueid, int pageid, int advertiserid) {
			this.issueId = issueid;
			this.advId = advertiserid;
			lLoader = new LinkDownloader(issueId, LinkDownloader.MEDIA_PROCESSING_VERIFY);
			lLoader.addListener(this);
			lLoader.start(pageid, false, 0);
		}
		@Override
		public void onLinksLoadFails(int pageId) {
			lLoader.removeListener(this);
			
		}

		@Override
		public void onLinksLoaded(int pageId, List<Link> links, boolean isRight) {
			lLoader.removeListener(this);
			int linkCount=links.size();
			if(linkCount>0) {
				for (int i = 0; i < linkCount; i++) {
					Link l = links.get(i);
					// Only the first link whose advertiser id matches is reported, and an empty
					// list or no match reports nothing. The report passes the holder's
					// advertiserId field as it stands when the links arrive.
					if(l.getAdvertiserId()==advId) {
						StatsCollector.getInstance().reportAdMenuEmailLinkClick(l,advertiserId);
						break;
					}
				}
			}
		}
		
	}
	

}
