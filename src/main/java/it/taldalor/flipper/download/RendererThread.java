/*
 * Renders one page's low image from its PDF through PDFUtility.saveImage and reports success
 * through IRendererEvents. Renderer submits it to an executor as a Runnable, so it runs on a pool
 * thread, and the interrupt checks read that thread's flag.
 */
package it.taldalor.flipper.download;

import it.valvatec.rest.model.timone.Page;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.PDFUtility;

import java.io.IOException;

public class RendererThread extends Thread  implements Runnable {

    private String pathFileTemp;
    private Page page;
    private IRendererEvents iRendererEvents;
    private String pathPDF;
    private String pathLow;

    public RendererThread(String pathFileTemp, Page page, String pathPDF, String pathLow) {
        this.pathFileTemp = pathFileTemp;
        this.page = page;
        this.pathPDF = pathPDF;
        this.pathLow = pathLow;
    }

    public void setiRendererEvents(IRendererEvents iRendererEvents) {
        this.iRendererEvents = iRendererEvents;
    }

    @Override
    public void run() {
        boolean isCompleted = false;
        try {
            // Thread.interrupted also clears the flag; a worker that is already interrupted ends
            // the task here without rendering.
            if (Thread.interrupted())
                throw new InterruptedException("Interrupted");
            // Retries rendering with no limit until saveImage reports success or the worker is
            // interrupted, e.g. by the executor's shutdown.
            while (!isCompleted && !Thread.currentThread().isInterrupted()) {
                isCompleted = new PDFUtility().saveImage(pathFileTemp, page, pathPDF, pathLow);
                if (isCompleted) {
                    // The callback runs on this pool thread, and the loop then ends because
                    // isCompleted is true.
                    if (this.iRendererEvents != null)
                        iRendererEvents.PDFCompleted(page);
                } else {
                    DSLog.e("PDFUtility", String.format("saveImage SECOND CHANCE  RENDER PAGE %s COMPLETED", page.getPage()));
                }
            }
        } catch (IOException e) {
            // An IOException ends the task without calling PDFCompleted, so that page's last step
            // is not counted.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs only when this object itself is interrupted; executor shutdown interrupts the pool
     * thread running the task, not this Thread object.
     */
    @Override
    public void interrupt() {
        DSLog.wtf("RendererThread", "Interrupted");
        super.interrupt();
    }
}
