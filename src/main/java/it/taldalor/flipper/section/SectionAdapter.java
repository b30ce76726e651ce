/*
 * Shows section names in a RecyclerView and makes each row report its section's page and id to a
 * listener. Rows slide in from the bottom the first time a position beyond any shown before is
 * bound. A new adapter therefore replays the animation from the top.
 */
package it.taldalor.flipper.section;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.db.models.Section;
import it.taldalor.sfogliatore.R;

import java.util.ArrayList;

/**
 * Lists sections; each adapter keeps its own click listener.
 */
public class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.ViewHolder> {


    private OnItemClickListener mListener;
    private ArrayList<Section> section_result;
    /**
     * Highest position animated so far; starting at -1 lets position 0 animate.
     */
    private int lastPosition = -1;

    public SectionAdapter(ArrayList<Section> section_result, OnItemClickListener mListener) {
        // The list is held by reference, so getItemCount reflects its current size.
        this.section_result = section_result;
        this.mListener = mListener;
    }

    @NonNull
    @Override
    public SectionAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_section_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SectionAdapter.ViewHolder holder, int position) {
        holder.sectionName.setText(section_result.get(position).getSectionName());

        // Holders are recycled, so each bind replaces the click listener with this row's page and
        // id.
        holder.bind(mListener, section_result.get(position).getSectionPage(), section_result.get(position).getSectionId());

        setAnimation(holder.itemView, position);
    }

    private void setAnimation(View viewToAnimate, int position)
    {
        // Scrolling back up does not replay the animation, because only positions above the
        // highest animated one qualify.
        if (position > lastPosition)
        {
            Animation animation = AnimationUtils.loadAnimation(viewToAnimate.getContext(), R.anim.slide_in_bottom);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }
    @Override
    public int getItemCount() {
        return section_result.size();
    }

    public interface OnItemClickListener{
        /**
         * item receives the section's page value, not the adapter position.
         */
        void onItemClick(int item,int sectionId);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView sectionName;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            sectionName = itemView.findViewById(R.id.section_item_name);

        }

        public void bind(final OnItemClickListener listener,final int pageNum,final int sectionId){
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(pageNum,sectionId);

                }
            });
        }
    }



}
