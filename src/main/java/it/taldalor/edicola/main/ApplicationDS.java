/*
 * Holds process-wide state for the app. At startup it sets up the Stetho debugging bridge,
 * logging, analytics, Webtrekk tracking and Bugsnag crash reporting, then records a start time.
 * Afterwards it acts as a shared store: the splash screen's loader thread fills it through the
 * setters with newsstand, attachment, menu, archive, promo, feed and news data, which later code
 * reads through the getters. checkReload compares the current time with the stored timestamp to
 * decide whether thirty minutes have passed.
 */
package it.taldalor.edicola.main;

import androidx.multidex.MultiDexApplication;

import com.bugsnag.android.Bugsnag;
import com.facebook.stetho.Stetho;
import com.webtrekk.webtrekksdk.Webtrekk;

import it.valvatec.rest.model.arretrati.ArchiveItem;
import it.valvatec.rest.model.edicola.NewsstandItem;
import it.valvatec.rest.model.menu.MenuItem;
import it.valvatec.rest.model.news.NewsData;
import it.taldalor.analytics.DSAnalytics;
import it.taldalor.utility.DSLog;

import java.util.ArrayList;
import java.util.List;

public class ApplicationDS extends MultiDexApplication
{
    private final static String TAG = "ApplicationDS";
    //array per l'edicola
    private List<NewsstandItem> edicolaItems;
    /**
     * Only edicolaItems and allegatiItems are created empty on first get; the other lists and
     * strings stay null until a setter runs.
     */
    private ArrayList<NewsstandItem> allegatiItems;
    private ArrayList<MenuItem> menuItems;
    private List<ArchiveItem> arretrati;
    private String promo;
    private String promoBottom;
    private String feed_url;
    private String senderId;
    private ArrayList<NewsData> newsData;

    /**
     * Set by the splash screen just before it opens the newsstand container; it is true when the
     * newsstand request returned no body.
     */
    private boolean applicationOffline = false;

    public void setApplicationOffline(boolean offline) {
        this.applicationOffline = offline;
    }

    public boolean isApplicationOffline() {
        return applicationOffline;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Stetho.initializeWithDefaults(this);

        // The same Config.LOG_ENABLED flag also switches Webtrekk logging below, so one setting
        // controls both loggers.
        DSLog.setEnableLog(Config.LOG_ENABLED);

        //Abilito le statistiche
        DSAnalytics.aperturaAPP(getApplicationContext());

        //	Abilito WebTrekk
        Webtrekk.getInstance().initWebtrekk(this);
        Webtrekk.setLoggingEnabled(Config.LOG_ENABLED);

        //	Abilito bugSnag
        Bugsnag.start(this);

        try
        {
            // Blocks the main thread for 250 ms after the SDKs start and before the start time is
            // recorded; an interrupt only prints the trace and startup goes on.
            Thread.sleep(250);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        startBackgroundTime();
    }

    /**
     * Milliseconds since the epoch, first written at the end of onCreate; startBackgroundTime or
     * the setter move it forward, and checkReload measures from it.
     */
    private long starting_background_time = 0;
    public void startBackgroundTime()
    {
        starting_background_time = System.currentTimeMillis();
    }

    public long getStarting_background_time()
    {
        return starting_background_time;
    }

    public void setStarting_background_time(long starting_background_time)
    {
        this.starting_background_time = starting_background_time;
    }

    public boolean checkReload()
    {
        // Elapsed time in ms since the stored timestamp: 1,000,000 ms gives false, 1,800,001 ms
        // gives true, and exactly 1,800,000 (thirty minutes) still gives false because the
        // comparison is strict.
        long time_passed = System.currentTimeMillis() - starting_background_time;

        DSLog.e(TAG, "checkReload - time_passed: "+time_passed+" RELOAD_BACKGROUND_TIME: 1800000");
        //	true solo se e' passata mezz'ora
        return time_passed > 1800000L;
    }

    public List<NewsstandItem> getEdicolaItems()
    {
        // Lazy creation means callers never get null here and can add to the stored list directly.
        if(edicolaItems == null)
            edicolaItems = new ArrayList<>();

        return edicolaItems;
    }

    public ArrayList<NewsstandItem> getAllegatiItems()
    {
        if(allegatiItems == null)
            allegatiItems = new ArrayList<>();

        return allegatiItems;
    }

    public void setEdicolaItems(List<NewsstandItem> edicolaItems)
    {
        this.edicolaItems = edicolaItems;
    }

    public void setAllegatiItems(ArrayList<NewsstandItem> allegatiItems)
    {
        this.allegatiItems = allegatiItems;
    }

    public String getPromo() {return promo;}

    public void setPromo(String promo) {this.promo = promo;}

    public String getPromoBottom() {return promoBottom;}

    public void setPromoBottom(String promoBottom) {this.promoBottom = promoBottom;}

    public ArrayList<MenuItem> getMenuItems() {return menuItems;}

    public void setMenuItems(ArrayList<MenuItem> menuItems) {this.menuItems = menuItems;}

    public List<ArchiveItem> getArretrati() {return arretrati;}

    public void setArretrati(List<ArchiveItem> arretrati) {this.arretrati = arretrati;}

    public String getFeed_url() {return feed_url;}

    public void setFeed_url(String feed_url) {this.feed_url = feed_url;}

    public String getSenderId(){return senderId;}

    public void setSenderId(String senderId){this.senderId = senderId;}

    public ArrayList<NewsData> getNewsData() {return newsData;}

    public void setNewsData(ArrayList<NewsData> newsData) {this.newsData = newsData;}

}
