/*
 * Lets the page read the order of the home screen's bottom tabs. "base_setAppTabConfig" is
 * accepted but does nothing. "base_getAppTabConfig" runs on the UI thread because it walks the
 * view hierarchy, collecting each tab view's tabId in child order. The reply is sent from inside
 * that runnable, so execute returns true before any result exists.
 */
package org.apache.cordova.plugin;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velbelix.badgetab.BadgeTabLayout;
import com.velbelix.badgetab.BadgeTabView;
import com.zentafen.m.R;
import com.zentafen.m.feature.home.tab.BottomTabManager;
import com.zentafen.m.feature.home.tab.TabConfig;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.plugin.base.BasePlugin;
import org.apache.cordova.plugin.base.PluginResponse;
import org.json.JSONException;

public class TabbarConfigPlugin extends BasePlugin {

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        if (TextUtils.equals(action, "base_setAppTabConfig")) {

            return true;
        }

        if (TextUtils.equals(action, "base_getAppTabConfig")) {
            cordova.getActivity().runOnUiThread(() -> {
                BadgeTabLayout tabLayout = (BadgeTabLayout) cordova.getActivity().findViewById(R.id.home_tab_layout);
                // When the layout is not in the current activity, no reply is sent at all.
                if (tabLayout == null) {
                    return;
                }

                JsonArray array = new JsonArray();
                for (int i = 0; i < tabLayout.getChildCount(); i++) {
                    // Children that are not tab views are skipped, so array positions can differ
                    // from child indexes.
                    if (tabLayout.getChildAt(i) instanceof BadgeTabView) {
                        BadgeTabView view = (BadgeTabView) tabLayout.getChildAt(i);

                        JsonObject tab = new JsonObject();
                        // BottomTabManager keeps each tab's TabItem in its view's tag.
                        TabConfig.TabItem tabItem = BottomTabManager.getTabItem(view);
                        // A tab view without a TabItem still gets an entry, with a null tabId.
                        tab.addProperty("tabId", tabItem == null ? null : tabItem.tabId);

                        array.add(tab);
                    }
                }

                success(action, PluginResponse.success(array).toString());
            });
            return true;
        }
        return super.execute(action, args, callbackContext);
    }
}
