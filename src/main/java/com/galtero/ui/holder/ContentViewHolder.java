/*
 * Wires the taps of one contents row. The title and the page thumbnail share a listener that opens
 * PageActivity at the tagged page, and the note icon opens ArticleActivity with the tagged
 * Content's title and note. Page-tap stats look up the page id in the Issue, so setIssueData must
 * run first; without it the page still opens but nothing is reported.
 */
package com.galtero.ui.holder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.ArticleActivity;
import com.galtero.PageActivity;
import com.galtero.origin.Issue;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.Content;

public class ContentViewHolder extends ViewHolder {

	private TextView title;
	private ImageView pageImage;
	private ImageView noteImage;
	private Issue issue;
	private Context context;
	public ContentViewHolder(Context context, int issueId) {
		super(context,issueId);
		this.context = context;
	}

	public void setIssueData(Issue issue) {
		this.issue = issue;
	}
	
	private View.OnClickListener gotoPageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getTag()!=null) {
				Intent gotoPage =  new Intent(context, PageActivity.class);
				gotoPage.putExtra("issueId", issueId);
				// The tag is a 1-based page number: a tag of 3 opens pageNum 2, reports page 3,
				// and looks up the page at index 2 for its id.
				int page = (Integer) v.getTag() - 1;
				gotoPage.putExtra("pageNum", page);
				if(issue != null) 
					StatsCollector.getInstance().reportPageLinkClick(page+1, "menu", issue.getPageAt(page).getId());
				context.startActivity(gotoPage);
				// The page opens for any context, but the current screen is finished only when the
				// context is an Activity.
				if (context instanceof Activity) 
					((Activity)context).finish();
			}
		}
	};
	
	public TextView getTitle() {
		return title;
	}

	public void setTitle(TextView title) {
		this.title = title;
		if (title != null) {
			title.setOnClickListener(gotoPageListener);
		}
	}

	public ImageView getPageImage() {
		return pageImage;
	}

	public void setPageImage(ImageView pageImage) {
		this.pageImage = pageImage;
		if (pageImage != null) {
			pageImage.setOnClickListener(gotoPageListener);
		}
	}

	public ImageView getNoteImage() {
		return noteImage;
	}

	public void setNoteImage(ImageView noteImage) {
		this.noteImage = noteImage;
		if (noteImage != null) {
			noteImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(v.getTag()!=null) {
						// The note tag carries the whole Content, so the title, body, id and page
						// id all come from it.
						Content cont = (Content)v.getTag();
						Intent sendIntent = new Intent(context, ArticleActivity.class);
						sendIntent.putExtra("articleTitle", cont.getTitle());
						sendIntent.putExtra("articleBody", cont.getNote());
						context.startActivity(sendIntent);
						StatsCollector.getInstance().reportArticleView(cont.getId(),
								"menu", cont.getPageId());
					}
				}
			});
		}
	}

}
