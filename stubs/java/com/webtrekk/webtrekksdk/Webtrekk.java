// Stand-in for the Webtrekk Android SDK (com.webtrekk.webtrekksdk), which is not served here: records and logs what is tracked, sends nothing.
package com.webtrekk.webtrekksdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide tracker. A page request (track()) is recorded with the custom page name under
 * "pageName" plus the custom parameters set before it; an event (track(TrackingParameter)) with
 * its parameters under their names, e.g. "ACTION_NAME". Each request is logged while logging is
 * enabled.
 */
public class Webtrekk
{
    private static final String TAG = "Webtrekk";

    private static Webtrekk instance;
    private static volatile boolean loggingEnabled = false;

    private String customPageName;
    private Map<String, String> customParameter = new HashMap<String, String>();
    private final List<Map<String, String>> tracked = new ArrayList<Map<String, String>>();

    private Webtrekk()
    {
    }

    public static synchronized Webtrekk getInstance()
    {
        if (instance == null)
            instance = new Webtrekk();
        return instance;
    }

    public static void setLoggingEnabled(boolean enabled)
    {
        loggingEnabled = enabled;
    }

    public synchronized void initWebtrekk(Context context)
    {
        // Only logs here; the SDK's initWebtrekk reads the tracker's configuration and starts
        // tracking.
        log("initWebtrekk: " + context.getPackageName());
    }

    public synchronized void setCustomPageName(String pageName)
    {
        this.customPageName = pageName;
    }

    public synchronized void setCustomParameter(Map<String, String> params)
    {
        this.customParameter = new HashMap<String, String>(params);
    }

    /**
     * Page request with the current custom page name and parameters.
     */
    public synchronized void track()
    {
        Map<String, String> request = new LinkedHashMap<String, String>();
        request.put("pageName", customPageName);
        request.putAll(customParameter);
        record(request);
    }

    /**
     * Event request with the given parameters.
     */
    public synchronized void track(TrackingParameter trackingParameter)
    {
        Map<String, String> request = new LinkedHashMap<String, String>();
        for (Map.Entry<TrackingParameter.Parameter, String> entry : trackingParameter.getValues().entrySet())
        {
            request.put(entry.getKey().name(), entry.getValue());
        }
        record(request);
    }

    /**
     * The requests recorded so far, oldest first.
     */
    public synchronized List<Map<String, String>> getTrackedRequests()
    {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(tracked));
    }

    private void record(Map<String, String> request)
    {
        tracked.add(Collections.unmodifiableMap(request));
        log("track: " + request);
    }

    private void log(String msg)
    {
        if (loggingEnabled)
            Log.d(TAG, msg);
    }
}
