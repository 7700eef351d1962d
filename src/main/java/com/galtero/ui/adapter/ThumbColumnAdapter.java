/*
 * Shows an issue's pages as columns of thumbnails: the first column holds the first page plus an
 * optional left add-on, the last holds the final page plus an optional right add-on, and each
 * column between holds two or four consecutive pages, depending on screen size. getItem builds a
 * PageArray for a position, and getView inflates a layout and fills each MyImageView through
 * setBitmapForImageView. A page shows a drawn wait bitmap until setItem has mapped its thumbnail
 * URL to a local file; then the file is decoded, fitted into the thumbnail box and cached. Clicks
 * are recorded through the sub-item listener so getClickedItemPage can return the tapped page.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.FloatMath;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.galtero.GalteRoApplication;
import com.galtero.helper.DisplayHelper;
import com.galtero.helper.SoftBitmapCache;
import com.galtero.origin.Issue;
import com.galtero.ui.MyImageView;
import com.cydador.landscapearchitectbusiness.R;

import java.util.HashMap;

public class ThumbColumnAdapter extends BaseAdapter implements
		MyImageView.OnSubItemClickListener {

	/**
	 * Size of the wait bitmap and the starting thumbnail box; the wait text is centred within this
	 * width.
	 */
	private static final int EMPTYWIDTH = 113;
	private static final int EMPTYHEIGHT = 135;

	/** 上一次点击的图片 */
	private MyImageView lastClickedView;

	/** 数据源 */
	private Issue issue;

	/** 正在等待的位图 */
	private Bitmap wait;

	/** 缩略图URL到本地文件的映射 */
	private HashMap<String, String> mapUrlToFile;

	/** 上下文 */
	private Context ctx;

	/** 父视图 */
	private AdapterView<ThumbColumnAdapter> parentView;

	/** 是否每列显示四张缩略图 */
	private boolean twoOrFourThumbs;

	/** 布局xml的资源Id */
	private int elementResId;

	/** 加载器 */
	private LayoutInflater inflater;

	/** 页面总数目 */
	private int pageNum;

	/** 是否存在左插图 */
	private boolean hasLeft;

	/** 是否存在右插图 */
	private boolean hasRight;

	// The placeholder size until the first thumbnail gives the real one.
	private int thumbWidth = EMPTYWIDTH, thumbHeight = EMPTYHEIGHT;

	/** 页面数目 */
	private int numOfPages;

	/**
	 * Obtained from the application instance in the constructor; boxed thumbnails are stored here
	 * keyed by local file path.
	 */
	private SoftBitmapCache sbCache;

	/**
	 * Only bitmaps decoded after this call are fitted to the new box, because cached entries are
	 * returned as they are.
	 */
	public void setThumbSize(int w, int h) {

		this.thumbWidth = w;
		this.thumbHeight = h;
	}

	public ThumbColumnAdapter(Context ct, AdapterView<ThumbColumnAdapter> parent, Issue issue) {
		lastClickedView = null;
		sbCache = GalteRoApplication.getInstance().getBitmapCache();

		ctx = ct;
		this.issue = issue;
		this.pageNum = issue.getPagesSize();
		this.parentView = parent;
		inflater = LayoutInflater.from(ctx);

		DisplayHelper dh = DisplayHelper.getInstance();
		int dispWidth = dh.getDisplayWidth();
		boolean bigScreen = true;
		// The two-thumb layout is chosen only when both height and width are at most 480; e.g.
		// 800x480 still counts as big and gets four thumbs per column.
		if ((dh.getDisplayHeight() <= 480) && (dispWidth <= 480))
			bigScreen = false;
		if (!bigScreen) {
			twoOrFourThumbs = false;
			elementResId = R.layout.thumbs2;
		} else {
			twoOrFourThumbs = true;
			elementResId = R.layout.thumbs4;
		}
		// Whether these add-ons exist decides if the first and last columns show one or two
		// thumbnails.
		hasLeft = null != (issue.getLeftAddon());
		hasRight = null != (issue.getRightAddon());
		this.numOfPages = issue.getPagesSize();

		// One shared placeholder, used by every view whose page has no mapped file or whose file
		// fails to decode.
		wait = Bitmap.createBitmap(EMPTYWIDTH, EMPTYHEIGHT,
				Bitmap.Config.ARGB_4444);

		int bgColor = ctx.getResources().getColor(R.color.bg_default);
		wait.eraseColor(bgColor);

		Canvas canvas = new Canvas(wait);
		String text = ctx.getString(R.string.msg_wait);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(10);

		Rect r = new Rect();
		paint.getTextBounds(text, 0, text.length(), r);

		paint.setColor(ctx.getResources().getColor(R.color.page_wait));
		// Centres the text horizontally using its measured bounds, with the baseline fixed at
		// y=56.
		canvas.drawText(text, (EMPTYWIDTH - r.width()) / 2, 56.0F, paint);

		// 准备内存存储空间
		int numOfUrlEntries = numOfPages + (hasLeft ? 1 : 0);
		// One entry per page plus one per add-on, e.g. 10 pages with both add-ons gives capacity
		// 12.
		int numOfUrlEntries2 = numOfUrlEntries + (hasRight ? 1 : 0);
		mapUrlToFile = new HashMap<String, String>(numOfUrlEntries2);
	}

	public void shutdown() {
		// Clears the whole cache obtained from the application instance.
		sbCache.clear();
	}

	@Override
	public int getCount() {
		int incr;
		incr = 1;
		// The first and last pages get their own columns, and the other numOfPages - 2 pages are
		// split into groups of 2 or 4, rounded up; e.g. 11 pages with four thumbs gives
		// ceil(9/4)=3, plus 2, for 5 columns.
		return (int) (FloatMath.ceil((float) (numOfPages - 2)
				/ (twoOrFourThumbs ? 4 : 2))
				+ incr + incr);

	}

	@Override
	public Object getItem(int position) {
		// Column 0 puts the first page in the last slot and the left add-on just before it, the
		// last column puts the final page in slot 0 and the right add-on in slot 1, and a middle
		// column takes pages from (position - 1) * size + 1, e.g. page 5 for position 2 with size
		// 4. Slots left unfilled stay null.
		int nElems = getCount();
		int size;
		if (twoOrFourThumbs) {
			size = 4;
		} else {
			size = 2;
		}
		PageArray ret;
		if (position == 0) {
			ret = new PageArray(size);
			ret.setPageAt(issue.getPageAt(0), size - 1);
			if (hasLeft) {
				ret.setPageAt(issue.getLeftAddon(), size - 2);
			}
		} else if (position == nElems - 1) {
			ret = new PageArray(size);
			ret.setPageAt(issue.getPageAt(numOfPages - 1), 0);
			if (hasRight) {
				ret.setPageAt(issue.getRightAddon(), 1);
			}
		} else {
			int start = (position - 1) * size + 1;
			ret = new PageArray(size);
			ret.setPages(issue, start);
		}
		return ret;
	}

	public void setItem(String url, String file) {
		// Only views built after this call show the file instead of the wait bitmap.
		mapUrlToFile.put(url, file);
	}

	public int getPositionByUrl(String url) {
		int size;
		if (twoOrFourThumbs) {
			size = 4;
		} else {
			size = 2;
		}
		// Add-on URLs map straight to the first or last column, and a page index maps to (idx - 1)
		// / size + 1, e.g. index 5 with size 4 gives column 2. A URL that matches no page leaves
		// idx at 0 and so returns column 0.
		int idx = 0;
		int rt;
		if (hasLeft && url.equals(issue.getLeftAddon().getPageThumbUrl())) {
			rt = 0;
		} else if (hasRight
				&& url.equals(issue.getRightAddon().getPageThumbUrl())) {
			rt = getCount() - 1;
		} else {
			for (int i = 0; i < numOfPages; i++) {
				if (issue.getPageAt(i).getPageThumbUrl().equals(url)) {
					idx = i;
					break;
				}
			}
			rt = idx == 0 ? 0 : (idx - 1) / size + 1;
		}
		return rt;
	}

	@Override
	public long getItemId(int position) {
		// Spreads ids by issue: issue 7 with 4 columns gives ids 28 to 31.
		long rt = issue.getIssueId() * getCount();
		rt += position;
		return rt;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int nPositions = getCount();
		PageArray item = (PageArray) getItem(position);
		Issue.Page[] p = item.getPages();
		// convertView is not reused; a new layout is inflated on every call, and the holder is
		// attached as its tag.
		ThumbViewHolder pvh = new ThumbViewHolder();

		// Slots past the last regular page are null here and are hidden by setBitmapForImageView.
		if ((position >= 1) && (position < nPositions - 1)) {
			// Neither first nor last so at least 2 images to display
			convertView = inflater.inflate(elementResId, parent, false);
			pvh.v1 = (MyImageView) convertView.findViewById(R.id.thumb1);
			pvh.v2 = (MyImageView) convertView.findViewById(R.id.thumb2);
			setBitmapForImageView(position, p[0], pvh.v1);
			setBitmapForImageView(position, p[1], pvh.v2);
			if (twoOrFourThumbs) {
				pvh.v3 = (MyImageView) convertView.findViewById(R.id.thumb3);
				pvh.v4 = (MyImageView) convertView.findViewById(R.id.thumb4);
				setBitmapForImageView(position, p[2], pvh.v3);
				setBitmapForImageView(position, p[3], pvh.v4);
			}
		} else if (position == 0) {
			// In two-thumb mode the left add-on sits in p[0] and the first page in p[1], so the
			// full layout is used only when the add-on exists.
			if (!twoOrFourThumbs) {
				if (null != p[p.length - 2]) {
					convertView = inflater.inflate(elementResId, parent, false);
					pvh.v1 = (MyImageView) convertView.findViewById(R.id.thumb1);
					pvh.v2 = (MyImageView) convertView.findViewById(R.id.thumb2);
					setBitmapForImageView(position, p[0], pvh.v1);
					setBitmapForImageView(position, p[1], pvh.v2);
				} else {
					convertView = inflater.inflate(R.layout.thumbs2_1, parent, false);
					pvh.v1 = (MyImageView) convertView.findViewById(R.id.thumb1);
					
					setBitmapForImageView(position, p[p.length -1], pvh.v1);
				}
			} else {
				// With four slots only the last two can be filled in column 0, so the two-thumb
				// layout is used even on big screens.
				if (null != p[p.length - 2]) {
					convertView = inflater.inflate(R.layout.thumbs2, parent, false);
					pvh.v1 = (MyImageView) convertView.findViewById(R.id.thumb1);
					pvh.v2 = (MyImageView) convertView.findViewById(R.id.thumb2);
					setBitmapForImageView(position, p[p.length - 2], pvh.v1);
					setBitmapForImageView(position, p[p.length - 1], pvh.v2);
				} else {
					convertView = inflater.inflate(R.layout.thumbs2_1, parent, false);
					pvh.v1 = (MyImageView) convertView.findViewById(R.id.thumb1);
					setBitmapForImageView(position, p[p.length -1], pvh.v1);
				}
			}
		}
		// Must be last page
		else if (position == nPositions - 1) {
			// The last column holds the final page in p[0] and the optional right add-on in p[1];
			// whether that add-on exists picks the one- or two-thumb layout.
			if (!twoOrFourThumbs) {
				if (null != p[1]) {
					convertView = inflater.inflate(elementResId, parent, false);
					pvh.v1 = (MyImageView) convertView.findViewById(R.id.thumb1);
					pvh.v2 = (MyImageView) convertView.findViewById(R.id.thumb2);
					setBitmapForImageView(position, p[0], pvh.v1);
					setBitmapForImageView(position, p[1], pvh.v2);
				} else {
					convertView = inflater.inflate(R.layout.thumbs2_1, parent, false);
					pvh.v1 = (MyImageView) convertView.findViewById(R.id.thumb1);
					setBitmapForImageView(position, p[0], pvh.v1);
				}
			} else {
				if (null != p[1]) {
					convertView = inflater.inflate(R.layout.thumbs2, parent, false);
					pvh.v1 = (MyImageView) convertView.findViewById(R.id.thumb1);
					pvh.v2 = (MyImageView) convertView.findViewById(R.id.thumb2);
					setBitmapForImageView(position, p[0], pvh.v1);
					setBitmapForImageView(position, p[1], pvh.v2);
				} else {
					convertView = inflater.inflate(R.layout.thumbs2_1, parent, false);
					pvh.v1 = (MyImageView) convertView.findViewById(R.id.thumb1);
					setBitmapForImageView(position, p[0], pvh.v1);
				}
			}
		}
		convertView.setTag(pvh);
		return convertView;
	}

	private void setBitmapForImageView(int p, Issue.Page pg, MyImageView vw) {
		Bitmap ret = null;
		if (null != pg) {
			String thumbUrl = pg.getPageThumbUrl();
			ret = wait;

			// Only a URL registered through setItem leads to a decode; otherwise the view keeps
			// the wait bitmap.
			if (mapUrlToFile.containsKey(thumbUrl)) {
				String local = mapUrlToFile.get(thumbUrl);
				ret = (Bitmap) sbCache.get(local);
				// On a cache miss the file is decoded and, if its size differs from the box,
				// fitted into it without distortion.
				if (null == ret) {

					ret = BitmapFactory.decodeFile(local);
					if (null == ret) {
						ret = wait;
					} else {

					int w = ret.getWidth();
					int h = ret.getHeight();
					if (w != thumbWidth || h != thumbHeight) {

						int resizeWidth = w;
						int resizeHeight = h;

						// Shrinks to the box width, then to the box height if still too tall,
						// keeping the aspect ratio; smaller images are not enlarged. E.g. a
						// 226x200 image in a 113x135 box becomes 113x100, drawn at
						// (0,17)-(113,117) on black.
						if (w > thumbWidth) {
							resizeHeight = (thumbWidth * h / w);
							resizeWidth = thumbWidth;
						}
						if (resizeHeight > thumbHeight) {
							resizeWidth = (thumbHeight * resizeWidth / resizeHeight);
							resizeHeight = thumbHeight;
						}

						// The box is the placeholder size until setThumbSize gives the first
						// thumbnail's size.
						Bitmap tmpBitmap = Bitmap
								.createBitmap(thumbWidth, thumbHeight,
										Bitmap.Config.ARGB_4444);
						tmpBitmap.eraseColor(Color.BLACK);
						Canvas canvas = new Canvas(tmpBitmap);
						canvas.drawBitmap(ret, null, new Rect(
								(thumbWidth - resizeWidth) / 2,
								(thumbHeight - resizeHeight) / 2,
								(thumbWidth + resizeWidth) / 2,
								(thumbHeight + resizeHeight) / 2), null);
						// The decoded original is recycled once drawn into the box, so only the
						// boxed copy is kept and cached.
						ret.recycle();
						ret = tmpBitmap;
					}

					// Keyed by local path, so later views of the same file skip decoding.
					sbCache.put(local, ret);
					}
				}
			}
		}

		vw.setImageBitmap(ret);
		// A null slot is set to GONE so the layout leaves no gap; the page is kept as the tag so
		// getClickedItemPage can read it.
		if (null == pg) {
			vw.setVisibility(View.GONE);
		} else {
			vw.setVisibility(View.VISIBLE);
		}
		vw.setTag(pg);
		vw.setOnSubItemClickListener(this);
	}
	
	// 记录最后点击的缩略图
	@Override
	public void onSubItemClickListener(MyImageView item) {
		// Every thumbnail registers this adapter, so the latest click from any column is the one
		// getClickedItemPage reports.
		lastClickedView = item;
	}

	/**
	 * Returns null until a thumbnail has been clicked, and otherwise the page stored as that
	 * view's tag.
	 */
	public Issue.Page getClickedItemPage() {
		Issue.Page rt = null;
		if (null != lastClickedView) {
			Issue.Page page = (Issue.Page) lastClickedView.getTag();
			Log.v("ThumbColumnAdapter", "issue.getIndexByPageId( page.getId() = "+issue.getIndexByPageId(page.getId())+"  pageNum = "+pageNum);
			rt = (Issue.Page) lastClickedView.getTag();
		}
		return rt;
	}

	/**
	 * 页面组 用于保存页面缩略图视图的页面数据
	 * 
	 */
	private static class PageArray {

		/**
		 * Slots in display order; null marks an empty slot.
		 */
		private Issue.Page[] pages;

		/**
		 * 获取该范围内的页面
		 * 
		 * @return 范围内的页面，其数量是建立该组时的参数size
		 */
		public Issue.Page[] getPages() {
			return pages;
		}

		/**
		 * 根据基点，从指定的issue中取出组范围（由size决定）内的页面
		 * 
		 * @param iss
		 *            指定的issue
		 * @param from
		 *            基点
		 */
		public void setPages(Issue iss, int from) {
			// Copies pages from index from onward but stops before the issue's last page, which
			// belongs to the final column; e.g. 11 pages, from 9, size 4 gives page 9 and then
			// three nulls.
			for (int i = from; i < pages.length + from; i++) {
				if (i < iss.getPagesSize() - 1) {
					pages[i - from] = iss.getPageAt(i);
				} else {
					pages[i - from] = null;
				}
			}
		}

		/**
		 * 
		 * 设置某个页面
		 * 
		 * @param p
		 *            待设置的页面
		 * @param index
		 *            待设置页面的Index
		 */
		public void setPageAt(Issue.Page p, int index) {
			pages[index] = p;
		}

		/**
		 * 
		 * @param size
		 *            页面组表示的页面数量
		 */
		public PageArray(int size) {
			pages = new Issue.Page[size];
		}
	}

	/**
	 * v3 and v4 are set only in four-thumb middle columns.
	 */
	private static class ThumbViewHolder {
		private MyImageView v1, v2, v3, v4;
	}


}
