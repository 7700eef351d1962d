/*
 * Shows a zoomable, pannable strip of pages side by side, drawing pre-made bitmaps while a gesture
 * is in progress and swapping in sharper PDF renders once the gesture ends. One Matrix is shared
 * by the bitmap layer, the links scaler and the optional zoom layer. Touch handling edits that
 * matrix, alignImageAndLinkMatrix clamps it to the drawable, and startPDFRendering snapshots it
 * for a background thread. Results are posted back to the UI thread, and only the newest render is
 * applied. setSrc must run after construction to supply pages and links; until the first render
 * result is applied, touches are passed to the superclass.
 */
package com.galtero.ui.layer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.galtero.LargePDFActivity;
import com.galtero.downloader.IssueCache;
import com.galtero.helper.DisplayHelper;
import com.galtero.pdf.LandscapeBitmapDrawable;
import com.galtero.pdf.PDF;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.ui.action.Action;
import com.galtero.ui.action.GotoPageAction;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PDFViewLayout extends PageViewLayout  implements  ILayerScalerListener  {

	private LayerViewZoom  lvz;

	/**
	 * Gesture modes: DRAG begins on the first finger down, ZOOM on a second finger far enough
	 * away, and NONE after a secondary finger lifts.
	 */
	public static final int NONE=0;
	public static final int DRAG=1;
	public static final int ZOOM=2;	
	private int mode=NONE;
	/**
	 * x0/y0 hold the first-finger down position and x1/y1 the latest event position; distance()
	 * compares them to tell a tap from a drag.
	 */
	private float x0, y0, x1, y1;
	private Handler mZoomHandler;	 
	protected ImageView bitmapLayer,  pdfLayer;
	private final String TAG = getClass().getSimpleName();
	/**
	 * matrix is the live view transform; savedMatrix is its copy at gesture start, so each move
	 * rebuilds from it instead of piling up deltas; inverted maps screen space back to drawable
	 * space.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private Matrix inverted = new Matrix();
	private PointF startPoint = new PointF();
	private PointF zoomCenterPoint  = new PointF();
	protected ZoomControls zoom;
	private RectF screenRect = new RectF();
	private RectF srcRect = new RectF();
	private float oldDistation;
	private boolean noIntersection;

	private boolean pinchZoomUsed;
	private float lastPinchZoomscale;
	/**
	 * Discrete zoom steps used by the zoom buttons; pinch zoom is clamped to the range from the
	 * first to the last entry, 1.0 to 4.0.
	 */
	private static float[] SCALES = { 1.0f, 1.5f, 2.f, 2.5f, 3.f, 3.5f, 4.0f };
	private boolean mZoomActive; //Current state of the zoom ( hidden, active ) 
	/**
	 * Parallel arrays indexed by PDF page: the source document, its render scale, and its
	 * rectangle in the shared drawable coordinate space.
	 */
	private PDF[] pdfSource;
	private float[] pdfScales;
	private RectF[] pdfRect;
	private Bitmap pdfCache;
	private PDF.Size pdfSize;

	private RectF intersect = new RectF();
	private RectF intersectOnCacheF = new RectF();
	private Rect intersectOnCache = new Rect();


	public PDFViewLayout(Context context) {
		super(context);
		zoom = new ZoomControls(context);
		bitmapLayer = new ImageView(context);
		pdfLayer = new ImageView(context);
		init();
	}

	public PDFViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		zoom = new ZoomControls(context, attrs);
		bitmapLayer = new ImageView(context, attrs);
		pdfLayer = new ImageView(context, attrs);
		init();
	}

	public PDFViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		zoom = new ZoomControls(context, attrs);
		bitmapLayer = new ImageView(context, attrs, defStyle);
		pdfLayer= new ImageView(context, attrs, defStyle);
		init();
	}

	/**
	 * Stops the zoom-button hide timer; the Timer owns a background thread that otherwise stays
	 * alive.
	 */
	public void recycle() {
		if (mZoomHideTimer != null) {
			mZoomHideTimer.cancel();
		}
	}

	/**
	 * Builds the layer stack and reads the display size; the context must be an Activity because
	 * DisplayHelper is initialised with it.
	 */
	private void init() {
		mZoomHandler = new Handler();
		zoomCenterPoint = new PointF();
		lvz = LayerViewFactory.getLayer(getContext());

		DisplayHelper dh = DisplayHelper.getInstance();
		dh.init((Activity)getContext());
		int w = dh.getDisplayWidth();
		int h = dh.getDisplayHeight();
		int statusBarHeigth = dh.getStatusBarHeight();

		Rect displ = new Rect(0,0,0,0);
		this.getWindowVisibleDisplayFrame(displ);

		int visibleW = displ.left - displ.right;
		int visibleH = displ.top - displ.bottom;
		center_X = visibleW;
		center_Y =visibleH + statusBarHeigth;

		// The shorter display side is passed to the zoom layer as its narrow dimension, whichever
		// orientation is active.
		if (w < h) {
			isPortrait = true;

			if(lvz != null) 
				lvz.setNarrowScreenDimension(w);

			jpegInPdfSizeLimit = 2000;
		} else {
			isPortrait = false;
			if(lvz != null) 
				lvz.setNarrowScreenDimension(h);
			jpegInPdfSizeLimit = 2000;
		}

		ViewGroup.MarginLayoutParams p = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
		zoom.setLayoutParams(p);

		zoom.setVisibility(INVISIBLE);
		zoom.setOnZoomInClickListener(zoomInListener);
		zoom.setOnZoomOutClickListener(zoomOutListener);
		mZoomActive = false;
		bitmapLayer.setScaleType(ImageView.ScaleType.MATRIX);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		bitmapLayer.setLayoutParams(lp);

		pdfLayer.setScaleType(ImageView.ScaleType.MATRIX);
		pdfLayer.setImageMatrix(new Matrix());
		getLinksLayer().setScaler(new Scaler(0,0));
		getImageLayer().setScaler(new Scaler(0,0));
		getImageLayer().setEnabled(false);
		getImageLayer().setVisibility(GONE);



		bitmapLayer.setTag("bitmapLayer");
		pdfLayer.setTag("pdfLayer");
		zoom.setTag("zoom");

		// Index 1 for the first insert requires the superclass to have added at least one child
		// already; the resulting order is bitmap, PDF, zoom layer, then the zoom controls on top.
		addView(bitmapLayer, 1);
		addView(pdfLayer, 2);
		if(lvz != null)	{

			addView(lvz, 3);	
			lvz.setFocusableInTouchMode (true);
			lvz.bringToFront();
		}
		addView(zoom);
	}


	private LargePDFActivity parentActivity;
	private boolean isPortrait;
	private int largePageWidth;
	private int largePageHeigt;
	private int doublePage;
	private int jpegInPdfSizeLimit;


	private int center_X;

	private int center_Y;

	public void setParentActivity(LargePDFActivity activity) {
		this.parentActivity = activity;
	}

	/**
	 * Installs the page bitmaps, the PDFs and each page's links; bitmapSource must hold at least
	 * one bitmap, and pdfSource, when present, needs an entry per link list.
	 */
	public void setSrc(Bitmap[] bitmapSource, PDF[] pdfSource, List<List<Link>> pageLinks, int linkWidth, int linkHeight) {
		Log.v(LOG_TAG, " largePageWidth = " + largePageWidth + "   linkWidth = " + linkWidth + "  linkHeight = " + linkHeight);
		
		boolean scalingNeeded = false;
		// When the link width is narrower than the first bitmap, the pages are shown scaled; in
		// portrait this hides the bitmap layer and triggers one zoom-in step at the end.
		if(linkWidth < bitmapSource[0].getWidth()) 
			scalingNeeded = true;
		this.pdfSource = pdfSource;

		// largePageWidth starts at zero and grows by linkWidth on every call; initPDFRendering
		// uses it as the width of each PDF page.
		largePageWidth += linkWidth;
		largePageHeigt = linkHeight;
		doublePage = 0;
		if(scalingNeeded && isPortrait)
			this.bitmapLayer.setVisibility(View.GONE);
		this.bitmapLayer.setImageDrawable(new LandscapeBitmapDrawable(bitmapSource, linkWidth, linkHeight) );

		LinksLayerViewgroup ll = getLinksLayer();
		float leftShift = 0;
		Context cc = getContext();
		IssueCache isc = IssueCache.getInstance();
		PDF.Size pdfSz = new PDF.Size();		
		ll.setBounds(linkWidth, linkHeight);
		ll.getScaler().init(0,0,ll.getScaler().getiWidth(),ll.getScaler().getiHeight());
		// Page i contributes its links, shifted right by i * linkWidth so that they line up with
		// the side-by-side pages; doublePage counts the PDF pages seen so far.
		for (int i=0; i < pageLinks.size(); i++) {
			if (pdfSource != null) {
				pdfSource[i].getPageSize(0, pdfSz);
				doublePage++;
			} else {
				pdfSz.width = linkWidth;
				pdfSz.height = linkHeight;
			}
			List<Link> currentList = pageLinks.get(i);
			if (currentList != null && currentList.size() > 0) {
				for (int j=0; j < currentList.size(); j++) {
					Link link = currentList.get(j);
					RectF linkRect = new RectF(link.getX1(), link.getY1(), link.getX2(), link.getY2());
					
					//a link without size covers the whole page
					if ( ( Math.abs(linkRect.right) <  Float.MIN_VALUE  )
							&&  (  Math.abs(linkRect.bottom) <  Float.MIN_VALUE  ) )  {
							linkRect.right = linkWidth;
							linkRect.bottom =  linkHeight;
					} 
					Action action;
					// Type 4 links are treated as PageLink and jump to a page; their magazine id
					// is taken from the cached issue, so that issue must be in IssueCache.
					if (link.getType() == 4) {
						GotoPageAction newAction = new GotoPageAction(cc,link);
						int pageNumber = ((PageLink)link).getPageNumber();
						int issueId = link.getIssueId();
						int magazineId = isc.get(issueId).getMagazineId();
						newAction.setPageNumber(pageNumber);
						newAction.setActionParentIds(magazineId,issueId);
						action = newAction;
					} else {
						action = link.getDefaultAction(cc);
					}
					
					if(lvz != null) {
						lvz.setDoubleView(doublePage, isPortrait,largePageWidth);
						lvz.addView(link);
					}
					
						// For example, with linkWidth 800 a link at x 100 on the second page ends
						// up at x 900 in the shared space.
						linkRect.offset( leftShift, 0);
						
					LinkActivator linkActivator = new LinkActivator(action, link, linkRect);
					ll.addLink(linkActivator);
				}
			}
			leftShift += linkWidth;
		}
		initPDFRendering();
		// The zoom-in listener runs directly, so the scaled portrait view opens at the next step
		// above the current scale.
		if(scalingNeeded && isPortrait) {
			zoomInListener.onClick(zoom);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Pins the zoom controls to the bottom-right corner, using their measured size.
		zoom.layout(r - zoom.getMeasuredWidth(), b - zoom.getMeasuredHeight(), r, b);
	}

	private PointF absoluteTLCorner = new PointF(0, 0);

	/**
	 * Clamps the matrix translation into a top-left corner for the zoom layer without changing the
	 * matrix itself; x stays in [-xMax, 0] and y in [-yMax, 0].
	 */
	private void countCoordinatesDrag() {
		float x,y;
		float[] values = new float[9];
		matrix.getValues(values);
		x = values[2];
		float scale= values[0];
		// check x offset
		int xMax = (int) ((largePageWidth * scale) + (doublePage-1)*(largePageWidth * scale) + center_X);
		if (x < -xMax){
			x = -xMax;
		}
		if (x > 0){
			x = 0;
		}
		int yMax = (int) ((largePageHeigt * scale) + center_Y);
		y = values[5];
		if (y < -yMax){
			y = -yMax;	
		}
		if (y > 0){
			y = 0;
		}
		absoluteTLCorner.set(x, y);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {

		LinksLayerViewgroup ll = getLinksLayer();
		x1 = event.getX();
		y1 = event.getY();

		
		// Touches stay blocked while a render is pending, and on first display until a render
		// result or the fallback is applied.
		if (isMotionEventsBlocked) {
			super.onTouchEvent(event);
			return false;
		}
		float newDist;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// Each new gesture shows the bitmap layer, since the PDF render matches only the old
		// transform.
		case MotionEvent.ACTION_DOWN:
			//Obtain the new matrix state
			savedMatrix.set(matrix);
			Log.d(TAG, "Before view bitmap layout");
			dumpChildren();
			bitmapLayer.setVisibility(VISIBLE);
			pdfLayer.setVisibility(GONE);
			startPoint.set(event.getX(), event.getY());
			Log.d(TAG, "mode=DRAG");
			mode = DRAG;
			x0 = x1; 
			y0 = y1;
			Log.d(TAG, "ACTION_DOWN");
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			Log.d(TAG, "mode=NONE");
			Log.d(TAG, "ACTION_POINTER_UP");
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDistation = spacing(event);
			Log.d(TAG, "oldDist=" + oldDistation);
			// Spacing at or below 10 px is ignored, which keeps the ratio newDist / oldDistation
			// from dividing by a near-zero distance.
			if (oldDistation > 10f) {
				//Obtain the new matrix state
				savedMatrix.set(matrix);
				zoomCenter(zoomCenterPoint, event);
				mode = ZOOM;
				Log.d(TAG, "mode=ZOOM");
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) { 			// pan					
				float dx = event.getX() - startPoint.x; // create the transformation in the matrix of points
				float dy = event.getY() - startPoint.y;	
				//Get the new matrix state
				matrix.set(savedMatrix);
				//next line shift the pdf pane, 
				matrix.postTranslate(dx, dy);
				countCoordinatesDrag();
				if(lvz != null) {
					lvz.setNewCoords(absoluteTLCorner);
				}					

			}
			else if (mode == ZOOM) {
				newDist = spacing(event);
				Log.d(TAG, "newDist=" + newDist);
				if (newDist > 10f) {
					// scaling, just zoom, no translate
					//Get the new matrix state
					matrix.set(savedMatrix);
					// The ratio is clamped so the final scale stays within 1 to 4; for example,
					// saved scale 2 and ratio 3 give 6, so the ratio becomes 4 / 2 = 2.
					lastPinchZoomscale = newDist / oldDistation;	
					matrix.getValues(matrixValues);
					float nextScale = matrixValues[0] * lastPinchZoomscale; 
					if (nextScale > 4.0f)
						lastPinchZoomscale = 4.0f/matrixValues[0];
					else if (nextScale < 1.0f)
						lastPinchZoomscale =1.0f/matrixValues[0];
					pinchZoomUsed = true;
					matrix.postScale(lastPinchZoomscale, lastPinchZoomscale, zoomCenterPoint.x, zoomCenterPoint.y);
					countCoordinatesDrag();
					if(lvz != null) {
						lvz.setScale(matrix);
						lvz.setNewCoords(absoluteTLCorner);
					}					
				}
			}
			Log.d(TAG, "ACTION_MOVE");
			break;
		case MotionEvent.ACTION_UP:
			if (mode == DRAG) { 	
				// A tap moves less than 20 px; it shows the zoom buttons only if they are hidden
				// and no link took the hit.
				if (distance() < 20f) {
					if (mZoomActive == false && !ll.hit((int) event.getX(), (int) event.getY()) ) {
						activateZoomButtons();
					}
				}
				// A real pan needs a new render; a tap or a move of exactly 20 px brings back the
				// existing PDF render, unless no page was visible.
				if (distance() > 20f) {
					startPDFRendering();
				}
				else {
					if ((pdfSource != null) && (!noIntersection) ) {
						this.bitmapLayer.setVisibility(GONE);
						this.pdfLayer.setVisibility(VISIBLE);
					}
				}
			} else if (mode == NONE) {
				// Reached when the last finger lifts after a pinch, because ACTION_POINTER_UP had
				// already set the mode to NONE.
				startPDFRendering();
			}
			Log.d(TAG, "ACTION_UP");
			// ACTION_UP returns here; when it renders, startPDFRendering aligns the matrix itself.
			return true;
		default:
			break;
		}
		alignImageAndLinkMatrix();
		return true;

	}

	private float[] matrixValues = new float[9];
	/**
	 * Keeps the drawable covering the view by undoing moves that expose area past its edges, then
	 * passes the visible drawable rectangle to the links scaler.
	 */
	private void alignImageAndLinkMatrix() {
		LinksLayerViewgroup ll = getLinksLayer();
		Scaler linkScaler = ll.getScaler();
		matrix.getValues(matrixValues);
		matrix.invert(inverted);
		screenRect.set(0, 0, getWidth(), getHeight());
		inverted.mapRect(srcRect, screenRect);

		// The scale from the last pinch is reversed only when the result lies outside the SCALES
		// range.
		if (pinchZoomUsed) {		
			pinchZoomUsed = false;
			if ( ( matrixValues[0] < SCALES[0] ) || (matrixValues[0] > SCALES[SCALES.length-1]) ) {
				matrix.postScale(1.0f/lastPinchZoomscale, 1.0f/lastPinchZoomscale,  -zoomCenterPoint.x, -zoomCenterPoint.y);
			} 
		}
		matrix.getValues(matrixValues);
		matrix.invert(inverted);
		inverted.mapRect(srcRect, screenRect);
		LandscapeBitmapDrawable d = (LandscapeBitmapDrawable) bitmapLayer.getDrawable();
		if (d != null) {
			// The inverse mapping is redone before each check, because each translate changes the
			// matrix. If the view shows past the bottom, the drawable bottom is moved to the view
			// bottom; for example, height 1000, ty -500, scale 2 and drawable height 700 move it
			// down 100.
			if (srcRect.bottom > d.getScaledHeight()) {
				float dbgDw = getHeight() - matrixValues[5] - matrixValues[0]* d.getScaledHeight(); 
				matrix.postTranslate(0, dbgDw);
			}

			matrix.getValues(matrixValues);
			matrix.invert(inverted);
			inverted.mapRect(srcRect, screenRect);
			// The top check runs after the bottom one, so content shorter than the view sticks to
			// the top.
			if (srcRect.top < 0) {
				matrix.postTranslate(0, -matrixValues[5]);	
			}

			matrix.getValues(matrixValues);
			matrix.invert(inverted);
			inverted.mapRect(srcRect, screenRect);
			// The horizontal checks follow the same pattern; the left check runs last, so narrow
			// content sticks to the left edge.
			if (srcRect.right > d.getScaledWidth()) {
				float dbgDw = getWidth() - matrixValues[2] - matrixValues[0] * d.getScaledWidth(); 
				matrix.postTranslate(dbgDw, 0);	
			}
			matrix.getValues(matrixValues);
			matrix.invert(inverted);
			inverted.mapRect(srcRect, screenRect);
			if (srcRect.left < 0) {
				matrix.postTranslate(- matrixValues[2], 0);	
			}

			bitmapLayer.setImageMatrix(matrix);
			matrix.invert(inverted);
			inverted.mapRect(srcRect, screenRect);

			// The scaler receives the final visible drawable rectangle; with no drawable, neither
			// the matrix nor the scaler changes.
			linkScaler.init(srcRect);
		}
	}

	private Timer mZoomHideTimer = null;
	private TimerTask mZoomHideTimerTask = null;

	/**
	 * Places every PDF's first page side by side at width largePageWidth; without PDFs only the
	 * bitmap layer is used.
	 */
	private void initPDFRendering() {

		if (pdfSource != null) {
			pdfScales = new float[pdfSource.length];
			pdfSize = new PDF.Size();
			pdfRect = new RectF[pdfSource.length];
			float left = 0f;
			for (int i=0; i < pdfSource.length; i++) {
				PDF pdfDoc = pdfSource[i];
				pdfDoc.getPageSize(0, pdfSize);
				// For example, largePageWidth 800 and a PDF 400 wide and 600 tall give scale 2,
				// rectangle (0,0,800,1200), and the next rectangle starts at 800.
				pdfScales[i] = (float) largePageWidth / pdfSize.width;
				pdfRect[i] = new RectF(left, 0f, left + largePageWidth, pdfSize.height * pdfScales[i]);
				left += largePageWidth;
			}
			startPDFRendering();
		} else {
			pdfLayer.setVisibility(View.GONE);			
			bitmapLayer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The layer swap, bringing the zoom layer to the front and unblocking touches all have to
	 * happen on the UI thread, so they are posted there.
	 */
	private void setRenderResult() {
		if (pdfCache!=null) 
			post(new Runnable() {
				public void run() {
					pdfLayer.setImageBitmap(pdfCache);
					if (!noIntersection) {
						bitmapLayer.setVisibility(View.GONE);
						pdfLayer.setVisibility(View.VISIBLE);
					}	
					if(lvz != null) {
						bringChildToFront(lvz);
					}					
					isMotionEventsBlocked = false;
				}
			});
	}

	/**
	 * Written on the UI thread and read in touch handling; it starts true, so touches pass to the
	 * superclass until the first render finishes.
	 */
	private volatile boolean isMotionEventsBlocked = true;

	/**
	 * Incremented for each render request; a finished render is applied only if no newer request
	 * has started since.
	 */
	private int renderGeneration;

	/**
	 * Renders the visible part of each PDF page into a bitmap the size of the view on a new
	 * thread; the view must have a positive size for Bitmap.createBitmap.
	 */
	private void startPDFRendering() {

		alignImageAndLinkMatrix();
		Log.d(TAG, "Before return to PDF layout");
		dumpChildren();
		if (pdfSource != null) {
			isMotionEventsBlocked = true;
			// Copies are taken so the thread sees a fixed transform and fixed arrays even if
			// gestures continue meanwhile.
			final Matrix renderMatrix = new Matrix(matrix);
			final PDF[] renderSource = pdfSource;
			final RectF[] renderRect = pdfRect;
			final float[] renderScales = pdfScales;
			final int renderWidth = getWidth();
			final int renderHeight = getHeight();
			final boolean clearToBlack = pdfCache != null;
			final int generation = ++renderGeneration;

			new Thread(new Runnable() {
				public void run() {
					float[] values = new float[9];
					Matrix inv = new Matrix();
					RectF src = new RectF();
					RectF screen = new RectF(0, 0, renderWidth, renderHeight);
					RectF inter = new RectF();
					RectF interOnCacheF = new RectF();
					Rect interOnCache = new Rect();
					PDF.Size size = new PDF.Size();
					renderMatrix.getValues(values);
					renderMatrix.invert(inv);
					inv.mapRect(src, screen);
					// Each render draws into a new bitmap at the current view size; renders after
					// the first are cleared to black.
					final Bitmap cache = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888);
					if (clearToBlack) {
						cache.eraseColor(Color.BLACK);
					}
					Canvas c = new Canvas(cache);
					boolean anyVisible = false;
					for (int i=0; i < renderRect.length; i++) {
						// Only pages whose rectangle meets the visible drawable area are rendered.
						if (inter.setIntersect(src, renderRect[i])) {
							anyVisible = true;
							// The overlap is mapped to screen pixels and rounded outward; its
							// width and height become the size of the rendered tile.
							renderMatrix.mapRect(interOnCacheF, inter);
							interOnCacheF.roundOut(interOnCache);
							size.width = interOnCache.width();
							size.height = interOnCache.height();
							// Zoom is passed in thousandths: a view scale of 2 times a page scale
							// of 2 gives 4000.
							int pdfSc = (int)(values[0]*renderScales[i]*1000 + 0.5f);
							// The page offset of the overlap is in view-scaled pixels; an overlap
							// starting 100 units into the page at scale 2 gives 200.
							int pdfLeft = (int) (((inter.left - renderRect[i].left)*values[0]) + 0.5f);
							int pdfTop = (int) (((inter.top - renderRect[i].top)*values[0]) + 0.5f);
							int[] rendered = renderSource[i].renderPage(0, pdfSc, pdfLeft, pdfTop, 0, size,jpegInPdfSizeLimit);
							// A failed page render drops PDF use for good: pdfSource is cleared,
							// the bitmap layer stays shown, touches are unblocked and no result is
							// posted.
							if (rendered == null) {
								post(new Runnable() {
									public void run() {
										pdfSource = null;
										pdfCache = null;
										pdfLayer.setVisibility(View.GONE);			
										bitmapLayer.setVisibility(View.VISIBLE);
										if(lvz != null) {
											bringChildToFront(lvz);
										}					
										isMotionEventsBlocked = false;
									}
								});
								return;
							}
							c.drawBitmap(rendered, 0, size.width, interOnCache.left, interOnCache.top,  size.width, size.height, true, null);
						} else {
							// A page outside the visible area has nothing to draw and is skipped.
							continue;
						}
					}
					final boolean noneVisible = !anyVisible;
					post(new Runnable() {
						public void run() {
							// A stale render is discarded, so a slow old thread never replaces a
							// newer result.
							if (generation != renderGeneration) {
								return;
							}
							noIntersection = noneVisible;
							pdfCache = cache;
							setRenderResult();
						}
					});

				}
			}).start();
		}

	}

	/**
	 * Midpoint of the first two pointers, used as the pivot for pinch scaling.
	 */
	private void zoomCenter(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2f, y / 2f);
	}

	/**
	 * Straight-line distance from the down point to the latest point.
	 */
	private float distance() {
		float x = x1 - x0;
		float y = y1 - y0;
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Distance between the first two pointers.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Shows the zoom controls and hides them 3000 ms after the latest tap.
	 */
	private void activateZoomButtons() {
		zoom.bringToFront();
		zoom.setVisibility(VISIBLE);

		// Each tap replaces any pending hide timer, so only the newest one fires.
		if (mZoomHideTimer!=null) {
			mZoomHideTimer.cancel();
			mZoomHideTimerTask.cancel();
		}

		mZoomHideTimer= new Timer();
		mZoomHideTimerTask = new TimerTask() {
			public void run() {
				mZoomHandler.post(new Runnable() {
					public void run() {
						mZoomActive = false;
						zoom.setVisibility(INVISIBLE);
					}
				});
			}
		};	

		// The hide runs through mZoomHandler because TimerTask runs on a background thread and
		// views may be touched only on the UI thread.
		mZoomHideTimer.schedule(mZoomHideTimerTask,3000);
		mZoomActive = true;
		invalidate();

	}

	private int counter;

	/**
	 * Steps up to the next SCALES entry above the current scale, pivoting on the view centre.
	 */
	private OnClickListener zoomInListener = new OnClickListener() {	      
		public void onClick(View arg0) {
			Log.v(LOG_TAG," ####################################  arg0 = " + arg0);
			int newIndex = -1;
			matrix.getValues(matrixValues);	


			// For example, scale 1.7 picks 2.0, so the factor is 2.0 / 1.7; at 4.0 or more no
			// entry is larger and nothing is scaled.
			for (int i = 0; i < SCALES.length; i++) {	
				if (matrixValues[0] < SCALES[i]) {
					newIndex = i;			
					break;
				} 
			}
			countCoordinatesDrag();
			if(lvz != null ) {
				lvz.setScale(matrix);
				lvz.setNewCoords(absoluteTLCorner);
			}					
			if (newIndex >= 0) {
				float newScale = SCALES[newIndex] / matrixValues[0];
				matrix.postScale(newScale, newScale, getWidth() / 2,
						getHeight() / 2);
				alignImageAndLinkMatrix();
				bitmapLayer.setImageMatrix(matrix);
				startPDFRendering();
			}
			countCoordinatesDrag();
			if(lvz != null ) {
				lvz.setScale(matrix);
				lvz.setNewCoords(absoluteTLCorner);
			}					
		}
	};

	private OnClickListener zoomOutListener = new OnClickListener() {
		public void onClick(View arg0) {
			int newIndex = -1;
			matrix.getValues(matrixValues);
			// Searching from the top finds the largest entry below the current scale; 2.0 steps to
			// 1.5, and at 1.0 nothing changes.
			for (int i = SCALES.length - 1; i >= 0; i--) {	
				if (matrixValues[0] > SCALES[i]) {
					newIndex = i;
					break;
				} 
			}
			if (newIndex >= 0) {
				float newScale = SCALES[newIndex] / matrixValues[0];
				matrix.postScale(newScale, newScale, getWidth() / 2,
						getHeight() / 2);
				alignImageAndLinkMatrix();
				bitmapLayer.setImageMatrix(matrix);
				startPDFRendering();
			}
			countCoordinatesDrag();
			if(lvz != null ) {
				lvz.setScale(matrix);
				lvz.setNewCoords(absoluteTLCorner);
			}			
		}
	};


	// INNER LINKS SUPPORT METHODS // and props

	@Override
	public void changeScaler(Scaler scaler) {
		// The links layer and the image layer share the same scaler, so links stay aligned with
		// the image.
		getLinksLayer().setScaler(scaler);
		getImageLayer().setScaler(scaler);	
	}

	private MotionEvent firstEvent;

	private boolean allowInterception = true;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Takes over a gesture from the children on a second finger down or on the fifth move
		// event, by replaying the stored down event so the drag starts from the original point.
		boolean ret = false;
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		// A copy of the down event is kept because the original event object is recycled after
		// dispatch.
		if(action == MotionEvent.ACTION_DOWN) {
			firstEvent = MotionEvent.obtain(ev);
			counter = 0;
		}
		if ((action == MotionEvent.ACTION_POINTER_DOWN ) && (allowInterception) ){
			ret = onTouchEvent(firstEvent);
		} else {
			if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
				counter++;
				// The counter restarts on each down, so short finger jitter on a link still
				// reaches the child as a tap.
				if ((counter > 4) && (allowInterception)) {
					ret = onTouchEvent(firstEvent);
					return ret;
				}
			}
		}
		return ret;
	}


	/**
	 * Writes the tags set in init to the debug log, listing children in drawing order.
	 */
	private void dumpChildren() {
		final int childCount = getChildCount();
		Log.d(TAG, "View children");
		for (int i = 0; i < childCount; i++) {		
			View v = getChildAt(i);	
			String tag = (String) v.getTag();
			if (tag!=null) {
				Log.d(TAG, TAG +"["+i+"]==" + tag);
			}
		}

	}

	/**
	 * Lets a child turn off interception, for example while it is handling a click itself.
	 */
	public void setChildClickResult(boolean allowInterception) {
		this.allowInterception = allowInterception;
	}
}
