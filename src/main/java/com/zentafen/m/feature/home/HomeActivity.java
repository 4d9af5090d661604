/*
 * Hosts the bottom tabs and steers the app's start. Tabs are built first, the last alert page is
 * reloaded, and the screenshot detector is started and registered with the application; on a fresh
 * start the launch pop-up and the update check also run. Every intent, from onCreate or
 * onNewIntent, passes through handleIntent, which can exit, pick a tab by name, position or URL,
 * and open a link. Launch pop-ups chain: the guide or splash advert shows in LaunchDialog, and
 * pop-up adverts from LauncherAdvert wait in pendingPopups until that dialog is dismissed.
 */
package com.zentafen.m.feature.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velbelix.badgetab.BadgeTabView;
import com.zentafen.m.R;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.common.base.BaseAppActivity;
import com.zentafen.m.common.base.BaseAppFragment;
import com.zentafen.m.feature.browser.WebCacheManager;
import com.zentafen.m.feature.browser.alert.AlertWebHelper;
import com.zentafen.m.feature.browser.alert.HomeAlertHelper;
import com.zentafen.m.feature.home.tab.BottomTabManager;
import com.zentafen.m.feature.launch.AdvertConfig;
import com.zentafen.m.feature.launch.AdvertDialog;
import com.zentafen.m.feature.launch.GuideView;
import com.zentafen.m.feature.launch.LaunchDialog;
import com.zentafen.m.feature.launch.LaunchType;
import com.zentafen.m.feature.launch.LauncherAdvert;
import com.zentafen.m.feature.link.LinkActivity;
import com.zentafen.m.feature.share.ScreenShotEvent;
import com.zentafen.m.feature.update.UpdateManager;
import com.zentafen.m.tool.image.ScreenshotDetector;
import com.zentafen.app.util.UrlRouter;
import com.calneno.common.util.SpUtil;
import com.calneno.common.util.ToastUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 首页：底部 Tab（由 BottomTabManager 按配置构建）加各 Tab 的页面。
 * On a fresh start it also shows the launch pop-up (the intro guide once per guide version, or the
 * splash advert), then the pop-up adverts, checks for an update, and watches for screenshots.
 */
public class HomeActivity extends BaseAppActivity implements LauncherAdvert.AdvertView {

    /** A URL to open once the home screen is up (from a link that started the app). */
    public static final String PARAM_URL = "param_url";
    /** Tab to select, by tab id ("home", "kf", "monthly", "account"). */
    public static final String PARAM_TAB_NAME = "param_tab_name";
    /** Tab to select, by position in the tab bar. */
    public static final String PARAM_TAB_INDEX = "param_tab_index";
    /** Tab to select, by its URL (a tab's fragment is tagged with its URL). */
    public static final String PARAM_TAB_TAG = "param_tab_tag";
    /** Sub-tab a native tab page should show; BottomTabManager hands it to the page. */
    public static final String PARAM_TAB_CHILD_ID = "param_tab_child_id";
    /** With true, the home screen (and so the app's task) finishes. */
    public static final String PARAM_EXIT = "param_exit";

    /**
     * Two back presses closer than this leave the screen; a slower second press only shows the tip
     * again.
     */
    private static final long EXIT_INTERVAL_MS = 2000;

    /**
     * Set while a launch pop-up exists, and reset to null by its listener on dismiss.
     */
    private LaunchDialog launchDialog;
    private AdvertDialog advertDialog;
    /**
     * Adverts waiting for the launch pop-up to close. Cleared once shown, or when no advert
     * applies.
     */
    private List<AdvertConfig.Advert> pendingPopups;
    private UpdateManager updateManager;
    private ScreenshotDetector screenshotDetector;
    private HomeAlertHelper alertHelper;
    private long lastBackPressedTime;

    /* ------------------------------------------------------------------ intents */

    public static Intent createHomeIntent(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP finishes the pages above an existing home screen and delivers
        // the intent to its onNewIntent instead of creating a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            // A non-activity context has no task of its own, so the start needs NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent createTabIntentByName(Context context, String tabName) {
        return createHomeIntent(context).putExtra(PARAM_TAB_NAME, tabName);
    }

    public static Intent createTabIntent(Context context, int index) {
        return createHomeIntent(context).putExtra(PARAM_TAB_INDEX, index);
    }

    public static Intent createTabIntentByTag(Context context, String tag) {
        return createHomeIntent(context).putExtra(PARAM_TAB_TAG, tag);
    }

    /**
     * Brings the home screen to the top (closing the pages above it); with finish it then closes
     * too, which leaves the app.
     */
    public static Intent createExitIntent(Context context, boolean finish) {
        return createHomeIntent(context).putExtra(PARAM_EXIT, finish);
    }

    /**
     * A new task with a new home screen, e.g. after the backend host was changed.
     */
    public static Intent createRestartIntent(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        // CLEAR_TASK with NEW_TASK drops every activity of the task and creates a fresh home
        // screen, whose onCreate then takes the fresh-start path.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * A screenshot is left alone (intercepted) while the home screen is gone or the app is in the
     * background; otherwise it is loaded and shared.
     */
    public static boolean shouldInterceptScreenshot(HomeActivity activity, Uri uri, long dateAdded) {
        // True means the screenshot is intercepted: the home screen is gone or finishing, there is
        // no URI, or the app counts as asleep. dateAdded is not inspected.
        return activity == null
                || activity.isFinishing()
                || activity.isDestroyed()
                || uri == null
                || MainApplication.STATE_SLEEP.equals(MainApplication.getInstance().appState);
    }

    /* ------------------------------------------------------------------ life cycle */

    @Override
    protected boolean shouldRegisterEventBus() {
        // Needed so the @Subscribe methods below, onHomeTab and onAdvertConfig, receive events.
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Tabs exist before handleIntent runs at the end of onCreate, so tab extras can find their
        // views.
        BottomTabManager.getInstance().init(this).buildTabs();

        alertHelper = new HomeAlertHelper();
        // The alert page last shown over the home screen loads again (hidden) and shows when
        // its data asks for a pop-up.
        alertHelper.loadHistoryAsync(() -> {
            // The pop-up goes on only when show accepts this activity; showWhenReady then gets the
            // data's showPopup flag.
            if (alertHelper.show(this)) {
                alertHelper.showWhenReady(alertHelper.alertData.showPopup);
            }
        });

        // The detector is also kept in MainApplication; onDestroy stops it and clears that
        // reference.
        screenshotDetector = new ScreenshotDetector(this).startListening(new HomeImageCallback(this));
        MainApplication.getInstance().setScreenshotDetector(screenshotDetector);

        // A recreated activity (saved state present) skips the cache config fetch, the launch
        // pop-up and the update check, so they run once per fresh start.
        if (savedInstanceState == null) {
            WebCacheManager.fetchCacheConfig();
            showLaunchPopup();
            updateManager = new UpdateManager(this);
            updateManager.checkUpdate(new UpdateManager.UpdateCallback() {
            });
        }
        // Runs on every create, including recreation, so extras of the starting intent are handled
        // again unless they were removed earlier.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // BottomTabManager reads param_tab_child_id from getIntent().
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (alertHelper != null) {
            alertHelper.resumeShow();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches from LauncherAdvert so late advert callbacks do not reach a destroyed activity.
        LauncherAdvert.getInstance().withView(null);
        if (screenshotDetector != null) {
            screenshotDetector.stopListening();
            // Clears the application's reference only while it still points at this detector, so a
            // newer home screen's detector is kept.
            if (MainApplication.getInstance().getScreenshotDetector() == screenshotDetector) {
                MainApplication.getInstance().setScreenshotDetector(null);
            }
            screenshotDetector = null;
        }
        if (launchDialog != null && launchDialog.isShowing()) {
            launchDialog.cancel();
        }
        if (advertDialog != null && advertDialog.isShowing()) {
            advertDialog.dismiss();
        }
        // The same kind of check for the tab manager: it is reset only while it is still bound to
        // this activity.
        if (BottomTabManager.getInstance().activity == this) {
            BottomTabManager.getInstance().reset();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // An open alert page takes the back press first.
        if (AlertWebHelper.closeAlert(this)) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Example: a press at 10,000 ms shows the tip. A second press at 11,500 is 1,500 ms apart
        // and finishes. A second press at 12,500 is 2,500 ms apart, so it shows the tip again and
        // starts a new interval.
        if (now - lastBackPressedTime > EXIT_INTERVAL_MS) {
            lastBackPressedTime = now;
            ToastUtil.show(R.string.home_exit_tip);
            return;
        }
        finish();
    }

    /**
     * A tab page that shares screenshots itself (a BaseAppFragment in front, e.g. MineFragment)
     * answers instead of the home screen, so one page answers.
     */
    @Override
    public void onScreenShotEvent(ScreenShotEvent event) {
        Fragment tab = BottomTabManager.getInstance().getCurrentFragment(false);
        // The home screen stays silent only when the current tab is a BaseAppFragment that reports
        // itself top-visible. Any other tab falls through to the base handling.
        if (!(tab instanceof BaseAppFragment && ((BaseAppFragment) tab).isTopVisible())) {
            super.onScreenShotEvent(event);
        }
    }

    /* ------------------------------------------------------------------ intent handling */

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The exit extra finishes the screen before any tab or URL extra is read.
        if (intent.getBooleanExtra(PARAM_EXIT, false)) {
            finish();
            return;
        }
        String tabName = intent.getStringExtra(PARAM_TAB_NAME);
        String tabTag = intent.getStringExtra(PARAM_TAB_TAG);
        // Only one tab extra applies, checked by name, then position, then URL tag. A name with no
        // matching view does nothing.
        if (!TextUtils.isEmpty(tabName)) {
            clickTab(BottomTabManager.findTabViewById(tabName));
        } else if (intent.hasExtra(PARAM_TAB_INDEX)) {
            BottomTabManager tabs = BottomTabManager.getInstance();
            int index = intent.getIntExtra(PARAM_TAB_INDEX, 0);
            // Out-of-range positions are ignored, and so is a tab bar that is not built yet.
            if (tabs.tabLayout != null && index >= 0 && index < tabs.tabLayout.getChildCount()) {
                clickTab((BadgeTabView) tabs.tabLayout.getChildAt(index));
            }
        } else if (!TextUtils.isEmpty(tabTag)) {
            BadgeTabView tabView = BottomTabManager.findTabViewByUrl(tabTag);
            if (tabView != null) {
                clickTab(tabView);
            } else {
                // A tag that matches no tab is opened as a URL through UrlRouter.
                UrlRouter.openUrlDefault(this, tabTag, false);
            }
        }

        String url = intent.getStringExtra(PARAM_URL);
        if (!TextUtils.isEmpty(url)) {
            // Handled once: the same link may also wait as the pending link.
            intent.removeExtra(PARAM_URL);
            // The link may also have been saved under LinkActivity's pending-link key. Removing
            // that copy when it matches keeps it from being opened a second time.
            if (TextUtils.equals(url, SpUtil.getString(LinkActivity.KEY_PENDING_LINK, null))) {
                SpUtil.remove(LinkActivity.KEY_PENDING_LINK);
            }
            UrlRouter.openUrl(this, url);
        }
    }

    /**
     * A tab that opens a page instead of being selected (kf, monthly) opens it on click too.
     */
    private void clickTab(@Nullable BadgeTabView tabView) {
        if (tabView != null) {
            tabView.performClick();
        }
    }

    /**
     * HomeTab(type) selects the tab of that type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHomeTab(HomeTab homeTab) {
        String tabName;
        // Any other tab type is ignored; TAB_SERVICE maps to the "kf" tab.
        switch (homeTab.getTabType()) {
            case HomeTab.TAB_HOME:
                tabName = "home";
                break;
            case HomeTab.TAB_SERVICE:
                tabName = "kf";
                break;
            case HomeTab.TAB_ACCOUNT:
                tabName = "account";
                break;
            default:
                return;
        }
        clickTab(BottomTabManager.findTabViewById(tabName));
    }

    /* ------------------------------------------------------------------ launch pop-ups */

    /**
     * The intro guide when this guide version has not been shown; otherwise the advert data
     * (requested by the splash, posted sticky) decide.
     */
    private void showLaunchPopup() {
        if (GuideView.shouldShowGuide()) {
            showLaunchDialog(LaunchType.MODE_DEFAULT, null);
        } else {
            // Without the guide, this screen becomes LauncherAdvert's view and asks for advert
            // data. The splash flow counts as finished at once, since any pop-up comes later
            // through the callbacks.
            LauncherAdvert.getInstance().withView(this);
            LauncherAdvert.getInstance().requestRefresh(false);
            MainApplication.getInstance().setSplashLoadCompleted(true);
        }
    }

    private void showLaunchDialog(int mode, @Nullable AdvertConfig.Advert advert) {
        // Does nothing while the screen is closing or a launch pop-up already shows, so at most
        // one is up.
        if (isFinishing() || isDestroyed() || (launchDialog != null && launchDialog.isShowing())) {
            return;
        }
        launchDialog = new LaunchDialog(this);
        launchDialog.setLaunchMode(mode);
        launchDialog.setAdInfo(advert);
        launchDialog.setListener(new LaunchDialog.LaunchListener() {
            @Override
            public void onOpenUrl(String url) {
                UrlRouter.openUrl(HomeActivity.this, url);
            }

            @Override
            public void onDismiss() {
                // Dismissal marks the splash flow finished and shows any adverts that arrived
                // while the pop-up was up.
                launchDialog = null;
                MainApplication.getInstance().setSplashLoadCompleted(true);
                showPendingPopups();
            }
        });
        launchDialog.show();
    }

    /**
     * Closes the launch pop-up once it may close (its time is up); the first tab calls this when
     * its page is ready.
     */
    public void dismissPopup() {
        // Does nothing when there is no launch pop-up.
        if (launchDialog != null) {
            launchDialog.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND, sticky = true)
    public void onAdvertConfig(AdvertConfig config) {
        // Removed as soon as it arrives, so the sticky config is handled once and not delivered
        // again to a later home screen. This handler runs off the main thread.
        EventBus.getDefault().removeStickyEvent(config);
        LauncherAdvert.getInstance().handleAdvertData(config);
    }

    @Override
    public void onShowSplash(AdvertConfig.Advert advert) {
        LauncherAdvert.getInstance().recordShowTime();
        // Records the show time before showing the advert in the launch pop-up. showLaunchDialog
        // ignores the call when a pop-up already shows.
        showLaunchDialog(2, advert);
    }

    @Override
    public void onShowPopups(List<AdvertConfig.Advert> popups) {
        pendingPopups = popups;
        // While the launch pop-up shows, the adverts wait and its onDismiss shows them. A later
        // call replaces the waiting list.
        if (launchDialog == null || !launchDialog.isShowing()) {
            showPendingPopups();
        }
    }

    @Override
    public void onNoAdvertToShow() {
        pendingPopups = null;
    }

    private void showPendingPopups() {
        List<AdvertConfig.Advert> popups = pendingPopups;
        // Taken and cleared first, so each list is shown at most once.
        pendingPopups = null;
        if (popups == null || popups.isEmpty() || isFinishing() || isDestroyed()) {
            return;
        }
        // A new list replaces an advert dialog that is already up.
        if (advertDialog != null && advertDialog.isShowing()) {
            advertDialog.dismiss();
        }
        advertDialog = new AdvertDialog(this, popups);
        advertDialog.setListener(new AdvertDialog.AdvertListener() {
            @Override
            public void onAdvertClick(Dialog dialog, String link) {
                // The dialog closes before the link opens; an empty link only closes it.
                dialog.dismiss();
                if (!TextUtils.isEmpty(link)) {
                    UrlRouter.openUrl(HomeActivity.this, link);
                }
            }

            @Override
            public void onAdvertClosed(Dialog dialog) {
                dialog.dismiss();
            }
        });
        advertDialog.show();
    }
}
