/*
 * Shows one page, or two facing pages side by side, of a Timone as a zoomable, pannable view. The
 * constructor looks up the page or pages from realPosition, registers a receiver for
 * render-completed broadcasts of those page numbers, and starts a FlipperThreadBitmap through
 * checkImageBitmap. onLayout records the surface bounds and resizeImages fits the loaded bitmaps
 * into them, setting loadingCompleted, which gates all page drawing in onDraw. onDraw scales and
 * translates the canvas, draws the pages, any higher-detail patches and the bookmark and
 * enrichment overlays, then stores which part of each page is visible. A gesture that ends after
 * scaling or scrolling triggers a FlipperRenderPatch, and destroy interrupts the worker threads.
 */
package it.taldalor.flipper.pager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

import it.db.models.Bookmark;
import it.valvatec.rest.model.arricchimenti.Enrichment;
import it.valvatec.rest.model.timone.Page;
import it.valvatec.rest.model.timone.Timone;
import it.taldalor.flipper.FlipperBookmark;
import it.taldalor.flipper.download.ProgressDownload;
import it.taldalor.flipper.enrichments.ELink;
import it.taldalor.flipper.enrichments.gallery.EGallery;
import it.taldalor.models.geometry.Geometry;
import it.taldalor.utility.DSLog;

import java.util.LinkedList;
import java.util.List;

/**
 * Vista Singola della pagina
 */
public class FlipperSurface extends RelativeLayout {

	protected static final boolean DEBUG = false;
	/**
	 * MIN_ZOOM is the scale a new surface starts at and the one resetSurface returns to.
	 */
	public static final float MAX_ZOOM = 10.0f;
	public static final float MIN_ZOOM = 1.0f;

	private static final String TAG = "FlipperSurface";

	/**
	 * The paints are shared by every instance and created once in the static block; bitmap_paint
	 * filters bitmaps so scaled pages are smoothed.
	 */
	private static Paint bitmap_paint;
	private static Paint debug_points;
	private static Paint debug_patch;

	private Timone timone;
	/**
	 * page_bitmap1 holds the only page or the left page of a spread; page_bitmap2 is the right
	 * page and is not drawn on a single-page surface.
	 */
	private Bitmap page_bitmap1;
	private Bitmap page_bitmap2;

	/**
	 * page_rect_total is the box, in view coordinates, that the whole page or spread is fitted
	 * into, and the pivot for zooming in onDraw; it stays null until resizeImages has the bitmaps
	 * it needs.
	 */
	private Rect page_rect_total;
	private Rect page_rect1;
	private Rect page_rect2;

	/**
	 * Patch bitmaps are drawn over the page bitmaps inside the patch rects, and only when both
	 * bitmap and rect are non-null; resetSurface clears them.
	 */
	private Bitmap patch_bitmap1;
	private Bitmap patch_bitmap2;

	private Rect patch_rect1;
	private Rect patch_rect2;

	// Rettangolo limite per il disegno dell'immagine
	private Rect surface_rect;
	// Canvas Clip Bounds
	private Rect canvas_clipbounds = new Rect();

	// Area della Prima pagina visibile a schermo
	private Rect visible_rect1 = new Rect();
	// Area della Seconda pagina visibile a schermo
	private Rect visible_rect2 = new Rect();

	// Traslazione X
	private float offSetX = 0;
	// Traslazione Y
	private float offSetY = 0;
	// Scala
	private float scale = MIN_ZOOM;

	private Page page1;
	private Page page2;
	/**
	 * position is the adapter item index and realPosition the index of the first page shown; in a
	 * spread the second page is realPosition + 1.
	 */
	private int position;
	private int realPosition;
	private boolean singlePage;
	/**
	 * While animate is true, onTouchEvent returns false and feeds no events to the gesture
	 * detectors.
	 */
	private boolean animate;
	private ScaleGestureDetector detector;
	private GestureDetector doubleTapDetector;
	private FlipperSurfaceListener flipperGestureListener;
	private FlipperThreadBitmap flipperThreadBitmap;
	private FlipperThreadPatch flipperThreadPatch;
	/**
	 * Set by resizeImages once the page rects exist, and cleared by onDraw when page_bitmap1 is
	 * missing or recycled.
	 */
	private boolean loadingCompleted;
	private LinkedList<Geometry> geometries1 = null;
	private LinkedList<Geometry> geometries2 = null;
	private List<Enrichment> enrichmentsPage1;
	private List<Enrichment> enrichmentsPage2;
	private boolean hasBookmark;

	/**
	 * Receives the render-completed broadcasts for this surface's pages; post defers the reload
	 * check to the view's message queue.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			DSLog.e(TAG, "Received SEND BOARDCAST Page: " + intent.getStringExtra("page"));

			post(new Runnable() {
				@Override
				public void run() {
					checkImageBitmap();
				}
			});
			
		}
	};

	/**
	 * Enrichments are requested with one more than the page index, so realPosition 5 asks for 6,
	 * and for 7 too in a spread.
	 */
	public FlipperSurface(Context context, Timone timone, int position, int realPosition, boolean singlePage) {
		super(context);
		flipperGestureListener = new FlipperSurfaceListener(this);
		detector = new ScaleGestureDetector(context, flipperGestureListener);
		doubleTapDetector = new GestureDetector(context, flipperGestureListener);
		// With quick scale off, a double tap followed by a drag does not zoom, so double taps
		// reach only doubleTapDetector.
		detector.setQuickScaleEnabled(false);
		this.timone = timone;
		this.realPosition = realPosition;
		this.singlePage = singlePage;
		this.position = position;
		
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		page1 = timone.getPage(this.realPosition);

		if (!isSinglePage()) {
			page2 = timone.getPage((this.realPosition + 1));
		}

		IntentFilter filter = new IntentFilter();
		// The action name ends with "_" and the page number, so this receiver fires only for the
		// pages this surface shows.
		filter.addAction(ProgressDownload.ACTION_RENDER_COMPLETED+"_"+page1.getPage());
		if (!isSinglePage())
			filter.addAction(ProgressDownload.ACTION_RENDER_COMPLETED+"_"+page2.getPage());
		// Registered here and unregistered in onDetachedFromWindow, so the receiver lives as long
		// as the view stays attached.
		context.registerReceiver(broadcastReceiver, filter);

		setBackgroundColor(Color.TRANSPARENT);	
		checkImageBitmap();

		enrichmentsPage1 = timone.getPageEnrichments(this.realPosition + 1);
		if (!isSinglePage())
			enrichmentsPage2 = timone.getPageEnrichments((this.realPosition + 2));
	}

	/**
	 * Returns to the unzoomed, centred state and drops the patches, which were rendered for the
	 * old zoom; postInvalidate allows calling this from any thread.
	 */
	public void resetSurface() {
		offSetX = 0;
		offSetY = 0;
		scale = MIN_ZOOM;
		if (patch_bitmap1 != null) {
			patch_bitmap1.recycle();
			patch_bitmap1 = null;
		}

		if (patch_bitmap2 != null) {
			patch_bitmap2.recycle();
			patch_bitmap2 = null;
		}

		patch_rect1 = null;
		patch_rect2 = null;
		this.postInvalidate();
	}

	public boolean isSinglePage() {
		return singlePage;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isAnimate()) {
			detector.onTouchEvent(ev);
			doubleTapDetector.onTouchEvent(ev);

			// Only on ACTION_UP after a scale or scroll are the flags cleared and a patch
			// requested for the new view; a plain tap requests none.
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				boolean renderPatchEvent = false;
				if (flipperGestureListener.isScaling() || flipperGestureListener.isScrolling()) {
					renderPatchEvent = true;
				}
				if (renderPatchEvent) {
					flipperGestureListener.setScaling(false);
					flipperGestureListener.setScrolling(false);
					new FlipperRenderPatch(this);
				}

			}
			return true;
		}
		return false;
	}

	/**
	 * Patches are rendered only above a scale of 1.1; any running patch thread is interrupted and
	 * replaced, so only the latest view gets rendered.
	 */
	public void renderPatch() {
		if (scale > 1.1) {
			if (flipperThreadPatch != null) {				
				flipperThreadPatch.interrupt();
				flipperThreadPatch = null;
			}
			flipperThreadPatch = new FlipperThreadPatch(this);
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// save and restore bracket the zoom and pan, so debugDraw after restore works in unscaled
		// view coordinates.
		canvas.save();

		if (loadingCompleted) {
			// The translation is applied after scaling, so it is multiplied by the scale: with
			// scale 2 and offSetX 10 the page moves 20 pixels.
			canvas.scale(scale, scale, page_rect_total.centerX(), page_rect_total.centerY());
			canvas.translate(offSetX, offSetY);

			// After the transforms, the clip bounds give the visible region in unscaled page
			// coordinates, which the visible rects below are computed from.
			canvas.getClipBounds(canvas_clipbounds);

			if (page_bitmap1 != null && !page_bitmap1.isRecycled()) {
				canvas.drawBitmap(page_bitmap1, null, page_rect1, bitmap_paint);
			} else {
				// A missing or recycled first page drops both bitmaps, stops page drawing and
				// restarts loading.
				page_bitmap1 = null;
				page_bitmap2 = null;
				loadingCompleted = false;
				checkImageBitmap();
			}

			if (!isSinglePage() && page_bitmap2 != null && !page_bitmap2.isRecycled()) {
				canvas.drawBitmap(page_bitmap2, null, page_rect2, bitmap_paint);
			}

			if (patch_bitmap1 != null && patch_rect1 != null) {
				canvas.drawBitmap(patch_bitmap1, null, patch_rect1, bitmap_paint);
			}

			if (patch_bitmap2 != null && patch_rect2 != null) {
				canvas.drawBitmap(patch_bitmap2, null, patch_rect2, bitmap_paint);
			}

			FlipperSurfaceBookmark.draw(this, canvas);
			FlipperSurfaceEnrichment.draw(this,canvas,debug_patch);
			 
		}

		// visible_rect1 becomes the part of page 1 inside the visible region, or an empty rect
		// when they do not overlap.
		if (visible_rect1 != null && canvas_clipbounds != null && page_rect1 != null) {
			if (!visible_rect1.setIntersect(canvas_clipbounds, page_rect1))
				visible_rect1 = new Rect();
		}

		if (visible_rect2 != null && canvas_clipbounds != null && page_rect2 != null && !isSinglePage())
			if (!visible_rect2.setIntersect(canvas_clipbounds, page_rect2))
				visible_rect2 = new Rect();

		flipperGestureListener.debugDrawScaled(canvas);

		super.onDraw(canvas);
		canvas.restore();

		flipperGestureListener.debugDraw(canvas);
	}

	public boolean isHasBookmark() {
		return hasBookmark;
	}


	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getScale() {
		return scale;
	}

	public float getOffSetX() {
		return offSetX;
	}

	public float getOffSetY() {
		return offSetY;
	}

	public void setOffSetX(float offSetX) {
		this.offSetX = offSetX;
	}

	public void setOffSetY(float offSetY) {
		this.offSetY = offSetY;
	}
	
	/**
	 * The flag comes from FlipperBookmark.pageIsBookmark for realPosition; invalidate makes the
	 * bookmark overlay redraw.
	 */
	public void updateBookmark(Bookmark bookmark){
		hasBookmark = FlipperBookmark.pageIsBookmark(bookmark, getRealPosition());
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Rects are recomputed only when the layout bounds change.
		if (changed) {
			surface_rect = new Rect(l, t, r, b);
			resizeImages();
		}

		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onDetachedFromWindow() {
		getContext().unregisterReceiver(broadcastReceiver);
		super.onDetachedFromWindow();
	}

	public Timone getTimone() {
		return timone;
	}

	/**
	 * A thread that finished with an error is discarded so a new one can start; a thread that has
	 * not failed is kept, so repeated calls start no duplicates.
	 */
	private void checkImageBitmap() {
		if (flipperThreadBitmap != null && flipperThreadBitmap.isErrorCompleted())
			flipperThreadBitmap = null;
		if (flipperThreadBitmap == null) {
			flipperThreadBitmap = new FlipperThreadBitmap(this);
		}
	}

	/**
	 * A single page needs only page_bitmap1 and a spread needs both bitmaps; until then
	 * loadingCompleted stays false. Enrichment positions are resized in either case.
	 */
	public void resizeImages() {
		if (surface_rect != null) {

			if (page_bitmap1 != null && isSinglePage()) {
				page_rect1 = (Rect) getRect(page_bitmap1, null, surface_rect);
				page_rect_total = page_rect1;
				loadingCompleted = true;
			} else if (page_bitmap1 != null && page_bitmap2 != null) {
				Rect[] rects = (Rect[]) getRect(page_bitmap1, page_bitmap2, surface_rect);
				page_rect_total = rects[0];
				page_rect1 = rects[1];
				page_rect2 = rects[2];
				loadingCompleted = true;

			}		
		}
		
		FlipperSurfaceEnrichment.resizeEnrichment(this);
	}

	public List<Enrichment> getEnrichmentsPage1() {
		return enrichmentsPage1;
	}

	public List<Enrichment> getEnrichmentsPage2() {
		return enrichmentsPage2;
	}

	private void resizeGeometries() {
		// SURFACE RATIO
		if (page_rect_total != null) {
			if (geometries1 != null && page_rect1 != null) {

				for (Geometry g : geometries1) {
					g.setReal_height((int) (g.getHeight() * page_rect1.height()));
					g.setReal_width((int) (g.getWidth() * page_rect1.width()));
					g.setReal_x(((int) (g.getX() * page_rect1.width())) + page_rect_total.left);
					g.setReal_y(((int) (g.getY() * page_rect1.height())) + page_rect_total.top);
				}
			}

			if (geometries2 != null && page_rect2 != null && page_rect1 != null) {

				for (Geometry g : geometries2) {
					g.setReal_height((int) (g.getHeight() * page_rect2.height()));
					g.setReal_width((int) (g.getWidth() * page_rect2.width()));
					g.setReal_x(((int) (g.getX() * page_rect2.width())) + page_rect2.left);
					g.setReal_y(((int) (g.getY() * page_rect2.height())) + page_rect2.top);
				}
			}
		}
	}

	/**
	 * Fits the bitmaps side by side into the surface, keeping their aspect ratio and centring
	 * them. For a 1000x800 surface and two 600x800 pages the combined image is 1200x800, the
	 * height at full width is 666, top is 66, and the result is {(0,66,1000,732), (0,66,500,732),
	 * (500,66,1000,732)}. One bitmap yields a single Rect, two yield {total, left, right}.
	 */
	private Object getRect(Bitmap bitmap1, Bitmap bitmap2, Rect surface_rect) {
		double surface_width = surface_rect.width();
		double surface_height = surface_rect.height();

		double image_height = bitmap1.getHeight();

		double image_width = bitmap1.getWidth();
		if (bitmap2 != null)
			image_width += bitmap2.getWidth();

		double new_image_height = ((surface_width / image_width) * image_height);
		double new_image_width = surface_width;

		// If fitting to the width would overflow the height, it fits to the height instead.
		if (new_image_height > surface_height) {
			new_image_width = (surface_height / image_height) * image_width;
			new_image_height = surface_height;
		}

		double top = (surface_height - new_image_height) / 2;
		double left = (surface_width - new_image_width) / 2;

		String page = String.valueOf(page1.getPage());

		DSLog.d(TAG, "PAGE: " + page + " SURFACE - WIDTH: " + (int) surface_width + " HEIGHT: " + (int) surface_height + " NEW - WIDTH: " + (int) new_image_width + " HEIGHT: "
				+ (int) new_image_height + " OLD - WIDTH: " + (int) image_width + " HEIGHT: " + (int) image_height);

		int left_px = (int) left;
		int top_px = (int) top;
		Rect rect = new Rect(left_px, top_px, (int) new_image_width + left_px, (int) new_image_height + top_px);

		if (bitmap2 != null) {
			// Each half gets half of the fitted width, whatever the widths of the two bitmaps.
			int width = rect.width() / 2;
			Rect rect1 = new Rect(left_px, top_px, left_px + width, rect.height() + top_px);
			Rect rect2 = new Rect(left_px + width, top_px, left_px + (2 * width), rect.height() + top_px);
			return new Rect[] { rect, rect1, rect2 };
		} else {
			return rect;
		}

	}
	
	/**
	 * Type ids 2 and 3 open ELink and id 1 opens EGallery, with the enrichment passed as the
	 * "enrichment" extra; other ids and null do nothing.
	 */
	public void openEnrichment(Enrichment enr) {
		
		if(enr!=null){
			Intent intent = null;
			if (enr.getTypeId() == 3 || enr.getTypeId() == 2) {
				intent = new Intent(getContext(), ELink.class);
			} else if (enr.getTypeId() == 1) {
				intent = new Intent(getContext(), EGallery.class);
			}
			if(intent!=null){
				intent.putExtra("enrichment", enr);
				getContext().startActivity(intent);
			}
		}		
	}

	public void openGeometry(Geometry g) {
	}

	/**
	 * Decodes the page's low-resolution file only when no reuseBitmap is given and page is
	 * non-null, and returns null otherwise; on running out of memory it invalidates and throws a
	 * new OutOfMemoryError for the caller to handle.
	 */
	public Bitmap getBitmap(Page page, Bitmap reuseBitmap) throws OutOfMemoryError {
		if (reuseBitmap == null && page != null) {
			String path = page.getPathLow(timone.getPathFolderVersion(getContext()));
			Bitmap bitmap = null;
			try {
				bitmap = BitmapFactory.decodeFile(path);
			} catch (OutOfMemoryError e) {
				this.postInvalidate();
				throw new OutOfMemoryError();
			}
			DSLog.d(TAG, "PAGE BITMAP: " + reuseBitmap + " PATH: " + path + " PAGE: " + page.getPage());
			return bitmap;
		} else {
			return null;
		}

	}

	public int getPosition() {
		return position;
	}

	public int getRealPosition() {
		return realPosition;
	}

	public Rect getPage_rect_total() {
		return page_rect_total;
	}

	public Rect getVisible_rect1() {
		return visible_rect1;
	}

	public Rect getVisible_rect2() {
		return visible_rect2;
	}

	public Rect getPage_rect1() {
		return page_rect1;
	}

	public Rect getPage_rect2() {
		return page_rect2;
	}

	public Page getPage1() {
		return page1;
	}

	public Page getPage2() {
		return page2;
	}

	public String getPathPDF1() {
		return page1.getPathPDF(timone.getPathFolderVersion(getContext()));
	}

	public String getPathPDF2() {
		return page2.getPathPDF(timone.getPathFolderVersion(getContext()));
	}

	/**
	 * These single-argument setters neither move the patch rect nor schedule a redraw.
	 */
	public void setPatch_bitmap1(Bitmap patch_bitmap1) {
		this.patch_bitmap1 = patch_bitmap1;
	}

	public void setPatch_bitmap2(Bitmap patch_bitmap2) {
		this.patch_bitmap2 = patch_bitmap2;
	}

	/**
	 * A null bitmap is ignored and the current patch kept; otherwise bitmap and rect are replaced
	 * together and postInvalidate schedules a redraw from any thread.
	 */
	public void setPatch_bitmap1(Bitmap patch_bitmap1, Rect patch_rect1) {
		if (patch_bitmap1 != null) {
			this.patch_bitmap1 = patch_bitmap1;
			this.patch_rect1 = patch_rect1;
			postInvalidate();
		}
	}

	public void setPatch_bitmap2(Bitmap patch_bitmap2, Rect patch_rect2) {
		if (patch_bitmap2 != null) {
			this.patch_bitmap2 = patch_bitmap2;
			this.patch_rect2 = patch_rect2;
			postInvalidate();
		}
	}

	public Rect getCanvas_clipbounds() {
		return canvas_clipbounds;
	}

	public boolean isAnimate() {
		return animate;
	}

	public void setAnimate(boolean animate) {
		this.animate = animate;
	}

	public LinkedList<Geometry> getGeometries2() {
		return geometries2;
	}

	public LinkedList<Geometry> getGeometries1() {
		return geometries1;
	}
	
	static {
		bitmap_paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		debug_points = new Paint();
		debug_points.setColor(Color.BLUE);

		debug_patch = new Paint();
		debug_patch.setColor(Color.GREEN);
		debug_patch.setAlpha(50);
	}

	public static Paint getBitmap_paint() {
		return bitmap_paint;
	}

	public Bitmap getPage_bitmap2() {
		return page_bitmap2;
	}

	public Bitmap getPage_bitmap1() {
		return page_bitmap1;
	}

	public void setPage_bitmap1(Bitmap page_bitmap1) {
		this.page_bitmap1 = page_bitmap1;
	}

	public void setPage_bitmap2(Bitmap page_bitmap2) {
		this.page_bitmap2 = page_bitmap2;
	}

	public Bitmap getPatch_bitmap2() {
		return patch_bitmap2;
	}

	public Bitmap getPatch_bitmap1() {
		return patch_bitmap1;
	}

	/**
	 * Called from the adapter's destroyItem; it interrupts both workers, while the receiver is
	 * released separately in onDetachedFromWindow.
	 */
	public void destroy() {
		if (flipperThreadBitmap != null) {
			flipperThreadBitmap.interrupt();
			flipperThreadBitmap = null;
		}

		if (flipperThreadPatch != null) {
			flipperThreadPatch.interrupt();
			flipperThreadPatch = null;
		}
	}

}
