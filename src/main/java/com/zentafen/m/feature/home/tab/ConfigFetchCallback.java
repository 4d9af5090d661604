/*
 * Receives the tab configuration requested by BottomTabManager.fetchRemoteConfig. A newer valid
 * config becomes the manager's pending config and is written to the cache file. The caller's
 * finish action runs afterwards.
 */
package com.zentafen.m.feature.home.tab;

import com.calneno.common.util.TimeUtil;

import callback.ResponseCallback;
import loading.LoadingHelper;

class ConfigFetchCallback extends ResponseCallback<TabConfig> {
    final Runnable finishAction;
    final BottomTabManager owner;
    ConfigFetchCallback(BottomTabManager owner, LoadingHelper loadingHelper, Runnable finishAction){
        super(loadingHelper);
        this.owner = owner;
        this.finishAction = finishAction;
    }
    @Override
    public boolean useDefaultHandling() {
        return false;
    }
    @Override
    public void onSuccess(TabConfig tabConfig) {
        // 新获取的配置有效且版本更高时保存下来，等待下次构建Tab时再使用
        if(tabConfig != null){
            // Any non-null response restarts the 30 second window checked by needsRefresh.
            owner.lastUpdateTime = TimeUtil.currentTimeMillis();
            // Only a config with a version and tabs, newer than the loaded one, is kept; buildTabs
            // applies it later.
            if(tabConfig.isValid() && owner.isNewerVersion(owner.config.version, tabConfig.version)){
                owner.pendingConfig = tabConfig;
                owner.saveConfig(tabConfig);
            }
        }
    }
    @Override
    public void onFinish() {
        super.onFinish();
        if(finishAction != null){
            finishAction.run();
        }
    }
}
