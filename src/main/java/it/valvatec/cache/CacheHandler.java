/*
 * Gives each subclass a single process-wide instance, kept in a static map keyed by the class's
 * simple name and backed by a serialized file at filesDir/cache/<SimpleName>. On first access,
 * getCache tries loadCache and falls back to a new instance made through the no-argument
 * constructor. writeCache serializes the entire object over that file. clearCache only drops the
 * in-memory entry, so the next getCache reads the file again.
 */
package it.valvatec.cache;

import android.content.Context;

import it.taldalor.utility.DSLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Subclasses need an accessible no-argument constructor for newInstance, and all their fields must
 * be serializable.
 */
abstract class CacheHandler implements Serializable {
    private static final String TAG = "CacheHandler";
    private static final String FOLDER = "/cache/";
    /**
     * Keys are simple class names, so two subclasses with the same simple name would share one
     * entry and one file.
     */
    private static HashMap<String, CacheHandler> instances = new HashMap<>();

    static <T extends CacheHandler> T getCache(Context context, Class<T> classType) {
        try {
            if (!instances.containsKey(classType.getSimpleName())) {
                // loadCache returns null when the file is missing or cannot be deserialized, and
                // in that case a fresh default instance takes its place.
                CacheHandler instance = loadCache(context, classType);
                if (instance == null) {
                    instances.put(classType.getSimpleName(), classType.newInstance());
                } else {
                    instances.put(classType.getSimpleName(), instance);
                }
            }
            return (T) instances.get(classType.getSimpleName());
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached only when reflection cannot create the instance.
        return null;
    }

    private static String getCacheFilePath(Context context, Class classType) {
        File folderCache = new File(context.getFilesDir().getAbsoluteFile() + FOLDER);
        // Creates the cache folder on demand, so writeCache works on the first run.
        if (!folderCache.exists()) folderCache.mkdirs();
        return folderCache.toString() + "/" + classType.getSimpleName();
    }

    /**
     * The file name comes from getClass(), which matches the key that getCache uses for the same
     * subclass.
     */
    void writeCache(Context context) {
        String cacheFile = getCacheFilePath(context, getClass());
        try (FileOutputStream fos = new FileOutputStream(cacheFile);
             ObjectOutputStream os = new ObjectOutputStream(fos)) {
            os.writeObject(this);
        } catch (IOException e) {
        }
    }

    /**
     * An incompatible stored class ends up in this catch as well, because InvalidClassException is
     * an IOException, and the caller then starts from defaults.
     */
    private static <T extends CacheHandler> T loadCache(Context context, Class<T> classType) {
        CacheHandler obj = null;
        String cacheFile = getCacheFilePath(context, classType);
        try (FileInputStream fis = new FileInputStream(cacheFile);
             ObjectInputStream is = new ObjectInputStream(fis)) {
            obj = (CacheHandler) is.readObject();
            DSLog.d(TAG, "Read cache " + cacheFile);
        } catch (IOException | ClassNotFoundException e) {
            DSLog.d(TAG, "Cache file will be created at: " + cacheFile + " " + e.getMessage());
        }
        return (T) obj;
    }

    /**
     * The file on disk is left alone, so cleared values come back on the next getCache unless they
     * were overwritten first.
     */
    static <T extends CacheHandler> void clearCache(Class<T> classType) {
        if (instances != null && instances.containsKey(classType.getSimpleName())) {
            instances.remove(classType.getSimpleName());
        }
    }
}
