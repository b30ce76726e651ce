package it.taldalor.utility;

import android.util.Log;

/**
 * Logging of the app: passes the messages to android.util.Log only while logging is enabled
 * (ApplicationDS enables it from Config.LOG_ENABLED).
 */
public class DSLog
{
    /**
     * Callers still build their message strings while logging is off; only the output is skipped.
     */
    private static boolean enableLog = false;

    public static void setEnableLog(boolean enable)
    {
        enableLog = enable;
    }

    public static void d(String tag, String msg)
    {
        if (enableLog)
            Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg)
    {
        if (enableLog)
            Log.e(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg)
    {
        if (enableLog)
            Log.v(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg)
    {
        if (enableLog)
            Log.i(tag, String.valueOf(msg));
    }

    public static void wtf(String tag, String msg)
    {
        if (enableLog)
            Log.wtf(tag, String.valueOf(msg));
    }
}
