/*
 * Sets up process-wide state when the app starts and hands it out. This covers the activity stack,
 * a foreground flag counted from activity start and stop callbacks, the lazily loaded account and
 * storage, the screenshot detector the home screen registers, a cached user agent, recent page
 * titles and one OkHttp client. The client keeps its cookies in the WebView CookieManager, so
 * cookies set by native requests or by pages reach the other side. The account, storage and client
 * getters are synchronized and build their value on first use, so every caller shares one
 * instance.
 */
package com.zentafen.m.common;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LruCache;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.umeng.socialize.UMShareAPI;
import com.zentafen.m.feature.launch.LauncherAdvert;
import com.zentafen.m.feature.swtich.AppSwitch;
import com.zentafen.m.model.Account;
import com.zentafen.m.model.LocalStorage;
import com.zentafen.m.network.NetworkConfig;
import com.zentafen.m.network.api.ApiHttpUtils;
import com.zentafen.m.tool.image.ScreenshotDetector;
import com.calneno.common.util.ActivityUtil;
import com.calneno.common.util.AppContextHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * 应用入口：持有活动栈、前后台状态、账号、本地存储、截屏检测器、UA 和共享的 HTTP 客户端。
 * Each of these has one accessor; start-up work that needs the user's consent runs later in
 * {@link AgreementUtil#initialize()}.
 */
public class MainApplication extends Application {

    /**
     * These are the two values appState takes; callers compare against them with equals.
     */
    public static final String STATE_ACTIVE = "active";
    public static final String STATE_SLEEP = "sleep";

    /**
     * Set at the start of onCreate; getInstance returns null before the application object is
     * created.
     */
    private static MainApplication instance;

    /**
     * "active" while at least one activity of the app is started, "sleep" once all are stopped.
     */
    public volatile String appState = STATE_SLEEP;

    /**
     * Remote switches, kept in memory by AppSwitch.
     */
    public AppSwitch appSwitch;

    /**
     * Counts the activities currently between onStart and onStop. It is changed only by
     * ForegroundTracker.
     */
    private int startedCount;

    private Account account;
    private LocalStorage localStorage;
    private ScreenshotDetector screenshotDetector;
    private OkHttpClient httpClient;
    private String userAgentSuffix;
    /**
     * Gates the advert refresh on return from background, so no refresh is requested before the
     * launch pop-up flow has finished.
     */
    private boolean splashLoadCompleted;

    /**
     * Page titles by URL without query, so a page re-opened later can show its title at once.
     */
    private final LruCache<String, String> pageTitles = new LruCache<>(100);

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, so code run by the steps below can already call
        // getInstance.
        instance = this;
        // Also starts ActivityUtil's activity stack, which getActivities reads.
        AppContextHolder.init(this);
        registerActivityLifecycleCallbacks(new ForegroundTracker());
        // Every okhttputils request (ApiHttpUtils) shares this client and its cookies.
        ApiHttpUtils.initClient(getHttpClient());
        AppSwitch.setSwitch(AppSwitch.getSwitchConfigFile(this), false);
        AppSwitch.update();
    }

    /* ------------------------------------------------------------------ activities */

    /**
     * A copy of the live activities, oldest first (the stack ActivityUtil keeps).
     */
    public List<Activity> getActivities() {
        return ActivityUtil.getActivities();
    }

    /**
     * The most recently created activity that is still alive, or null.
     */
    @Nullable
    public Activity getTopActivity() {
        List<Activity> activities = getActivities();
        // The list is oldest first, so the last element is the top.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /**
     * index 0 is the bottom of the stack; a negative index counts down from the top activity, so
     * -1 is the one just below the top. Out of range gives null.
     */
    @Nullable
    public Activity getActivityAt(int index) {
        List<Activity> activities = getActivities();
        int size = activities.size();
        // Worked example with five activities (positions 0 to 4): index 1 gives position 1, and
        // index -1 gives 3, the one under the top. Index -5 gives -1 and so null; index 5 gives
        // null too.
        int position = index < 0 ? size - 1 + index : index;
        return position < 0 || position >= size ? null : activities.get(position);
    }

    /**
     * False while a splash is starting the app; the home screen sets it once its launch pop-up is
     * gone.
     */
    public void setSplashLoadCompleted(boolean splashLoadCompleted) {
        this.splashLoadCompleted = splashLoadCompleted;
    }

    /* ------------------------------------------------------------------ account */

    /**
     * Never null: the saved account, or an empty (logged-out) one.
     */
    @NonNull
    public synchronized Account getAccount() {
        // Loaded from preferences on first use only. Later calls return the same object until
        // setAccount replaces it.
        if (account == null) {
            account = Account.getFromSP();
            if (account == null) {
                account = new Account();
            }
        }
        return account;
    }

    /**
     * null logs out. With save, the account is also written to (or removed from) preferences.
     */
    public synchronized void setAccount(@Nullable Account account, boolean save) {
        // A null is not kept. The next getAccount loads from preferences again, or builds an empty
        // Account.
        this.account = account;
        if (save) {
            Account.save2SP(account);
        }
    }

    /* ------------------------------------------------------------------ storage and tools */

    @NonNull
    public synchronized LocalStorage getLocalStorage() {
        if (localStorage == null) {
            localStorage = new LocalStorage();
        }
        return localStorage;
    }

    /**
     * The detector the home screen started, or null before that or after it stopped.
     */
    @Nullable
    public ScreenshotDetector getScreenshotDetector() {
        return screenshotDetector;
    }

    public void setScreenshotDetector(@Nullable ScreenshotDetector screenshotDetector) {
        this.screenshotDetector = screenshotDetector;
    }

    public UMShareAPI getShareApi() {
        return UMShareAPI.get(this);
    }

    /**
     * The WebView's own user agent (or the system default when webView is null) followed by the
     * app's name and version, which the H5 pages use to recognise the app.
     */
    public String getUserAgent(@Nullable WebView webView) {
        String base = null;
        try {
            // Any exception here leaves base null, so the http.agent system property is used
            // instead.
            base = webView != null ? webView.getSettings().getUserAgentString() : WebSettings.getDefaultUserAgent(this);
        } catch (Exception ignore) {
        }
        if (base == null) {
            base = System.getProperty("http.agent", "");
        }
        // The suffix is built once per process and reused. A missing package info or version name
        // gives " zzczijia/ (Android)".
        if (userAgentSuffix == null) {
            String versionName = "";
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = info.versionName == null ? "" : info.versionName;
            } catch (Exception ignore) {
            }
            userAgentSuffix = " zzczijia/" + versionName + " (Android)";
        }
        // The contains check keeps the suffix from being added twice when the base string already
        // carries it, for example a WebView whose user agent was set earlier from this method's
        // result.
        return base.contains(userAgentSuffix) ? base : base + userAgentSuffix;
    }

    public void onPageTitleReceived(String url, String title) {
        String key = stripQuery(url);
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(title)) {
            pageTitles.put(key, title);
        }
    }

    @Nullable
    public String getPageTitle(String url) {
        String key = stripQuery(url);
        return TextUtils.isEmpty(key) ? null : pageTitles.get(key);
    }

    private static String stripQuery(String url) {
        if (url == null) {
            return null;
        }
        int anchor = url.indexOf('?');
        // Only a '?' after the first character cuts the URL. A URL that starts with '?', or has
        // none, is kept whole.
        return anchor > 0 ? url.substring(0, anchor) : url;
    }

    /**
     * The shared HTTP client. Its cookies live in the WebView cookie store, so native requests and
     * H5 pages see the same login.
     */
    public synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            // Built once under the method's lock. The host interceptor from NetworkConfig runs on
            // every request made through this client.
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .cookieJar(new WebViewCookieJar())
                    .addInterceptor(NetworkConfig.getHostInterceptor())
                    .build();
        }
        return httpClient;
    }

    /**
     * Stores and reads cookies only through the WebView CookieManager. Any exception leaves
     * cookies unsaved or unsent rather than failing the request.
     */
    private static final class WebViewCookieJar implements CookieJar {
        @Override
        public void saveFromResponse(@NonNull HttpUrl url, @NonNull List<Cookie> cookies) {
            try {
                CookieManager manager = CookieManager.getInstance();
                for (Cookie cookie : cookies) {
                    // cookie.toString() gives the Set-Cookie form with its attributes, which
                    // CookieManager stores against the response URL.
                    manager.setCookie(url.toString(), cookie.toString());
                }
            } catch (Exception ignore) {
                // No WebView provider: cookies are simply not kept.
            }
        }

        @NonNull
        @Override
        public List<Cookie> loadForRequest(@NonNull HttpUrl url) {
            List<Cookie> result = new ArrayList<>();
            try {
                String header = CookieManager.getInstance().getCookie(url.toString());
                if (!TextUtils.isEmpty(header)) {
                    // CookieManager returns "name=value; name2=value2", so each part is trimmed
                    // and parsed as a cookie for the request URL. Parts that Cookie.parse rejects
                    // are dropped.
                    for (String part : header.split(";")) {
                        Cookie cookie = Cookie.parse(url, part.trim());
                        if (cookie != null) {
                            result.add(cookie);
                        }
                    }
                }
            } catch (Exception ignore) {
            }
            return result;
        }
    }

    /**
     * Keeps the foreground state: "active" while any activity is started.
     */
    private final class ForegroundTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            // The post-increment compares the old count. So this fires only for the first activity
            // started after all were stopped, while appState is still sleep and the splash flow
            // has finished, and it asks LauncherAdvert for a refresh on return from background.
            if (startedCount++ == 0 && STATE_SLEEP.equals(appState) && splashLoadCompleted) {
                LauncherAdvert.getInstance().requestRefresh(true);
            }
            appState = STATE_ACTIVE;
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            // Never goes below zero, so an unmatched stop cannot keep the next start from counting
            // as the first.
            startedCount = Math.max(0, startedCount - 1);
            if (startedCount == 0) {
                appState = STATE_SLEEP;
            }
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    }
}
