/*
 * Static helpers that keep an edition's bookmark in ConfigurationDB in step with the Flipper
 * screen. A bookmark stores its page as a 1-based string, while the pager uses zero-based pages
 * and positions, so each helper converts with +1 or -1.
 */
package it.taldalor.flipper;

import android.content.res.Configuration;

import it.db.ConfigurationDB;
import it.db.models.Bookmark;
import it.valvatec.rest.model.timone.Timone;
import it.taldalor.flipper.pager.FlipperAdapter;
import it.taldalor.flipper.pager.FlipperPager;
import it.taldalor.flipper.pager.FlipperSurface;
import it.taldalor.utility.DSLog;

public class FlipperBookmark {

    private static final String TAG = "FlipperBookmark";

    /**
     * A stored page "5" gives index 4, which is the portrait position; in landscape
     * convertPosition turns it into 2. A non-numeric page makes parseInt throw
     * NumberFormatException.
     */
    public static int loadBookmarkPosition(Bookmark bookmark, int orientation) {

        int pagina = Integer.parseInt(bookmark.getPage()) - 1;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
            pagina = Flipper.convertPosition(pagina, orientation);

        DSLog.d(TAG, "NEW BOOKMARK POSITION: " + pagina);
        return pagina;
    } // end loadBookmarkPosition

    /**
     * position is zero-based, so position 4 matches a bookmark on page "5"; a null bookmark always
     * gives false.
     */
    public static boolean pageIsBookmark(Bookmark bookmark, int position) {

        boolean isBookmark = false;

        if(bookmark != null) {
            String page = String.valueOf(position + 1);
            isBookmark = bookmark.getPage().equals(page);
            DSLog.e(TAG, "BOOK: " + bookmark.getPage() + " PAGE: " + page);
        }

        return isBookmark;
    } // end pageIsBookmark

    public static void notifyBookmarkChange(FlipperPager viewpager, Bookmark bookmark) {

        if(viewpager != null) {
            // Each child is cast to FlipperSurface, so the pager must hold only such views. Pages
            // not attached now get the bookmark that Flipper hands to the adapter.
            for(int i=0; i< viewpager.getChildCount(); i++) {
                FlipperSurface surface = (FlipperSurface) viewpager.getChildAt(i);
                surface.updateBookmark(bookmark);
            }
        }
    } // end notifyBookmarkChange

    /**
     * Tapping on the bookmarked page removes the bookmark, and tapping elsewhere moves it to the
     * current page. Returns the new bookmark, or null when it was removed or the insert left ID
     * -1.
     */
    public static Bookmark toggleBookmark(ConfigurationDB configurationDB, Timone timone, Bookmark bookmark, FlipperAdapter adapterFlipper) {

        int real_pos = adapterFlipper.getCurrent_surface().getRealPosition();
        boolean add_bookmark = true;

        real_pos++;

        if(bookmark != null) {
            DSLog.e(TAG, "Existing bookmark found " + bookmark);
            add_bookmark = ! bookmark.getPage().equals(String.valueOf(real_pos));

            // If the delete fails, the old object stays and is returned unless a new bookmark
            // replaces it.
            if(configurationDB.deleteBookmark(bookmark))
                bookmark = null;
        }

        if(add_bookmark) {

            bookmark = new Bookmark();
            bookmark.setNewspaper(timone.getNewspaper().getCode());
            bookmark.setEdition(timone.getEdition().getCode());
            bookmark.setIssue(timone.getIssue().getCode());
            bookmark.setPage(String.valueOf(real_pos));
            configurationDB.insertBookmark(bookmark);
            if(bookmark.getID() == -1) {
                DSLog.e(TAG, "Error: Failed to insert bookmark");
                bookmark = null;
            }
        }
        else {
            DSLog.e(TAG, "Bookmark removed");
        }

        DSLog.e(TAG, "BOOKMARK: : " + bookmark);
        return bookmark;
    } // end toggleBookmark

}
