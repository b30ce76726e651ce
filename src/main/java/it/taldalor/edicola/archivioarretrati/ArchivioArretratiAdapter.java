package it.taldalor.edicola.archivioarretrati;

import android.app.Activity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import it.taldalor.edicola.R;
import it.taldalor.utility.DSLog;

/**
 * Pages of the archive: with BOTH, page 0 is the local downloads and page 1 the online back
 * issues; the other types have that single page.
 */
public class ArchivioArretratiAdapter extends PagerAdapter {

    private static final String TAG = "ArchivioArretratiAdapter";

    public enum Type {
        BOTH, ARCHIVE_OFFLINE, ARCHIVE_ONLINE
    }

    private Activity activity;
    private Type type;
    private IssueAdapter.IssueClick onIssueClickListener;
    // Selected newspaper per page (index 0 local, 1 online), kept so a rebuilt page shows the
    // same one.
    private int[] group_selected = new int[2];
    /**
     * Selected edition per page, same indexing as group_selected. Both pages start on the first
     * edition.
     */
    private int[] child_selected = new int[2];
    // Pages currently built, so a rotation can reach their grids.
    private SparseArray<ViewArchivioArretrati> pages = new SparseArray<>();

    public ArchivioArretratiAdapter(Activity activity, Type type, int group_selected, IssueAdapter.IssueClick onIssueClickListener) {
        this.activity = activity;
        this.type = type != null ? type : Type.BOTH;
        this.onIssueClickListener = onIssueClickListener;
        // Both pages start on the same newspaper and diverge once the user picks in one of them.
        this.group_selected[0] = group_selected;
        this.group_selected[1] = group_selected;
    }

    /**
     * True when the page shows local downloads. With a single type the position is always 0, so
     * the type alone decides.
     */
    private boolean isArchivio(int position) {
        if (type == Type.ARCHIVE_OFFLINE) return true;
        if (type == Type.ARCHIVE_ONLINE) return false;
        return position == 0;
    }

    @Override
    public int getCount() {
        return type == Type.BOTH ? 2 : 1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final boolean archivio = isArchivio(position);
        // Selection slot follows the content, not the position. A lone ARCHIVE_ONLINE page sits at
        // position 0 but uses slot 1.
        final int page = archivio ? 0 : 1;

        View v = LayoutInflater.from(activity).inflate(R.layout.view_archivioarretrati, container, false);
        // Passing the saved selection lets a rebuilt page reopen on the newspaper and edition last
        // chosen.
        ViewArchivioArretrati viewArchivio = new ViewArchivioArretrati(activity, v, archivio, group_selected[page], child_selected[page]);
        viewArchivio.setOnIssueClickListener(onIssueClickListener);
        viewArchivio.setOnSelectedEdition(new ViewArchivioArretrati.SelectionEditionCallback() {
            @Override
            public void onSelectedEdition(int editionID, int newspaperID) {
                DSLog.d(TAG, "onSelectedEdition page: " + page + " newspaper: " + newspaperID + " edition: " + editionID);
                // The callback gives the edition first and the newspaper second. They are stored
                // the other way round.
                group_selected[page] = newspaperID;
                child_selected[page] = editionID;
            }
        });
        viewArchivio.setOnDeleteListener(new ViewArchivioArretrati.OnDelete() {
            @Override
            public void delete(MenuAdapter menuAdapter) {
                // After a delete the page goes back to its first newspaper.
                group_selected[page] = 0;
                child_selected[page] = 0;
            }

            @Override
            public void editionChanged() {
            }
        });

        // Keyed by position. destroyItem removes the same key, so only pages that currently exist
        // are kept.
        pages.put(position, viewArchivio);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        pages.remove(position);
        container.removeView((View) object);
    }

    /**
     * The activity handles rotation itself, so the pages are kept and only their column count
     * follows the new orientation.
     */
    public void refreshGridAfterRotation() {
        // Reaches only the pages currently built.
        for (int i = 0; i < pages.size(); i++)
            pages.valueAt(i).refreshGridAfterRotation();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every data change rebuilds the pages, so the local page reads the downloads again.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
