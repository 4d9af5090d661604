/*
 * Holds pending actions across a sign-in and resumes them afterwards. requireLogin stores a view
 * and opens the login screen, and resumePendingClick later replays that view's click if the user
 * is signed in. interceptLoginUrl decides whether a URL needs sign-in first. If it does,
 * redirectToLogin remembers the URL, and a lifecycle callback reopens it when a LoginActivity is
 * destroyed with the user signed in. Login-page URLs are rewritten so that their ref target
 * carries au_user in the app argument.
 */
package com.zentafen.m.feature.account;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zentafen.m.common.MainApplication;
import com.zentafen.app.util.UrlRouter;
import com.calneno.common.util.ContextUtils;

import org.apache.cordova.util.AppUrlUtils;

/**
 * 登录跳转器
 */

public class LoginRedirector {

    /**
     * Set by requireLogin, and cleared only after resumePendingClick runs from a matching context.
     */
    public View pendingView;
    private String pendingUrl;

    /**
     * Each call registers its own callback. The callback removes itself on the first LoginActivity
     * destruction, whichever LoginActivity that is.
     */
    private void redirectToLogin(Context context, String url) {
        //监听登录页关闭
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull final Activity activity, @Nullable final Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull final Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull final Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull final Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull final Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull final Activity activity, @NonNull final Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull final Activity activity) {
                if (activity instanceof LoginActivity) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);

                    // 如果登录成功的话，自动跳回
                    if (!TextUtils.isEmpty(pendingUrl) && isLoggedIn()) {
                        // Opened on whatever MainApplication reports as the top activity at that
                        // moment.
                        UrlRouter.openUrl(MainApplication.getInstance().getTopActivity(), pendingUrl);
                    }
                    // Cleared even when sign-in did not happen, so closing the login screen drops
                    // the target.
                    pendingUrl = null;
                }
            }
        });
        // 指定登录跳转
        pendingUrl = url;
        // The target is stored just before the login screen starts, after the callback that reads
        // it has been registered.
        LoginActivity.start2(context, url, true, false,"");
    }

    private boolean isLoggedIn() {
        return MainApplication.getInstance().getAccount().isLogined();
    }

    /**
     * 处理等待点击事件
     */
    private boolean performPendingClick(View view) {
        // 已登录且存在点击事件，则立即触发
        if (view != null && isLoggedIn()) {
            // 自动点击
            view.performClick();
            // Returns whether the click was replayed. resumePendingClick ignores the result.
            return true;
        }
        return false;
    }

    /**
     * 触发等待中的点击事件
     */
    public void resumePendingClick(Context context) {
        if (pendingView != null && context != null) {
            // Matches when the contexts are identical or resolve to the same Activity, so a resume
            // on another screen does not fire this view's click.
            if (context == pendingView.getContext() ||
                    ContextUtils.getActivity(context) == ContextUtils.getActivity(pendingView.getContext())) {
                performPendingClick(pendingView);
                // Cleared after the attempt even when the user is not signed in, so a view is
                // replayed at most once.
                pendingView = null;
            }
        }
    }

    /**
     * 检测是否需要登录
     */
    public boolean requireLogin(@NonNull Context context, @Nullable View view) {
        if (isLoggedIn()) {
            // 已登录，不需要登录
            return false;
        }

        // Overwrites any earlier pending view, and a null view clears it. Login starts with an
        // empty URL, so no URL is reopened afterwards.
        pendingView = view;
        LoginActivity.start2(context, "", true,false,"");
        // True tells the caller to stop its own action for now.
        return true;
    }

    public boolean requireLoginFromView(@NonNull View view) {
        return requireLogin(view.getContext(), view);
    }

    /**
     * <p>检测是否需要首先登录</p>
     */
    public boolean interceptLoginUrl(Context context, String url) {
        // Returns true when the URL was handed to the login flow, and false when the caller may
        // open it normally.
        if (isLoggedIn()) {
            // 已登录，不需要登录
            return false;
        }

        // 检测是否需要先登录
        if (AppUrlUtils.shouldLoginInFirst(url)) {
            redirectToLogin(context, url);
            return true;
        }

        // 是否为登录页面
        try {
            Uri u = Uri.parse(url);
            String path = u.getPath();
            // Only a login-page URL is rewritten. Its target is the URL in the ref query
            // parameter.
            if (TextUtils.equals("/account/login.php", path)) {
                String mine = null;
                try {
                    Uri referee = Uri.parse(u.getQueryParameter("ref"));
                    Uri.Builder builder = referee.buildUpon();

                    String query = referee.getEncodedQuery();
                    String zkey = AppUrlUtils.getZZCAppArgKey();
                    int pos;
                    // pos is where the argument key first appears in the raw encoded query of the
                    // target. A target with no query, or without that key, instead gets
                    // key=au_user appended.
                    if (!TextUtils.isEmpty(query) && (pos = query.indexOf(zkey)) > -1) {
                        String queryArgType = referee.getQueryParameter(zkey);

                        String insert = "au_user";
                        if (!TextUtils.isEmpty(queryArgType)) {
                            // If the argument already contains au_user nothing is inserted.
                            // Otherwise "au_user," is put in front of the existing value.
                            insert = queryArgType.contains("au_user") ? null : "au_user,";
                        }

                        if (!TextUtils.isEmpty(insert)) {
                            // Inserted just after "key=". Example with key K and query a=1&K=x:
                            // pos is 4, the insertion point 4+1+1 is 6, and the result is
                            // a=1&K=au_user,x.
                            String s = new StringBuilder(query).insert(pos + zkey.length() + 1, insert).toString();
                            builder.encodedQuery(s);
                        }
                    } else {
                        // 默认登录普通用户
                        builder.appendQueryParameter(zkey, "au_user");
                    }

                    mine = builder.toString();
                } catch (Exception ignored) {
                }
                // mine is null if rebuilding failed. redirectToLogin then stores a null target,
                // and nothing is reopened after sign-in.
                redirectToLogin(context, mine);
                return true;
            }
        } catch (Exception ignored) {

        }
        // Unparseable URLs, and URLs that are neither login-first nor the login page, are left to
        // the caller.
        return false;
    }
}
