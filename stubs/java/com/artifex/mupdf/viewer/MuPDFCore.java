// Stand-in for the MuPDF viewer's MuPDFCore (com.artifex.mupdf.viewer), which is not served here: hands on to Apache PDFBox.
package com.artifex.mupdf.viewer;

import android.graphics.Bitmap;
import android.graphics.PointF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * One PDF file, opened with PDFBox. A password-protected file is opened by authenticatePassword;
 * otherwise the first call that needs the document opens it without a password. Page numbers out
 * of range are clamped to the nearest page (the page PDFs have one page and are asked for index 1).
 */
public class MuPDFCore
{
    private final File file;
    private PDDocument document;
    private PDFRenderer renderer;

    public MuPDFCore(String filename) throws FileNotFoundException
    {
        file = new File(filename);
        if (!file.isFile())
            throw new FileNotFoundException(filename);
    }

    /**
     * Opens the file with the password; false when the password is wrong or the file cannot be
     * read, and then a document opened before stays in use.
     */
    public synchronized boolean authenticatePassword(String password)
    {
        try
        {
            PDDocument opened = PDDocument.load(file, password);
            close();
            document = opened;
            renderer = new PDFRenderer(document);
            return true;
        } catch (InvalidPasswordException e)
        {
            return false;
        } catch (IOException e)
        {
            return false;
        }
    }

    public synchronized int countPages()
    {
        return open().getNumberOfPages();
    }

    /**
     * Size of the page as shown (crop box, page rotation applied), in PDF points.
     */
    public synchronized PointF getPageSize(int page)
    {
        PDPage pdPage = open().getPage(clamp(page));
        PDRectangle cropBox = pdPage.getCropBox();
        if (isSideways(pdPage))
            return new PointF(cropBox.getHeight(), cropBox.getWidth());
        return new PointF(cropBox.getWidth(), cropBox.getHeight());
    }

    /**
     * Draws the window (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH
     * pixels into the top left of bm. The cookie is not used.
     */
    public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH,
                                      int patchX, int patchY, int patchW, int patchH, Object cookie)
    {
        // The cookie is ignored, so a render here cannot be aborted, unlike MuPDF, where another
        // thread can abort it through the cookie.
        int index = clamp(page);
        PointF size = getPageSize(index);
        int width = Math.min(patchW, bm.getWidth());
        int height = Math.min(patchH, bm.getHeight());
        if (width <= 0 || height <= 0 || size.x <= 0 || size.y <= 0)
            return;

        // Only the window is rendered: the same pixels as rendering the whole page at this scale
        // and cropping, without holding the whole zoomed page in memory.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        try
        {
            graphics.setBackground(Color.WHITE);
            graphics.clearRect(0, 0, width, height);
            graphics.translate(-patchX, -patchY);
            renderer.renderPageToGraphics(index, graphics, pageW / size.x, pageH / size.y);
        } catch (IOException e)
        {
            throw new IllegalStateException("Cannot render page " + index + " of " + file, e);
        } finally
        {
            graphics.dispose();
        }

        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        bm.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public synchronized void onDestroy()
    {
        close();
    }

    private PDDocument open()
    {
        if (document == null)
        {
            try
            {
                document = PDDocument.load(file);
                renderer = new PDFRenderer(document);
            } catch (IOException e)
            {
                throw new IllegalStateException("Cannot open " + file, e);
            }
        }
        return document;
    }

    private int clamp(int page)
    {
        int count = open().getNumberOfPages();
        return Math.max(0, Math.min(page, count - 1));
    }

    private static boolean isSideways(PDPage page)
    {
        int rotation = ((page.getRotation() % 360) + 360) % 360;
        return rotation == 90 || rotation == 270;
    }

    private void close()
    {
        if (document != null)
        {
            try
            {
                document.close();
            } catch (IOException e)
            {
                // nothing left to release
            }
            document = null;
            renderer = null;
        }
    }
}
