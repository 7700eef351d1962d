/*
 * Lists purchasable prices as rows with a title, description and a dollar-priced button, and opens
 * the subscription screen when a button is tapped. Each price points through its subscription
 * index into the subscription list passed in, so both lists must agree for a tap to find its
 * subscription.
 */
package com.galtero.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galtero.SubscriptionActivity;
import com.galtero.downloader.Subscription;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.Price;
import com.galtero.ui.holder.PriceViewHolder;
import com.cydador.landscapearchitectbusiness.R;

import java.util.List;

public class PriceAdapter extends BaseAdapter {
	private List<Price> prices;
	private List<Subscription> subscriptions;
	protected LayoutInflater inflater;
	private Activity context;
	private int issueId;

	public PriceAdapter(Activity context, int issueId, List<Price> prices, List<Subscription> subs) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.prices = prices;
		this.subscriptions = subs;
		this.context = context;
		this.issueId = issueId;
	}
	
	@Override
	public int getCount() {
		return prices.size();
	}

	@Override
	public Object getItem(int position) {
		return prices.get(position);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PriceViewHolder viewHolder = null;
        
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.price_item, parent, false);
			viewHolder = new PriceViewHolder();
            
			viewHolder.setTitleTextView((TextView)convertView.findViewById(R.id.item_issue_name));
			viewHolder.setDescTextView((TextView)convertView.findViewById(R.id.item_data));
			viewHolder.setButton((Button)convertView.findViewById(R.id.prcie_button));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (PriceViewHolder)convertView.getTag();
		}
		
		final Price price = prices.get(position);
		viewHolder.getTitleTextView().setText(price.getTitle());
		viewHolder.getDescTextView().setText(price.getDescription());
		viewHolder.getButton().setText("$" + price.getValue());
		// The price rides on the button itself, so the click handler reads whichever price the
		// button holds when tapped.
		viewHolder.getButton().setTag(price);
		viewHolder.getButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				Price p = (Price)tag;
				int si = p.getSubscriptionIndex();
				int ii = p.getItemIndex();
				// The price's subscription index must be a valid index into subscriptions,
				// otherwise List.get throws and no screen opens.
				Subscription s = subscriptions.get(si);
				Intent intent = new Intent(context, SubscriptionActivity.class);
				StatsCollector stc = StatsCollector.getInstance();
				// The issue id is set only around the report and reset right after, so the
				// collector holds it just for this one subscription event.
				stc.setIssueId(issueId);
				stc.reportSubscription();
				stc.resetIssueId();
				// SubscriptionActivity receives the issue id, the price's item index and the
				// subscription itself, which putExtra can carry only as a Serializable or
				// Parcelable.
				intent.putExtra("issueId", issueId);
				intent.putExtra("itemIndex", ii);
				intent.putExtra("subData", s);
				context.startActivity(intent);
			}
		});
		return convertView;
	}

}
