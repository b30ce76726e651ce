/*
 * Builds ViewPager pages for newsstand items, each showing the cover, description and ownership
 * icon of one issue from the edition chosen by index. The constructor filters the item list.
 * instantiateItem then inflates each page, fills it from the item's issue and adds it to the
 * container, and destroyItem removes it. The first page shows the issue at currentIssueIndex and
 * the others show their first issue. Because getItemPosition always reports POSITION_NONE,
 * setCurrentIssueIndex with updateAdapter rebuilds every page. Tapping a cover fills the issue
 * with its edition's data and opens it through the hosting EdicolaContainer.
 */
package it.taldalor.edicola.edicola.pager;

import it.valvatec.rest.Params;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import it.db.ConfigurationDB;
import it.valvatec.rest.model.edicola.Edition;
import it.valvatec.rest.model.edicola.Issue;
import it.valvatec.rest.model.edicola.NewsstandItem;
import it.taldalor.edicola.R;
import it.taldalor.edicola.main.EdicolaContainer;
import it.taldalor.utility.DSLog;

import java.util.Iterator;
import java.util.List;

/**
 * Pages newsstand items; index chooses which edition of each item is shown, the second edition in
 * Allegati mode and the first otherwise.
 */
public class EdicolaPagerAdapter extends PagerAdapter {

    private static final String TAG = "EdicolaPagerAdapter";

    private List<NewsstandItem> mItems;
    // Current issue selected index
    private int currentIssueIndex = 0;
    /**
     * Every page reads the edition at this index; an item with fewer editions than index + 1 gets
     * no page.
     */
    private Integer index;
    private float density;
    private ConfigurationDB configurationDB;

    /**
     * isAllegati is unboxed by the if test, so a null value throws a NullPointerException.
     */
    public EdicolaPagerAdapter(List<NewsstandItem> items, Context context, Boolean isAllegati) {
        mItems = items;
        if ( isAllegati) index = 1;
        else index = 0;
        // Items without the chosen edition or without issues in it get no page: they are dropped
        // from the list (the caller's copy), so page positions index the items shown, here and for
        // the caller.
        for (Iterator<NewsstandItem> it = mItems.iterator(); it.hasNext(); ) {
            NewsstandItem item = it.next();
            // The checks short-circuit from left to right, so each later call only runs once the
            // earlier ones passed. For example, in Allegati mode (index 1), an item with a single
            // edition fails size() <= 1 and is dropped before get(1) is reached.
            if (item.getEditions() == null || item.getEditions().size() <= index || item.getEditions().get(index).getIssues() == null || item.getEditions().get(index).getIssues().size() == 0)
                it.remove();
        }

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        density = displayMetrics.density;
        configurationDB = new ConfigurationDB(context.getApplicationContext());

        DSLog.d(TAG,"Starting Position: " + currentIssueIndex);
    }

    public int getCurrentIssueIndex() {
        return currentIssueIndex;
    }

    /**
     * Without updateAdapter only the stored index changes, and pages already built keep showing
     * their old issue until they are rebuilt.
     */
    public void setCurrentIssueIndex(int position, boolean updateAdapter) {
        this.currentIssueIndex = position;
        if ( updateAdapter ) {
            // Update view
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // The constructor kept in mItems only the items with the chosen edition and issues in it.
        return mItems.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Inflated without a parent, so the root's XML layout params are not applied. The view is
        // added to the container only at the end of this method.
        View v = LayoutInflater.from(container.getContext())
                .inflate(R.layout.fragment_edicola_item_pager, null);
        final TagHolder holder = new TagHolder();
        holder.image_cover = v.findViewById(R.id.itempager_img_cover);
        holder.text_edizione = v.findViewById(R.id.text_edizione_pager);
        holder.check_image_auth = v.findViewById(R.id.icon_check_auth);

        final NewsstandItem item = mItems.get(position);
        // Only the first page follows currentIssueIndex. For example, with currentIssueIndex 2,
        // page 0 shows issue 2 and page 3 shows issue 0. The cover and icon code below read this
        // issue without a bound check, so the index must fit the first item's issue list.
        final int numero_edizione = position == 0 ? currentIssueIndex : 0;

        /** COVER IMAGE **/
        final String urlvalue;
        if ( item != null && item.getEditions() != null && item.getEditions().size() > 0) {
            // Same rule as the list rows: a density of 2.0 or more reaches 320 dpi and picks the
            // 2x high-resolution cover.
            boolean isHighDensity = density * DisplayMetrics.DENSITY_DEFAULT >= DisplayMetrics.DENSITY_XHIGH ? true : false;
            urlvalue = isHighDensity ? Params.CDN + "covers/" + item.getEditions().get(index).getIssues().get(numero_edizione).getCoverHigh2x() : Params.CDN + "covers/" + item.getEditions().get(index).getIssues().get(numero_edizione).getCoverHigh();
        } else urlvalue = Params.CDN + "covers/";
        GlideUrl url = new GlideUrl(urlvalue, new LazyHeaders.Builder().addHeader("User-Agent", "com.example.reader").build());

        Glide.with(container.getContext())
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<GlideUrl, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, GlideUrl url, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide's default behavior on
                        // the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // The background is cleared only once an image arrives. Until then, or
                        // after a failure, whatever background the cover view already has stays
                        // visible.
                        holder.image_cover.setBackgroundColor(Color.TRANSPARENT);
                        return false;
                    }
                }).into(holder.image_cover);

        /** CHECK IMAGE **/
        Boolean check_auth = Boolean.valueOf(item.getEditions().get(index).getIssues().get(numero_edizione).getIssue_check_auth());
        // An authorized issue shows open if a downloaded copy is recorded for its newspaper,
        // edition and issue, and download otherwise. Any other issue shows the purchase icon.
        if (check_auth) {
            holder.check_image_auth.setVisibility(View.VISIBLE);
            if ( configurationDB.getDownloadedIssue(item.getEditions().get(index).getNewspaper(), item.getEditions().get(index).getEdition(), item.getEditions().get(index).getIssues().get(numero_edizione).getIssue()) != null )
                holder.check_image_auth.setImageResource(R.drawable.icona_apri);
            else holder.check_image_auth.setImageResource(R.drawable.icona_download);
        } else {
            holder.check_image_auth.setVisibility(View.VISIBLE);
            holder.check_image_auth.setImageResource(R.drawable.icona_acquista);
        }

        holder.image_cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.abc_fade_in));
                // The edition is read at click time, with the same index and issue number the page
                // was built with, so the click opens the issue shown on the page.
                Edition edition = item.getEditions().get(index);
                // The click opens the issue that this page shows.
                if ( edition.getIssues().size() > numero_edizione) {
                    Issue issue = edition.getIssues().get(numero_edizione);
                    // Add the Issue description
                    issue.setNewspaper(edition.getNewspaper());
                    issue.setNewspaperDescription(edition.getNewspaperDescription());
                    issue.setEdition(edition.getEdition());
                    issue.setEditionDescription(edition.getEditionDescription());
                    ((EdicolaContainer) view.getContext()).apriIssue(issue, 0);
                }
            }
        });

        String text_edizione = "";
        // The description stays empty when the page's issue number is beyond the edition's issue
        // list.
        if ( item.getEditions() != null && item.getEditions().get(index).getIssues().size() > numero_edizione )
            text_edizione = item.getEditions().get(index).getIssues().get(numero_edizione).getIssueDescription();
        holder.text_edizione.setText(text_edizione);

        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view returned by instantiateItem, which isViewFromObject matches
        // by identity.
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes notifyDataSetChanged destroy and reinstantiate all
        // live pages, so the icons and the first page's issue are redrawn.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        return v == obj;
    }

    /**
     * Holds one page's views only while instantiateItem runs, and for the listeners it creates.
     */
    private class TagHolder {
        private ImageView image_cover;
        private ProgressBar progressBarCover;
        private TextView text_edizione;
        private ImageView check_image_auth;
    }
}
