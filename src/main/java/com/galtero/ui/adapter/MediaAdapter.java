/*
 * Lists media entries, one row each with a title, a page thumbnail and a movie or listen icon.
 * Tapping the thumbnail returns to that page: the code either unrolls to an existing gallery
 * activity or rebuilds the page view through PageNavigator with the target page in the toolbar
 * state. Taps on the icon go to the caller's listener, with the row's MediaData as the view tag.
 */
package com.galtero.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.MediaListActivity;
import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.structure.MediaData;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.holder.MediaViewHolder;
import com.galtero.ui.toolbar.ToolBarState;
import com.cydador.landscapearchitectbusiness.R;

import java.util.List;

public class MediaAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private List< MediaData > mediaDates;
	private View.OnClickListener mediaClickListener;
	
	private MediaListActivity parent;
	
	public MediaAdapter( MediaListActivity context,
			List< MediaData > mediaDates,
			final View.OnClickListener mediaClickListener ){
		inflater = LayoutInflater.from( context );
		this.mediaDates = mediaDates;
		this.mediaClickListener = mediaClickListener;
		parent = context;
	}

	@Override
	public int getCount() {
		return mediaDates.size();
	}

	@Override
	public Object getItem(int position) {
		return mediaDates.get( position );
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MediaViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.media_item, parent, false);
			holder = new MediaViewHolder();
			holder.setTitleTextView( ( TextView )convertView.findViewById(R.id.media_title));
			holder.setPageImageView( ( ImageView ) convertView.findViewById(R.id.media_page));
			holder.setMediaImageView( ( ImageView )convertView.findViewById(R.id.media_play));
			convertView.setTag(holder);
		} else {
			holder = (MediaViewHolder) convertView.getTag();
		}
		
		MediaData data = mediaDates.get( position );

		holder.getTitleTextView().setText( data.getTitle() );

		ImageView tmpView = holder.getPageImageView();
		// The page index is stored in the tag and read at click time, so a recycled view jumps to
		// the page of the row it currently shows.
		tmpView.setTag( new Integer( data.getPageIndex() ) );
		tmpView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both branches use seqPage - 1, so a stored index of 1 opens page 0.
				int seqPage = ( ( Integer ) v.getTag() ).intValue();
				GalteRoApplication appInstance = GalteRoApplication.getInstance();
				PageActivity upperGalleryActivity = appInstance.getGalleryActivity();
				if( upperGalleryActivity != null ){
					appInstance.unrollParentActivitiesToPageGallery();
					PageActivity.jumpToPage( upperGalleryActivity, seqPage - 1, "menu" );
					// The getView parameter named parent hides this field, so the activity is
					// reached through MediaAdapter.this.
					MediaAdapter.this.parent.finish();
				}else{
					PageNavigator parentNav = MediaAdapter.this.parent.getPageNavigator();
					ToolBarState navState = parentNav.getState();
					navState.set( "pageNum", seqPage - 1 );
					appInstance.getLastActivityOnStack().finish();
					PageNavigator.backToPages( MediaAdapter.this.parent,
							parentNav.getState(),
							true,
							"menu" );
				}
			}
		});
		
		tmpView = holder.getMediaImageView();
		tmpView.setImageResource( data.isMovie() ? R.drawable.movie : R.drawable.listen );
		
		// Because the listener is shared by all rows, it finds the tapped entry through this tag.
		tmpView.setTag( data );
		tmpView.setOnClickListener( mediaClickListener );
		
		return convertView;
	}

}
