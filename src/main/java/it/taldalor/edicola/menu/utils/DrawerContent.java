package it.taldalor.edicola.menu.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import it.taldalor.edicola.R;

/**
 * Builds the drawer toggle for a DrawerLayout and slides the main content alongside the drawer,
 * forwarding settled open and close events to an optional listener.
 */
public class DrawerContent {

	private ActionBarDrawerToggle mDrawerToggle;
	private float lastTranslate = 0.0f;
	private OnDrawerChange onDrawerChangeListener;
	
	
	public void setOnDrawerChangeListener(OnDrawerChange listener){
		this.onDrawerChangeListener=listener;
	}
	
	/**
	 * Replaces any toggle set earlier; the DrawerLayout's context must be an Activity or the cast
	 * throws.
	 */
	public void setDrawer(DrawerLayout mDrawerLayout, final ListView mDrawerList, final View contentView) {

		
		
		mDrawerToggle = new ActionBarDrawerToggle(
				(Activity) mDrawerLayout.getContext(), /* host Activity */
				mDrawerLayout, /* DrawerLayout object */
				R.drawable.ic_launcher, /* nav drawer icon to replace 'Home' caret */
				R.string.acc_drawer_open, /* "open drawer" description */
				R.string.acc_drawer_close /* "close drawer" description */
		) {

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {

				DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) drawerView
						.getLayoutParams();
				// the content moves away from the side the drawer is attached to
				boolean left = params.gravity == Gravity.END || params.gravity == Gravity.RIGHT ? false : true;
				// Example: a 300px drawer at offset 0.5 on the start side moves the content 150px
				// right; attached to END it moves 150px left.
				float moveFactor = (drawerView.getWidth() * slideOffset)
						* (left ? 1 : -1);
				contentView.setTranslationX(moveFactor);
			}

			/**
			 * Called when a drawer has settled in a completely open state. The
			 * drawer is interactive at this point.
			 */
			@Override
			public void onDrawerOpened(View drawerView) {
				// The listener is optional; with none set, only the toggle's own open and close
				// handling runs.
				if(onDrawerChangeListener!=null){
					onDrawerChangeListener.opened();
				}
				super.onDrawerOpened(drawerView);
			}
		

			@Override
			public void onDrawerClosed(View view) {

				if(onDrawerChangeListener!=null){
					onDrawerChangeListener.closed();
				}
				super.onDrawerClosed(view);
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				super.onDrawerStateChanged(newState);
			}
		};

		// Without registering the toggle, none of the slide or open/close callbacks above fire.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	
	}
	
	public interface OnDrawerChange {
		public void closed();

		public void opened();
	}

}
