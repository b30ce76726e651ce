/*
 * Sends page views and events to the Webtrekk SDK through one shared instance. That instance reads
 * from a static Context that every getInstance call replaces, so each tracking method uses
 * whichever Context was passed last. Page methods start from getDefaultParams, add category
 * entries, and build a dotted page name from platform, device type, package name, issue or menu
 * names and subscription state; trackPage then hands the name and map to the SDK. Event methods
 * build a similar dotted name and send it as an action name through trackEvent.
 */
package it.valvatec.webtrekk;

import android.content.Context;
import android.content.res.Configuration;

import com.webtrekk.webtrekksdk.TrackingParameter;
import com.webtrekk.webtrekksdk.Webtrekk;

import it.valvatec.cache.AppSettings;
import it.taldalor.sso.R;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.Utility;

import java.util.HashMap;

public class WebtrekkManager {

    private static WebtrekkManager webtrekkManager;

    private static Context mContext;

    private final String TAG = WebtrekkManager.class.getSimpleName();
    /**
     * Custom parameter keys: getDefaultParams fills cat_1, cat_2, cat_4 and cat_6, and the page
     * methods add cat_3 and cat_5.
     */
    private final String PARAM_CATEGORY1_KEY = "cat_1";
    private final String PARAM_CATEGORY2_KEY = "cat_2";
    private final String PARAM_CATEGORY3_KEY = "cat_3";
    private final String PARAM_CATEGORY4_KEY = "cat_4";
    private final String PARAM_CATEGORY5_KEY = "cat_5";
    private final String PARAM_CATEGORY6_KEY = "cat_6";
    private final String PARAM_USERID_KEY = "par_userId";
    private final String PARAM_ENTITLEMENT_TYPE_KEY = "par_tipologiaEntitlement";
    private final String PARAM_USER_STATUS_KEY = "par_statusUtente";
    private final String PARAM_SFOGLIO_TYPE_KEY = "par_tipologiaSfoglio";
    private final String PARAM_ORIENTATION_KEY  = "par_orientamento";

    /**
     * Replaces the static Context on every call, even when the instance already exists, and
     * creates the instance only on the first call.
     */
    public static WebtrekkManager getInstance(Context _context) {

        mContext = _context;
        if (webtrekkManager == null) {
            webtrekkManager = new WebtrekkManager();
        }

        return webtrekkManager;
    }

    public void trackCoverPage(String home, String issueCode, String editionCode, String publicationCode) {
        HashMap<String, String> params = getDefaultParams();
        params.put(PARAM_CATEGORY3_KEY, publicationCode);
        params.put(PARAM_CATEGORY5_KEY, editionCode);

        // cat6 takes the four characters at indices 3 to 6 when the issue code has at least seven,
        // so XYZ1234567 gives 1234. Shorter codes leave it empty, and the page name gets an empty
        // segment.
        String cat6 = "";
        if (issueCode.length() > 6) {
            cat6 = issueCode.substring(3, 7);
        }

        String nomeApp = mContext.getPackageName();

        // When Utility.isNormalScreen returns true the device segment is smartphone; otherwise it
        // is tablet.
        String tipologiaDevice = Utility.isNormalScreen(mContext) ? "smartphone" : "tablet";
        // Cover pages only tell subscribers (abbonamento) apart from free reading
        // (sfoglio_gratis), and end with the fixed segment copertina.
        String title = "app.android." + tipologiaDevice + "." + nomeApp + "." + issueCode + ".edicola." + home + "." + cat6 + "." + (AppSettings.getSubscribed(mContext) ? "abbonamento" : "sfoglio_gratis") + ".copertina";
        trackPage(title, params);
    }

    public void trackFlipperPage(String prefix, String issueCode, String editionCode, int pageNumber, String publicationCode) {
        HashMap<String, String> params = getDefaultParams();
        params.put(PARAM_CATEGORY3_KEY, publicationCode);
        params.put(PARAM_CATEGORY5_KEY, editionCode);

        String cat6 = "";
        if (issueCode.length() > 6) {
            cat6 = issueCode.substring(3, 7);
        }

        String nomeApp = mContext.getPackageName();

        String tipologiaDevice = Utility.isNormalScreen(mContext) ? "smartphone" : "tablet";
        String numeroPagina = String.valueOf(pageNumber);

        // Subscribers with subscription type normal get abbonamento digitale, any other or null
        // type gets abbonamento carta, and non-subscribers get sfoglio_gratis. The null check runs
        // before equals, so a missing type does not throw. The page number is the last segment.
        String title = "app.android." + tipologiaDevice + "." + nomeApp + "." + issueCode + ".edicola." + prefix + "." + cat6 + "." + (AppSettings.getSubscribed(mContext) ? (AppSettings.getSubscriptionType(mContext) != null && AppSettings.getSubscriptionType(mContext).equals("normal") ? "abbonamento digitale" : "abbonamento carta") : "sfoglio_gratis") + "." + numeroPagina;
        trackPage(title, params);
    }

    public void trackPageMenuItem(String name, String copertina) {
        HashMap<String, String> params = getDefaultParams();

        // cat_3 gets the menu name exactly as given, while the page name uses it lowercased with
        // spaces removed.
        params.put(PARAM_CATEGORY3_KEY, name);

        // Lowercasing and dropping spaces keeps segments free of blanks: Prima Pagina becomes
        // primapagina.
        String stepSfoglio = copertina.toLowerCase().replace(" ", "");

        String nomeVoce = name.toLowerCase().replace(" ", "");

        String nomeApp = mContext.getPackageName();

        String tipologiaDevice = Utility.isNormalScreen(mContext) ? "smartphone" : "tablet";

        String pageName = "app.android." + tipologiaDevice + "." + nomeApp + "." + stepSfoglio + "." + nomeVoce + "." +
                (AppSettings.getSubscribed(mContext) ? (AppSettings.getSubscriptionType(mContext) != null && AppSettings.getSubscriptionType(mContext).equals("normal") ? "abbonamento digitale" : "abbonamento carta") : "sfoglio_gratis");
        trackPage(pageName, params);

    }

    public void trackTapMenuItem(String name, String copertina) {
        String nomeApp = mContext.getPackageName();
        String tipologiaDevice = Utility.isNormalScreen(mContext) ? "smartphone" : "tablet";
        // Uses the same dotted naming as trackPageMenuItem but is sent as an event, and its
        // subscription segment is only abbonamento or sfoglio_gratis.
        String title = "app.android." + tipologiaDevice + "." + nomeApp + "." + copertina.toLowerCase().replace(" ", "") + "." + name.toLowerCase().replace(" ", "") + "." + (AppSettings.getSubscribed(mContext) ? "abbonamento" : "sfoglio_gratis");
        trackEvent(title);
    }

    public void trackBuyEvent(String step, String issueCode, String productName) {
        String nomeApp = mContext.getPackageName();
        String tipologiaDevice = Utility.isNormalScreen(mContext) ? "smartphone" : "tablet";

        String cat6 = "";
        if (issueCode.length() > 6) {
            cat6 = issueCode.substring(3, 7);
        }

        // The product name is lowercased with spaces turned into underscores: Pacchetto Mensile
        // becomes pacchetto_mensile.
        String eventName = "app.android." + tipologiaDevice + "." + nomeApp + "." + issueCode + ".edicola." + step + "." + cat6 + "." + productName.toLowerCase().replace(" ", "_");
        trackEvent(eventName);
    }

    private void trackEvent(final String actionName) {
        DSLog.v(TAG, "trackEvent: " + actionName);
        TrackingParameter trackingParameter = new TrackingParameter();
        // Events carry only the action name; none of the default parameters are attached.
        trackingParameter.add(TrackingParameter.Parameter.ACTION_NAME, actionName);
        Webtrekk.getInstance().track(trackingParameter);
    }

    private void trackPage(String pageName, HashMap<String, String> params) {
        DSLog.v(TAG, "trackPage:" + pageName + " params:" + params);
        Webtrekk webtrekk = Webtrekk.getInstance();
        // Sets the custom page name and the parameter map on the shared Webtrekk instance before
        // calling track().
        webtrekk.setCustomPageName(pageName);
        webtrekk.setCustomParameter(params);
        webtrekk.track();
    }

    private HashMap<String, String> getDefaultParams() {

        HashMap<String, String> params = new HashMap<>();

        // Fixed category values. cat_2 comes from the app_name string resource, which is read
        // again on every call.
        params.put(PARAM_CATEGORY1_KEY, "Edidomus Sfogliatori");

        String nomeApp = mContext.getResources().getString(R.string.app_name);

        params.put(PARAM_CATEGORY2_KEY, nomeApp);

        params.put(PARAM_CATEGORY4_KEY, "app");
        params.put(PARAM_CATEGORY6_KEY, "edidomus");
        // A null token means not logged in and overrides the subscription flag; with a token, the
        // flag chooses between abbonato and non_abbonato.
        params.put(PARAM_ENTITLEMENT_TYPE_KEY, (AppSettings.getToken(mContext) != null ? (AppSettings.getSubscribed(mContext) ? "abbonato" : "non_abbonato") : "non_loggato"));
        params.put(PARAM_USER_STATUS_KEY, (AppSettings.getToken(mContext) != null ? "loggato" : "non_loggato"));
        // Depends only on the subscription flag, so a subscribed flag without a token still
        // reports paid reading.
        params.put(PARAM_SFOGLIO_TYPE_KEY, (AppSettings.getSubscribed(mContext) ? "sfoglio_pagamento" : "sfoglio_gratuito"));

        int orientation = mContext.getResources().getConfiguration().orientation;
        // Any orientation other than portrait, including undefined, is reported as landscape.
        String orientamento = (orientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait" : "landscape";

        params.put(PARAM_ORIENTATION_KEY, orientamento);

        // The user id key is added only when AppSettings holds an id, so page views without one
        // omit it.
        if (AppSettings.getUserId(mContext) != null) {
            params.put(PARAM_USERID_KEY, String.valueOf(AppSettings.getUserId(mContext)));
        }
        return params;
    }
}
