/*
 * Declares the two rendering operations a PDF backend provides for a Page: saving a page image to
 * a file, and rendering a zoomed rectangle of a page into a bitmap.
 */
package it.taldalor.utility;

import android.graphics.Bitmap;
import android.graphics.Rect;

import it.valvatec.rest.model.timone.Page;

import java.io.IOException;

public abstract class APDFUtility {

    protected abstract boolean saveImage(String pathImageDest, Page page, String pathSource, String pathImageDestNoTemp) throws IOException;

    protected abstract Bitmap getPatch(Page page, String pathSource, Rect pageBounds, Rect rectPatch, float zoom) throws OutOfMemoryError;

}
