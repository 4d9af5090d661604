/*
 * Keeps one application context in a volatile static field that any thread can read. init stores
 * it and starts ActivityUtil's activity tracking. getContext falls back to asking the platform for
 * the current application and caches what it finds.
 */
package com.calneno.common.util;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for code that has no context of its own.
 * <p>
 * The application sets it in onCreate with {@link #init(Context)}; until then it is looked up from
 * the running process.
 */
public final class AppContextHolder {

    @SuppressLint("StaticFieldLeak")
    private static volatile Context sContext;

    private AppContextHolder() {
    }

    /**
     * Keeps the context's application context. For an Application it also starts tracking the
     * activity stack of {@link ActivityUtil}.
     */
    public static void init(Context context) {
        // Falls back to the given context itself when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sContext = app;
        if (app instanceof Application) {
            ActivityUtil.register((Application) app);
        }
    }

    public static Context getContext() {
        Context context = sContext;
        if (context == null) {
            // Only a successful lookup is cached; a null result is retried on the next call.
            context = currentApplication();
            if (context != null) {
                sContext = context;
            }
        }
        return context;
    }

    @SuppressLint("PrivateApi")
    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (Context) app;
        } catch (Exception e) {
            return null;
        }
    }
}
