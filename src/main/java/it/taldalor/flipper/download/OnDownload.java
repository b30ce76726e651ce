/*
 * Progress events sent by Downloader from its own thread, and pageCompleted also from renderer
 * threads, each with the running step count and its total.
 */
package it.taldalor.flipper.download;

import it.valvatec.rest.model.timone.Page;
import it.valvatec.rest.model.timone.Timone;

public interface OnDownload  {
	void started(int progress, int maxProgress);
	void coverCompleted(int progress, int maxProgress);
	void sqlCompleted(int progress, int maxProgress);
	void thumbCompleted(int progress, int maxProgress, Page page);
	void pdfCompleted(int progress, int maxProgress, Page page);
	void pageCompleted(int progress, int maxProgress, Page page);
	void completed(Timone timone);
}
