/*
 * Backs an expandable list of newspapers, each expanding to its editions, and tracks one selected
 * pair of group and child positions. The pair starts from the constructor, moves when a child row
 * is tapped, and setGroup_selected resets it to the group's first child. Rows that match the pair
 * are drawn highlighted and bold. A tap stores the new pair, redraws, and then passes the
 * positions to the ChangeEdition listener.
 */
package it.taldalor.edicola.archivioarretrati;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import it.valvatec.rest.model.arretrati.ArchiveItem;
import it.valvatec.rest.model.edicola.Edition;

import it.taldalor.edicola.R;

import java.util.List;

/**
 * Archive menu: one group per newspaper (ArchiveItem) with its editions as children. Choosing an
 * edition selects its newspaper and tells the ChangeEdition listener.
 */
public class MenuAdapter extends BaseExpandableListAdapter {

    /**
     * ARGB background for the selected group and child rows; all other rows get a transparent
     * background.
     */
    private static final int COLOR_SELECTED = 0xFFD6E4F0;

    private List<ArchiveItem> newspapers;
    /**
     * These are positions, not ids; if they point past the current list, no row is highlighted.
     */
    private int group_selected = 0;
    private int child_selected = 0;
    private ChangeEdition onChangeEditionListener;

    public MenuAdapter(List<ArchiveItem> newspapers, int group_selected, int child_selected) {
        this.newspapers = newspapers;
        this.group_selected = group_selected;
        this.child_selected = child_selected;
    }

    public void setOnChangeEditionListener(ChangeEdition onChangeEditionListener) {
        this.onChangeEditionListener = onChangeEditionListener;
    }

    /**
     * Keeps the current selection positions and does not call notifyDataSetChanged itself.
     */
    public void setNewspapers(List<ArchiveItem> newspapers) {
        this.newspapers = newspapers;
    }

    public int getGroup_selected() {
        return group_selected;
    }

    public int getChild_selected() {
        return child_selected;
    }

    /**
     * Choosing a newspaper this way always selects its first edition; setGroup_selected(2) gives
     * the pair 2,0.
     */
    public void setGroup_selected(int group_selected) {
        this.group_selected = group_selected;
        this.child_selected = 0;
    }

    @Override
    public int getGroupCount() {
        return newspapers != null ? newspapers.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A newspaper whose edition list is null shows no children.
        List<Edition> editions = getGroup(groupPosition).getEditions();
        return editions != null ? editions.size() : 0;
    }

    @Override
    public ArchiveItem getGroup(int groupPosition) {
        return newspapers.get(groupPosition);
    }

    @Override
    public Edition getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).getEditions().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds is false, so rows are not tracked across data
        // changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_archivioarretrati_menu_group, parent, false);
        TextView text_group = (TextView) convertView.findViewById(R.id.text_group);
        text_group.setText(getGroup(groupPosition).getName());

        // Both branches restyle the row, so a recycled row carries no stale highlight.
        if (groupPosition == group_selected) {
            convertView.setBackgroundColor(COLOR_SELECTED);
            text_group.setTypeface(null, Typeface.BOLD);
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
            text_group.setTypeface(null, Typeface.NORMAL);
        }
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_archivioarretrati_menu_child, parent, false);
        TextView text_child = (TextView) convertView.findViewById(R.id.text_child);
        text_child.setText(getChild(groupPosition, childPosition).getEditionDescription());

        // A child is highlighted only when both positions match; the pair 1,0 highlights only the
        // first edition of the second newspaper.
        if (groupPosition == group_selected && childPosition == child_selected) {
            convertView.setBackgroundColor(COLOR_SELECTED);
            text_child.setTypeface(null, Typeface.BOLD);
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
            text_child.setTypeface(null, Typeface.NORMAL);
        }

        // The listener is set again on every bind, so a recycled row reports the positions it
        // shows now.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                group_selected = groupPosition;
                child_selected = childPosition;
                // The list is redrawn before the listener runs, so the new highlight is already in
                // place.
                notifyDataSetChanged();
                if (onChangeEditionListener != null)
                    onChangeEditionListener.changeEdition(groupPosition, childPosition);
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Receives the positions of the tapped group and child.
     */
    public interface ChangeEdition {
        void changeEdition(int groupID, int childID);
    }
}
