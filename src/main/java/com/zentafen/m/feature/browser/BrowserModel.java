/*
 * Activity-scoped view model that carries browser UI events to observers as LiveData: title text,
 * more-tabs events and top bar states. Every setter uses postValue, so it can be called off the
 * main thread. Several values posted before delivery collapse to the latest one.
 */
package com.zentafen.m.feature.browser;

import android.app.Activity;

import androidx.lifecycle.MutableLiveData;

import com.zentafen.m.R;
import com.zentafen.m.feature.browser.chat.ChatModel;
import com.zentafen.m.feature.topbar.SearchBarState;
import com.zentafen.m.model.MoreTabsEvent;
import com.calneno.common.framework.livevw.RxLifeViewModel;

import org.apache.cordova.browser.ui.BaseAppWebFragment;
import org.apache.cordova.browser.ui.IControllerView;

public class BrowserModel extends RxLifeViewModel {

    // 标题
    private MutableLiveData<String> titleData = new MutableLiveData<>();
    private MutableLiveData<MoreTabsEvent> moreTabsData = new MutableLiveData<>();

    private MutableLiveData<SearchBarState> topbarData = new MutableLiveData<>();

    public ChatModel chatModel;

    public static boolean isBrowserContext(Activity activity, IControllerView controllerView){
        // True when the activity is a BrowserActivity, or the controller view is a
        // MultiBrowserActivity or a BaseAppWebFragment; any one match is enough.
        return activity instanceof BrowserActivity || controllerView instanceof MultiBrowserActivity || controllerView instanceof BaseAppWebFragment;
    }

    public void setTopbarState(SearchBarState topbarState) {
        getTopbarData().postValue(topbarState);
    }

    public MutableLiveData<MoreTabsEvent> getMoreTabsData() {
        return moreTabsData;
    }

    public MutableLiveData<SearchBarState> getTopbarData() {
        return topbarData;
    }

    public MutableLiveData<String> getTitleData() {
        return titleData;
    }

    public void showTopbarRightButton() {
        // Sends the view id as a string on the title channel, so title observers receive it in the
        // same way as a title.
        getTitleData().postValue(String.valueOf(R.id.vg_topbar_right));
    }

    public void postTitle(String title) {
        getTitleData().postValue(title);
    }

    public void postMoreTabs(MoreTabsEvent event) {
        getMoreTabsData().postValue(event);
    }


}
