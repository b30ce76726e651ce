/*
 * Loads the low-resolution page bitmaps for the surface's one or two current pages on a background
 * thread, then asks the surface to resize and redraw. Each page is tried only if its file exists
 * on disk, and a failed load is retried once a second until a bitmap arrives or the thread is
 * interrupted. After loading, run sets two complementary flags from the bitmaps the surface now
 * holds, which other threads can read through the getters.
 */
package it.taldalor.flipper.pager;

import android.graphics.Bitmap;

import it.valvatec.rest.model.timone.Page;
import it.taldalor.utility.DSLog;

import java.io.File;

public class FlipperThreadBitmap extends Thread implements Runnable
{

	private FlipperSurface mFlipperSurface;
	private static final String TAG = "FlipperThreadBitmap";
	/**
	 * True when page 1 has no bitmap, or page 2 has none in two-page mode; always the negation of
	 * completed.
	 */
	private boolean errorCompleted = false;
	private boolean completed = false;


	/****************************************************************
	 * Class Constructor
	 * @param mFlipperSurface
	****************************************************************/
	public FlipperThreadBitmap(FlipperSurface mFlipperSurface) {

		this.mFlipperSurface = mFlipperSurface;
		// The thread starts itself here, so callers must not call start() again, or Thread throws
		// IllegalThreadStateException.
		start();
	}


	@Override
	public void run() {

		// Both pages are read once, so a page change on the surface after this point is not picked
		// up by this thread.
		Page page1 = mFlipperSurface.getPage1();
		Page page2 = mFlipperSurface.getPage2();

		DSLog.d(TAG,"CheckImageBitmap Page1: "+page1+" Page2: "+page2);

		boolean checkpage1 = false;
		boolean checkpage2 = false;

		// A null page or a missing low-resolution file leaves the check false, so its load loop is
		// skipped entirely.
		if(page1!=null){

			checkpage1 = new File(page1.getPathLow(mFlipperSurface.getTimone()
					.getPathFolderVersion(mFlipperSurface.getContext()))).exists();
		}

		if(page2!=null){
			checkpage2 = new File(page2.getPathLow(mFlipperSurface.getTimone()
					.getPathFolderVersion(mFlipperSurface.getContext()))).exists();
		}


		Bitmap bitmap1 = null;
		Bitmap bitmap2 = null;

		while(bitmap1==null && checkpage1 && (!Thread.currentThread().isInterrupted()))
		{
			try{

				if(Thread.currentThread().isInterrupted())
				{
					throw new InterruptedException();
				}

				// The result is stored on the surface even when it is null, replacing the previous
				// page_bitmap1.
				bitmap1 = mFlipperSurface.getBitmap(page1, mFlipperSurface.getPage_bitmap1());
				mFlipperSurface.setPage_bitmap1(bitmap1);

			}
			catch (OutOfMemoryError e) {

				// An out-of-memory failure is only logged; bitmap1 stays null, so the loop sleeps
				// and tries again.
				e.printStackTrace();
			}
			catch (InterruptedException e) {

				e.printStackTrace();
				break;
			}



			if(bitmap1==null)
			{
				try {

					// A one-second pause between attempts; an interrupt during the pause ends the
					// retries for this page.
					Thread.sleep(1000);

				} catch (InterruptedException e) {

					break;
				}
			}

		}

		if(!mFlipperSurface.isSinglePage())
		{

			while (bitmap2 == null && checkpage2 && (!Thread.currentThread().isInterrupted()))
			{
				try{

					if(Thread.currentThread().isInterrupted())
					{
						throw new InterruptedException();
					}

					bitmap2 = mFlipperSurface.getBitmap(page2, mFlipperSurface.getPage_bitmap2());
					mFlipperSurface.setPage_bitmap2(bitmap2);

				}
				catch (OutOfMemoryError e) {

					e.printStackTrace();
				}
				catch (InterruptedException e) {

					e.printStackTrace();
					break;
				}


				if(bitmap2==null)
				{
					try {

						Thread.sleep(1000);

					} catch (InterruptedException e) {

						break;
					}
				}

			}

		}

		// The flags read the surface's stored bitmaps, not the locals. For example, in two-page
		// mode with bitmap1 loaded but bitmap2 null, errorCompleted is true and completed is
		// false.
		errorCompleted = (mFlipperSurface.getPage_bitmap1() == null) ||
				((mFlipperSurface.getPage_bitmap2() == null) && (!mFlipperSurface.isSinglePage()));

		completed = (mFlipperSurface.getPage_bitmap1() !=null) &&
				((mFlipperSurface.isSinglePage()) ||(mFlipperSurface.getPage_bitmap2() !=null));

		DSLog.d(TAG, "CheckImageBitmap Page_bitmap1: "+mFlipperSurface.getPage_bitmap1()+
				" Page_bitmap2: "+mFlipperSurface.getPage_bitmap2());

		// resizeImages must run on the view's UI thread, so it is posted rather than called from
		// this worker.
		mFlipperSurface.post(new Runnable() {

			@Override
			public void run() {

				mFlipperSurface.resizeImages();
			}
		});


		mFlipperSurface.postInvalidate();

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
