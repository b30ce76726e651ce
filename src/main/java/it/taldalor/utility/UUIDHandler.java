package it.taldalor.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

/**
 * Identity of this installation towards the newsstand service.
 */
public class UUIDHandler
{
    private static final String PREFS_NAME = "UUIDHandler";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * A random UUID made at the first call and kept in SharedPreferences, so it stays the same for
     * the life of the installation.
     */
    public static synchronized String getDeviceId(Context context)
    {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null)
        {
            deviceId = UUID.randomUUID().toString();
            // commit() writes synchronously before the id is returned. Together with synchronized,
            // two first calls in this process cannot make and store different ids.
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }

    /**
     * Manufacturer and model, e.g. "Samsung SM-G950F"; the model alone when it already starts with
     * the manufacturer.
     */
    public static String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        // The comparison ignores case: maker "abc" with model "ABC X1" gives "ABC X1". An empty
        // manufacturer always matches, so the model alone is returned.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase()))
            return capitalize(model);
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s)
    {
        if (s.isEmpty())
            return s;
        // Only the first character is raised; the rest keeps its case.
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
