package it.taldalor.flipper.pager;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import it.db.models.Bookmark;
import it.valvatec.rest.model.timone.Timone;

/**
 * Pager adapter that shows one page per item, or a spread of two facing pages per item when
 * the orientation is landscape. The first page and a trailing odd page are shown alone.
 */
public class FlipperAdapter extends PagerAdapter {
	private int orientation;
	private Timone timone;
	private FlipperSurface current_surface;
	private Bookmark bookmark;

	public FlipperAdapter(Timone timone, int orientation) {
		this.timone = timone;		
		this.orientation = orientation;
	}
	
	public void setBookmark(Bookmark bookmark){
		this.bookmark = bookmark;
	}

	@Override
	public int getCount() {
		// The division is integer before Math.ceil, so ceil has no effect. With 5 pages: 5/2 = 2,
		// +1 = 3 items, mapping to page 0, pages 1-2 and pages 3-4. With 4 pages: 4/2 = 2, +1 = 3
		// items, mapping to page 0, pages 1-2 and page 3 alone.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return (int) Math.ceil(timone.getPages().size() / 2) + 1;

		} else {
			return timone.getPages().size();
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		FlipperSurface surface;
		int real_position = getRealPosition(position);
		
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			boolean single_page = isSinglePage(real_position, position);
			surface = new FlipperSurface(container.getContext(), timone, position, real_position, single_page);
		} else {
			surface = new FlipperSurface(container.getContext(), timone, position, real_position, true);
		}
		
		// The bookmark state is applied before the view is attached, so the first draw already
		// reflects it.
		surface.updateBookmark(bookmark);
		container.addView(surface);
		return surface;
	}
	
	@Override 
	public void setPrimaryItem(ViewGroup container, int position, Object object){
		// A null object is ignored, so current_surface keeps the last non-null surface.
		FlipperSurface surface = (FlipperSurface) object;
		if(surface!=null){
			setCurrent_surface(surface);
		}
		super.setPrimaryItem(container, position, object);
	}

	public FlipperSurface getCurrent_surface() {
		return current_surface;
	}

	public void setCurrent_surface(FlipperSurface current_surface) {
		this.current_surface = current_surface;
	}
		
	
	/**
	 * A spread is single when it is the cover (position 0) or when its left page is the last page.
	 */
	public boolean isSinglePage(int real_position, int position){		
		return (real_position == (timone.getPages().size()-1) || position==0);
	}
	
	/**
	 * In landscape, item 0 maps to page 0 and item n>0 maps to page 2n-1. For example, item
	 * 1 is page 1 and item 3 is page 5. In other orientations the mapping is the identity.
	 */
	public int getRealPosition(int position){
		int real_position;
		
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			real_position = position*2;
			if(position!=0){
				real_position--;
			}
		} else {
			real_position = position;
		}
		
		return real_position;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// destroy() stops the loading threads before the view is removed, so they do not keep
		// working on a detached surface.
		FlipperSurface surface = (FlipperSurface) object;
		surface.destroy();
		container.removeView(surface);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
}
