/*
 * Renders sharper patches of the visible part of each page from the PDF on a background thread and
 * hands them to the surface. The visible rectangle is moved from surface coordinates into
 * page-local coordinates for PDFUtility.getPatch, then moved back before it is stored. Page 1 is
 * always processed; page 2 is processed only in two-page mode. Out-of-memory errors free the
 * current patch, request a redraw and garbage collection, pause briefly and retry.
 */
package it.taldalor.flipper.pager;

import android.graphics.Bitmap;
import android.graphics.Rect;

import it.taldalor.utility.DSLog;
import it.taldalor.utility.PDFUtility;

public class FlipperThreadPatch extends Thread implements Runnable
{

	private FlipperSurface mFlipperSurface;
	private static final String TAG = "FlipperThreadBitmap";
	private boolean errorCompleted = false;
	private boolean completed = false;


	/****************************************************************
	 * Class Constructor
	 * @param mFlipperSurface
	****************************************************************/
	public FlipperThreadPatch(FlipperSurface mFlipperSurface) {

		this.mFlipperSurface = mFlipperSurface;
		// Starting in the constructor means the caller must not call start() again.
		start();
	}


	@Override
	public void run() {

		Rect visible_rect_page1 = mFlipperSurface.getVisible_rect1();

		Rect page_bounds1 = new Rect(mFlipperSurface.getPage_rect1());

		// A copy is offset below, so the surface's own visible rectangle is left unchanged.
		Rect visible_rect_patch1 = new Rect(visible_rect_page1);

		// Keeps the page size but moves its origin to 0,0, so bounds and patch share page-local
		// coordinates.
		page_bounds1.offsetTo(0,0);

		// Example: total rect at left 100, top 50 and visible rect (150,80,400,300) gives
		// (50,30,300,250) within page 1.
		visible_rect_patch1.offset(-mFlipperSurface.getPage_rect_total().left,-mFlipperSurface.getPage_rect_total().top);


		Bitmap bitmap1 = null;
		Bitmap bitmap2 = null;

		int count = 0;

		boolean waiting1 = true;

		// The loop runs again only after an out-of-memory error; a normal return, even a null
		// bitmap, clears waiting1 and ends it.
		while((bitmap1 == null) && waiting1 && (!Thread.currentThread().isInterrupted()))
		{
			try{

				if(Thread.currentThread().isInterrupted())
				{
					throw new InterruptedException();
				}

				DSLog.e(TAG, "TRY GET PATCH 1: "+count);

				bitmap1 = new PDFUtility().getPatch(mFlipperSurface.getPage1(), mFlipperSurface.getPathPDF1(),
						page_bounds1, visible_rect_patch1, mFlipperSurface.getScale());

				waiting1 = false;

				// Moves the rectangle back to surface coordinates so the surface stores it in the
				// same space as its visible rect.
				visible_rect_patch1.offset(mFlipperSurface.getPage_rect_total().left,
						mFlipperSurface.getPage_rect_total().top);

				DSLog.e(TAG, "TRY GET PATCH 1: BITMAP - "+bitmap1);

			}
			catch (OutOfMemoryError e) {

				// Frees the current patch first so the retry has memory to use, and redraws so
				// nothing draws the recycled bitmap.
				if(mFlipperSurface.getPatch_bitmap1()!=null)
				{
					mFlipperSurface.getPatch_bitmap1().recycle();
				}

				mFlipperSurface.setPatch_bitmap1(null);
				mFlipperSurface.postInvalidate();

				System.gc();
				try {
					Thread.sleep(100);

				} catch (InterruptedException e1) {
					e1.printStackTrace();
					// Restores the flag so the loop condition ends the thread.
					Thread.currentThread().interrupt();
				}
			}
			catch (InterruptedException e) {

				e.printStackTrace();
				break;
			}


		}

		// The patch is handed over even when null.
		mFlipperSurface.setPatch_bitmap1(bitmap1, visible_rect_patch1);


		if(mFlipperSurface.isSinglePage())
		{
			// thread completed

			return;
		}
		else
		{
			// count appears only in the log messages.
			count = 0;

			Rect visible_rect_page2 = mFlipperSurface.getVisible_rect2();

			Rect page_bounds2 = new Rect(mFlipperSurface.getPage_rect2());

			Rect visible_rect_patch2 = new Rect(visible_rect_page2);

			page_bounds2.offsetTo(0, 0);

			// Page 2 sits to the right of page 1 inside the total rect. Example: total left 100
			// and page 1 width 500 turn a visible left of 700 into 100.
			visible_rect_patch2.offset(-mFlipperSurface.getPage_rect_total().left - mFlipperSurface.getPage_rect1().width(),
					-mFlipperSurface.getPage_rect_total().top);

			boolean waiting2 = true;


			while (bitmap2 == null && waiting2 && (!Thread.currentThread().isInterrupted()))
			{
				try{

					if(Thread.currentThread().isInterrupted())
					{
						throw new InterruptedException();
					}

					DSLog.e(TAG, "TRY GET PATCH 2: "+count);

					bitmap2 = new PDFUtility().getPatch(mFlipperSurface.getPage2(), mFlipperSurface.getPathPDF2(),
							page_bounds2, visible_rect_patch2, mFlipperSurface.getScale());

					waiting2 = false;

					visible_rect_patch2.offset(mFlipperSurface.getPage_rect_total().left + mFlipperSurface.getPage_rect1().width(),
							mFlipperSurface.getPage_rect_total().top);


					DSLog.e(TAG, "TRY GET PATCH 2: BITMAP - "+bitmap2);

				}
				catch (OutOfMemoryError e) {

					if(mFlipperSurface.getPatch_bitmap2()!=null)
					{
						mFlipperSurface.getPatch_bitmap2().recycle();
					}

					mFlipperSurface.setPatch_bitmap2(null);
					mFlipperSurface.postInvalidate();

					System.gc();

					try {
						Thread.sleep(100);

					} catch (InterruptedException e1) {

						e1.printStackTrace();
						// Setting the interrupt flag again makes the loop condition stop the
						// retries.
						Thread.currentThread().interrupt();
					}

				}
				catch (InterruptedException e) {

					break;
				}

				count++;
			}


			// Hands over the second patch with its rectangle, which is back in surface coordinates
			// after a successful render.
			mFlipperSurface.setPatch_bitmap2(bitmap2, visible_rect_patch2);

		}
	}

	public boolean isErrorCompleted()
	{
		return errorCompleted;
	}

	public boolean isCompleted()
	{
		return completed;
	}


}
