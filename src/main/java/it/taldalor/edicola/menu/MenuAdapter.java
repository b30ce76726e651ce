/*
 * Backs the drawer's menu list. It keeps the full menu and a filtered copy that holds only items
 * whose visibility level is at or below the current level. Each row is drawn either as a section
 * header or as an entry with an icon and a label. setCurrentVisibility rebuilds the filtered copy
 * and notifies the list, and getCount, getItem and getView all read that copy, so every position
 * is a position in it. For the "Allegati" entry, getView checks the application's newsstand data
 * and a local database record to decide whether to show a red dot.
 */
package it.taldalor.edicola.menu;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.db.ConfigurationDB;
import it.valvatec.rest.model.edicola.Edition;
import it.valvatec.rest.model.edicola.Issue;
import it.valvatec.rest.model.edicola.NewsstandItem;
import it.valvatec.rest.model.menu.MenuItem;
import it.taldalor.edicola.R;
import it.taldalor.edicola.main.ApplicationDS;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MenuAdapter extends BaseAdapter {
	/**
	 * Filtered list that the drawer actually shows; each visibility change replaces it with a new
	 * list.
	 */
	private ArrayList<MenuItem> 	mItems;
	/**
	 * Full menu as passed in, held by reference; every filter pass starts again from this list.
	 */
	private ArrayList<MenuItem> allItems;
	/**
	 * Position in mItems of the highlighted row; -1 means no row is highlighted.
	 */
	private int 					mSelectedItem = -1;
	/**
	 * Items whose getVisibility() is greater than this are hidden. It starts at 1, so an item with
	 * level 2 appears only after setCurrentVisibility(2).
	 */
	private int currentVisibility = 1;
	private ApplicationDS applicationDS;
	public MenuAdapter(ArrayList<MenuItem> items, ApplicationDS ads) {
		this.mItems = new ArrayList<MenuItem>(items);
		allItems = items;

		this.applicationDS = ads;
		// Applies the starting level, so mItems is filtered from the start instead of holding
		// every item.
		setCurrentVisibility(currentVisibility);
	}

	/**
	 * Example: items with levels 1, 2, 1 and visibility 1 leave two rows. mSelectedItem is not
	 * changed here.
	 */
	public void setCurrentVisibility(int visibility) {
		currentVisibility = visibility;
		List<MenuItem> tmpItems = new ArrayList<MenuItem>(allItems);
		Iterator<MenuItem> it;
		// Removes through the iterator, because removing through the list during the loop would
		// throw ConcurrentModificationException.
		for (it = tmpItems.iterator(); it.hasNext(); ) {
			MenuItem item = it.next();
			if (item.getVisibility() > visibility)
				it.remove();
		}
		mItems = new ArrayList<MenuItem>(tmpItems);
		notifyDataSetChanged();
	}
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return mItems.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public MenuItem getItem(int position) {
		return mItems.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// The id is just the position in the filtered list, so ids change when the filter changes.
		return position;
	}

	public int getSelected_item() {
		return mSelectedItem;
	}

	public void setSelected_item(int selected_item) {
		this.mSelectedItem = selected_item;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Inflates only when the list offers no recycled view; the holder keeps the child lookups
		// in the view's tag so later calls reuse them.
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_edicolacontainer_menu_item, null);
			TagHolder tagholder = new TagHolder();
			tagholder.view_header = view.findViewById(R.id.item_header);
			tagholder.view_item   = view.findViewById(R.id.item_child);
			tagholder.text_header = view.findViewById(R.id.text_header);
			tagholder.text_item	  = view.findViewById(R.id.text_child);
			tagholder.icon_immagine = view.findViewById(R.id.icon_immagine);
			tagholder.red_circle = view.findViewById(R.id.red_circle);
			view.setTag(tagholder);
		}
		TagHolder tag = (TagHolder) view.getTag();
		MenuItem item = getItem(position);
		// Headers and entries share one layout, so one part is shown and the other hidden.
		if (item.isHeader()) {
			tag.view_header.setVisibility(View.VISIBLE);
			tag.view_item.setVisibility(View.GONE);
			tag.text_header.setText(item.getName());
		}
		else {
			tag.view_header.setVisibility(View.GONE);
			tag.view_item.setVisibility(View.VISIBLE);

			tag.text_item.setText(item.getName());

			tag.icon_immagine.setImageDrawable(item.getIconDrawable(parent.getContext(), item.getIcon()));

			// The red dot is worked out only for the row named exactly "Allegati"; it is cleared
			// first, so a recycled row does not keep it.
			tag.red_circle.setVisibility(View.GONE);
			if (item.getName().equals("Allegati")) {

				List<NewsstandItem> list = applicationDS.getEdicolaItems();

				// These checks cover the index reads below, but only for the first newsstand item
				// and its first edition.
				if (list != null && list.size() > 0 && list.get(0).getEditions().size() > 0 && list.get(0).getEditions().get(0).getIssues().size() > 0) {
					// Takes the first issue of the first edition of the first newsstand item as
					// the newest issue.
					Issue i = list.get(0).getEditions().get(0).getIssues().get(0);

					// With no break, if several editions are named "Allegati", the last one wins.
					List<Issue> issues = null;
					for (int j = 0; j < list.get(0).getEditions().size(); j++) {
						if (list.get(0).getEditions().get(j).getEditionDescription().equals("Allegati")) {
							issues = list.get(0).getEditions().get(j).getIssues();
						}
					}
					// The newest issue i is compared with the first "Allegati" issue by reference
					// time and description, so the dot shows only when the attachment belongs to
					// that same issue.
					if (issues != null && issues.size() > 0) {
						ConfigurationDB db = new ConfigurationDB(applicationDS);
						Boolean isDownloaded = db.checkIssueDownloaded(issues.get(0).getNewspaper(), issues.get(0).getEdition(), issues.get(0).getIssue());
						// show the red dot for the latest, not yet downloaded attachment issue
						if (issues.get(0).getIssue_check_auth().equals("true") &&
								i.getReferenceDttm().equals(issues.get(0).getReferenceDttm()) &&
								i.getIssueDescription().equals(issues.get(0).getIssueDescription()) &&
								!isDownloaded) {
							tag.red_circle.setVisibility(View.VISIBLE);
						} else {
							tag.red_circle.setVisibility(View.GONE);
						}
					}
				}

			}
		}
		
		// mSelectedItem is compared with positions in the filtered list, so changing the visibility
		// can move the highlight to another item.
		if (mSelectedItem == position) {
			// The else branch resets both colour and weight, because a recycled view may still
			// carry the highlight.
			view.setBackgroundColor(parent.getContext().getResources().getColor(R.color.menu_list_item_selected_color));
			tag.text_item.setTypeface(null, Typeface.BOLD);
		}
		else {
			view.setBackgroundColor(Color.TRANSPARENT);
			tag.text_item.setTypeface(null, Typeface.NORMAL);	
		}
		
		// Header rows handle the touch themselves, while entries stay non-clickable so their taps
		// reach the list's item click listener.
		view.setFocusable(item.isHeader());
		view.setClickable(item.isHeader());
	
		return view;
	}

	/**
	 * Cached child views of one row, stored as that row's tag.
	 */
	private class TagHolder {
		private View view_header;
		private View view_item;
		private TextView text_header;
		private TextView text_item;
		private ImageView icon_immagine;
		private ImageView red_circle;
	}
}
