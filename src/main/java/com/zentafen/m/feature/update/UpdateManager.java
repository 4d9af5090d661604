/*
 * Asks the server whether an update exists, decides whether to prompt, and reports progress to a
 * caller-supplied UpdateCallback. checkUpdate posts signed common parameters and stores the
 * returned VersionConfig. The callback may then veto the prompt, and otherwise showUpdateIfNeeded
 * filters by platform, channel and rule before showing an UpdateDialog. The listener, the last
 * config and the current dialog are instance state shared by these steps. showUpdateIfNeeded can
 * be called again later to re-check the stored config.
 */
package com.zentafen.m.feature.update;

import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.zhy.http.okhttp.IOkHttpUtils;
import com.zentafen.m.feature.home.HomeActivity;
import com.zentafen.m.network.NetworkConfig;
import com.zentafen.m.network.RequestSigner;
import com.zentafen.m.network.xapi.response.tantu.TantuCallback;
import com.zentafen.m.network.xapi.response.tantu.TantuResponse2;
import com.zentafen.app.util.ChannelUtil;
import com.app.common.util.BuildInfo;
import com.calneno.common.util.SpUtil;

import okhttp3.Call;
import okhttp3.Request;

public class UpdateManager {
    public static final String TAG = "UpdateManager";

    private static final String LAST_CHECK_VERSION_KEY = "app_update_last_check_version";

    /**
     * Every hook has an empty default, so callers override only the stages they need.
     */
    public static abstract class UpdateCallback {
        public void onCheckStart() {
        }

        public void onCheckFailed() {
        }

        /**
         * Returning true skips the prompt, and onCheckFinished follows at once.
         */
        public boolean shouldIgnoreUpdate(UpdateInfoResponse.VersionConfig versionConfig) {
            return false;
        }

        public void onCheckFinished() {
        }
    }

    private HomeActivity activity;
    private UpdateCallback listener;
    private UpdateDialog dialog;
    private UpdateInfoResponse.VersionConfig versionConfig;

    public UpdateManager(HomeActivity activity) {
        this.activity = activity;
    }

    /**
     * Dismissing a forced update (rule 2) sends a back press to the home activity, while other
     * rules end the check here; this needs checkUpdate to have set the listener first.
     */
    private void onDialogDismissed(UpdateInfoResponse.VersionConfig config, DialogInterface dialog) {
        if (config.rule == 2) {
            activity.onBackPressed();
        } else {
            listener.onCheckFinished();
        }
    }

    private void showUpdateDialog(final UpdateInfoResponse.VersionConfig config) {
        // Showing a dialog on a finishing or destroyed activity would fail, so the request is
        // dropped.
        if (activity.isFinishing() || activity.isDestroyed())
            return;
        // This avoids stacking a second prompt on top of one that is still visible.
        if (dialog != null && dialog.isShowing())
            return;
        dialog = new UpdateDialog(activity, config);
        dialog.setOnDismissListener(dialogInterface -> onDialogDismissed(config, dialogInterface));
        dialog.show();
    }

    public void checkUpdate(@NonNull UpdateCallback listener) {
        // The callbacks below read this field and not a captured copy, so a later call also
        // redirects an earlier request's callbacks to the new listener.
        this.listener = listener;
        ArrayMap<String, String> params = RequestSigner.getCommonParams(false);
        // The signature is computed over the common parameters first and then added under "_sign",
        // so it does not cover itself.
        params.put("_sign", RequestSigner.sign(params));
        String url = NetworkConfig.getBaseUrl() + "/app/checkUpdate";
        // Results are delivered on the main thread because the success path may show a dialog.
        IOkHttpUtils.post().url(url).params(params).build()
                .setCallbackInMainThread(true)
                .execute(new TantuCallback<UpdateInfoResponse.VersionConfig>() {
                    @Override
                    public void onResponse(TantuResponse2<UpdateInfoResponse.VersionConfig> wrapper, int id) {
                        super.onResponse(wrapper, id);
                        if (getResult().isSuccess()) {
                            versionConfig = getResult().getResponse().data;
                            if (UpdateManager.this.listener.shouldIgnoreUpdate(versionConfig)) {
                                UpdateManager.this.listener.onCheckFinished();
                                return;
                            }
                            // When the prompt is requested, onCheckFinished is deferred to
                            // onDialogDismissed, or replaced by a back press for forced updates.
                            if (showUpdateIfNeeded()) {
                                return;
                            }
                            UpdateManager.this.listener.onCheckFinished();
                        } else {
                            UpdateManager.this.listener.onCheckFailed();
                        }
                    }

                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        UpdateManager.this.listener.onCheckStart();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Network errors report both failure and finish, whereas an unsuccessful
                        // server result only reports onCheckFailed.
                        super.onError(call, e, id);
                        UpdateManager.this.listener.onCheckFailed();
                        UpdateManager.this.listener.onCheckFinished();


                    }
                });
    }

    /**
     * Returns true when it asked for the dialog, even if showUpdateDialog then declines to show
     * it. The config must target "android" (case-insensitive) and match the non-empty current
     * channel.
     */
    public boolean showUpdateIfNeeded() {
        if (versionConfig == null)
            return false;
        UpdateInfoResponse.VersionConfig config = versionConfig;
        if (!"android".equalsIgnoreCase(config.sys_type))
            return false;
        String currentChannel = ChannelUtil.getChannel();
        if (TextUtils.isEmpty(currentChannel) || !currentChannel.equalsIgnoreCase(config.app_channel))
            return false;
        switch (config.rule) {
            case 1: {
                // 非强制更新：同一版本只提示一次
                if (!TextUtils.isEmpty(config.app_version)) {
                    // The stored key pairs the installed version name with the offered version; if
                    // the app is 3.1.0 and 3.2.0 is offered, "3.1.0_3.2.0" is saved before
                    // showing, so the same pair returns false next time, while upgrading the app
                    // changes the pair.
                    String lastVersion = SpUtil.getString(LAST_CHECK_VERSION_KEY, null);
                    String appVersion = BuildInfo.getAppVersionName() + "_" + config.app_version;
                    if (!appVersion.equalsIgnoreCase(lastVersion)) {
                        SpUtil.putString(LAST_CHECK_VERSION_KEY, appVersion);
                        showUpdateDialog(config);
                        return true;
                    }
                }
                return false;
            }
            case 2: {
                // Clearing the key means that if this version later becomes optional, it prompts
                // once again; a forced update prompts on every check.
                SpUtil.remove(LAST_CHECK_VERSION_KEY);
                showUpdateDialog(config);
                return true;
            }
        }
        // Any rule value other than 1 or 2 never prompts.
        return false;
    }
}
