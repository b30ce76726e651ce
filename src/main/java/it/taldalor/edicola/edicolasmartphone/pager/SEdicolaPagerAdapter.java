/*
 * Builds one cover page per issue for a ViewPager. instantiateItem inflates a page, keeps its
 * child views in a TagHolder set as the view's tag, records the page in mViews by position and
 * fills it through initItem. destroyItem drops that record, so mViews holds only pages the pager
 * still keeps. initItem loads the cover with Glide from a URL that depends on screen density,
 * hides the progress bar when loading ends either way, and picks the status icon from the issue's
 * check-auth flag and whether ConfigurationDB reports the issue as downloaded. Tapping a cover
 * asks the hosting EdicolaContainer to open that issue.
 */
package it.taldalor.edicola.edicolasmartphone.pager;

import it.valvatec.rest.Params;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.SparseArray;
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
import it.valvatec.rest.model.edicola.Issue;
import it.taldalor.edicola.R;
import it.taldalor.edicola.main.EdicolaContainer;

import java.util.List;

/*
 * PagerAdapter della lista Uscite dell'Edicola
 */
public class SEdicolaPagerAdapter extends PagerAdapter {

    private static final String TAG = "EdicolaPagerAdapter";
    private List<Issue> mItems;
    /**
     * Pages currently instantiated, by position; initItem does nothing for a position whose page
     * is not here.
     */
    private SparseArray<View> mViews;
    /**
     * Display scale factor, for example 2.0 on a 320 dpi screen, used to choose the 2x cover.
     */
    private float density;

    private ConfigurationDB configurationDB;

    /**
     * Holds a page's child views so initItem can refresh them without looking them up again.
     */
    private class TagHolder {
        private ImageView img_cover;
        private ImageView check_image_auth;
        private ProgressBar progressBarCover;
        private TextView text_edizione_pager;
    }


    public SEdicolaPagerAdapter(List<Issue> items, Context context) {
        // Kept by reference, so getCount reflects the caller's list size at each call.
        this.mItems = items;
        this.mViews = new SparseArray<View>();
        this.density = context.getResources().getDisplayMetrics().density;
        this.configurationDB = new ConfigurationDB(context.getApplicationContext());

    }


    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        // Pages are matched by identity, because instantiateItem returns the page view itself as
        // its key object.
        return v == o;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // Dropping the record first makes later initItem calls ignore a page the pager has
        // discarded.
        if (mViews != null && mViews.get(position) != null) {
            mViews.remove(position);
        }
        container.removeView(view);
    }

    /**
     * Create the page for the given position.  The adapter is responsible for adding the view to the container given here.
     *
     * @param container The containing View in which the page will be shown.
     * @param position  The page position to be instantiated
     * @return Returns an Object representing the new page.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_edicola_item_pager, null);
        final Issue selectedIssue = mItems.get(position);
        final TagHolder holder = new TagHolder();

        holder.img_cover = view.findViewById(R.id.itempager_img_cover);
        holder.progressBarCover = view.findViewById(R.id.progress_bar_cover);
        holder.text_edizione_pager = view.findViewById(R.id.text_edizione_pager);
        holder.text_edizione_pager.setText(selectedIssue.getIssueDescription());
        holder.check_image_auth = view.findViewById(R.id.icon_check_auth);
        holder.img_cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // se effettivamente clicco la copertina
                v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.abc_fade_in));
                ((EdicolaContainer) v.getContext()).apriIssue(selectedIssue, 0);
            }
        });
        view.setTag(holder);
        // The page must be in mViews before initItem runs, because initItem finds it there.
        mViews.put(position, view);
        initItem(position);
        container.addView(view);
        return view;
    }

    public void initItem(int position) {
        View view = mViews.get(position);
        Issue item = mItems.get(position);
        if (view != null) {
            final TagHolder holder = (TagHolder) view.getTag();
            String url = "";
            if (item != null)
                url = density * DisplayMetrics.DENSITY_DEFAULT >= DisplayMetrics.DENSITY_XHIGH ?
                        Params.COVERS + "_deploy/media/" + item.getCoverHigh2x() :
                        Params.COVERS + "_deploy/media/" + item.getCoverHigh();
            else
                url = Params.COVERS + "_deploy/media/";

            // Every cover request carries a fixed User-Agent header.
            GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                    .addHeader("User-Agent", "it.edidomus.quattroruote")
                    .build());
            Glide.with(holder.img_cover.getContext())
                    .load(glideUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(new RequestListener<GlideUrl, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                            holder.progressBarCover.setVisibility(View.GONE);
                            // Returning false lets Glide go on with its own handling of the
                            // failure or the loaded image.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            holder.progressBarCover.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(holder.img_cover);
            // With the flag set, the icon is icona_apri if ConfigurationDB finds the issue by
            // newspaper, edition and issue, or icona_download if it does not; without the flag it
            // is icona_acquista.
            if (Boolean.valueOf(item.getIssue_check_auth())) {
                holder.check_image_auth.setVisibility(View.VISIBLE);
                if (configurationDB.getDownloadedIssue(item.getNewspaper(), item.getEdition(), item.getIssue()) != null)
                    holder.check_image_auth.setImageResource(R.drawable.icona_apri);
                else
                    holder.check_image_auth.setImageResource(R.drawable.icona_download);
            } else {
                // Visibility is set in both branches, since initItem can run again on the same
                // page after each settled swipe.
                holder.check_image_auth.setVisibility(View.VISIBLE);
                holder.check_image_auth.setImageResource(R.drawable.icona_acquista);
            }
        }
    }
}
