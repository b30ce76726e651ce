package it.taldalor.utility.network;

import android.content.Context;

import it.taldalor.utility.DSLog;
import it.taldalor.utility.FileUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtility
{
    private static final String TAG = "NetworkUtility";

    /**
     * Milliseconds. The 15 s limit covers opening the connection. The 30 s limit applies to each
     * single read, not to the whole download.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Progress of a download: bytes received so far and the expected total (-1 when the server
     * does not say).
     */
    public interface DownloadListener
    {
        void onProgress(long downloaded, long total);
    }

    /**
     * Folder for the temporary files of the downloads, with a trailing separator so a file name
     * can be appended; it is created when missing.
     */
    public static String getPathFolderTemp(Context context)
    {
        File folder = new File(context.getCacheDir(), "temp");
        if (!folder.exists())
            folder.mkdirs();
        return folder.getAbsolutePath() + File.separator;
    }

    /**
     * Downloads url into the file pathTemp and then moves it to pathDest. True only when the whole
     * file arrived (answer 2xx and, when the server sends Content-Length, exactly that many bytes)
     * and was moved. Network failures, error answers, short bodies and an interrupt of the
     * calling thread give false (callers retry), leaving pathDest untouched and no temp file
     * behind. An IOException means the local files could not be written or moved.
     */
    public static boolean downloadFile(String pathTemp, String url, String pathDest) throws IOException
    {
        return download(pathTemp, url, pathDest, null);
    }

    /**
     * Same download, with the temp file in the temp folder and progress sent to downloadListener
     * (may be null) on the calling thread; it blocks, so it runs off the main thread. When
     * forceDownload is false and pathDest already exists, no request is made and true is
     * returned.
     */
    public static boolean downloadFile(Context context, String url, String pathDest,
                                       DownloadListener downloadListener, boolean forceDownload) throws IOException
    {
        File dest = new File(pathDest);
        if (!forceDownload && dest.exists())
            return true;
        // The millisecond prefix keeps two downloads to the same file name from sharing one temp
        // file, unless they start in the same millisecond.
        String pathTemp = getPathFolderTemp(context) + System.currentTimeMillis() + "_temp_" + dest.getName();
        return download(pathTemp, url, pathDest, downloadListener);
    }

    private static boolean download(String pathTemp, String url, String pathDest, DownloadListener listener) throws IOException
    {
        File temp = new File(pathTemp);
        // Null for a bare file name with no folder, in which case there is nothing to create.
        File parentTemp = temp.getParentFile();
        if (parentTemp != null && !parentTemp.exists())
            parentTemp.mkdirs();

        HttpURLConnection connection = null;
        boolean complete = false;
        try
        {
            long total;
            InputStream in;
            try
            {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                // HttpURLConnection does not follow a redirect that changes protocol. Such an
                // answer stays 3xx here and gives false.
                connection.setInstanceFollowRedirects(true);
                // This sends the request. Any IOException up to the opened stream lands in the
                // catch below and gives false.
                int code = connection.getResponseCode();
                if (code < 200 || code > 299)
                {
                    DSLog.e(TAG, "downloadFile " + url + " HTTP " + code);
                    return false;
                }
                // -1 when the server sends no Content-Length. The length check after the loop is
                // then skipped.
                total = connection.getContentLengthLong();
                in = connection.getInputStream();
            } catch (IOException e)
            {
                DSLog.e(TAG, "downloadFile " + url + " connection: " + e.getMessage());
                return false;
            }

            long downloaded = 0;
            // A failure to create the temp file is not caught here. It reaches the caller as
            // IOException, and the finally still removes the temp file.
            OutputStream out = new FileOutputStream(temp);
            try
            {
                byte[] buffer = new byte[1024 * 8];
                int read;
                while (true)
                {
                    // Checked once per 8 KB chunk. A read already blocked on the network ends only
                    // by data or the read timeout.
                    if (Thread.currentThread().isInterrupted())
                    {
                        DSLog.e(TAG, "downloadFile " + url + " interrupted");
                        return false;
                    }
                    try
                    {
                        // Read errors, a read timeout among them, give false. Write errors on the
                        // temp file are not caught and propagate.
                        read = in.read(buffer);
                    } catch (IOException e)
                    {
                        DSLog.e(TAG, "downloadFile " + url + " read: " + e.getMessage());
                        return false;
                    }
                    if (read == -1)
                        break;
                    out.write(buffer, 0, read);
                    downloaded += read;
                    if (listener != null)
                        listener.onProgress(downloaded, total);
                }
            } finally
            {
                // A close failure here propagates. A close failure of the network stream is
                // ignored, since the outcome no longer depends on it.
                out.close();
                try
                {
                    in.close();
                } catch (IOException ignore)
                {
                }
            }

            // Example: total 5000 with 4096 received gives false, and the partial temp file is
            // deleted.
            if (total >= 0 && downloaded != total)
            {
                DSLog.e(TAG, "downloadFile " + url + " incomplete: " + downloaded + " of " + total);
                return false;
            }

            moveFile(temp, new File(pathDest));
            // Set only after the move, so every earlier exit, exceptions included, deletes the
            // temp file below.
            complete = true;
            DSLog.v(TAG, "downloadFile " + url + " -> " + pathDest + " (" + downloaded + " bytes)");
            return true;
        } finally
        {
            if (connection != null)
                connection.disconnect();
            if (!complete && temp.exists())
                temp.delete();
        }
    }

    /**
     * Rename when possible, else copy and delete (the two paths may be on different file systems).
     */
    private static void moveFile(File source, File dest) throws IOException
    {
        File parentDest = dest.getParentFile();
        if (parentDest != null && !parentDest.exists())
            parentDest.mkdirs();
        // The old file goes before the rename. If rename and copy then both fail, the caller gets
        // IOException and the old file is gone as well.
        if (dest.exists())
            dest.delete();
        // renameTo fails across file systems, for example from the cache folder to external
        // storage.
        if (source.renameTo(dest))
            return;

        InputStream in = new FileInputStream(source);
        OutputStream out = null;
        boolean copied = false;
        try
        {
            out = new FileOutputStream(dest);
            FileUtility.copyFile(in, out);
            // Closed inside the try, so a close failure counts as a failed copy and the partial
            // dest is deleted. Clearing out prevents a second close.
            out.close();
            out = null;
            copied = true;
        } finally
        {
            in.close();
            if (out != null)
                out.close();
            if (!copied)
                dest.delete();
        }
        // Reached only after a full copy. When the copy throws, the source stays, and download's
        // finally removes it.
        source.delete();
    }
}
