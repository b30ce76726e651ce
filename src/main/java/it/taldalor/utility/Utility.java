package it.taldalor.utility;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utility
{
    private static final String TAG = "Utility";

    /**
     * Phone or tablet from the screen-size configuration: small and normal screens (and an
     * undefined size) are phones, large and xlarge screens are tablets.
     */
    public static boolean isNormalScreen(Context context)
    {
        // screenLayout packs other flags too, so only the size bits are compared.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size != Configuration.SCREENLAYOUT_SIZE_LARGE && size != Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * The versionName of the installed package; "" when it cannot be read, so callers can put it
     * in request parameters and url placeholders as it is.
     */
    public static String getAppVersion(Context context)
    {
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName is null when the package declares none; that case also returns "".
            if (info.versionName != null)
                return info.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            DSLog.e(TAG, "getAppVersion: " + e.getMessage());
        }
        return "";
    }

    public static void lockOrientationPortrait(Activity activity)
    {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes, 32 characters.
     */
    public static String MD5(String s)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash)
            {
                // Two hex digits per byte, high nibble first. The & 0xf drops the sign bits of
                // negative bytes, so 0xA3 gives "a3", and a 16-byte digest gives 32 characters.
                hex.append(Character.forDigit((b >> 4) & 0xf, 16));
                hex.append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must support MD5 and UTF-8, so these are rethrown unchecked and
            // callers need no try.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The extension of the file an url or path names, dot included (".jpg"), so it can follow a
     * generated file name; query and fragment are ignored. "" when the name has no extension.
     */
    public static String getExtension(String url)
    {
        if (url == null)
            return "";
        String name = url;
        // The query is cut first, then the fragment: "a/b.jpg?x=1#f" leaves "b.jpg".
        int cut = name.indexOf('?');
        if (cut >= 0)
            name = name.substring(0, cut);
        cut = name.indexOf('#');
        if (cut >= 0)
            name = name.substring(0, cut);
        // Only the last path segment counts, so a dot in a folder name is ignored: "dir.v2/file"
        // gives "".
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // A dot at index 0, as in ".nomedia", or a dot at the end, as in "file.", both give "".
        if (dot <= 0 || dot == name.length() - 1)
            return "";
        // Case is kept: "IMG.JPG" gives ".JPG".
        return name.substring(dot);
    }

    public static void setAlpha(View view, float alpha)
    {
        view.setAlpha(alpha);
    }

    /**
     * Tells the user, on the UI thread, that a page or its service url could not be loaded.
     */
    public static void showErrorLoadingPage(final Activity activity)
    {
        // Callable from any thread; the toast is always shown on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, "Error loading page, check your internet connection", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
