package it.taldalor.utility;

import android.content.Context;

import java.io.File;

public class CacheUtility
{
    /**
     * Empties the app's cache folder (image cache, temporary files); the folder itself stays.
     */
    public static void deleteCacheFolder(Context context)
    {
        File cacheDir = context.getCacheDir();
        // With no cache folder, or a listFiles that gives null (e.g. on an I/O error), nothing is
        // deleted.
        if (cacheDir == null)
            return;
        File[] children = cacheDir.listFiles();
        if (children == null)
            return;
        for (File child : children)
        {
            FileUtility.deleteFileOrFolder(child);
        }
    }
}
