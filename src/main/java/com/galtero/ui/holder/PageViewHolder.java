/*
 * Binds the controls of a page screen. Tapping the page name shows the page locator dialog,
 * tapping the back image calls backToPage, and tapping the news icon or text opens the current
 * news URL. Page actions use the tapped view's context and do nothing unless it is a PageActivity.
 * News content is copied from the shared News instance only when the setters run.
 */
package com.galtero.ui.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.structure.News;
import com.galtero.ui.action.WebAction;
import com.galtero.ui.layer.PageViewLayout;

public class PageViewHolder {
	private final String LOG_TAG = this.getClass().getName().toString();
	protected ImageView pageBack;
	protected TextView pageName;
	protected ImageView newsIcon;
	protected TextView newsName;
	protected PageViewLayout pageLayout;
	protected Context context;
	
	public PageViewHolder(Context ct) {
		this.context = ct;
	}
	
	public PageViewLayout getPageLayout() {
		return pageLayout;
	}

	public void setPageLayout(PageViewLayout pageLayout) {
		this.pageLayout = pageLayout;
	}

	public TextView getPageName() {
		return pageName;
	}

	public void setPageName(TextView pageName) {
		this.pageName = pageName;
		// The argument is dereferenced at once, so passing null throws NullPointerException; the
		// other view setters that attach listeners behave the same way.
		this.pageName.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Context ctx = v.getContext();
				if (ctx instanceof PageActivity) {
					((PageActivity)ctx).showDialog(PageActivity.DIALOG_PAGE_LOCATOR);
				}				
			}});		
	}

	public ImageView getPageBack() {
		return pageBack;
	}

	public void setPageBack(ImageView pageBack) {
		this.pageBack = pageBack;
		this.pageBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Context ctx = v.getContext();
				if (ctx instanceof PageActivity) {
					((PageActivity)ctx).backToPage();
				}
			}});
	}

	public ImageView getNewsIcon() {
		return newsIcon;
	}

	public void setNewsIcon(ImageView newsIcon) {
		this.newsIcon = newsIcon;
		this.newsIcon.setOnClickListener(newsClickListener);
		News news = News.getInstance();
		Bitmap newsIconImage = news.getIssueNewsIcon();
		// The image is replaced only when both a news URL and an icon exist; otherwise the view
		// keeps its current image.
		if ((news.getIssueNewsUrl() != null) && (newsIconImage != null) ) {
			newsIcon.setImageBitmap(newsIconImage);
		}
	}

	public TextView getNewsName() {
		return newsName;
	}

	public void setNewsName(TextView newsName) {
		this.newsName = newsName;
		this.newsName.setOnClickListener(newsClickListener);
		News news = News.getInstance();
		if ((news.getIssueNewsUrl() != null) && (news.getIssueNewsText() != null) ) {			
			this.newsName.setText(news.getIssueNewsText());
		}
	}
	
	/**
	 * This listener is shared by the icon and the text. As a field initializer it is assigned
	 * before the constructor body runs, so it is ready when the setters attach it.
	 */
	protected View.OnClickListener newsClickListener = new View.OnClickListener(){
	@Override
	public void onClick(View v) {
		News news = News.getInstance();
		String actionUrl = news.getIssueNewsUrl();
		
		// A null or empty URL makes the tap do nothing, including the stats report, which is sent
		// only after the WebAction runs.
		if( (actionUrl != null) && (!actionUrl.equals("")) ) {
			WebAction webAction = new WebAction(context, null);
			webAction.setUrl(actionUrl);
			webAction.action();
			// Extra stats
			GalteRoApplication.getStatsCollectorInstance().reportNewsClick(actionUrl);
		}
	}};
	
}
