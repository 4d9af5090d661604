/*
 * Routes links and URLs to screens. Incoming deep links and push links enter through handleLink or
 * handlePushLink, and routeUri decides whether to open the link now, save it under "link_url" or
 * start the launcher activity. Opening goes through openUrlAsync, which posts dispatchUrl via
 * ThreadUtils. dispatchUrl turns web login pages into the native login route, sends http and https
 * addresses to the in-app browser after rewriteHost has adjusted the host for the active
 * environment, and routes zzczijia-style paths to native screens. Static helpers also read top-bar
 * and icon styles from a URL's app argument and start VoIP calls and WeChat mini programs.
 */
package com.zentafen.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zentafen.m.R;
import com.zentafen.m.analytics.AnalyticsTracker2;
import com.zentafen.m.common.LinkHandler;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.common.base.ZZCCordovaActivity;
import com.zentafen.m.feature.account.LoginActivity;
import com.zentafen.m.feature.account.LoginManager;
import com.zentafen.m.feature.account.LogoutQueryActivity;
import com.zentafen.m.feature.browser.BrowserActivity;
import com.zentafen.m.feature.browser.MultiBrowserActivity;
import com.zentafen.m.feature.home.HomeIntents;
import com.zentafen.m.feature.launch.SplashActivity;
import com.zentafen.m.feature.link.LinkActivity;
import com.zentafen.m.feature.orderphoto.v2.OrderPhotoMainActivity;
import com.zentafen.m.feature.orderphoto.v2.upload.OrderPhotoUploadActivity;
import com.zentafen.m.feature.permission.PermissionSettingsActivity;
import com.zentafen.m.feature.push.MixPushManager;
import com.zentafen.m.feature.voip.VOIPActivity;
import com.zentafen.m.feature.voip.VoipInfo;
import com.zentafen.m.network.NetworkConfig;
import com.calneno.common.tool.ThreadUtils;
import com.calneno.common.tool.permission.PermissionBuilder;
import com.calneno.common.util.ActivityUtil;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.ContextUtils;
import com.calneno.common.util.NetworkUtil;
import com.calneno.common.util.SpUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.ActionItem;

import org.apache.cordova.browser.ui.BaseAppWebActivity;
import org.apache.cordova.util.AppUrlUtils;

/**
 * Extends AppUrlUtils so its URL helpers can be called unqualified, and implements LinkHandler;
 * every member shown here is static.
 */
public class UrlRouter extends AppUrlUtils implements LinkHandler {

    /**
     * Returns true when the URL's app argument contains "topbarstyle_blue" anywhere, compared
     * case-insensitively; a URL without an app argument gives false.
     */
    public static boolean isBlueTopBarStyle(@NonNull String openUrl) {
        String appParams = AppUrlUtils.getZZCAppArg(openUrl);
        if (!TextUtils.isEmpty(appParams) && appParams.toLowerCase().contains("topbarstyle_blue")) {
            return true;
        }
        return false;
    }

    /**
     * Maps the "topbarstyle_" value of the app argument to a style code: car gives 1, carpicker 2
     * and motorcarpicker 4. Any other value, a missing value or a missing argument gives 0, so 3
     * is never returned.
     */
    public static int getTopBarStyle(@NonNull String openUrl) {
        String appParams = AppUrlUtils.getZZCAppArg(openUrl);

        if (TextUtils.isEmpty(appParams)) {
            return 0;
        }
        // The argument is lowercased first, so "TopBarStyle_Car" still matches the
        // "topbarstyle_car" case below; the cases compare the whole token, prefix included.
        String topBarStyle = AppUrlUtils.findValueFromArg(appParams.toLowerCase(), "topbarstyle_");
        if (TextUtils.isEmpty(topBarStyle)) {
            return 0;
        }

        switch (topBarStyle) {
            case "topbarstyle_car":
                return 1;
            case "topbarstyle_carpicker":
                return 2;
            case "topbarstyle_motorcarpicker":
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Forwards to dispatchVoipCall, which calls connectVoip; the boolean that connectVoip returns
     * is dropped here.
     */
    public static void startVoipCall(Context activity, String account, String callNumber, List allActivityList) {
        dispatchVoipCall(activity, account, callNumber, allActivityList);
    }

    /**
     * 跳转到 Home 界面的 Intent；不需要跳转到 Home 则返回 null 值
     */
    public static Intent getHomeIntent(Context activity, String openUrl) {
        // Only a URL that equalsUrl finds equal to the mobile site root yields the home intent.
        // Any deeper page returns null, so the caller opens a browser instead.
        if (AppUrlUtils.equalsUrl(openUrl, NetworkConfig.getMobileUrl(false))) {
            return HomeIntents.createDefaultIntent(activity);
        }
        return null;
    }

    /**
     * Returns an absolute URL for "home" (the "/zijia/" page of the mobile site) or for "kf" (a
     * chat page on the base URL). Any other type gives an empty string, and a null type throws
     * NullPointerException from the string switch.
     */
    public static String getServiceUrl(String type) {
        switch (type) {
            case "home":
                return NetworkConfig.getMobileUrl(false) + "/zijia/";
            case "kf":
                return NetworkConfig.getBaseUrl() + "/w/tool/zchat/index.php?_page=chat&chat_id=0&cateid=836&im_cps=504&is_records=0&is_send_od=0";
            default:
                return "";
        }
    }

    /**
     * 用给定的url打开指定的Activity
     */
    private static void openActivityWithUrl(Context activity, String openUrl, Class<?> targetClass, boolean openforResult) {
        // A null or empty URL is ignored and nothing is started.
        if (TextUtils.isEmpty(openUrl)) {
            return;
        }

        // A site-relative path is made absolute, e.g. "/zijia/list" becomes the mobile URL
        // followed by "/zijia/list".
        if (openUrl.startsWith("/")) {
            openUrl = NetworkConfig.getMobileUrl(false) + openUrl;
        }

        // 定义需要传递的值
        Bundle bd = new Bundle();
        // The URL travels in the "param_url" extra, the same key that launchMainApp uses.
        bd.putString("param_url", openUrl);
        Intent intent = new Intent(activity.getApplicationContext(), targetClass);
        intent.putExtras(bd);

        startIntent(activity, intent, openforResult);
    }

    /**
     * 根据给定的url打开webpage，并根据需求切换到首页
     */
    private static void openBrowser(Context activity, String openUrl, boolean openHome) {
        // Always asks for a result, so when the context is an Activity, startIntent uses request
        // code 1010.
        openBrowserPage(activity, openUrl, openHome, true);
    }

    /**
     * 根据给定的url打开webpage，并根据需求切换到首页
     */
    private static void openBrowserPage(Context activity, String openUrl, boolean openHome, boolean openforResult) {
        if (TextUtils.isEmpty(openUrl)) {
            return;
        }

        if (openUrl.startsWith("/")) {
            openUrl = NetworkConfig.getMobileUrl(false) + openUrl;
        }

        // URLs that shouldOpenByBrowser marks go to an external app first. Only when
        // loadUrlByExternalApp reports failure does the page fall through to the in-app browser.
        if (AppUrlUtils.shouldOpenByBrowser(openUrl)) {
            if (AppUrlUtils.loadUrlByExternalApp(activity, openUrl)) {
                return;
            }
        }

        // Host rewriting happens after the external-app check, so external apps get the URL as
        // given, while the in-app browser gets the environment-adjusted host.
        openUrl = rewriteHost(openUrl);
        Intent data = null;
        // With openHome set, a URL equal to the mobile site root opens the home screen instead of
        // a browser, and that start ignores openforResult.
        if (openHome) {
            data = getHomeIntent(activity, openUrl);
        }

        // 是否需要先打开首页
        if (data != null) {
            activity.startActivity(data);
        } else {
            Intent intent = null;
            // URLs that multiplePage accepts open in MultiBrowserActivity and all others in
            // BrowserActivity; both intents are built from the application context.
            if (AppUrlUtils.multiplePage(openUrl)) {
                intent = MultiBrowserActivity.getIntent(activity.getApplicationContext(), openUrl);
            } else {
                intent = BrowserActivity.getIntent(activity.getApplicationContext(), openUrl);
            }
            startIntent(activity, intent, openforResult);
        }
    }

    /**
     * Takes the same steps as openBrowserPage but starts from a Fragment. The fragment starts the
     * home intent itself, and the browser intent goes to go2WebView together with openforResult.
     */
    private static void openBrowserPageFromFragment(Fragment fragment, String openUrl, boolean openHome, boolean openforResult) {
        if (TextUtils.isEmpty(openUrl)) {
            return;
        }

        if (openUrl.startsWith("/")) {
            openUrl = NetworkConfig.getMobileUrl(false) + openUrl;
        }

        if (AppUrlUtils.shouldOpenByBrowser(openUrl)) {
            if (loadUrlByExternalApp(fragment.getActivity(), openUrl)) {
                return;
            }
        }

        openUrl = rewriteHost(openUrl);
        Intent data = null;
        if (openHome) {
            data = getHomeIntent(fragment.getActivity(), openUrl);
        }

        // 是否需要先打开首页
        if (data != null) {
            fragment.startActivity(data);
        } else {
            Intent intent = null;
            if (AppUrlUtils.multiplePage(openUrl)) {
                intent = MultiBrowserActivity.getIntent(fragment.getActivity(), openUrl);
            } else {
                intent = BrowserActivity.getIntent(fragment.getActivity(), openUrl);
            }
            go2WebView(fragment, intent, openforResult);
        }
    }

    /**
     * Opens with openHome set and without asking for a result; the return value only reports
     * whether the work was posted.
     */
    public static boolean openUrl(Context activity, String openUrl) {
        return openUrlDefault(activity, openUrl, true);
    }

    public static boolean openUrlDefault(Context activity, String openUrl, boolean openHome) {
        return openUrlAsync(activity, openUrl, openHome, false);
    }

    /**
     * Same as openUrlDefault, except that startIntent asks for a result (request code 1010) when
     * the context is an Activity.
     */
    public static boolean openUrlFlagged(Context activity, String openUrl, boolean openHome) {
        return openUrlAsync(activity, openUrl, openHome, true);
    }

    /**
     * Returns false only for a null context or an empty URL. Otherwise it posts dispatchUrlTask
     * through ThreadUtils and returns true before any routing runs, so a URL that later matches no
     * route still reports true.
     */
    private static boolean openUrlAsync(final Context activity, final String openUrl, final boolean openHome, final boolean openforResult) {
        if (activity == null || TextUtils.isEmpty(openUrl)) {
            return false;
        }

        ThreadUtils.post(() -> dispatchUrlTask(activity, openUrl, openHome, openforResult));
        return true;
    }

    /**
     * 总分发
     */
    private static void routeUri(Context activity, Uri uri) {
        // Central routing of an incoming link; a null context stops here.
        if (activity == null) {
            return;
        }

        // 取出openUrl
        var openUrl = "";
        var isPush = false;
        if (uri != null) {
            openUrl = uri.toString();
            // isPush comes from the "isPush" query flag and is forced to true when MixPushManager
            // claims the URI as a push callback. Every non-null URI is reported to
            // AnalyticsTracker2.
            isPush = uri.getBooleanQueryParameter("isPush", false);
            if (MixPushManager.getInstance().handleCallbackUri(uri)) {
                isPush = true;
            }
            AnalyticsTracker2.trackLink(uri);
        }

        // Both stack checks are taken once, before the branching, and decide whether the link can
        // open now or must wait for the app to start.
        var homeExists = HomeIntents.isHomeInStack();
        var splashExists = HomeIntents.isClassInStack(SplashActivity.class);

        // With no link, only start-up matters. The launcher activity starts when neither home nor
        // splash is in the stack, or when home exists but the application state is "sleep"; in
        // every other case nothing happens.
        if (TextUtils.isEmpty(openUrl)) {
            // 主界面是否创建
            if (!homeExists) {
                // 启动界面是否创建?
                if (!splashExists) {
                    launchMainApp(activity, openUrl);
                }
            } else {
                // 如果是睡眠模式的交给正常流程跳转
                if (TextUtils.equals("sleep", MainApplication.getInstance().appState)) {
                    launchMainApp(activity, openUrl);
                }
            }
            return;
        }

        // 首页已创建
        if (homeExists) {
            // 如果是PUSH过来的则可以在任何场合进行跳转
            if (isPush) {
                // 任务栈不同时，换用其他任务栈中的activity
                if (activity instanceof Activity) {
                    Activity activity0 = (Activity) activity;
                    // When the current activity's task affinity differs from the application's,
                    // the search runs from the newest tracked activity and takes the first one
                    // that is a different object in another task. If none qualifies, the original
                    // context stays.
                    if (!TextUtils.equals(activity0.getIntent().resolveActivityInfo(activity0.getPackageManager(), 0).taskAffinity,
                            activity0.getApplicationInfo().taskAffinity)) {

                        List<Activity> activities = MainApplication.getInstance().getActivities();
                        for (int i = activities.size() - 1; i >= 0; i--) {
                            Activity activity1 = activities.get(i);
                            if (activity1 != activity0 && activity1.getTaskId() != activity0.getTaskId()) {
                                activity = activity1;
                                break;
                            }
                        }
                    }
                }
                // Push links open at once, whatever screen is on top.
                openUrl(activity, openUrl);
                return;
            }

            // The last entry of getActivities counts as the top screen. A LinkActivity on top is
            // skipped only when more than two activities are tracked.
            List<Activity> allActivities = MainApplication.getInstance().getActivities();
            Activity prevActivity = allActivities.get(allActivities.size() - 1);

            //栈中最顶层的activity为LinkActivity时，取其下一层的activity
            if (prevActivity instanceof LinkActivity && allActivities.size() > 2) {
                prevActivity = allActivities.get(allActivities.size() - 2);
            }

            // The link opens now when the top screen is neither a ZZCCordovaActivity nor a
            // BaseAppWebActivity, or when it is an http/https URL that neither self-page check
            // claims. Otherwise it is only saved under "link_url". Because && binds tighter than
            // ||, the two conditions are alternatives.
            if (!(prevActivity instanceof ZZCCordovaActivity) && !(prevActivity instanceof BaseAppWebActivity)
                    || URLUtil.isNetworkUrl(openUrl) && !AppUrlUtils.shouldOnSelfPage(openUrl) && !AppUrlUtils.shouldOnWholeSelfPage(openUrl)) {
                openUrl(activity, openUrl);
            } else {
                SpUtil.putString("link_url", openUrl);
            }
        } else {
            // 保存openUrl
            SpUtil.putString("link_url", openUrl);
            // Without a home screen the link is always saved first, and the launcher starts with
            // it only when no splash screen is in the stack.
            if (!splashExists) {
                launchMainApp(activity, openUrl);
            }
        }
    }

    /**
     * Any exception from parsing or routing retries with a null URI. That takes routeUri's
     * empty-link path, which at most starts the app.
     */
    public static void handleLink(Context activity, String linkUrl) {
        try {
            routeUri(activity, Uri.parse(linkUrl));
        } catch (Exception e) {
            routeUri(activity, null);
        }
    }

    public static void handlePushLink(Context activity, String linkUrl) {
        try {
            var uri = Uri.parse(linkUrl);
            // 如果没有isPush参数则补上
            if (TextUtils.isEmpty(uri.getQueryParameter("isPush"))) {
                var uriBuilder = uri.buildUpon();
                uriBuilder.appendQueryParameter("isPush", "true");
                uri = uriBuilder.build();
            }
            routeUri(activity, uri);
        } catch (Exception e) {
            routeUri(activity, null);
        }
    }

    /**
     * Runs only from dispatchUrlTask, that is, after openUrlAsync has posted it. Every exception
     * is caught and printed, so a failed route simply opens nothing.
     */
    private static void dispatchUrl(Context activity, String openUrl, boolean openHome, boolean openforResult) {
        try {
            // A non-Activity context is replaced by the top activity when there is one, so the
            // starts below use an activity context where possible.
            if (!(activity instanceof Activity)) {
                var topActivity = MainApplication.getInstance().getTopActivity();
                if (topActivity != null) {
                    activity = topActivity;
                }
            }

            //在真正加载url之前对登录url进行代理处理
            if (LoginManager.getInstance().redirector.interceptLoginUrl(activity, openUrl)) {
                // Once the login redirector has intercepted the URL, routing ends here.
                return;
            }

            var uri = Uri.parse(openUrl);
            var loginUri = convertLoginUri(uri);
            if (loginUri != null) {
                openUrl = loginUri.toString();
                uri = loginUri;
            }

            // http and https URLs always take the browser path.
            if (URLUtil.isNetworkUrl(openUrl)) {
                openBrowserPage(activity, openUrl, openHome, openforResult);
                return;
            }

            // 其他scheme：本应用内无法处理时交给外部应用打开, 忽略大小写比较
            var scheme = uri.getScheme();
            // For any other non-empty scheme except zzczijia (compared case-insensitively), the
            // ACTION_VIEW intent is first limited to this package. Only when nothing here resolves
            // it is the package cleared and the intent started for other apps. If something in
            // this package resolves it, or the outside start throws, routing goes on to the path
            // checks below.
            if (!TextUtils.isEmpty(scheme) && !"zzczijia".equalsIgnoreCase(scheme)) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage(activity.getPackageName());

                if (intent.resolveActivity(activity.getPackageManager()) == null) {
                    intent.setPackage(null);
                    try {
                        activity.startActivity(intent);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // uri应该至少包含一个path字段
            if (TextUtils.isEmpty(uri.getPath())) {
                // A URI without a path matches no route and is dropped.
                return;
            }

            //zzczijia://native.to/order/photo/category?orderId=555555555&categoryId=66666&actionId=aaaaaa
            var builder = uri.buildUpon();
            if (TextUtils.isEmpty(scheme)) {
                builder.scheme("zzczijia");
            }
            if (TextUtils.isEmpty(uri.getAuthority())) {
                builder.authority("native.to");
            }

            uri = builder.build();
            uri.toString();

            // firstPath selects the route. module, the last segment, is used only for the voip
            // check, which comes after login, main and order, so a path like "order/voip" takes
            // the order branch.
            var paths = uri.getPathSegments();
            var module = uri.getLastPathSegment();

            var firstPath = paths != null && paths.size() > 0 ? paths.get(0) : null;

            var activity0 = ContextUtils.getActivity(activity);

            // "login" opens LoginActivity with the "sourceUrl" query value, which convertLoginUri
            // fills from the web login's "ref" parameter. Paths that match no branch below open
            // nothing.
            if (TextUtils.equals(firstPath, "login")) {
                LoginActivity.start2(activity, uri.getQueryParameter("sourceUrl"), true, false, "");
                return;
            } else if (TextUtils.equals(firstPath, "main")) {
                // "main" opens home on the tab named by the second segment, or passes null when
                // there is none; for example, "/main/mine" passes "mine".
                activity.startActivity(HomeIntents.createTabIntent(activity, paths.size() > 1 ? paths.get(1) : null));
                return;
            } else if (TextUtils.equals(firstPath, "order")) {
                var secondPath = paths.size() > 1 ? paths.get(1) : null;
                // Under "order" only "photo" is handled; other second segments return without
                // opening anything. "/order/photo/category?orderId=1&categoryId=2&actionId=3"
                // opens the upload screen for that action, and any other third segment opens the
                // photo main screen.
                if (TextUtils.equals(secondPath, "photo")) {
                    var orderId = uri.getQueryParameter("orderId");
                    var thirdPath = paths.size() > 2 ? paths.get(2) : null;
                    if (TextUtils.equals(thirdPath, "category")) {
                        var categoryId = uri.getQueryParameter("categoryId");
                        var actionId = uri.getQueryParameter("actionId");
                        var requiredAction = new ActionItem();
                        requiredAction.categoryId = categoryId;
                        requiredAction.actionId = actionId;
                        activity.startActivity(OrderPhotoUploadActivity.newIntent(activity, orderId, requiredAction));
                        // The two photo screens use different open animations, each applied only
                        // when an activity was found for the context.
                        if (activity0 != null) {
                            ActivityUtil.applyAlternateOpenAnimation(activity0);
                        }
                    } else {
                        // The order id comes from "orderId" and falls back to "order_id" when that
                        // is empty.
                        activity.startActivity(OrderPhotoMainActivity.getIntent(activity, TextUtils.isEmpty(orderId) ? uri.getQueryParameter("order_id") : orderId));
                        if (activity0 != null) {
                            ActivityUtil.applyOpenAnimation(activity0);
                        }
                    }
                }
                return;
            } else if (TextUtils.equals(module, "voip")) {
                var account = uri.getQueryParameter("account");
                var callNumber = uri.getQueryParameter("callNumber");
                // The call starts only after RECORD_AUDIO is granted; the account and callNumber
                // query values are handed to PermissionGrantListener.
                PermissionBuilder.with(activity0)
                        .permission(Manifest.permission.RECORD_AUDIO)
                        .onGranted(new PermissionGrantListener(activity, account, callNumber))
                        .request();
                return;
            } else if (TextUtils.equals(firstPath, "settingPermission")) {
                // 启动应用程序设置界面
                PermissionSettingsActivity.start(activity);
            } else if (TextUtils.equals(firstPath, "logoutQuery")) {
                // 注销查询 (zzczijia://native.to/logoutQuery)
                activity.startActivity(LogoutQueryActivity.createIntent(activity));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 拨打电话
     */
    private static boolean connectVoip(Context activity, String account, String callNumber) {
        // VoipInfo is a shared instance. When a call is already active, the VOIP screen is
        // reopened with it and the arguments are ignored.
        var voipInfo = VoipInfo.getInstance();
        var isCalling = voipInfo.isCalling();
        if (isCalling) {
            // 如果正在通话，直接打开voip界面
            activity.startActivity(VOIPActivity.newIntent(activity, voipInfo));
            return true;
        }
        // A new call needs both account and callNumber; if either is empty the method returns
        // false without any message.
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(callNumber)) {
            // Without a network a long toast is shown and false is returned. Its text is centred
            // only when the toast still exposes a view holding the platform "message" TextView.
            if (!NetworkUtil.isNetworkAvailable()) {
                var context = activity.getApplicationContext();
                var toast = Toast.makeText(context, R.string.call_network_not_available2, Toast.LENGTH_LONG);
                var idRes = context.getResources().getIdentifier("message", "id", "android");
                // A text toast has no view from Android 11 (target 30+) on.
                View view = toast.getView() == null ? null : toast.getView().findViewById(idRes);
                if (view instanceof TextView) {
                    ((TextView) view).setGravity(Gravity.CENTER);
                }
                toast.show();
                return false;
            }

            try {
                // The account and number are stored on the shared VoipInfo before the intent is
                // built from it. A failure to start returns false.
                voipInfo.setAccount(account);
                voipInfo.setCallNumber(callNumber);
                activity.startActivity(VOIPActivity.newIntent(activity, voipInfo));
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 返回null则成功
     */
    public static String launchMiniProgram(String userName, String path, int miniProgramType, String extData) {
        // Returns null on success or a message for the user. The checks run in order: WeChat
        // installed, supported API level at or above the fixed minimum, then a non-empty userName.
        // The result of sendReq is not checked, so null means only that the request was sent.
        IWXAPI api = WXAPIFactory.createWXAPI(AppContextHolder.getContext(), "WECHAT_APP_ID");

        if (!api.isWXAppInstalled()) {
            return "未安装微信APP";
        }

        int wxSdkVersion = api.getWXAppSupportAPI();
        if (wxSdkVersion < 620757000) {
            return "微信版本过低，不支持唤起小程序，请安装最新版";
        }

        if (!TextUtils.isEmpty(userName)) {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = userName;// 填小程序原始id
            req.path = path == null ? "" : path;// 拉起小程序页面的可带参路径，不填默认拉起小程序首页，对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"，小程序端可以在onLaunch,onShow中获取到这个参数
            req.miniprogramType = miniProgramType;// 可选打开 开发版，体验版和正式版
            req.extData = extData;
            api.sendReq(req);
            return null;
        }

        return "userName不能为空";
    }

    /**
     * Maps the "iconstyle_" value of the app argument: black gives 2 and white 1, while
     * whitewithbg, unknown values and a missing argument all give 0.
     */
    public static int getIconStyle(@NonNull String openUrl) {
        String appParams = AppUrlUtils.getZZCAppArg(openUrl);

        if (TextUtils.isEmpty(appParams)) {
            return 0;
        }

        String key = "iconstyle_";

        String iconStyle = AppUrlUtils.findValueFromArg(appParams.toLowerCase(), key);

        if (TextUtils.isEmpty(iconStyle)) {
            return 0;
        }

        switch (iconStyle) {
            case "iconstyle_black":
                return 2;
            case "iconstyle_white":
                return 1;
            case "iconstyle_whitewithbg":
                return 0;
            default:
                return 0;
        }
    }

    /**
     * 返回此链接是否是属于zzczijia的scheme
     */
    public static boolean isZzcScheme(String link) {
        if (link == null) {
            return false;
        }
        if (link.length() < 11) {
            return false;
        }
        return link.substring(0, 11).equalsIgnoreCase("zzczijia://");
    }

    private static void dispatchUrlTask(Context activity, String openUrl, boolean openHome, boolean openforResult) {
        dispatchUrl(activity, openUrl, openHome, openforResult);
    }

    private static void dispatchVoipCall(Context activity, String account, String callNumber, List allActivityList) {
        connectVoip(activity, account, callNumber);
    }

    /**
     * 通过启动Intent打开APP
     */
    public static void launchMainApp(Context activity, String linkUrl) {
        //获取启动Intent
        var homeIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // Starts the package's launcher intent; when the package manager has none, nothing starts.
        // A non-empty link is attached as "param_url": routeUri passes the saved link when home is
        // missing and an empty one when there is no link.
        if (homeIntent == null) {
            return;
        }

        if (!TextUtils.isEmpty(linkUrl)) {
            homeIntent.putExtra("param_url", linkUrl);
        }
        activity.startActivity(homeIntent);
    }

    /**
     * 对url动态替换host, 以支持动态的切换多环境
     */
    public static String rewriteHost(String originUrl) {
        // Returns the URL unchanged when host replacement is disabled, when the URL has no host,
        // or on any exception. Otherwise one of the three cases below applies.
        try {
            if (!AppConfig.isReplaceHostEnabled()) {
                return originUrl;
            }

            var uri0 = Uri.parse(originUrl);
            var authority = uri0.getHost();
            if (TextUtils.isEmpty(authority)) {
                return originUrl;
            }
            authority = authority.toLowerCase();

            boolean shouldRepalce = false;
            // Case one covers the production mobile host "m.carhire.example" and test mobile hosts
            // such as "m.carhire-test.example" or "m_ab.carhire-test.example". The host is
            // replaced by the configured mobile host.
            if ("m.carhire.example".equals(authority) || authority.matches("^m(_[A-Za-z0-9][-_A-Za-z0-9]*)?\\.carhire-test\\.example$")) {
                shouldRepalce = true;
            } else {
                // Case two covers any other host ending in ".carhire-test.example", optionally
                // preceded by a "-branx-...devx" part. find(1) starts the search at index 1, so a
                // match always leaves a non-empty prefix before it.
                Pattern pattern = Pattern.compile("(-branx-[A-Za-z0-9][-_A-Za-z0-9]*\\.devx)?\\.carhire-test\\.example$");
                Matcher matcher = pattern.matcher(authority);
                if (matcher.find(1)) {
                    if (TextUtils.equals(uri0.getPath(), "/m_dev_app.php")) {
                        return originUrl;
                    }

                    // Example: for "api.carhire-test.example" the match starts at index 3, so the
                    // prefix is "api". A prefix containing "branx" leaves the URL unchanged.
                    int pos = matcher.start();
                    var subAuthority = authority.substring(0, pos);
                    if (subAuthority.contains("branx")) {
                        return originUrl;
                    }

                    // 去掉目标host的首字符后拼接到原host前缀上
                    String newHostPrefix = NetworkConfig.getMobileHost().toLowerCase().substring(1);
                    // The first character of the configured mobile host is dropped and the rest is
                    // appended to the prefix. With a mobile host of "m_ab.carhire-test.example",
                    // the new host is "api" + "_ab.carhire-test.example". Only this case rebuilds
                    // the URL through Uri.Builder; the others edit the string.
                    return uri0.buildUpon().authority(subAuthority + newHostPrefix).toString();
                }
            }

            if (shouldRepalce) {
                // In case one, the "/m_dev_app.php" path keeps its original host, as it also does
                // in case two.
                if (TextUtils.equals(uri0.getPath(), "/m_dev_app.php")) {
                    return originUrl;
                }

                String targetHost = NetworkConfig.getMobileHost().toLowerCase();
                // Nothing changes when the host already equals the target. Otherwise only the
                // first occurrence of the host text in the whole URL string is replaced.
                if (!TextUtils.equals(authority, targetHost)) {
                    // 只替换第一个匹配
                    originUrl = originUrl.replaceFirst(authority, targetHost);
                }
            } else if (!NetworkConfig.isProduction()) {// 非正式环境时替换为测试域名
                if (authority.endsWith(".carhire.example")) {
                    originUrl = originUrl.replaceFirst(".carhire.example", ".carhire-test.example");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return originUrl;
    }

    /**
     * 替换loginUri为Native侧的 zzczijia://native.to/login 的Uri
     */
    public static Uri convertLoginUri(Uri uri0) {
        // Only the path "/account/login.php" on a host ending in ".carhire.example" or
        // ".carhire-test.example" is converted. Anything else yields null, including a URI without
        // a host, which fails inside the try.
        try {
            if (TextUtils.equals(uri0.getPath(), "/account/login.php")) {
                var host = uri0.getHost();
                if (host.endsWith(".carhire.example") || host.endsWith(".carhire-test.example")) {
                    var builder = new Uri.Builder();
                    builder.scheme("zzczijia");
                    builder.authority("native.to");
                    builder.path("login");
                    var ref = uri0.getQueryParameter("ref");
                    if (!TextUtils.isEmpty(ref)) {
                        builder.appendQueryParameter("sourceUrl", ref);
                    }
                    return builder.build();
                }
            }
            return null;
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Only an Activity can start for a result: it uses request code 1010 when openforResult is set
     * and applies the open animation either way. Any other context starts the intent plainly and
     * ignores openforResult.
     */
    public static void startIntent(Context activity, Intent intent, boolean openforResult) {
        if (activity instanceof Activity) {
            var topActivity = (Activity) activity;
            if (openforResult) {
                topActivity.startActivityForResult(intent, 1010);
            } else {
                topActivity.startActivity(intent);
            }
            ActivityUtil.applyOpenAnimation(topActivity);
        } else {
            activity.startActivity(intent);
        }
    }
}
