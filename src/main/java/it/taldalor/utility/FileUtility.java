/*
 * Static helpers for the app's private files directory, for reading files, assets and streams into
 * strings, for copying an asset once into a folder, and for deleting and writing files. The
 * readers return text line by line with a '\n' after every line, the last one included. Most
 * methods report IO failures by printing them and returning an empty string, false or the planned
 * path instead of throwing; readFromFile is the exception and throws.
 */
package it.taldalor.utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtility
{


    public static String getApplicationFolder(Context c)
    {
        return c.getFilesDir().getAbsolutePath();
    }

    /**
     * mkdir creates only the cover folder itself, whose parent is the app's files directory; the
     * returned path ends with a slash.
     */
    public static String getFolderCover(Activity activity)
    {
        String filedir = FileUtility.getApplicationFolder(activity) + "/cover/";
        File folder = new File(filedir);
        if (folder.exists() == false)
        {
            folder.mkdir();
        }
        return filedir;
    }

    public static String getStringFromFile(String path)
    {
        File fl = new File(path);
        FileInputStream fin;
        // Returns an empty string when the file is missing or unreadable, and also when a read
        // error stops convertStreamToString, so an empty file and a failed read look the same.
        String ret = "";
        try
        {
            fin = new FileInputStream(fl);
            ret = convertStreamToString(fin);
            //Make sure you close all streams.
            fin.close();
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    public static String readFromAssets(Activity activity, String file)
    {
        AssetManager assetManager = activity.getAssets();
        String buf = "";
        try (InputStream inputStream = assetManager.open(file))
        {
            // Decodes with the platform default charset, which on Android is UTF-8.
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
            buf = readFromBuffered(r);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return buf;
    }


    public static String readFromFile(File f) throws IOException
    {
        // Unlike getStringFromFile, a missing file throws FileNotFoundException to the caller.
        FileInputStream fis = new FileInputStream(f);
        String ret = convertStreamToString(fis);
        //Make sure you close all streams.
        fis.close();
        return ret;
    }

    public static String readFromBuffered(BufferedReader r)
    {
        StringBuilder total = new StringBuilder();
        String line;
        try
        {
            while ((line = r.readLine()) != null)
            {
                // readLine strips the line ending, and one '\n' is added back after each line, so
                // "a\r\nb" becomes "a\nb\n".
                total.append(line).append('\n');
            }
        } catch (IOException e)
        {
            // A read error discards everything read so far and returns empty text.
            return "";
        }
        return total.toString();
    }

    /**
     * Same line-based reading as readFromBuffered, over a new reader on the stream; closing the
     * stream is left to the caller.
     */
    private static String convertStreamToString(java.io.InputStream is)
    {

        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        StringBuilder total = new StringBuilder();
        String line;
        try
        {
            while ((line = r.readLine()) != null)
            {
                total.append(line).append('\n');
            }
        } catch (IOException e)
        {
            return "";
        }
        return total.toString();


    }

    /**
     * Copies the asset to pathCover/namefile only once, and an existing file is kept unchanged.
     * The path is returned even when the copy fails.
     */
    public static String salvaAsset(String namefile, String pathCover, Activity activity)
    {
        // The asset name serves both as the asset path and as the file name, so a name with
        // subfolders needs those folders to exist under pathCover.
        String nomefile = pathCover + "/" + namefile;
        File f = new File(nomefile);
        if (f.exists() == false)
        {
            AssetManager assetManager = activity.getAssets();
            try (InputStream in = assetManager.open(namefile);
                 OutputStream out = new FileOutputStream(nomefile))
            {
                copyFile(in, out);
                out.flush();
            } catch (IOException e)
            {
                e.printStackTrace();
                // A partial copy would pass the exists check of later calls.
                f.delete();
            }
        }
        return nomefile;
    }

    public static void deleteFileOrFolder(File fileOrDirectory)
    {
        // Children go first because a directory can be removed only when it is empty.
        if (fileOrDirectory.isDirectory())
        {
            for (File child : fileOrDirectory.listFiles())
            {
                deleteFileOrFolder(child);
            }
        }
        // Rename before deleting so the original path is freed at once
        String name = fileOrDirectory.getAbsolutePath() + System.currentTimeMillis();
        // The new name is the old absolute path with the current milliseconds appended, so
        // /a/b.pdf at 12345 becomes /a/b.pdf12345; if renameTo fails, delete targets a path that
        // does not exist and the original stays.
        File rinominare = new File(name);
        fileOrDirectory.renameTo(rinominare);
        rinominare.delete();
    }

    /**
     * Takes the text after the last '/', so img/a.jpg gives a.jpg, and a string with no '/' comes
     * back whole because lastIndexOf gives -1 and substring starts at 0. A null url reaches the
     * catch and gives an empty string.
     */
    public static String getFileNameFromUrl(String image_url)
    {
        String ret = "";
        try
        {
            int start_name = image_url.lastIndexOf('/');
            ret = image_url.substring(start_name + 1);
        } catch (Exception e)
        {
            return "";
        }
        return ret;
    }


    public static void copyFile(InputStream in, OutputStream out) throws IOException
    {
        // Copies in 8 KB chunks until read returns -1; neither stream is closed here.
        byte[] buffer = new byte[1024*8];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }


    /**
     * FileWriter uses the platform default charset and replaces any existing file; the result is
     * true only when both write and close succeed.
     */
    public static boolean writeStringAsFile(final String fileContents, String pathwrite)
    {
        boolean ret = false;
        try
        {
            FileWriter out = new FileWriter(new File(pathwrite));
            out.write(fileContents);
            out.close();
            ret = true;
        } catch (IOException e)
        {
            DSLog.e ("Writestringasfile",e.getStackTrace ().toString ());
            ret = false;
        }
        return ret;
    }

}
