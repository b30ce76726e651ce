/*
 * Builds a new full-size ImageView for each page the pager asks for and removes it when the pager
 * releases it, so views are never reused. The pager identifies each page by that same ImageView.
 * The url list is held as given, and its size is the page count.
 */
package it.taldalor.flipper.enrichments.gallery;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.util.List;

/**
 * One ImageView per gallery image, loaded with Glide; a grey placeholder shows until the image is
 * there, a dark red one if it cannot be loaded.
 */
public class EGalleryAdapter extends PagerAdapter {

    private List<String> images;

    public EGalleryAdapter(List<String> images) {
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(container.getContext());
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // FIT_CENTER shows the whole image, leaving bars if its shape differs from the page.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Each url is requested with the same fixed User-Agent header and cached on disk both as
        // downloaded and as decoded.
        GlideUrl url = new GlideUrl(images.get(position), new LazyHeaders.Builder().addHeader("User-Agent", "com.example.reader").build());
        Glide.with(container.getContext())
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(new ColorDrawable(Color.DKGRAY))
                .error(new ColorDrawable(Color.rgb(120, 20, 20)))
                .into(image);

        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
