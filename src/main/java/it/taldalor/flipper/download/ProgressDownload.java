/*
 * Shows an overlay with a progress bar and a percentage over an activity while a Downloader runs,
 * and broadcasts per-page thumbnail and render events. The listener field receives Downloader
 * events on background threads and posts view changes to the UI thread. start or resume attaches
 * the listener and shows the overlay at once if the download has already started; otherwise the
 * started event shows it, and completed removes it. destroy hides the overlay and drops the
 * activity, after which events do nothing but log.
 */
package it.taldalor.flipper.download;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.valvatec.rest.model.timone.Page;
import it.valvatec.rest.model.timone.Timone;
import it.taldalor.sfogliatore.R;
import it.taldalor.utility.DSLog;

public class ProgressDownload {

    /**
     * Broadcast action prefixes; sendBroadcast appends an underscore and the page number.
     */
    public static String   ACTION_THUMB_COMPLETED  = "THUMBCOMPLETED";
    public static String   ACTION_RENDER_COMPLETED  = "RENDERCOMPLETED";
    private static final String TAG = "ProgressDownload";
    private TextView       textView;
    private ProgressBar         progressBar;
    private Activity           activity;
    private View                view_maschera;


    private ProgressDownload(Activity activity) {
        this.activity = activity;
    }


    /**
     * Callbacks arrive on the downloader or renderer threads, so each view change is posted with
     * runOnUiThread.
     */
    private OnDownload onDownloadlistener = new OnDownload() {
        @Override
        public void started(int progress, int maxProgress) {
            // This null test runs off the UI thread, so two posts can both pass it; mostraMaschera
            // tests again on the UI thread and inflates only once.
            if (view_maschera == null && activity != null)
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mostraMaschera(progress, maxProgress);
                    }
                });
        }

        @Override
        public void coverCompleted(int progress, int maxProgress) {

        }

        @Override
        public void sqlCompleted(int progress, int maxProgress) {

        }

        @Override
        public void thumbCompleted(int progress, int maxProgress, Page page) {
            sendBroadcast(ACTION_THUMB_COMPLETED, page);
            // Updates only while the overlay is shown, like the page events.
            if (view_maschera != null && activity != null)
            {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        update(progress, maxProgress);
                    }
                });
            }
        }

        @Override
        public void pdfCompleted(int progress, int maxProgress, Page page) {
            if (view_maschera != null && activity != null)
            {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        update(progress, maxProgress);
                    }
                });
            }
        }

        @Override
        public void pageCompleted(int progress, int maxProgress, Page page) {
            sendBroadcast(ACTION_RENDER_COMPLETED, page);
            if (view_maschera != null && activity != null)
            {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        update(progress, maxProgress);
                    }
                });
            }
        }

        @Override
        public void completed(Timone timone) {
            // The overlay is removed only if it is showing; the Downloader clears its started flag
            // after sending this event.
            if (view_maschera != null && activity != null)
            {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        nascondiMaschera();
                    }
                });
            }
        }
    };

    /**
     * Attaches this instance's listener to the downloader, replacing any earlier one, and shows
     * the overlay if the download is already under way.
     */
    public static ProgressDownload start(Activity activity, Downloader downloader)
    {
        ProgressDownload progressDownload=new ProgressDownload(activity);
        downloader.setOnDownloadListener(progressDownload.onDownloadlistener);
        if (downloader.isStarted())
            progressDownload.mostraMaschera(downloader.getProgress(),downloader.getMaxProgress());
        DSLog.i(TAG, "INIT downloader ISSTARTED: " + downloader.isStarted());
        return  progressDownload;
    }

    public void resume(Activity activity, Downloader downloader)
    {
        this.activity=activity;
        // Later UI work and broadcasts go to the activity just stored.
        downloader.setOnDownloadListener(onDownloadlistener);
        if (downloader.isStarted()) {
            mostraMaschera(downloader.getProgress(), downloader.getMaxProgress());
        }
    }

    public void update(int progress, int maxProgress)
    {



        if (progressBar != null)
        {
            // Max is set before progress, so a progress above the old max is not clamped to it.
            progressBar.setMax(maxProgress);
            progressBar.setProgress(progress);
        }
        // Rounded to a whole percent: progress 7 of 33 is 21.2, shown as 21 %.
        double percentuale = Math.round(((double) progress / maxProgress) * 100);

        if (textView != null)
            textView.setText("Download: " + (int) percentuale +" %");

        DSLog.i(TAG, String.format("PROGRESS UPDATE: %s / %s PERCENTAGE: %s", progress, maxProgress, percentuale));
    }

    public void mostraMaschera(int progress, int maxProgress)
    {

        // Inflated and added to the window's decor view only once; later calls just refresh the
        // numbers.
        if (view_maschera == null)
        {
            view_maschera = activity.getLayoutInflater().inflate(R.layout.activity_progressdownload, null);
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            decor.addView(view_maschera);
            textView = view_maschera.findViewById(R.id.download_text);
            progressBar = view_maschera.findViewById(R.id.download_progress);
        }
        update(progress, maxProgress);
    }

    public void nascondiMaschera()
    {
        // With no activity there is no decor view to remove from, so the overlay fields stay as
        // they are.
        if(this.activity == null)
            return;
        ViewGroup decor = (ViewGroup) this.activity.getWindow().getDecorView();

        if (view_maschera != null)
        {
            decor.removeView(view_maschera);
            view_maschera = null;
            textView = null;
            progressBar = null;
        }

    }
    
    public void destroy()
    {
        // Hides first, since nascondiMaschera needs the activity that is cleared next.
        nascondiMaschera();
        activity = null;
    }




    //Spedisce i broascast per il thumb e la pagina renderizzata
    private void sendBroadcast(String action, Page page)
    {
        Intent      broad   = new Intent();
        // Each page gets its own action, e.g. THUMBCOMPLETED_5 for page 5, so a receiver can
        // listen for a single page; the number is also put in the page extra.
        broad.setAction(action+"_"+page.getPage());
        broad.putExtra("page", page.getPage());

        DSLog.d(TAG, "SEND BROADCAST - PAGE: " + page.getPage());
        if(activity != null)
        activity.sendBroadcast(broad);
    }

}
