/*
 * Runs page renders on a fixed pool of two threads and can stop them all at once. addPDFRender
 * wraps each request in a RendererThread and submits it to the newest executor, creating one when
 * the list is empty or the last is shut down. interrupt shuts every executor down, and later
 * addPDFRender calls then do nothing.
 */
package it.taldalor.flipper.download;

import it.valvatec.rest.model.timone.Page;
import it.taldalor.utility.DSLog;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Renderer {

    private LinkedList<ExecutorService> executorService;
    /**
     * Once set by interrupt, no further renders are scheduled.
     */
    private boolean interrupted=false;

    public Renderer () {
        executorService = new LinkedList<ExecutorService>();
    }

    public void addPDFRender (String pathFileTemp, Page page, String pathPDF, String pathLow, IRendererEvents iRendererEvents) {
        if (interrupted)
            return;
        try {
            if (executorService.size() == 0  || executorService.getLast() == null || executorService.getLast().isShutdown()) {
                DSLog.wtf("Renderer", "Aggiunto executor");
                executorService.addLast(Executors.newFixedThreadPool(2));
            }
            RendererThread renderThread = new RendererThread(pathFileTemp, page, pathPDF, pathLow);
            renderThread.setiRendererEvents(iRendererEvents);
            executorService.getLast().execute(renderThread);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void interrupt () {
        interrupted = true;
        if (executorService.size() > 0) {
            for (ExecutorService executor : executorService) {
                executor.shutdownNow();
            }
        }
    }
}
