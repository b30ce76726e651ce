/*
 * Wires one issue list into a RecyclerView. The constructor picks the left or right list view and
 * its layout manager, builds an EdicolalistAdapterRecycler over the given issues, and restores the
 * selected position from the saved Bundle. Item clicks are forwarded to an OnEdicolaListClick
 * listener as a position. onSaveInstanceState writes the adapter's selection under the key the
 * constructor reads, so a recreated list reopens on the same item.
 */
package it.taldalor.edicola.edicola.list;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.valvatec.rest.model.edicola.Issue;
import it.taldalor.edicola.R;
import it.taldalor.utility.AnimationUtils;

import java.util.List;

public class EdicolaList {

    /**
     * Bundle key shared by the constructor's restore and onSaveInstanceState; the selection
     * survives recreation only because both use it.
     */
    private final String SELECTED_KEY = "EDICOLA_LIST_SELECTED_POSITION";
    public RecyclerView listView;
    public EdicolalistAdapterRecycler mListAdapter;

    private OnEdicolaListClick mEdicolaListClickListener;

    public EdicolaList(View view, List<Issue> items, boolean isRightList, Bundle savedInstanceState) {
        // Item List setup
        if (isRightList) {
            listView = view.findViewById(R.id.right_list_view);
            // The third argument is true only when a saved state is being restored, and the
            // adapter stores it as its animate flag.
            mListAdapter = new EdicolalistAdapterRecycler(items, view.getContext(), savedInstanceState != null? true:false, true);
        }
        else {
            listView = view.findViewById(R.id.list_view);
            mListAdapter = new EdicolalistAdapterRecycler(items, view.getContext(), savedInstanceState != null? true:false, false);
        }
        int selectedPosition = 0;
        // getInt yields 0 when the key is absent, so a Bundle saved without a selection starts on
        // the first item.
        if ( savedInstanceState != null ) selectedPosition = savedInstanceState.getInt(SELECTED_KEY);

        // If the layout lacks the chosen list id, no layout manager, adapter or click forwarding
        // is set up. The adapter still exists, so onSaveInstanceState keeps working.
        if ( listView != null) {
            if (!isRightList) {
                // The left list scrolls vertically in landscape and horizontally in portrait; the
                // right list is vertical in both.
                int layoutOrientation = view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL;
                listView.setLayoutManager(new LinearLayoutManager(view.getContext(), layoutOrientation, false));
            } else listView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));

            // The selection is set before attaching so that the first bind already highlights it.
            mListAdapter.setSelected(selectedPosition);
            listView.setAdapter(mListAdapter);
            EdicolalistAdapterRecycler.ItemClickListener itemClickListener = new EdicolalistAdapterRecycler.ItemClickListener() {
                @Override
                public void onItemClick(Issue item, int position) {
                    // The adapter has already stored the clicked position as selected, so
                    // redrawing all rows moves the highlight before the listener is told.
                    mListAdapter.notifyDataSetChanged();
                    if ( mEdicolaListClickListener != null) mEdicolaListClickListener.click(position);
                }
            };
            mListAdapter.setOnClickListener(itemClickListener);
        }

    }

    public void showRightList() {
        AnimationUtils.fadeInAndVisibleView(listView);
    }

    public void hideRightList() {
        AnimationUtils.fadeOutAndGoneView(listView);
    }

    public void setEdicolaListClickListener(OnEdicolaListClick listener) {
        mEdicolaListClickListener = listener;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(SELECTED_KEY, mListAdapter.getSelected());
    }

    public interface OnEdicolaListClick {
        void click(int index);
    }

}
