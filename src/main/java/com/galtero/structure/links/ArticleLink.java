/*
 * Ties a page area to an article: the link carries the article id and, once set, the matching
 * Content, and getDefaultAction hands that Content to an ArticleLinkAction.
 */
package com.galtero.structure.links;

import android.content.Context;

import com.galtero.structure.Content;
import com.galtero.ui.action.Action;
import com.galtero.ui.action.ArticleLinkAction;

/**
 * Link from a page area to an article of the issue's contents.
 */
public class ArticleLink extends Link {
	private int articleId;
	private Content content;

	public ArticleLink(int issueId, int pageId) {
		super(issueId, pageId, 6);
	}

	@Override
	public void action(Context context) {

	}

	@Override
	public Link copy() {
		// The -1 ids are overwritten by copyBaseFields, which copies issueId and pageId from this
		// link.
		ArticleLink ret = new ArticleLink(-1, -1);
		copyBaseFields(ret);
		ret.articleId = articleId;
		// The copy shares the same Content object rather than a copy of it.
		ret.content = content;
		return ret;
	}

	@Override
	public Action getDefaultAction(Context parent) {
		ArticleLinkAction ret = new ArticleLinkAction(parent, this);
		// Passes whatever content is set at tap time, which is null if setContent was never
		// called.
		ret.setContent(content);
		return ret;
	}

	public int getArticleId() {
		return articleId;
	}

	public void setArticleId(int articleId) {
		this.articleId = articleId;
	}

	public Content getContent() {
		return content;
	}

	public void setContent(Content content) {
		this.content = content;
	}
}
