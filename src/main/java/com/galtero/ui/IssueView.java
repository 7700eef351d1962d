/*
 * Draws over an Issue cover whose Issue comes from the view's tag: a name label near the bottom, a
 * centered download arrow when the issue is not downloaded, and a top-right page-curl badge with
 * the saved page number from CurrentPageHelper. In indicator mode the label becomes a progress
 * bar, a "current/total" text sits at the top right, and the badge is hidden. Paints and bitmaps
 * live in the shared IssuePaintParams, filled by whichever view's init runs first. setTextView and
 * updateIndicator redraw and, in portrait, ask the parent adapter to refresh this view.
 */
package com.galtero.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galtero.db.CurrentPageHelper;
import com.galtero.structure.Issue;
import com.galtero.ui.adapter.IssueAdapter;
import com.cydador.landscapearchitectbusiness.R;

/**
 * A class used to represent Issue elements inside the library view. The Issue to draw is taken from the view's tag.
 */
public class IssueView extends ImageView {
	private static final String LOG_TAG = "IssueView";
	public static final int PADDING = 10;
	/**
	 * Shared by every IssueView, so the paints and bitmaps are built once and not per view.
	 */
	private static IssuePaintParams paintParams = IssuePaintParams.getInstance();

	private boolean mViewIndicator = false;
	private int mCurrentPage;
	private int mTotalPages;

	private CustomRect idicatorRect = new CustomRect(new Rect());
	private CustomRect textRect = new CustomRect(new Rect());

	private IssueAdapter parentAdapter;

	public IssueView(Context context) {
		super(context);
		init();
	}

	public IssueView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IssueView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Must be set before setTextView or updateIndicator is called with portrait orientation, since
	 * both call the adapter then.
	 */
	public void setParentAdapter(IssueAdapter adapter) {
		parentAdapter = adapter;
	}

	/**
	 * Sets this View as an Indicator View showing the "current/total" download progress
	 */
	public void setIndicatorView(int startPage, int numPages) {
		// The redraw picks up the new mode; startPage and numPages feed both the bar width and the
		// progress text.
		mViewIndicator = true;
		mCurrentPage = startPage;
		mTotalPages = numPages;

		invalidate();
	}

	public boolean isIndicatorMode() {
		return mViewIndicator;
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	public int getNumPages() {
		return mTotalPages;
	}

	/**
	 * Leaves indicator mode and shows the Issue name again
	 */
	public void setTextView(int orientation) {
		mViewIndicator = false;
		invalidate();

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Passes true here when leaving indicator mode, while updateIndicator passes false.
			parentAdapter.performRefresh(this, true);
		}
	}

	public void updateIndicator(int p, int orientation) {
		mCurrentPage = p;
		invalidate();

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			parentAdapter.performRefresh(this, false);
		}
	}

	private void init() {
		// Initialize paint objects for drawing the different elements in the Issue view
		if (!paintParams.isCompleted()) {
			// Reached only while the singleton is unfilled, so later views reuse the first view's
			// resources.
			Resources resources = getResources();

			Paint textPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
			int textColor = resources.getColor(R.color.text_color);
			textPaint.setColor(textColor);
			textPaint.setAntiAlias(true);

			Paint bgPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
			int bgColor = resources.getColor(R.color.bg_pagenumber);
			bgPaint.setColor(bgColor);

			Bitmap arrow = BitmapFactory.decodeResource(resources, R.drawable.arrow);
			Bitmap curr = BitmapFactory.decodeResource(resources, R.drawable.page_curl);

			paintParams.init(textPaint, bgPaint, arrow, curr);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		System.currentTimeMillis();

		super.onDraw(canvas);
		// Without a tag, or with a negative magazine or issue id, nothing is drawn over the image.
		Issue issue = (Issue) getTag();

		// Draw name of the Issue
		if (issue != null && issue.getMagazineId() >= 0 && issue.getId() >= 0) {
			drawIssueName(canvas, issue.getName());
			if (!issue.isDownloaded()) {
				drawDownloadButtom(canvas);
			}

			// Get current page number from DB
			final CurrentPageHelper cph = CurrentPageHelper.getInstance(this.getContext());
			// Read from the database on every draw.
			final int currentPage = cph.getCurrentPage(issue.getMagazineId(), issue.getId());

			// A stored 0 shows no badge; any higher value is shown plus one, so a stored 4 appears
			// as 5.
			if (currentPage > 0 && !mViewIndicator) {
				drawCurrentPageNumber(canvas, currentPage + 1);
			}
		}
	}

	/**
	 * Draws the Issue name, or the progress indicator when in indicator mode
	 */
	private void drawIssueName(Canvas canvas, String name) {
		// Setting the center of this rect
		Rect bounds = new Rect();
		// Bounds are measured with the background paint, then centered: a 200 px wide view and an
		// 80 px wide text give x = 100 - 40 = 60. The baseline sits at 85% of the height.
		paintParams.getBgPaint().getTextBounds(name, 0, name.length(), bounds);
		int textShiftX = (getWidth() / 2) - (bounds.width() / 2);
		int textShiftY = (int) (getHeight() * 0.85);

		// Storing the text bounds into a structure
		bounds.offset(textShiftX, textShiftY);
		idicatorRect = new CustomRect(bounds);

		// Calculating rounds
		RectF rounds = new RectF();
		// Grows the text box by 3 px on each side for the rounded background.
		rounds.top = bounds.top - 3;
		rounds.bottom = bounds.bottom + 3;
		rounds.left = bounds.left - 3;
		rounds.right = bounds.right + 3;

		canvas.drawRoundRect(rounds, 3, 3, paintParams.getBgPaint());

		// Draw Issue Name
		if (!mViewIndicator) {
			canvas.drawText(name, textShiftX, textShiftY, paintParams.getTextPaint());
		} else {
			// Processing indicator view
			RectF indicator = new RectF(rounds);
			// The bar width scales with progress: a 100 px box at 30 of 120 pages fills 25 px. The
			// division is in float, so zero total pages gives a non-finite width rather than an
			// exception.
			indicator.right = indicator.left + (((rounds.right - rounds.left) * mCurrentPage) / mTotalPages);
			canvas.drawRoundRect(indicator, 3, 3, paintParams.getTextPaint());

			// Draw Load Text
			Rect loadTextBounds = new Rect();
			String loadText = mCurrentPage + "/" + mTotalPages;
			paintParams.getBgPaint().getTextBounds(loadText, 0, loadText.length(), loadTextBounds);
			// Right-aligned 6 px from the view's edge, with the baseline at 15% of the height.
			int loadTextX = getWidth() - 6 - loadTextBounds.width();
			int loadTextY = (int) (getHeight() * 0.15);

			// Storing the text bounds into a structure
			loadTextBounds.offset(loadTextX, loadTextY);
			textRect = new CustomRect(loadTextBounds);

			// Calculating rounds
			RectF loadTextRounds = new RectF();
			loadTextRounds.top = loadTextBounds.top - 3;
			loadTextRounds.bottom = loadTextBounds.bottom + 3;
			loadTextRounds.left = loadTextBounds.left - 3;
			loadTextRounds.right = loadTextBounds.right + 3;

			canvas.drawRoundRect(loadTextRounds, 3, 3, paintParams.getBgPaint());

			// Now lets draw the text
			canvas.drawText(loadText, loadTextX, loadTextY, paintParams.getTextPaint());
		}
	}

	private void drawDownloadButtom(Canvas canvas) {
		Bitmap arrow = paintParams.getArrow();
		int arrowW = arrow.getWidth();
		int arrowH = arrow.getHeight();

		// Shifting arrow
		int shiftX = (getWidth() / 2) - (arrowW / 2);
		// Centers the arrow, behind the same 3 px rounded background as the label.
		int shiftY = (getHeight() / 2) - (arrowH / 2);

		// Calculating rounds
		RectF rounds = new RectF();
		rounds.top = shiftY - 3;
		rounds.bottom = shiftY + arrowH + 3;
		rounds.left = shiftX - 3;
		rounds.right = shiftX + arrowW + 3;

		canvas.drawRoundRect(rounds, 3, 3, paintParams.getBgPaint());
		canvas.drawBitmap(arrow, shiftX, shiftY, paintParams.getTextPaint());
	}

	private void drawCurrentPageNumber(Canvas canvas, int currentPage) {
		int padding = getPaddingLeft();
		Paint paint = paintParams.getTextPaint();

		String text = String.valueOf(currentPage);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);

		// Draw image from Resource
		Bitmap curr = paintParams.getCurr();
		// Badge side is a third of the width left after the left padding is taken off both sides:
		// 210 px with padding 15 gives 60. It is rescaled on each draw and placed in the top right
		// corner.
		final int width = (getWidth() - 2 * padding) / 3;
		canvas.drawBitmap(Bitmap.createScaledBitmap(curr, width, width, true), getWidth() - width - padding, 0, paint);

		// Draw Current Page Number
		float _xText = getWidth() - bounds.width() - 10 - padding;
		// The text ends 10 px left of the padded right edge, and its baseline is 10 px below its
		// own height.
		float _yText = bounds.height() + 10;
		canvas.drawText(text, _xText, _yText, paint);
	}

	/**
	 * Snapshot of a Rect's edges; getBottom reports 30 px more than the stored bottom, while
	 * toRect returns the stored value.
	 */
	public static class CustomRect {
		private int left;
		private int top;
		private int right;
		private int bottom;

		private CustomRect(Rect rect) {
			left = rect.left;
			top = rect.top;
			right = rect.right;
			bottom = rect.bottom;
		}

		public final int getLeft() {
			return left;
		}

		public final int getTop() {
			return top;
		}

		public final int getRight() {
			return right;
		}

		public final int getBottom() {
			return bottom + 30;
		}

		public Rect toRect() {
			return new Rect(left, top, right, bottom);
		}
	}
}
