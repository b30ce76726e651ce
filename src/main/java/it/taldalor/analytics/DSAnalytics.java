/*
 * Builds one action name per event and sends it as a tracking event through the SDK's shared
 * instance. Each name is a device prefix followed by dot-joined parts. The public methods only
 * build the name; getPrefix and trackEvent do the shared work, and every event is logged before it
 * is sent.
 */
package it.taldalor.analytics;

import android.content.Context;

import com.webtrekk.webtrekksdk.TrackingParameter;
import com.webtrekk.webtrekksdk.Webtrekk;

import it.taldalor.utility.DSLog;
import it.taldalor.utility.Utility;

/**
 * App statistics: app start, issue opening and sections opening, sent as tracking events through
 * the Webtrekk SDK, with names built like those of WebtrekkManager.
 */
public class DSAnalytics
{
    private static final String TAG = "DSAnalytics";

    public static void aperturaAPP(Context context)
    {
        trackEvent(getPrefix(context) + ".apertura_app");
    }

    public static void openFlipper(Context context, String newspaper, String edition, String issue)
    {
        // Parts are joined as given, so a null part appears in the name as the text null.
        trackEvent(getPrefix(context) + "." + newspaper + "." + edition + "." + issue + ".apertura_sfoglio");
    }

    public static void aperturaRicerca(Context context, String newspaper, String edition, String issue)
    {
        trackEvent(getPrefix(context) + "." + newspaper + "." + edition + "." + issue + ".apertura_ricerca");
    }

    private static String getPrefix(Context context)
    {
        String tipologiaDevice = Utility.isNormalScreen(context) ? "smartphone" : "tablet";
        // For example, a phone-sized screen with package a.b gives app.android.smartphone.a.b.
        return "app.android." + tipologiaDevice + "." + context.getPackageName();
    }

    private static void trackEvent(String actionName)
    {
        DSLog.v(TAG, "trackEvent: " + actionName);
        TrackingParameter trackingParameter = new TrackingParameter();
        trackingParameter.add(TrackingParameter.Parameter.ACTION_NAME, actionName);
        Webtrekk.getInstance().track(trackingParameter);
    }
}
