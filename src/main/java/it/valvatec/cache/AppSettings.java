/*
 * Keeps the signed-in user's name, token, subscription state, subscription type and user id in one
 * object that survives restarts. Every static getter fetches the shared instance from
 * CacheHandler, and every setter changes one field and then writes the whole object back to its
 * file. logoutUser resets all five fields, and isLogged treats the user as signed in only when
 * both the token and the username are non-empty.
 */
package it.valvatec.cache;

import android.app.Activity;
import android.content.Context;

public class AppSettings extends CacheHandler {
    /**
     * A fixed serialVersionUID keeps files written earlier readable after compatible changes to
     * this class.
     */
    private static final long serialVersionUID = 6529685098267757690L;
    private String username;
    private String token;
    private Boolean subscribed;
    private String subscriptionType;
    private Integer userId;

    /**
     * Always resolves to the one instance stored under the key "AppSettings", which is loaded from
     * disk on first use.
     */
    private static AppSettings getCache(Context context) {
        return getCache(context, AppSettings.class);
    }

    public static String getUsername(Context context) {
        return getCache(context).username;
    }

    /**
     * Each setter rewrites the full file, so a sequence such as logoutUser performs five separate
     * writes.
     */
    public static void setUsername(Context context, String _username) {
        AppSettings instance = getCache(context);
        instance.username = _username;
        instance.writeCache(context);
    }

    public static String getToken(Context context) {
        return getCache(context).token;
    }

    public static void setToken(Context context, String _token) {
        AppSettings instance = getCache(context);
        instance.token = _token;
        instance.writeCache(context);
    }

    public static Boolean getSubscribed(Context context) {
        return getCache(context).subscribed;
    }

    public static void setSubscribed(Context context, Boolean _subscribed) {
        AppSettings instance = getCache(context);
        instance.subscribed = _subscribed;
        instance.writeCache(context);
    }

    public static String getSubscriptionType(Context context) {
        return getCache(context).subscriptionType;
    }

    public static void setSubscriptionType(Context context, String _subscriptionType) {
        AppSettings instance = getCache(context);
        instance.subscriptionType = _subscriptionType;
        instance.writeCache(context);
    }

    public static Integer getUserId(Context context) {
        return getCache(context).userId;
    }

    public static void setUserId(Context context, Integer _userId) {
        AppSettings instance = getCache(context);
        instance.userId = _userId;
        instance.writeCache(context);
    }

    /**
     * Subscribed becomes false and userId becomes 0 rather than null, so after logout
     * getSubscribed returns false and getUserId returns 0.
     */
    public static void logoutUser(Activity activity){
        AppSettings.setUsername(activity, null);
        AppSettings.setToken(activity, null);
        AppSettings.setSubscribed(activity, false);
        AppSettings.setSubscriptionType(activity, null);
        AppSettings.setUserId(activity, 0);
    }

    /**
     * For example, token "abc" with username "" gives false, and so does a null token with any
     * username.
     */
    public static boolean isLogged(Context context){
        String token = AppSettings.getToken(context);
        String username = AppSettings.getUsername(context);
        return token != null && token.length() > 0 && username != null && username.length() > 0;
    }
}
