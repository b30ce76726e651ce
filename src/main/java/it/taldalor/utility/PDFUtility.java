/*
 * Renders pages of a password-protected PDF through MuPDFCore, either as a zoomed rectangle into a
 * bitmap or as a whole-page JPEG written to a temp file that is then renamed to its final path.
 * Both methods take the password from getPassword, open a new core for each call and destroy it in
 * finally, so no document stays open between calls. Both draw page index 1 of the document, and
 * both reduce the work when the heap limit is under 100,000,000 bytes.
 */
package it.taldalor.utility;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import com.artifex.mupdf.viewer.MuPDFCore;

import it.valvatec.rest.model.timone.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PDFUtility extends APDFUtility
{
    public static final String TAG = "PDFUtility";

    public PDFUtility()
    {
        super();
    }

    public static String getPassword(Page page)
    {
        // The password is Utility.MD5 over the page secret followed by a fixed string, so it
        // changes whenever the secret does.
        return Utility.MD5(page.getSecret() + "YOUR_PDF_PASSWORD_SALT");
    }

    @Override
    public Bitmap getPatch(Page page, String pathSource, Rect page_bounds, Rect patch, float zoom) throws OutOfMemoryError
    {
        String password = getPassword(page);
        // Limit the zoom on low-memory devices
        if(Runtime.getRuntime().maxMemory () < 100000000)
        {
            // With a heap limit under 100,000,000 bytes, a zoom of 6 becomes 4 while a zoom of 3
            // is kept.
            if(zoom > 4.0f)
            {
                zoom = 4.0f;
            }
        }
        Bitmap patchBitmap = null;
        MuPDFCore core = null;
        try
        {
            core = new MuPDFCore(pathSource);
            core.authenticatePassword(password);
            int pageCount = core.countPages();
            PointF pageSize = core.getPageSize(1);

            // All sizes scale by the same zoom: page bounds of 600x800, a patch at (100,200) sized
            // 50x40 and zoom 2 draw the page as if it were 1200x1600 and keep the 100x80 region
            // starting at (200,400).
            int Zoom_height = (int) (page_bounds.height() * zoom);
            int Zoom_width = (int) (page_bounds.width() * zoom);
            int Patch_x = (int) (patch.left * zoom);
            int Patch_y = (int) (patch.top * zoom);
            int patch_Width = (int) (patch.width() * zoom);
            int patch_Height = (int) (patch.height() * zoom);
            // A scaled size of zero or less skips the draw and returns null. Any exception is
            // printed and also yields null, while an OutOfMemoryError from createBitmap is not
            // caught and reaches the caller after the core is destroyed.
            if (Zoom_height > 0 && Zoom_width > 0 && patch_Width > 0 && patch_Height > 0)
            {
                patchBitmap = Bitmap.createBitmap(patch_Width, patch_Height, Bitmap.Config.ARGB_8888);
                core.drawPage(patchBitmap, 1, Zoom_width, Zoom_height, Patch_x, Patch_y, patch_Width, patch_Height, null);
            }
            DSLog.e (TAG, String.format ("getPatch RENDER PAGE %s COMPLETED", page.getPage ()));
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (core != null)
                core.onDestroy();
        }
        return patchBitmap;
    }

    @Override
    public boolean saveImage(String tempFile, Page page, String pathSource, String pathImageDestNoTemp) throws IOException
    {
        String password = getPassword(page);
        // ret stays false on any exception, so false covers both a failed render and a failed
        // rename; the declared IOException never leaves this method because the catch takes every
        // Exception.
        boolean ret = false;
        MuPDFCore core = null;
        FileOutputStream out = null;
        Bitmap ret_bitmap = null;
        try
        {
            core = new MuPDFCore(pathSource);
            core.authenticatePassword(password);
            int pageCount = core.countPages();
            PointF pageSize = core.getPageSize(1);


            out = new FileOutputStream(tempFile);

            // The height is fixed and the width follows the page's aspect ratio: a 600x800 page
            // gives an aspect of 1.333, so a height of 1280 yields a width of 960 and a height of
            // 650 yields 487.
            double aspect = pageSize.y / pageSize.x;
            int sample_h = 1280;
            if(Runtime.getRuntime().maxMemory () < 100000000)
            {
                sample_h = 650;
            }
            int sample_w = (int) (sample_h / aspect);

            // ARGB_8888 takes 4 bytes per pixel, so a 960x1280 render needs about 4.9 MB before
            // compression.
            ret_bitmap = Bitmap.createBitmap(sample_w, sample_h, Bitmap.Config.ARGB_8888);
            core.drawPage(ret_bitmap, 1, sample_w, sample_h, 0, 0, sample_w, sample_h, null);

            // JPEG at quality 60. The result is true only if renaming the temp file to
            // pathImageDestNoTemp succeeds.
            ret_bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
            File f = new File(tempFile);
            File dest = new File(pathImageDestNoTemp);
            DSLog.e ("PDFUtility","FILE TEMP: "+tempFile+" PAGE:"+page.getPage ());
            DSLog.e ("PDFUtility","FILE DEST: "+pathImageDestNoTemp+" PAGE:"+page.getPage ());
            if(f.renameTo(dest))
            {
                ret = true;
                DSLog.e (TAG, String.format ("saveImage RENDER PAGE %s COMPLETED", page.getPage ()));
            }
            else
            {
                ret = false;
            }
            out.flush();

        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            // Released on every path, so a failed draw or compress leaks no file handle or memory.
            if (out != null)
                try { out.close(); } catch (IOException e) { e.printStackTrace(); }
            if (ret_bitmap != null)
                ret_bitmap.recycle();
            if (core != null)
                core.onDestroy();
        }
        return ret;
    }
}
