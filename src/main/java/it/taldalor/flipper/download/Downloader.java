/*
 * Downloads one issue's files on a background thread and reports progress to an OnDownload
 * listener. run fetches the enrichments, then the low and high covers, then the SQLite file. For
 * each page it then fetches a thumbnail and a PDF, and hands the low image to a Renderer that
 * draws it from the PDF on pool threads. Every download or render writes first to a path from
 * getPathFileTemp. progress is counted by this thread and by renderer callbacks, and
 * checkCompleted sends completed once it reaches maxProgress after setStarted has run. getInstance
 * or start creates the single static instance, and destroyDownloader tears it down, which also
 * stops the renderer.
 */
package it.taldalor.flipper.download;

import it.valvatec.rest.Params;
import android.content.Context;

import it.valvatec.rest.ApiEndPointHandler;
import it.valvatec.rest.model.arricchimenti.EnrichmentsResponse;
import it.valvatec.rest.model.timone.Page;
import it.valvatec.rest.model.timone.Timone;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.network.NetworkUtility;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

import retrofit2.Call;

public class Downloader extends  Thread implements Serializable {

	private static final String                          TAG               = "Downloader";

	/**
	 * The single running instance; start replaces it, and destroyDownloader interrupts and clears
	 * it.
	 */
	private static Downloader                            downloader;
	private Timone                                       timone;
	private Renderer renderer;
	/**
	 * Static and set only by getInstance; run reads it for the API service and the cover paths.
	 */
	private static  Context                              mContext;
	private OnDownload                                   onDownloadListener;
	private String                                       pathFolderVersion;
	private String                                       pathFolderTemp;
	private String                                       pathFolderTimone;
	private String                                       pathCover;
	/**
	 * Set by setStarted only when some page file is missing, and cleared by checkCompleted after
	 * completed is sent; ProgressDownload reads it to decide whether to show its overlay at once.
	 */
	private boolean started         = false;
	private boolean  coverCompleted = false;
	private boolean  dbCompleted    = false;
	/**
	 * Incremented by this thread and, for page renders, by renderer threads; every page-step
	 * increment takes this object's lock.
	 */
	private int                                          progress          = 0;
	private int                                          maxProgress       = 0;
	private long                                         starting_time;

	private Downloader () {}

	private Downloader(String pathFolderTemp, String pathFolderTimone, String pathFolderVersion, Timone timone) {
		this.timone = timone;
		this.pathFolderVersion = pathFolderVersion;
		this.pathFolderTemp = pathFolderTemp;
		this.pathFolderTimone = pathFolderTimone;
	}

	public int getProgress () {
		return progress;
	}

	public int getMaxProgress () {
		return maxProgress;
	}

	public boolean isStarted () {
		return started;
	}

	public long getStarting_time () {
		return starting_time;
	}


	@Override
	public void run () {
		starting_time = System.currentTimeMillis();
		renderer = new Renderer();
		Page page;
		File folderVersion = new File(pathFolderVersion);
		if ( ! folderVersion.exists())
		{
			folderVersion.mkdirs();
		}
		progress    = 0;
		// One step each for enrichments, covers and SQLite, plus thumbnail, PDF and low image per
		// page: 10 pages give 10*3+3 = 33.
		maxProgress = timone.getPages().size() * 3 + 3;

		String cod_testata   = timone.getNewspaper().getCode();
		String cod_edizione  = timone.getEdition().getCode();
		String cod_uscita    = timone.getIssue().getCode();
		String cod_versione  = timone.getVersion();
		// The request runs synchronously on this thread; a failure only leaves the enrichments
		// unset, and the step below is still counted.
		Call<EnrichmentsResponse> call =ApiEndPointHandler.getApiService(mContext).getEnrichments(cod_testata,cod_edizione,cod_uscita,cod_versione,ApiEndPointHandler.getDefaultParams(mContext));
		try
		{
			EnrichmentsResponse enrichmentsResponse =call.execute().body();
			DSLog.v(TAG,"ENRICHMENTS URL: " + call.request().url());
			
			if ( enrichmentsResponse != null)
			{
				timone.setEnrichments(enrichmentsResponse.getPageEnrichments());
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		} catch (NullPointerException e) {}


		progress++;

		//predisposizione cartella cover
		File folderCover = new File(timone.getFolderCover(pathFolderTimone));

		if ( ! folderCover.exists())
			folderCover.mkdirs();

		//Prepara path e  scarica cover low
		File   file_temp = null;
		// Each cover is fetched only if its destination file is missing; pathCover ends up holding
		// the high-quality path, which getPathCover returns.
		String cover     = timone.getCover().getCoverLow2x();

		// Controllo la presenza della cover a bassa qualita'

		pathCover = timone.getPathCoverLow(mContext);
		file_temp = new File(pathCover);

		if ( ! file_temp.exists())
		{
			try {


				// Retries with no limit until downloadFile reports success or the thread is
				// interrupted; an IOException leaves the loop through the catch.
				String url  = Params.CDN + "_deploy/magazine/"+cover;

				// scarico la cover a bassa qualita'

				while (! NetworkUtility.downloadFile(getPathFileTemp(file_temp.getName()), url, pathCover) && ! Thread.currentThread().isInterrupted())
				{
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		//Scarica cover alta
		cover = timone.getCover().getCoverHigh2x();

		// faccio partire il download della copertina ad alta qualità
		
		pathCover = timone.getPathCover(mContext);
		file_temp = new File(pathCover);
		if ( ! file_temp.exists())
		{
			 try {


				 String url  = Params.CDN + "_deploy/magazine/"+cover;

				 while (! NetworkUtility.downloadFile(getPathFileTemp(file_temp.getName()), url, pathCover) && ! Thread.currentThread().isInterrupted())
				 {
				 }
			 } catch (IOException e) {
				 e.printStackTrace();
			 }
		}
		// An interrupt ends the retries with a file missing, so the download stops here instead of
		// flagging it completed.
		if (Thread.currentThread().isInterrupted())
			return;
		coverCompleted = true;
		++progress;
		if(onDownloadListener != null)
			onDownloadListener.coverCompleted(progress, getMaxProgress());

		// The SQLite file follows the same pattern: skipped if present, retried until success,
		// interrupt or IOException.
		file_temp = new File(timone.getPathSQLite(pathFolderVersion));

		//faccio partire il download dell'sqlite del contenuto digitale

		if ( ! file_temp.exists())
		{
			try {
				String url = Params.CDN + "_deploy/magazine/"+timone.getSqLite();
				while (! NetworkUtility.downloadFile(getPathFileTemp(file_temp.getName()), url, timone.getPathSQLite(pathFolderVersion)) && ! Thread.currentThread().isInterrupted())
				{
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (Thread.currentThread().isInterrupted())
			return;
		++progress;
		dbCompleted = true;
		if(onDownloadListener != null)
			onDownloadListener.sqlCompleted(progress, getMaxProgress());
		// Each page goes through thumbnail, PDF and low image in that order, since the low image
		// is rendered from the PDF just fetched; a step whose file already exists is counted
		// without work.
		for (Iterator<Page> iterator = timone.getPages().iterator(); iterator.hasNext(); ) {
			page = iterator.next();

			String path_pdf = page.getPathPDF(pathFolderVersion);
			String path_low = page.getPathLow(pathFolderVersion);
			String path_thumb = page.getPathThumbnail(pathFolderVersion);
			try {

				file_temp = new File(path_thumb); //file temp per scaricare il file

				//Se il file thumbnail per la pagina non c'è lo scaricho se c'è incremento il progress bar
				if ( ! file_temp.exists())
				{
					// Only a missing file marks the download as started, so an issue whose page
					// files all exist never sends started or completed.
					setStarted();
					while (! downloadFile(getPathFileTemp(file_temp.getName()), Params.CDN + "_deploy/magazine/" + page.getThumb(), path_thumb) && ! Thread.currentThread().isInterrupted())
					{

					}

					if ( Thread.currentThread().isInterrupted()) {
						// Thrown to reach the catch at the end of the loop body, which stops the
						// remaining pages.
						throw new InterruptedException();
					}

				}

				synchronized (this) { ++progress; }

				if(onDownloadListener != null)
					onDownloadListener.thumbCompleted(progress, getMaxProgress(), page); //notifico l'update nel progress.

				file_temp = new File(path_pdf);

				//passo successivo controllo l'esistenza del pdf relative alla pagina.

				if ( ! file_temp.exists())
				{
					setStarted();

					while (! downloadFile(getPathFileTemp(file_temp.getName()), Params.CDN + "_deploy/magazine/" + page.getPdf(), path_pdf) && ! Thread.currentThread().isInterrupted())
					{
					}

					if ( Thread.currentThread().isInterrupted())
					{
						throw new InterruptedException();
					}

				}

				synchronized (this) { ++progress; }

				if(onDownloadListener != null)
					onDownloadListener.pdfCompleted(progress, getMaxProgress(), page);

				//ultima parte controllo l'esistenza della pagina ricavata dal pdf dedicata alla larga visione.

				file_temp = new File(path_low);

				if ( ! file_temp.exists())
				{
					setStarted();

					//il rendering della pagina dal pdf avviene in background nel Renderer

					renderer.addPDFRender(getPathFileTemp(file_temp.getName()), page, path_pdf, page.getPathLow(pathFolderVersion), new IRendererEvents() {
						@Override
						public void PDFCompleted(Page page) {
							page.setReady(true);
							synchronized (Downloader.this) { progress++; }

							if(onDownloadListener != null)
								onDownloadListener.pageCompleted(progress, getMaxProgress(), page);

							// Called from the renderer thread; completion is detected whichever
							// thread makes the last increment, under the same lock as the counting.
							checkCompleted();
						}
					});

					if ( Thread.currentThread().isInterrupted())
					{
						throw new InterruptedException();
					}

				}
				else
				{
					// An existing low image counts and reports the page at once.
					synchronized (this) { ++progress; }

					if(onDownloadListener != null)
						onDownloadListener.pageCompleted(progress, getMaxProgress(), page);
				}
			} catch (InterruptedException e)
			{
				// Leaves the page loop; the checkCompleted after the loop still runs.
				e.printStackTrace();
				break;
			}
			// Checked after every page because renders that finished in the meantime may already
			// have brought progress to maxProgress.
			checkCompleted();
		}

		checkCompleted();
	}

	/**
	 * An I/O error counts as a failed attempt, so the page's retry loops go on instead of skipping
	 * its remaining steps.
	 */
	private static boolean downloadFile (String pathTemp, String url, String pathDest) {
		try {
			return NetworkUtility.downloadFile(pathTemp, url, pathDest);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Synchronized with the page increments; clearing started keeps later calls from sending
	 * completed a second time.
	 */
	private synchronized void checkCompleted () {
		if (started && getProgress() == getMaxProgress())
		{
			if(onDownloadListener != null)
				onDownloadListener.completed(timone);
			started = false;
		}
	}

	/**
	 * Sends started once, with the progress reached so far, the first time a page file has to be
	 * fetched or rendered.
	 */
	private synchronized void setStarted () {
		if ( ! started)
		{
			started = true;
			if(onDownloadListener != null)
				onDownloadListener.started(getProgress(), getMaxProgress());
		}
	}

	@Override
	public void interrupt () {
		if (renderer != null)
			renderer.interrupt();
		super.interrupt();
	}

	public boolean isCoverCompleted() {
		return coverCompleted;
	}

	public String getPathCover() {
		return pathCover;
	}

	
	//Ogni volta che si ha esigenza di avere una folder temporanea faccio riferimento a questo metodo.
	
	private String getPathFileTemp(String filename)
	{
		// The current time in milliseconds keeps each attempt's temp name apart, e.g. folder /t/
		// and file p1.pdf give /t/<millis>_temp_p1.pdf; no separator is added between folder and
		// time.
		return pathFolderTemp+System.currentTimeMillis()+"_temp_"+filename;
	}

	/**
	 * Replacing the listener sends all later events to the new one; ProgressDownload.start and
	 * resume call this.
	 */
	public void setOnDownloadListener(OnDownload onDownload)
	{
		onDownloadListener = onDownload;
	}

	public static void start (Context context, String pathFolderTimone, String pathFolderVersion, Timone timone) {
		// Starts a new thread and replaces the stored instance.
		downloader = new Downloader(NetworkUtility.getPathFolderTemp(context), pathFolderTimone, pathFolderVersion, timone);
		downloader.start();
	}
	
	/**
	 * Stores the context and starts a download only when none exists and timone is given; it
	 * returns the current instance, which is null when none exists and timone is null.
	 */
	public static Downloader getInstance (Context context, Timone timone) {
		mContext = context;
		if ( downloader == null && timone != null)
			Downloader.start(context, timone.getPathFolderTimone(context), timone.getPathFolderVersion(context), timone);
		return downloader;
	}

	public static void destroyDownloader ()
	{
		// The interrupt ends the retry loops and the renderer; after clearing, the next
		// getInstance with a timone starts a fresh download.
		if (downloader != null) {
			downloader.interrupt();
			downloader = null;
		}
	}
	
}
