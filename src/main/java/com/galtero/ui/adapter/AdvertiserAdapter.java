/*
 * Binds a list of Advertiser records to advertiser_item rows, one row per record. Each inflated
 * row keeps an AdvertiserViewHolder in its tag, and getView refills that holder for the bound
 * position with the title and the current and advertiser page ids. It also sets web, email and
 * call icons, each shown only when the matching field is non-blank. The icons' tags carry the URL,
 * the email address or the whole Advertiser, and the page icon's tag carries the page number, so a
 * click on a row's icon can read its data from that view.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.structure.Advertiser;
import com.galtero.ui.holder.AdvertiserViewHolder;
import com.cydador.landscapearchitectbusiness.R;

import java.util.ArrayList;
import java.util.List;

public class AdvertiserAdapter extends BaseAdapter {

	/**
	 * Never null after construction: a null list passed in is replaced by an empty one, so
	 * getCount then returns 0.
	 */
	private List<Advertiser> advertisers;
	private LayoutInflater inflater;
	/**
	 * Parallel to advertisers by position; it stays null when the list passed in is null, and
	 * getView then gives each holder -1 as its advertiser page id.
	 */
	private int[]				 advertiserPageIds;
	private Context context;
	private int issueId;
	private int pageId;
	
	public AdvertiserAdapter( Context context, int issueId, int cpageId, List<Advertiser> advertisers, int[] advertiserPageIds ) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.issueId = issueId;
		this.pageId = cpageId;
		if ( advertisers != null ) {
			this.advertisers = advertisers;
			this.advertiserPageIds = advertiserPageIds;
		} else {
			this.advertisers = new ArrayList<Advertiser>();
		}
	}
	
	@Override	
	public int getCount() {
		return advertisers.size();
	}

	@Override 
	public Object getItem(int position ) { 
		return advertisers.get(position); 
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AdvertiserViewHolder holder;				
		if (convertView == null) { 
			/* There is no view at this position, we create a new one. 				
			 * we will use a predefined xml layout  				 
			 */				
			convertView = inflater.inflate(R.layout.advertiser_item, parent, false); 
			// The holder is created once per inflated row; recycled rows get it back through the
			// tag, so the findViewById lookups below run only here.
			holder = new AdvertiserViewHolder(context, issueId);
			holder.setTitle((TextView)convertView.findViewById(R.id.ad_title));
			holder.setPageImage((ImageView)convertView.findViewById(R.id.ad_page));
			holder.setWebImage((ImageView)convertView.findViewById(R.id.ad_url));
			holder.setEmailImage((ImageView)convertView.findViewById(R.id.ad_email));
			holder.setCallImage((ImageView)convertView.findViewById(R.id.ad_call));			
		    convertView.setTag(holder); 
		} 		
		else 
		{ 		
			holder = (AdvertiserViewHolder)convertView.getTag(); 
		} 
		
		Advertiser advertiser = advertisers.get(position);
		
		holder.setCurrentPageId(pageId);
		if ( advertiserPageIds != null ) {
			holder.setAdvertiserPageId(advertiserPageIds[position]);
		} else {
			holder.setAdvertiserPageId(-1);
		}
		holder.setAdvertiserId(advertiser.getId());
		holder.getTitle().setText(advertiser.getTitle());
		holder.getPageImage().setImageResource(R.drawable.page);
		holder.getPageImage().setTag(advertiser.getPageNumber());
		
		if ( advertiser.getUrl() != null && advertiser.getUrl().trim().length() > 0 ) {
			holder.getWebImage().setImageResource(R.drawable.website);			
			holder.getWebImage().setTag(advertiser.getUrl());
		} else {
			// Clearing the image is needed because a recycled row may still show the icon of the
			// advertiser it was bound to before.
			holder.getWebImage().setImageBitmap(null);
		}
		
		if ( advertiser.getEmail() != null && advertiser.getEmail().trim().length() > 0 ) {
			holder.getEmailImage().setImageResource(R.drawable.email);			
			holder.getEmailImage().setTag(advertiser.getEmail());
		} else {
			holder.getEmailImage().setImageBitmap(null);
		}

		if ( advertiser.getCall() != null && advertiser.getCall().trim().length() > 0 ) {
			holder.getCallImage().setImageResource(R.drawable.contact_us);
			holder.getCallImage().setTag(advertiser);
		} else {
			holder.getCallImage().setImageBitmap(null);
		}
		
		return convertView;		 
	}

}
