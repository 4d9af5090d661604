/*
 * Builds intents that open the home activity in a given state, and checks whether an activity or
 * class is in the application's activity list. Each intent comes from a HomeActivity factory
 * method. A network url that matches a known service url resolves to that named tab; any other
 * network url resolves to a tab keyed by the url itself; a non-network url yields null. The stack
 * checks read MainApplication's activity list fresh on each call.
 */
package com.zentafen.m.feature.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.zentafen.m.common.MainApplication;
import com.zentafen.app.util.UrlRouter;

import java.util.List;

import org.apache.cordova.util.AppUrlUtils;

public class HomeIntents {

    public static final String HOME_PAGE_TAG = "home_page";

    public static Intent createDefaultIntent(Context context) {
        return HomeActivity.createHomeIntent(context);
    }

    /**
     * A null or empty name falls back to the default home intent instead of a named tab.
     */
    public static Intent createTabIntent(Context context, String tabName) {
        if (TextUtils.isEmpty(tabName)) {
            return createDefaultIntent(context);
        } else {
            return HomeActivity.createTabIntentByName(context, tabName);
        }
    }

    public static Intent createIndexIntent(Context context, int index) {
        return HomeActivity.createTabIntent(context, index);
    }

    /**
     * Returns null for any url that is not http or https, so callers must check the result. The
     * "home" comparison passes two extra true flags to equalsUrl, while the "kf" comparison uses
     * the plain overload. A match goes through createTabIntent with that tab name.
     */
    public static Intent createUrlIntent(Context context, String url) {
        if (URLUtil.isNetworkUrl(url)) {
            String tabName = null;
            if (AppUrlUtils.equalsUrl(url, UrlRouter.getServiceUrl("home"), true, true)) {
                tabName = "home";
            } else if (AppUrlUtils.equalsUrl(url, UrlRouter.getServiceUrl("kf"))) {
                tabName = "kf";
            }
            if (!TextUtils.isEmpty(tabName)) {
                return createTabIntent(context, tabName);
            }
            return HomeActivity.createTabIntentByTag(context, url);
        } else {
            return null;
        }
    }

    public static Intent createIntentWithFlag(Context context, boolean finish) {
        return HomeActivity.createExitIntent(context, finish);
    }

    public static Intent createHomeTabIntent(Context context) {
        return createTabIntent(context, "home");
    }
    public static Intent createAccountTabIntent(Context context) {
        return createTabIntent(context, "account");
    }

    public static Intent createMainIntent(Context context) {
        return HomeActivity.createRestartIntent(context);
    }

    /**
     * A null or empty list gives false; otherwise membership is decided by the list's contains.
     */
    public static boolean isActivityInStack(Activity activity) {
        List<Activity> activityStack = MainApplication.getInstance().getActivities();
        return activityStack != null && activityStack.size() > 0 && activityStack.contains(activity);
    }
    /**
     * Matches on canonical class names, so only an activity of exactly that class counts and a
     * subclass instance does not. A null or empty list gives false.
     */
    public static boolean isClassInStack(Class aClass) {
        List<Activity> activityStack = MainApplication.getInstance().getActivities();
        if(activityStack != null && activityStack.size() > 0) {
            for (int i = 0; i < activityStack.size(); i++) {
                if(TextUtils.equals(activityStack.get(i).getClass().getCanonicalName(), aClass.getCanonicalName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isHomeContext(Context context) {
        return (context instanceof HomeActivity);
    }

    public static boolean isHomeInStack() {
        return isClassInStack(HomeActivity.class);
    }

}
