/*
 * Connects a drawer list to MenuAdapter and reports taps to a single OnItemClick listener. The
 * constructor finds the views in the activity. It uses the application's menu when one exists,
 * with a username header row above it, and otherwise the MenuBuilder menu; either way it selects
 * row 1. A tap has its list position turned into an adapter position, then updates the highlight,
 * reaches the listener, closes the drawer and may be sent to WebtrekkManager. offline() switches
 * to the built-in menu without the header. setUsername fills the header and raises the adapter's
 * visibility to 2 once a username is stored.
 */
package it.taldalor.edicola.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import it.valvatec.cache.AppSettings;
import it.valvatec.rest.model.menu.MenuItem;
import it.valvatec.webtrekk.WebtrekkManager;
import it.taldalor.edicola.R;
import it.taldalor.edicola.main.ApplicationDS;
import it.taldalor.edicola.menu.utils.DrawerContent;

@SuppressLint("InflateParams")
@SuppressWarnings("deprecation")
public class MenuDrawer {
	/**
	 * Bundle key under which onSaveInstanceState stores the selected position.
	 */
	private final String 		SAVED_POSITION = "SAVED_POSITION";
	
	private DrawerLayout 		mDrawerLayout;
	private DrawerContent	mDrawerContent;
	private ListView 			mDrawerList;
	private MenuAdapter 		mMenuAdapter;
	private OnItemClick 		onItemClickListener;
	private RelativeLayout      mContainer_right;
	private ImageView			mIconMenu;

	private View header;
	private TextView text_username;

	private ApplicationDS applicationDS;
	
	/**
	 * True while the header view is attached; onItemClick uses it to shift positions by one.
	 */
	private boolean visibleHeader = false;
	
	public MenuDrawer(Activity activity) {
		mContainer_right = activity.findViewById(R.id.container_right);
		mDrawerLayout = activity.findViewById(R.id.drawer_layout);
		mDrawerList = activity.findViewById(R.id.drawer_list);

		header = activity.getLayoutInflater().inflate(R.layout.activity_edicolacontainer_menu_header, null);
		text_username = header.findViewById(R.id.text_username);
		// Tapping the username sends the listener a new item that has only the login action set,
		// with position -1.
		text_username.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onItemClickListener != null) {
					MenuItem item = new MenuItem();
					item.setAction(MenuBuilder.ACTION_LOGIN);
					onItemClickListener.onClick(item, -1);
				}
			}
		});

		applicationDS = (ApplicationDS) activity.getApplication();

		// The header row is attached only together with the application's menu.
		if (applicationDS.getMenuItems() != null) {
			mMenuAdapter = new MenuAdapter( applicationDS.getMenuItems(), applicationDS );
			mDrawerList.addHeaderView(header);
			visibleHeader = true;
		} else {
			mMenuAdapter = new MenuAdapter( MenuBuilder.createMenu(), applicationDS );
			visibleHeader = false;
		}
		mDrawerList.setAdapter(mMenuAdapter);
		// With the built-in menu, position 1 is "Download", since index 0 is the "Offline" header.
		mMenuAdapter.setSelected_item(1);


		mIconMenu = activity.findViewById(R.id.icon_menu);
		mIconMenu.setOnClickListener(menu_click);

		mDrawerContent = new DrawerContent();
		mDrawerContent.setDrawer(mDrawerLayout, mDrawerList, mContainer_right);
		mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// with the header view attached, list positions are shifted by one
				int position = 0;
				if (visibleHeader) {
					position = pos - 1;
				} else {
					position = pos;
				}
				
				// Taps on list row 0 and on the row that is already selected do nothing.
				if (pos != 0 && position != mMenuAdapter.getSelected_item()) {
					MenuItem menuItem = mMenuAdapter.getItem(position);

					// A header takes no selection and never reaches the listener, though the list
					// is still refreshed.
					if (!menuItem.isHeader())
						mMenuAdapter.setSelected_item(position);

					mMenuAdapter.notifyDataSetChanged();
					
					if (onItemClickListener != null) {
						if (!menuItem.isHeader()) {
							onItemClickListener.onClick(menuItem, position);
							chiudiMenu();

							if (menuItem.getSection() != null &&
									menuItem.getName() != null)
							{

								// Items in the "assistenza" section, matched without regard to
								// case, are tracked as page views; all other items are tracked as
								// taps.
								if (menuItem.getSection().toLowerCase().equals("assistenza")) {
									WebtrekkManager.getInstance(activity)
											.trackPageMenuItem(menuItem.getName(), menuItem.getSection());
								} else {
									WebtrekkManager.getInstance(activity)
											.trackTapMenuItem(menuItem.getName(), menuItem.getSection());

								}
							}
						}
					}
				}
			}
		});
	}
	
	public void setIconVisiblity(int visibility) {
		mIconMenu.setVisibility(visibility);
	}
	
	/**
	 * Returns early if the list or adapter is missing. The new adapter starts again at visibility
	 * 1, so items unlocked by setUsername are hidden until it is called again.
	 */
	public void offline() {
		if (mDrawerList == null || mMenuAdapter == null)
			return;
		if (header != null)
			mDrawerList.removeHeaderView(header);
		visibleHeader = false;
		mMenuAdapter = new MenuAdapter(MenuBuilder.createMenu(), applicationDS);

		mMenuAdapter.setSelected_item(1);
		mDrawerList.setAdapter(mMenuAdapter);

	}
	
	public int getSelectedItem() {
		return mMenuAdapter.getSelected_item();
	}
	
	public void setSelectedItem(int mSelectedItem) {
		mMenuAdapter.setSelected_item(mSelectedItem);
		mMenuAdapter.notifyDataSetChanged();
	}
	
	public void setOnItemClickListener(OnItemClick listener) {
		onItemClickListener = listener;
	}
	
	private View.OnClickListener menu_click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			apriMenu();
		}
	};
	
	/**
	 * Each call opens the drawer only if it is closed, so repeated calls have no extra effect.
	 */
	public void apriMenu() {
		if (!mDrawerLayout.isDrawerOpen(mDrawerList))
			mDrawerLayout.openDrawer(mDrawerList);
	}
	
	public void chiudiMenu() {
		if (mDrawerLayout.isDrawerOpen(mDrawerList))
			mDrawerLayout.closeDrawer(mDrawerList);
	}
	
	/**
	 * The drawer stays closed and cannot be opened by a swipe until unlock() is called.
	 */
	public void lock() {
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}
	
	public void unlock() {
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}
	
	/**
	 * Closes the drawer each time the activity resumes.
	 */
	public void onResume() {
		chiudiMenu();
	}
	
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(SAVED_POSITION, mMenuAdapter.getSelected_item());
	}
	
	/**
	 * position is an adapter position, or -1 for the username tap.
	 */
	public interface OnItemClick {
		public void onClick(MenuItem item, int position);
	}


	/**
	 * The username is wrapped in strong tags and parsed as HTML. When no username is stored, the
	 * visibility level is left as it is rather than lowered.
	 */
	public void setUsername(Context context) {
		String username = AppSettings.getUsername(context);
		if (username != null && username.length() > 0) {
			text_username.setText(Html.fromHtml("<strong>" + username + "</strong>"));
			mMenuAdapter.setCurrentVisibility(2);
		} else {
			text_username.setText(Html.fromHtml("Effettuare il login nella pagina di profilo"));
		}
		if (mMenuAdapter != null)
			mMenuAdapter.notifyDataSetChanged();
	}
}
