/*
 * Shows an edition's pages in a swiping pager built from the Timone passed in the intent, with a
 * page label and buttons for thumbnails, sections, bookmark and leaving. onCreate picks the
 * starting pager position from saved state, the stored bookmark or a requested page, then gives
 * the Timone, orientation and bookmark to FlipperAdapter. Pager positions differ from printed page
 * numbers: in portrait position k is page k+1, while in landscape position 0 maps to page 1 and
 * each later position k maps to pages 2k and 2k+1. gotoRealPage, getPositionFromRealPage and
 * convertPosition translate between the two. Thumbnails and Sections return a chosen page through
 * onActivityResult, and the Downloader keeps running until the activity finishes.
 */
package it.taldalor.flipper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import it.db.ConfigurationDB;
import it.db.models.Bookmark;
import it.valvatec.rest.model.timone.Timone;
import it.valvatec.webtrekk.WebtrekkManager;
import it.taldalor.analytics.DSAnalytics;
import it.taldalor.flipper.download.Downloader;
import it.taldalor.flipper.download.ProgressDownload;
import it.taldalor.flipper.pager.FlipperAdapter;
import it.taldalor.flipper.pager.FlipperPager;
import it.taldalor.flipper.pager.FlipperSurface;
import it.taldalor.flipper.section.Sections;
import it.taldalor.flipper.thumbnail.Thumbnails;
import it.taldalor.sfogliatore.R;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.Utility;

/**
 * Renders the pages of an issue edition described by its timone.
 */
public class Flipper extends Activity implements ViewPager.OnPageChangeListener {

    private static final String TAG = "Flipper";
    private FlipperPager viewPagerFlipper;
    private FlipperAdapter adapterFlipper;
    private Timone timone;
    private TextView text_flipper;
    private int current_position = 0;
    private FlipperSurface current_surface = null;
    private ImageView btn_thumbnails, btn_bookmark, btn_home, btn_section, btn_search, imgLogo;
    /**
     * The stored bookmark for this newspaper, issue and edition, or null; it is replaced on each
     * bookmark tap and shared with the adapter and the visible surfaces.
     */
    private Bookmark bookmark;
    private ConfigurationDB configurationDB;
    /**
     * Orientation at creation, saved in onSaveInstanceState so that a recreated activity can tell
     * whether the saved position must be converted.
     */
    private int orientation;

    private ProgressDownload progressDownload;
    private Downloader downloader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flipper);

        text_flipper = findViewById(R.id.text_flipper);
        viewPagerFlipper = findViewById(R.id.pager_flipper);
        btn_thumbnails = findViewById(R.id.btn_thumbnail);
        btn_bookmark = findViewById(R.id.btn_bookmark);
        btn_home = findViewById(R.id.btn_home);
        btn_section = findViewById(R.id.btn_section);
        btn_search = findViewById(R.id.btn_search);
        imgLogo = findViewById(R.id.logo);

        imgLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Starter.apriEdicola(Flipper.this);
            }
        });

        if(Utility.isNormalScreen(this))
            imgLogo.setVisibility(View.GONE);


        orientation = getResources().getConfiguration().orientation;

        // Every later step dereferences the Timone, so the extra is required; "pagina" is a
        // 1-based printed page, and the default 1 leads to position 0.
        timone = (Timone) getIntent().getSerializableExtra("timone");
        int page = getIntent().getIntExtra("pagina", 1);
        // The same getInstance call Starter makes for this Timone, so download progress keeps
        // being shown here by ProgressDownload.
        downloader = Downloader.getInstance(getApplicationContext(), timone);
        progressDownload = ProgressDownload.start(this, downloader);
        configurationDB = new ConfigurationDB(getApplicationContext());

        bookmark = configurationDB.loadBookmark(
                timone.getNewspaper().getCode(),
                timone.getIssue().getCode(),
                timone.getEdition().getCode()
        );

        if(savedInstanceState != null) {
            int saved_orientation = savedInstanceState.getInt("orientation");
            current_position = savedInstanceState.getInt("current_position",0);

            // The saved position was counted in the old orientation; for example, portrait
            // position 4 becomes landscape position 2.
            if(saved_orientation != orientation) {
                DSLog.e(TAG, "ORIENTATION CHANGE - POSITION: " + current_position);
                current_position = convertPosition(current_position, orientation);
                DSLog.e(TAG, "ORIENTATION CHANGE - NEW POSITION: " + current_position);
            }

        }
        else {
            // On a fresh start a bookmark wins over a requested page: page 7 plus a bookmark opens
            // at the bookmark, and with neither current_position stays 0.
            if(page != 1 || bookmark != null) {
                if(page != 1 && bookmark == null)
                    current_position = getPositionFromRealPage(this, page);

                else if(bookmark != null)
                    current_position = FlipperBookmark.loadBookmarkPosition(bookmark, orientation);
            }
        }

        adapterFlipper = new FlipperAdapter(timone, orientation);
        adapterFlipper.setBookmark(bookmark);
        viewPagerFlipper.setAdapter(adapterFlipper);
        viewPagerFlipper.addOnPageChangeListener(this);
        viewPagerFlipper.setStartingPosition(current_position);


        DSLog.d(TAG, "OnCreate - Pagine: " + timone.getPages().size());



        // Anteprima pagine.
        btn_thumbnails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation mAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                v.startAnimation(mAnimation);

                Intent intent = new Intent(Flipper.this, Thumbnails.class);
                intent.putExtra("timone", timone);
                // Thumbnails gets the zero-based real page of the current item and the bookmarked
                // page turned from its 1-based string to zero-based, or -1 when there is no
                // bookmark.
                intent.putExtra("current_page", adapterFlipper.getRealPosition(viewPagerFlipper.getCurrentItem()));
                intent.putExtra(Thumbnails.IBOOKMARK_PAGE, bookmark != null ? Integer.parseInt(bookmark.getPage()) - 1 : -1);
                startActivityForResult(intent, Thumbnails.REQUEST_CODE);
            }
        });

        btn_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation mAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                v.startAnimation(mAnimation);

                Starter.apriEdicola(Flipper.this);
            }
        });

        // Apertura sezioni.
        btn_section.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation mAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                v.startAnimation(mAnimation);

                Intent intent = new Intent(Flipper.this, Sections.class);
                intent.putExtra("timone", timone);
                startActivityForResult(intent, Sections.REQUEST_CODE);

		DSAnalytics.aperturaRicerca(getApplicationContext(),timone.getNewspaper().getCode(),timone.getEdition().getCode(),timone.getIssue().getCode());
            }
        });

        btn_bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation mAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                v.startAnimation(mAnimation);

                // toggleBookmark persists the change and returns the new bookmark or null. The
                // adapter's copy serves pages built later, and notifyBookmarkChange updates
                // surfaces that are already attached.
                bookmark = FlipperBookmark.toggleBookmark(configurationDB, timone, bookmark, adapterFlipper);
                adapterFlipper.setBookmark(bookmark);
                FlipperBookmark.notifyBookmarkChange(viewPagerFlipper, bookmark);
            }
        });

        setTextCurrentPage();

    }
    /**
     * Scrolls to the position showing a 1-based printed page. In portrait, page 5 goes to position
     * 4. In landscape, odd pages first step down to even, so pages 4 and 5 both reach position 2
     * and page 1 reaches 0. The default -1 from onActivityResult gives -2 in portrait and, since
     * -1 % 2 is -1 in Java, 0 in landscape.
     */
    public void gotoRealPage(int page) {

        DSLog.e(TAG, "gotoRealPage PAGE: " + page );
        if(orientation == Configuration.ORIENTATION_PORTRAIT)
            page--;
        else if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            page = page % 2 == 1 ? --page : page;
            page /= 2;
        }

        viewPagerFlipper.setCurrentItem(page, true);
    } // end gotoRealPage

    /**
     * Static form of the same mapping, usable before the pager exists, reading orientation from
     * the context. In landscape, page 4 becomes index 3, rounds up to 4 and gives position 2,
     * matching gotoRealPage.
     */
    public static int getPositionFromRealPage(Context context, int realPage) {
        realPage--;
        int position = realPage;
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            realPage = realPage % 2 == 1 ? ++realPage : realPage;
            position = realPage / 2;
        }
        return position;
    }

    /**
     * Converts a position counted in the other orientation into the given one. To landscape, odd
     * values round up before halving, so 3 and 4 both give 2. To portrait, position 2 gives 3,
     * which is page 4, the first page of that spread. Any other orientation value is returned
     * unchanged.
     */
    public static int convertPosition(int current_position, int orientation) {

        int new_position = current_position;

        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            new_position = current_position % 2 == 1 ? ++current_position : current_position;
            new_position /= 2;
        }
        else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            new_position = current_position * 2 - 1;
        }

        return new_position;
    } // end convertPosition

    @Override
    protected void onDestroy() {
        // Only a finishing activity stops the download; a rotation recreates the screen while the
        // Downloader carries on.
        if(downloader != null && isFinishing())
            downloader.interrupt();

        if(progressDownload != null)
            progressDownload.destroy();


        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Starter.apriEdicola(this);
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("orientation", orientation);
        outState.putInt("current_position", viewPagerFlipper.getCurrentItem());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both pickers report a 1-based printed page under "selected_page", which gotoRealPage
        // maps to a position.
        if(resultCode == RESULT_OK) {
            if(requestCode == Thumbnails.REQUEST_CODE)
                gotoRealPage(data.getIntExtra("selected_page", -1));
            if(requestCode == Sections.REQUEST_CODE)
                gotoRealPage(data.getIntExtra("selected_page", -1));
        }
    }


    @Override
    public void onPageSelected(int position) {
        setTextCurrentPage();

        if(adapterFlipper.getCurrent_surface() != null) {
            adapterFlipper.getCurrent_surface().resetSurface();
        }
    } // end onPageSelected

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Vuoto.
    } // end onPageScrolled

    @Override
    public void onPageScrollStateChanged(int state) {
        // Each time scrolling settles, a counter in this activity's own intent extras is
        // incremented, including drags that settle back on the same page.
        if(state == FlipperPager.SCROLL_STATE_IDLE){
            int scrolledPagesNumber = getIntent().getIntExtra("SCROLLED_PAGES",0);
            scrolledPagesNumber++;
            getIntent().putExtra("SCROLLED_PAGES",scrolledPagesNumber);
        }
    } // end onPageScrollStateChanged

    private void setTextCurrentPage() {

        // real_page is zero-based; the pre-increment makes it the printed page, so 4 is shown as
        // "05".
        int real_page = adapterFlipper.getRealPosition(viewPagerFlipper.getCurrentItem());
        String page_string = String.format("%02d", ++real_page);

        final String newspaperCode = timone.getNewspaper().getCode();
        final String issueCode = timone.getIssue().getCode();
        final String issueDesc = timone.getIssue().getDescription();

        WebtrekkManager.getInstance(this).trackFlipperPage(
                newspaperCode, issueCode, issueDesc, real_page, "Edicola");

        // isSinglePage gets the zero-based page and the pager item. For a two-page spread the
        // label becomes, for example, "04 / 05", and real_page advances so that the second page is
        // tracked too.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && !adapterFlipper.isSinglePage(real_page-1, viewPagerFlipper.getCurrentItem()))
        {
            page_string += " / " + String.format("%02d", ++real_page);
            WebtrekkManager.getInstance(this).trackFlipperPage(
                    newspaperCode, issueCode, issueDesc, real_page, "Edicola");
        }

        text_flipper.setText(page_string);
    }



} // end Flipper class
