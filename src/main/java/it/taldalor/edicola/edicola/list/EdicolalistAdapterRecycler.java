/*
 * Binds issues to RecyclerView rows in one of two layouts fixed at construction. The left layout
 * shows cover and description and highlights the selected row; the right one adds an icon for
 * purchase, download or open. The adapter keeps the selected position itself: a debounced row
 * click updates it and then calls the ItemClickListener with the issue and position. Cover URLs
 * are the CDN base plus a low-resolution cover name, using the 2x variant on extra-high-density
 * screens, and are loaded with Glide. Download state is read from a ConfigurationDB on every bind.
 */
package it.taldalor.edicola.edicola.list;

import it.valvatec.rest.Params;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import it.db.ConfigurationDB;
import it.valvatec.rest.model.edicola.Issue;
import it.taldalor.edicola.R;
import it.taldalor.edicola.views.DebouncedOnClickListener;
import it.taldalor.edicola.views.PercentageCropImageView;
import it.taldalor.utility.DSLog;

import java.util.List;

public class EdicolalistAdapterRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "EdicolaListAdapter";

    /**
     * Screen density factor, read once at construction and used on each bind to choose between the
     * 1x and 2x covers.
     */
    private float density;
    private List<Issue> items;
    /**
     * Adapter position of the selected row, shown only by the left layout. It is not clamped, so a
     * position beyond the list simply highlights no row.
     */
    private int mSelected = 0;
    private ItemClickListener onClickListener;
    private boolean animate;
    private boolean isRightList;

    private ConfigurationDB configurationDB;

    public EdicolalistAdapterRecycler(List<Issue> items, Context context, boolean animate, boolean isRight) {
        this.items = items;
        this.animate = animate;
        this.isRightList = isRight;

        configurationDB = new ConfigurationDB(context.getApplicationContext());

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        density = displayMetrics.density;
    }

    public void setOnClickListener(ItemClickListener listener) {
        onClickListener = listener;
    }

    /**
     * Replaces the list reference and redraws every row. The selected position is kept unchanged
     * even if it no longer fits the new list.
     */
    public void setItems(List<Issue> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // The layout follows isRightList, which never changes, so a single view type serves all
        // rows.
        if(isRightList)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_edicola_item_list_right, parent, false);
        else view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_edicola_item_list, parent, false);

        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final Issue item = items.get(position);

        final Holder holder = (Holder) viewHolder;
        // density times 160 gives the dpi. For example, density 2.0 gives 320, which meets the
        // extra-high threshold and selects the 2x cover, while 1.5 gives 240 and the 1x cover.
        boolean isHighDensity = density * DisplayMetrics.DENSITY_DEFAULT >= DisplayMetrics.DENSITY_XHIGH ? true:false;

        final String urlvalue = isHighDensity ? Params.CDN + "covers/" + item.getCoverLow2x() : Params.CDN + "covers/"+item.getCoverLow();
        // Every cover request carries the same User-Agent header, and DiskCacheStrategy.ALL keeps
        // both the source and the transformed image on disk.
        GlideUrl url = new GlideUrl(urlvalue, new LazyHeaders.Builder().addHeader("User-Agent", "com.example.reader").build());

        Glide.with(holder.item_image.getContext())
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.item_image);

        holder.item_text.setText(item.getIssueDescription());

        if(isRightList) {
            Boolean auth = Boolean.valueOf(item.getIssue_check_auth());
            // An authorized issue shows open when a downloaded copy is recorded for its newspaper,
            // edition and issue, and download otherwise. Any other issue shows the purchase icon.
            if (auth) {
                holder.check_image_auth.setVisibility(View.VISIBLE);
                if (configurationDB.getDownloadedIssue(item.getNewspaper(), item.getEdition(), item.getIssue()) != null) {
                    holder.check_image_auth.setImageResource(R.drawable.icona_apri);
                } else {
                    holder.check_image_auth.setImageResource(R.drawable.icona_download);
                }
            } else {
                holder.check_image_auth.setVisibility(View.VISIBLE);
                holder.check_image_auth.setImageResource(R.drawable.icona_acquista);
            }
        }

        // Both branches set the background and the text color, so a recycled row never keeps the
        // highlight of the row it showed before.
        if (!isRightList) {
            holder.item_image.setCropYCenterOffsetPct(0.0f);
            if (mSelected == position) {
                holder.item_image.setBackgroundResource(R.drawable.bg_itemlist_selected);
                holder.item_text.setTextColor(holder.itemView.getResources().getColor(R.color.list_item_selected_bg_color));
            } else {
                holder.item_image.setBackgroundColor(Color.TRANSPARENT);
                holder.item_text.setTextColor(holder.itemView.getResources().getColor(R.color.list_item_text_color));
            }
        }

        // bind the click event
        holder.itemView.setOnClickListener(new DebouncedOnClickListener(400) {
            @Override
                public void onDebouncedClick(View v) {
                // The position is read from the holder at click time, not from the bound position,
                // so it stays correct after rows move. It becomes the new selection before the
                // listener sees it.
                mSelected = holder.getAdapterPosition();
                if ( onClickListener != null) onClickListener.onItemClick(item, mSelected);
            }
        });
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    public Issue getItem(int position) {
        // Returns null instead of throwing when the list is null or the position is past the end;
        // a negative position still throws from List.get.
        if ( items == null || items.size() <= position ) return null;
        return items.get(position);
    }

    public void setSelected(int position) {
        mSelected = position;
    }

    public int getSelected() {
        return mSelected;
    }

    /**
     * Looks up a row's views once per holder. The auth icon exists only in the right layout, so it
     * stays null for left rows.
     */
    private class Holder extends RecyclerView.ViewHolder {
        private PercentageCropImageView item_image;
        private TextView item_text;
        private ImageView check_image_auth;
        private boolean animated = false;

        public Holder(View itemView) {
            super(itemView);

            item_image = itemView.findViewById(R.id.item_image);
            item_text = itemView.findViewById(R.id.item_text);
            if(isRightList) {
                check_image_auth = itemView.findViewById(R.id.icon_check_auth);
                check_image_auth.setVisibility(View.VISIBLE);
            }
        }
    }

    private void animateBouncing(final Context context, boolean animate, final View convertView, int height) {
        final Holder holder = (Holder) convertView.getTag();
        if (animate && holder != null && !holder.animated) {
            holder.animated = true;
            convertView.setVisibility(View.INVISIBLE);

            int orientation = convertView.getResources().getConfiguration().orientation;
            if ( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                final int position = height+2;
                final int delay = position*125;
                DSLog.d(TAG, "Bounce Right Position: " + height + " Delay: " + delay);
                convertView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation bouncing_in = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.move_in_left);
                        convertView.startAnimation(bouncing_in);
                        convertView.setVisibility(View.VISIBLE);
                    }
                }, delay);
            } else {
                final int position = height;
                final int delay = position*125;
                DSLog.d(TAG, "Bounce Top Position: " + height + " Delay: " + delay);
                convertView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation bouncing_in = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.move_in_bottom);
                        convertView.startAnimation(bouncing_in);
                        convertView.setVisibility(View.VISIBLE);
                    }
                }, delay);
            }
        }
    }

    /**
     * Receives the clicked issue and its adapter position, after the adapter has already stored
     * that position as selected.
     */
    public interface ItemClickListener {
        public void onItemClick(Issue item, int position);
    }
}
