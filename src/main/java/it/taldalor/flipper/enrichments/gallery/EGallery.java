/*
 * Reads the image list from the intent once and shares it with the pager's adapter and the
 * position label. onCreate sets the label for the first image, and after that only onPageSelected
 * updates it, so the label always follows the selected page. Scroll events are ignored.
 */
package it.taldalor.flipper.enrichments.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import it.valvatec.rest.model.arricchimenti.Enrichment;
import it.taldalor.sfogliatore.R;
import it.taldalor.utility.DSLog;

import java.util.List;

/**
 * Gallery enrichment of a page (type 1): its images, one per pager item, with the "n / total"
 * label. The enrichment comes in the "enrichment" extra from FlipperSurface.openEnrichment.
 */
public class EGallery extends Activity implements ViewPager.OnPageChangeListener {

    private static final String TAG = "EGallery";
    private ViewPager pager_gallery;
    private TextView text_gallery;
    private List<String> images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enrichment_gallery);

        pager_gallery = (ViewPager) findViewById(R.id.pager_gallery);
        text_gallery = (TextView) findViewById(R.id.text_gallery);

        Enrichment enrichment = (Enrichment) getIntent().getSerializableExtra("enrichment");
        // Without an enrichment or images there is nothing to show.
        if (enrichment == null || enrichment.getImages() == null || enrichment.getImages().isEmpty()) {
            DSLog.e(TAG, "No images to show");
            // finish does not stop onCreate, so this return keeps the setup below from running
            // without images.
            finish();
            return;
        }

        images = enrichment.getImages();
        DSLog.d(TAG, "GALLERY IMAGES: " + images.size());

        pager_gallery.setAdapter(new EGalleryAdapter(images));
        pager_gallery.addOnPageChangeListener(this);
        // Adding the listener does not report the starting page, so the label is set directly; for
        // five images it reads 1 / 5.
        setTextCurrentImage(0);
    }

    private void setTextCurrentImage(int position) {
        text_gallery.setText((position + 1) + " / " + images.size());
    }

    @Override
    public void onPageSelected(int position) {
        setTextCurrentImage(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
