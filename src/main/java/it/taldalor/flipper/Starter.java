/*
 * Prepares an issue before showing it. A background loader thread gets the Timone JSON from the
 * API or from timone.json in the issue folder, parses it with Gson and starts the Downloader.
 * Download callbacks advance the progress bar and show the cover. Once PAGINE_PRELOAD pages, or
 * every page of a shorter issue, are done, checkDownloadCompleted records the issue, opens Flipper
 * with the Timone and page, and finishes. The static loader_thread is shared by all instances, and
 * the static apriEdicola helpers tear down the Downloader and the loader before leaving.
 */
package it.taldalor.flipper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import it.db.ConfigurationDB;
import it.valvatec.rest.ApiEndPointHandler;
import it.valvatec.rest.model.edicola.Issue;
import it.valvatec.rest.model.timone.Page;
import it.valvatec.rest.model.timone.Timone;
import it.valvatec.rest.model.timone.TimoneResponse;
import it.taldalor.flipper.download.Downloader;
import it.taldalor.flipper.download.OnDownload;
import it.taldalor.sfogliatore.R;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.FileUtility;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * Manages issue download in background and displays the flipper for page visualization.
 */
public class Starter extends Activity implements Runnable {

    public static final String TAG = "Starter";

    public static final String ISSUE = "issue";
    public static final String PAGINA = "pagina";
    public static final String PREVIEW = "preview";
    /**
     * Number of pages that must finish before Flipper opens; the progress max is this plus one,
     * and the cover is reported as step 1.
     */
    private static final int PAGINE_PRELOAD = 3;
    /**
     * Static so onCreate skips starting a second loader while one is set; onDestroy clears it, so
     * after a rotation the new activity starts its own loader and the old one does nothing more.
     */
    private static volatile Thread loader_thread;

    private Timone timone;
    private Downloader downloader;
    private String newspaper, edition, issue, issueDescription, editionDescription;
    private boolean isPreview;
    private int pagina;
    /**
     * Pages reported by pageCompleted; saved across rotation so the count continues.
     */
    private int nPageCompleted = 0;
    /**
     * Set once the completion block has run, so later pageCompleted calls do not open Flipper
     * again.
     */
    private boolean last_check = false;
    private ProgressBar progressBar;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starter);

        /**
         * Estrazione dei parametri dall'Issue.
         */
        Issue issue = (Issue) getIntent().getSerializableExtra(ISSUE);
        newspaper = issue.getNewspaper();
        edition = issue.getEdition();
        editionDescription = issue.getEditionDescription();
        this.issue = issue.getIssue();
        issueDescription = issue.getIssueDescription();
        pagina = getIntent().getIntExtra(PAGINA, 1);
        // Preview defaults to true. A preview neither writes timone.json nor registers the issue
        // as downloaded.
        isPreview = getIntent().getBooleanExtra(PREVIEW, true);
        progressBar = findViewById(R.id.loader_progressbar);
        imageView = findViewById(R.id.loader_imageview);

        /**
         * Compatibilità orientamento.
         * */
        if(savedInstanceState != null) {
            // A saved Timone means the loader had already finished, so no loader starts and
            // startDownloader reattaches at the end of onCreate.
            timone = (Timone) savedInstanceState.getSerializable("timone");
            nPageCompleted = savedInstanceState.getInt("npagecompleted", 0);
        }
        else {
            // Animazione apertura activity.
            overridePendingTransition(R.anim.move_in_bottom, R.anim.move_in_bottom);
        }

        /**
         * Inizio del loader thread.
         */
        if(loader_thread == null && timone == null) {
            DSLog.d(TAG, "Start Thread Loader");
            loader_thread = new Thread(this);
            loader_thread.start();
        }

        /**
         * Gestione caricamento box di progresso.
         */
        if(timone != null)
            startDownloader();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(loader_thread != null)
        {
            loader_thread.interrupt();
            loader_thread = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
	// closeInterrupted also calls Downloader.destroyDownloader and interrupts the loader.
	closeInterrupted();
    }

    /**
     * Aggiornamento progress bar.
     */
    private void updateProgress(final int progress, final int max) {
        // Callers include the loader thread through run and startDownloader, so the change is
        // posted to the view's UI thread.
        progressBar.post(new Runnable() {
            public void run() {
                progressBar.setProgress(progress);
                progressBar.setMax(max);
            }
        });
    }

    /**
     * Parsing e creazione oggetto timone da struttura se esiste.
     */
    @Override
    public void run() {
        String timoneString = null;
        Call<ResponseBody> timoneCall;

        try {
            String issuePath = getApplicationContext().getFilesDir().toString() + "/issues/" + newspaper + "/" + issue + "/" + edition;

            File issueDirectory = new File(issuePath);
            if (!issueDirectory.exists())
                issueDirectory.mkdirs();


            String fileLocation = issuePath + "/timone.json";

            File timoneFile = new File(fileLocation);

            ConfigurationDB db = new ConfigurationDB(getApplicationContext());

            // Check whether the issue is already registered as downloaded.
            Issue downloaded_issue = db.getDownloadedIssue(newspaper, edition, issue);

            // Only issues not recorded in the database fetch the Timone from the API; recorded
            // ones go straight to the local file.
            if (downloaded_issue == null) {
                // Timone non trovato in memoria interna.
                timoneCall = ApiEndPointHandler.getApiService(this).getTimone(newspaper, edition, issue,  ApiEndPointHandler.getDefaultParams(this));

                try {
                    DSLog.v(TAG, "TIMONE URL: " + timoneCall.request().url());
                    // A null body throws NullPointerException, which is caught silently and leaves
                    // timoneString null, so the file is tried next.
                    timoneString = timoneCall.execute().body().string();

                    if(timoneString != null && !isPreview)
                        FileUtility.writeStringAsFile(timoneString, fileLocation);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                } catch (Exception e) {
                    DSLog.e(TAG, e.getMessage());
                    e.printStackTrace();
                }
            }

            // Reached when the issue is recorded or the fetch failed; a missing or unreadable file
            // leaves timoneString null.
            if (timoneString == null) {
                try {
                    timoneString = FileUtility.readFromFile(timoneFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * Parsing string timone to Timone object.
             */
            TimoneResponse timoneJsonResponse = null;
            try {
                // Gson returns null for a null string, so a failed read, like malformed JSON, ends
                // with timone null and the dialog below.
                timoneJsonResponse = new Gson().fromJson(timoneString, TimoneResponse.class);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
            timone = timoneJsonResponse != null ? timoneJsonResponse.getTimone() : null;

            // A loader cleared or replaced since it started (rotation, back) leaves its destroyed
            // activity alone; the current activity has its own loader.
            if (loader_thread != Thread.currentThread())
                return;

            /**
             * Timone not downloaded.
             */
            if (timone == null) {
                // Built on the UI thread. The dialog cannot be cancelled, and its OK button leaves
                // through apriEdicola.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Starter.this);
                        builder.setTitle(R.string.app_name);
                        builder.setMessage("Issue non presente");
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                Starter.apriEdicola(Starter.this);
                            }
                        });
                        final AlertDialog dialog = builder.create();

                        // The button exists only after the dialog is shown, so its colour is set
                        // in the show listener.
                        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.DKGRAY);;
                            }
                        });

                        dialog.show();
                    }
                });
            }
            else {
                // Here startDownloader runs on the loader thread, which lets
                // checkDownloadCompleted sleep there.
                startDownloader();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startDownloader() {
        downloader = Downloader.getInstance(getApplicationContext(), timone);
        downloader.setOnDownloadListener(new OnDownload() {
            @Override
            public void started(int current_download, int total_download) {
            }

            @Override
            public void thumbCompleted(int current_download, int total_download, Page page) {
            }

            @Override
            public void pageCompleted(int current_download, int total_download, Page page) {
                nPageCompleted++;
                updateProgress(nPageCompleted, PAGINE_PRELOAD + 1);

                checkDownloadCompleted();
            }

            @Override
            public void pdfCompleted(int current_download, int total_download, Page page) {
            }

            @Override
            public void coverCompleted(int current_download, int total_download) {
                setCoverImg();
                updateProgress(1, PAGINE_PRELOAD + 1);

            }

            @Override
            public void sqlCompleted(int current_download, int total_download) {
            }

            @Override
            public void completed(Timone timone) {
            }
        });
        // These calls catch up on work done before the listener was attached, such as a cover
        // already downloaded or a restored page count.
        setCoverImg();
        checkDownloadCompleted();
        updateProgress(nPageCompleted, PAGINE_PRELOAD + 1);
    }

    private void setCoverImg() {
        if(downloader.isCoverCompleted()) {
            imageView.post(new Runnable() {
                public void run() {
                    imageView.setImageBitmap(BitmapFactory.decodeFile(downloader.getPathCover()));
                }
            });
        }
    }

    private void checkDownloadCompleted() {
        // The second test covers shorter issues: a 2-page issue opens after 2 pages.
        if((nPageCompleted == PAGINE_PRELOAD || nPageCompleted == timone.getNpagine()) && !last_check) {
            last_check = true;

            // Keep the loader visible for at least one second since the download started.
            long delay = downloader.getStarting_time() - System.currentTimeMillis() + 1000;

            // Never on the main thread, where startDownloader runs after a rotation.
            if(delay > 0 && Looper.myLooper() != Looper.getMainLooper()) {
                // For example, a download that started 300 ms ago gives a delay of 700, keeping
                // the loader up for 700 ms more.
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Keeps the interrupt for the check below that skips opening the flipper.
                    Thread.currentThread().interrupt();
                }
            }

            final ConfigurationDB db = new ConfigurationDB(getApplicationContext());
            final Issue downloaded_issue = db.getDownloadedIssue(timone.getNewspaper().getCode(), timone.getEdition().getCode(), timone.getIssue().getCode());

            // A recorded issue with a different version has that version's folder deleted; its
            // record is not changed in this block.
            if(downloaded_issue != null && !downloaded_issue.getVersion().equals(timone.getVersion())) {
                String folder_path = timone.getPathFolderTimone(getApplicationContext());
                folder_path += downloaded_issue.getVersion() + "/";
                File folder = new File(folder_path);
                FileUtility.deleteFileOrFolder(folder);
            }
            else if (downloaded_issue == null && !isPreview) {
                // New, non-preview issues are recorded with the starting Issue's descriptions when
                // present, else the Timone's, plus version and cover paths.
                Issue issue = new Issue();
                issue.setNewspaper(timone.getNewspaper().getCode());
                issue.setNewspaperDescription(timone.getNewspaper().getDescription());
                issue.setEdition(timone.getEdition().getCode());

                if(editionDescription != null) {
                    issue.setEditionDescription(editionDescription);
                }
                else {
                    issue.setEditionDescription(timone.getEdition().getDescription());
                }

                issue.setIssue(timone.getIssue().getCode());

                if(issueDescription != null) {
                    issue.setIssueDescription(issueDescription);
                }
                else {
                    issue.setIssueDescription(timone.getIssue().getDescription());
                }

                issue.setVersion(timone.getVersion());
                issue.setCoverLow(timone.getPathCoverLow(this));
                issue.setCoverHigh(timone.getPathCover(this));
                db.insertDownloadedIssue(issue);
            }

            if(timone != null) {
                Intent flipperIntent = new Intent(Starter.this, Flipper.class);
                flipperIntent.putExtra(Starter.PAGINA, pagina);
                flipperIntent.putExtra("timone", timone);

                // An interrupt from closeInterrupted or onDestroy, kept through the sleep's catch,
                // stops Flipper from opening, but the activity still finishes.
                if (!Thread.currentThread().isInterrupted())
                    startActivity(flipperIntent);
            }
            finish();
        }
    }

    /**
     * Gestione cambiamento orientamento.
     */
    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        if(timone != null) {
            outState.putSerializable("timone", timone);
            outState.putSerializable("npagecompleted", nPageCompleted);
        }

    }

    public static void apriEdicola(Activity activity) {
        closeInterrupted();
	    activity.finish();
	    
    }
    

    /**
     * Stops downloads, finishes the caller and opens EdicolaContainer by class name;
     * FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing instance in the task.
     */
    public static void apriEdicolaDaArticolo(Activity activity) {
        closeInterrupted();
       
        Intent i = new Intent();
        i.setClassName(activity.getPackageName(), "it.taldalor.edicola.main.EdicolaContainer");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    activity.finish();
        activity.startActivity(i);
    }


    /**
     * Called from back, the error dialog and both apriEdicola helpers. A running loader then fails
     * its identity check in run and leaves its activity alone.
     */
    public static void closeInterrupted() {
		Downloader.destroyDownloader();

	    if(loader_thread != null)
	    {
	    	loader_thread.interrupt();
	    	loader_thread = null;
	    }
    }
}
