/*
 * Builds and drives the home screen's bottom tab bar from a tab configuration, and switches the
 * content fragment shown above it. One shared instance is bound to a HomeActivity by init, filled
 * by buildTabs and released by reset. buildTabs must run after init because it reads the
 * activity's views. The configuration comes from a cached file or a bundled asset. refreshConfig
 * fetches a newer one in the background and holds it as pending until the next buildTabs applies
 * it. Tab views, enlarged icons, guidelines and badges share a numeric id scheme, so
 * onCheckedChanged can find each tab's overlays in the badge layout.
 */
package com.zentafen.m.feature.home.tab;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.velbelix.badgetab.BadgeTabLayout;
import com.velbelix.badgetab.BadgeTabView;
import com.zentafen.m.R;
import com.zentafen.m.feature.home.HomeActivity;
import com.zentafen.m.feature.home.IndexHomeWebFragment;
import com.zentafen.m.feature.home.OtherHomeWebFragment;
import com.zentafen.m.feature.home.SubHomeNativeFragment;
import com.zentafen.m.feature.mine.MineFragment;
import com.zentafen.m.network.NetworkConfig;
import com.zentafen.m.network.zapi.ZApiClient;
import com.zentafen.app.util.UrlRouter;
import com.zentafen.app.util.AppConfig;
import com.zentafen.app.util.ChannelUtil;
import com.zentafen.app.util.FileUtil;
import com.calneno.common.tool.ThreadUtils;
import com.calneno.common.util.NumberUtils;
import com.calneno.common.util.AssetUtils;
import com.calneno.common.util.SpUtil;
import com.calneno.common.util.TimeUtil;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.FileIoUtils;
import com.calneno.common.util.AppContextHolder;

import java.io.File;
import java.util.List;

import org.apache.cordova.util.AppUrlUtils;
import org.json.JSONObject;

public class BottomTabManager implements BadgeTabLayout.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Name of both the cache file in the app's files directory and the bundled asset that
     * loadConfig reads.
     */
    private static final String CACHE_KEY = "home_bottom_tabs";
    /**
     * Preferences key holding the JSON object that maps a tabId to the config version whose badge
     * the user dismissed.
     */
    private static final String BADGE_HISTORY_KEY = "home_bottom_tabs_badge_click_hisory";

    /**
     * Read by getInstance's double-checked locking; volatile so a thread that sees it non-null
     * also sees a fully constructed object.
     */
    private static volatile BottomTabManager instance;

    public static BottomTabManager getInstance(){
        if(instance == null){
            synchronized (BottomTabManager.class){
                if(instance == null){
                    instance = new BottomTabManager();
                }
            }
        }
        return instance;
    }

    public HomeActivity activity;
    public TabConfig config;
    public View lineView;
    public BadgeTabLayout tabLayout;
    public ConstraintLayout badgeLayout;
    /**
     * Maps each tabId to its dismissed badge version; loaded in init and written back to
     * preferences by recordBadgeClick.
     */
    public JSONObject badgeClickHistory;
    /**
     * Fragment now shown; selectTab compares against it to skip a reselect, and hides it on the
     * next switch.
     */
    private Fragment currentFragment;
    /**
     * Fragments keyed by tab URL, which is the same string used as their FragmentManager tag.
     */
    public ArrayMap<String, Fragment> fragmentMap = new ArrayMap<>();

    /**
     * Time of the last non-null fetch response, read by needsRefresh.
     */
    public long lastUpdateTime;

    private BottomTabManager(){}

    /**
     * Binds the singleton to an activity and its views; the shown fragment is cleared so the next
     * selection does not try to hide one from an earlier binding.
     */
    public BottomTabManager init(HomeActivity activity){
        this.currentFragment = null;
        this.activity = activity;
        lineView = activity.findViewById(R.id.home_tab_layout_line);
        tabLayout = (BadgeTabLayout) activity.findViewById(R.id.home_tab_layout);
        badgeLayout = (ConstraintLayout) activity.findViewById(R.id.home_tab_badge_layout);
        // A missing or malformed stored string makes the JSONObject constructor throw, so the
        // history then starts empty.
        String clickHistoryJson = SpUtil.getString(BADGE_HISTORY_KEY, null);
        try{
            badgeClickHistory = new JSONObject(clickHistoryJson);
        }catch (Exception e){
            badgeClickHistory = new JSONObject();
        }
        return this;
    }

    /**
     * Runs the fetch off the main thread; action runs from the callback's onFinish, whether or not
     * a newer config arrived.
     */
    public void refreshConfig(Runnable action){
        ThreadUtils.runInBackground(() -> fetchRemoteConfig(action));
    }

    private void fetchRemoteConfig(Runnable action){
        // Sends the loaded config's version for comparison; with no config or no version an empty
        // string is sent.
        String clientVersion ="";
        TabConfig tabConfig = getConfig(false);
        if(tabConfig != null && !TextUtils.isEmpty(tabConfig.version)){
            clientVersion = tabConfig.version;
        }
        ZApiClient.api().getHomeBottomTabs( "android", ChannelUtil.getChannel(),clientVersion ).enqueue(new ConfigFetchCallback(this, null, action));
    }


    /**
     * Serializes with Gson into the cache file that loadConfig reads next; any error yields false
     * instead of throwing.
     */
    public boolean saveConfig(TabConfig config){
        try {
            return FileIoUtils.writeString(getCacheFile(), new Gson().toJson(config));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows the checked tab's fragment, then syncs every tab's overlays. The enlarged icon that
     * shares the tab's id gets the selected state. A dismissible badge (tab id times 200) is
     * hidden and its version recorded, so setupTabBadges skips it while that version lasts.
     */
    @Override
    public void onCheckedChanged(BadgeTabLayout group, int checkedId) {
        // No tab is checked, so there is nothing to show.
        if(checkedId == BadgeTabView.NO_ID){
            return;
        }
        selectTab(checkedId);
        for (int i = 0; i < group.getChildCount(); i++){
            BadgeTabView v = (BadgeTabView) group.getChildAt(i);
            int id = v.getId();
            boolean isChecked = checkedId == id;

            View badgeView = badgeLayout.findViewById(id);
            if(badgeView != null){
                badgeView.setSelected(isChecked);
            }

            TabConfig.TabItem ti = getTabItem(v);
            if(ti != null && isChecked && ti.isBadgeHidden()){
                View hideBadgeView = this.badgeLayout.findViewById(id * 200);
                // Only a badge that is still visible is recorded, so checking the tab again does
                // not rewrite the preference.
                if(hideBadgeView != null && hideBadgeView.getVisibility() == View.VISIBLE){
                    hideBadgeView.setVisibility(View.GONE);
                    recordBadgeClick(ti.tabId, ti.version);
                }
            }
        }
    }

    /**
     * Removes every tab and overlay view and forgets the cached fragments; the fragments stay in
     * the FragmentManager, where they are found again by tag.
     */
    public void clearTabs(){
        this.tabLayout.clearCheck();
        this.tabLayout.removeAllViews();
        this.badgeLayout.removeAllViews();
        this.fragmentMap.clear();
    }

    /**
     * Drops all activity and view references so the singleton holds none after the activity is
     * gone; init must run again before building tabs.
     */
    public void reset(){
        clearTabs();
        activity = null;
        lineView = null;
        tabLayout = null;
        badgeLayout = null;
        currentFragment = null;
        badgeClickHistory = null;
    }

    /**
     * Falls back to the view with DEFAULT_TAB_ID when the layout reports an id below 1; that view
     * may be absent if the first config entry was skipped.
     */
    public BadgeTabView getCheckedTabView(){
        if(tabLayout != null){
            int id = tabLayout.getCheckedBadgeTabViewId();
            if(id < 1) id = DEFAULT_TAB_ID;
            return (BadgeTabView) tabLayout.findViewById(id);
        }
        return null;
    }

    /**
     * Loads lazily from the cache file or asset on first use; with recache true, a config that is
     * not loaded stays null and nothing is read.
     */
    public TabConfig getConfig(boolean recache){
        if(config == null && !recache){
            config = loadConfig(getCacheFile());
        }
        return config;
    }

    /**
     * Fetched config with a newer version, waiting for the next buildTabs to swap it in.
     */
    TabConfig pendingConfig = null;
    public boolean hasPendingConfig(){
        return this.pendingConfig != null;
    }

    public boolean needsRefresh(){
        // True when nothing is loaded or more than 30000 ms (30 s) passed since the last response;
        // lastUpdateTime starts at 0, so the first check is true.
        return config == null || (TimeUtil.currentTimeMillis() - lastUpdateTime) > 30000;
    }

    /**
     * Handles tabs that open a page instead of becoming checked (kf, monthly, or urlOpen "1"). An
     * unchecked tab routes its URL through UrlRouter.
     */
    @Override
    public void onClick(View v) {
        if(v instanceof BadgeTabView){
            BadgeTabView tabView = (BadgeTabView) v;
            if(!tabView.isChecked()){
                TabConfig.TabItem ti = getTabItem(tabView);
                if(null != ti){
                    UrlRouter.openUrlDefault(v.getContext(), ti.url, false);
                }
            }
        }
    }

    /**
     * Swaps the visible fragment to the one tagged with the tab's URL, in one immediate
     * transaction. Returns false when the view has no item, no fragment exists for the URL, or
     * that fragment is already shown.
     */
    public boolean selectTab(int tabViewId){
        BadgeTabView tabView = tabLayout.findViewById(tabViewId);
        TabConfig.TabItem ti = getTabItem(tabView);
        if(ti == null){
            return false;
        }
        String url = ti.getUrl();

        Fragment fragment;

        FragmentManager fm = activity.getSupportFragmentManager();

        // An empty map, as right after clearTabs, is refilled from every tagged fragment the
        // manager holds, so fragments added earlier are found by their URL tag.
        if(fragmentMap.size() < 1){
            List<Fragment> allFragment = fm.getFragments();
            for (int i = 0; i < allFragment.size(); i++) {
                Fragment f = allFragment.get(i);
                if(f != null && !TextUtils.isEmpty(f.getTag())){
                    fragmentMap.put(f.getTag(), f);
                }
            }
        }

        // 根据url去缓存的Fragment中取出要显示的Fragment
        fragment = fragmentMap.get(url);
        // fragmentMap中没有的话去activity中找
        if(fragment == null){
            fragment = fm.findFragmentByTag(url);
        }
        // activity中也没有的话就不要切换显示了，直接返回false
        if(fragment == null){
            return false;
        }
        // 选择的Fragment和当前显示的是同一个，也不处理了
        if(fragment == this.currentFragment){
            return false;
        }

        FragmentTransaction tran = fm.beginTransaction();
        // 隐藏当前fragment
        if(this.currentFragment != null){
            tran.hide(this.currentFragment);
        } else{
            // 当前fragment为空的话，将所有缓存里的其他fragment都隐藏
            for (int i = 0; i < fragmentMap.size(); i++) {
                Fragment fff = fragmentMap.valueAt(i);
                if(fff != fragment){
                    tran.hide(fff);
                }
            }
        }

        // fragment未处于隐藏状态时show不会回调onHiddenChanged，所以手动调用一次
        if(!fragment.isHidden()){
            fragment.onHiddenChanged(false);
        }

        this.currentFragment = fragment;

        // commitNowAllowingStateLoss applies the change synchronously and does not throw if the
        // activity has already saved its state.
        tran.show(fragment).commitNowAllowingStateLoss();

        // 可以通过intent参数指定显示子Tab
        if(fragment instanceof SubHomeNativeFragment.StringCallback2){
            // The extra is read on every switch to such a fragment, not only on the first one.
            String childId = activity.getIntent().getStringExtra("param_tab_child_id");
            if(!TextUtils.isEmpty(childId)){
                ((SubHomeNativeFragment.StringCallback2) fragment).accept(childId);
            }
        }

        return true;
    }

    public Fragment getCurrentFragment(boolean checkValue){
        if(checkValue){
            if(this.currentFragment != null){
                return this.currentFragment;
            }
            if(fragmentMap != null && fragmentMap.size() > 0){
                TabConfig.TabItem ti = getTabItem(getCheckedTabView());
                if(ti != null){
                    fragmentMap.get(ti.getUrl());
                }
            }
        }
        return this.currentFragment;
    }

    /**
     * Id of the first built tab, since buildTabs gives the entry at config index i the id 1 + i.
     */
    public static final int DEFAULT_TAB_ID = 1;

    /**
     * Rebuilds the whole bar. It applies any pending config and inflates one view per usable
     * entry, then adds missing fragments in a single transaction. Finally it selects the tab whose
     * fragment was already shown, or else the default or first tab.
     */
    public void buildTabs(){
        clearTabs();

        if(hasPendingConfig()){
            this.config = pendingConfig;
            pendingConfig = null;
        }

        TabConfig config = getConfig(false);

        // An unparsable color leaves the layout's current background unchanged.
        if(!TextUtils.isEmpty(config.barBackgroundColor)){
            try {
                this.tabLayout.setBackgroundColor(Color.parseColor(config.barBackgroundColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        BadgeTabView inittiallyCheckedView = null;
        BadgeTabView lastTabView = null;
        FragmentManager fm = this.activity.getSupportFragmentManager();
        FragmentTransaction tran = fm.beginTransaction();

        for (int i = 0; i < config.tabs.size(); i++) {
            String title = null;
            String url = null;
            // Defaults for a tabId outside the built-in cases; such a tab relies on the title and
            // URL from the config.
            int serviceId = R.id.wv_home;
            int defaultIcon = 0;

            TabConfig.TabItem ti = config.tabs.get(i);
            // Entries without a tabId are skipped, but their index is still used up, so ids can
            // have gaps. For example, a skipped entry 0 means no view gets id 1.
            if(TextUtils.isEmpty(ti.tabId)){
                continue;
            }
            BadgeTabView tb = (BadgeTabView) LayoutInflater.from(this.activity).inflate(R.layout.item_home_bottom_tabview, this.tabLayout, false);
            lastTabView = tb;
            // tabView.id MUST NotEqualTo BadgeTabView.NO_ID
            tb.setId(1 + i);
            tb.setTag(ti);
            RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) tb.getIconView().getLayoutParams();
            rllp.width = DensityUtils.dp2px(24);
            rllp.height = DensityUtils.dp2px(24);
            tb.getIconView().setLayoutParams(rllp);

            // Built-in tabs supply a fallback title, URL, web view id and icon; kf and monthly
            // open their page on click instead of becoming the checked tab.
            switch (ti.tabId){
                case "home":
                    title = activity.getString(R.string.app_rent);
                    url = UrlRouter.getServiceUrl(ti.tabId);
                    serviceId = R.id.home_webview;
                    defaultIcon = R.drawable.selector_icon_home;
                    break;
                case "kf":
                    title = activity.getString(R.string.app_kf);
                    url = UrlRouter.getServiceUrl(ti.tabId);
                    tb.setCheckedOnClick(false);
                    tb.setOnClickListener(this);
                    serviceId = R.id.service_webview;
                    defaultIcon = R.drawable.selector_icon_service;
                    break;
                case "monthly":
                    title = activity.getString(R.string.app_monthly);
                    url = NetworkConfig.getMobileUrl(false) + "/zijia/mini/h5/month-card";
                    tb.setCheckedOnClick(false);
                    tb.setOnClickListener(this);
                    defaultIcon = R.drawable.selector_icon_monthly;
                    break;
                case "account":
                    title = activity.getString(R.string.app_mine);
                    // Gives the account tab a native URL that resolveNativeFragment maps back to
                    // MineFragment.
                    url = buildNativeUrl(ti.tabId);
                    defaultIcon = R.drawable.selector_icon_mine;
                    break;
                default:
                    break;
            }

            if(TextUtils.isEmpty(ti.title)){
                ti.title = title;
            }
            if(TextUtils.isEmpty(ti.url)){
                ti.url = url;
            } else {
                // A configured URL goes through UrlRouter.rewriteHost before it becomes the tab's
                // target and fragment tag.
                ti.url = UrlRouter.rewriteHost(ti.url);
            }
            if("1".equals(ti.urlOpen)){
                tb.setCheckedOnClick(false);
                tb.setOnClickListener(this);
            }

            TextView titleView = tb.getTextView();
            titleView.setText(ti.title);
            // Pressed and selected states take the selected color and every other state takes the
            // normal one. A bad selected color reuses the normal one. A bad normal color lands in
            // the catch below.
            try{
                int normalColor = Color.parseColor(ti.titleColor);
                int selectedColor;
                try{
                    selectedColor = Color.parseColor(ti.titleSelectedColor);
                }catch(Exception e){
                    selectedColor = normalColor;
                }
                int[] colors = new int[]{selectedColor, selectedColor, normalColor};
                int[][] selectors = new int[3][];
                selectors[0] = new int[] { android.R.attr.state_pressed};
                selectors[1] = new int[] {android.R.attr.state_selected };
                selectors[2] = new int[0];
                titleView.setTextColor(new ColorStateList(selectors, colors));
            }catch(Exception e){
                // 配置的颜色无效时使用默认的颜色
                titleView.setTextColor(ContextCompat.getColorStateList(this.activity, R.color.selector_color_home_tab));
            }


            applyTabIcon(tb.getIconView(), ti, defaultIcon);

            // 缓存Fragment
            // 一开始先根据tab的URL处理的
            Fragment fragment =  fragmentMap.get(ti.getUrl());
            if(fragment == null){
                // 根据tag查找
                fragment = fm.findFragmentByTag(ti.getUrl());
                if(fragment == null){
                    // 根据url找的
                    fragment = resolveNativeFragment(ti);
                    if(fragment == null){
                        // A non-network URL with no native fragment cannot be shown, so this tab
                        // is never added to the bar.
                        if(!URLUtil.isNetworkUrl(ti.url)){
                            continue;
                        }
                        // Click-to-open tabs get no fragment; the first config entry uses the
                        // index web fragment and later entries the generic one.
                        if(tb.isCheckedOnClick()){
                            if(i == 0){
                                fragment = IndexHomeWebFragment.newInstance(ti.url, serviceId, ti.tabId, title, true);
                            }else{
                                fragment = OtherHomeWebFragment.newInstance(ti.url, serviceId, ti.tabId, title, true);
                            }
                        }
                    }
                    if (null != fragment) {
                        // Tagged with the tab URL, which selectTab and later builds use to find
                        // the fragment.
                        tran.add(R.id.home_content_layout, fragment, ti.getUrl());
                    }
                }
            }

            if(fragment != null){
                fragmentMap.put(ti.getUrl(), fragment);
            }

            setupTabBadges(ti, i, config.tabs.size(), tb);

            tabLayout.addView(tb);

            // 新配置中仍包含当前显示的Fragment时，选中对应的Tab
            if(currentFragment == fragment && fragment != null){
                inittiallyCheckedView = tb;
            }
        }
        // All new fragments are added at once and synchronously, so selectTab finds them right
        // after this line.
        tran.commitNowAllowingStateLoss();

        AppConfig.applyToView(lastTabView);

        tabLayout.setOnCheckedChangeListener(this);

        // 没有匹配的Tab时默认选中第一个，然后手动触发选择
        if(inittiallyCheckedView == null){
            inittiallyCheckedView = (BadgeTabView) tabLayout.findViewById(DEFAULT_TAB_ID);
            if(inittiallyCheckedView == null){
                if(0 < tabLayout.getChildCount()){
                    inittiallyCheckedView = (BadgeTabView) tabLayout.getChildAt(0);
                }else{
                    return;
                }
            }
        }
        // Triggers the chosen tab's click handling as a tap would, so selection follows the normal
        // path.
        inittiallyCheckedView.performClick();
    }

    /**
     * Adds the tab's overlays to the badge layout. First comes an optional enlarged icon, centered
     * on a guideline over the tab. Then comes an optional badge image, unless the user dismissed
     * this version of it.
     */
    private void setupTabBadges(TabConfig.TabItem ti, int index, int tabTotalCount, BadgeTabView tabView){
        View prevView = null;
        int largeIconHeight = 0;
        if(!TextUtils.isEmpty(ti.largeIcon)){
            Bitmap defaultBitmap = decodeBase64Bitmap(ti.largeIcon);
            if(defaultBitmap != null){
                // 要放大的内容
                Guideline gl = createGuideline(index, tabTotalCount, tabView);
                prevView = gl;
                // 根据图片的尺寸和设备的密度，算出接下来viewgroup的尺寸
                float widthPixels = defaultBitmap.getWidth() / 3F;
                float heightPixels = defaultBitmap.getHeight() / 3F;

                // 格式化成本地像素
                int targetWidth = DensityUtils.dp2px(widthPixels);
                largeIconHeight = DensityUtils.dp2px(heightPixels);

                ConstraintLayout.LayoutParams alp = new ConstraintLayout.LayoutParams(
                        targetWidth,
                        largeIconHeight);

                alp.leftToLeft = gl.getId();
                alp.rightToRight = gl.getId();
                alp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

                ImageView iv = new ImageView(this.activity);
                // Shares the tab's id so onCheckedChanged can toggle its selected state.
                iv.setId(tabView.getId());
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Index 0 places the enlarged icon beneath views added later, such as badges.
                this.badgeLayout.addView(iv, 0, alp);

                applyStateIcon(iv, defaultBitmap, decodeBase64Bitmap(ti.largeSelectedIcon));
            }
        }

        // 若是之前标记过消失，且这次远程也是同一个版本，不显示badge
        if(ti.isBadgeHidden() && TextUtils.equals(this.badgeClickHistory.optString(ti.tabId), ti.version)) {
            return;
        }
        // Otherwise the stored entry is removed (org.json drops a key put with null), so a later
        // dismissal records the current version afresh.
        recordBadgeClick(ti.tabId, null);

        Bitmap badgeBitmap = decodeBase64Bitmap(ti.badgeIcon);
        if(badgeBitmap != null){
            // Badge size is bitmap pixels / 3 in dp, scaled down on screens narrower than 400 dp.
            // With density 3 and width 1080 px, weight is 1080 / 1200 = 0.9. A 60 px wide bitmap
            // then gives 0.9 x 60 / 3 x 3 = 54 px.
            float density = activity.getResources().getDisplayMetrics().density;
            float allowWidth = 400 * density;
            float hostWidth = activity.getResources().getDisplayMetrics().widthPixels;
            float weight = 1;
            if(hostWidth < allowWidth){
                weight = hostWidth / allowWidth;
            }
            int badgeWidth = (int) (weight * badgeBitmap.getWidth() / 3 * density);
            int badgeHeight = (int) (weight * badgeBitmap.getHeight() / 3 * density);

            if(prevView == null){
                prevView = createGuideline(index, tabTotalCount, tabView);
            }

            ConstraintLayout.LayoutParams bagdeParams = new ConstraintLayout.LayoutParams(
                    badgeWidth,
                    badgeHeight);
            bagdeParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

            // Over an enlarged icon, the badge is centered on the same guideline and raised by the
            // icon height minus two fifths of its own height. With icon 150 px and badge 54 px,
            // that is 150 - 108 / 5 = 129 px (integer division). Otherwise the badge starts at the
            // tab's center line, 23 dp up.
            if(largeIconHeight > 0){
                bagdeParams.leftToLeft = prevView.getId();
                bagdeParams.rightToRight = prevView.getId();
                bagdeParams.bottomMargin = largeIconHeight - (2 * badgeHeight / 5);
            }else{
                bagdeParams.leftToRight = prevView.getId();
                bagdeParams.bottomMargin = DensityUtils.dp2px(23f);
            }

            // 角标
            ImageView iv = new ImageView(this.activity);
            // Tab id times 200 is the id that onCheckedChanged looks up to hide the badge.
            iv.setId(tabView.getId() * 200);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            this.badgeLayout.addView(iv, bagdeParams);
            iv.setImageBitmap(badgeBitmap);
        }
    }

    /**
     * Uses the config's base64 icons when the normal one decodes, else the built-in drawable; with
     * neither, the inflated view's image is left as it is.
     */
    private void applyTabIcon(ImageView iv, TabConfig.TabItem ti, int defaultIconResId){
        Bitmap defaultBitmap = decodeBase64Bitmap(ti.icon);
        if(defaultBitmap != null){
            applyStateIcon(iv, defaultBitmap, decodeBase64Bitmap(ti.selectedIcon));
        }else if(defaultIconResId != 0){
            iv.setImageResource(defaultIconResId);
        }
    }

    /**
     * Pressed and selected show the activated bitmap when it is given; the empty state set goes
     * last because StateListDrawable uses the first matching entry.
     */
    private void applyStateIcon(ImageView iv, @NonNull Bitmap defaultBitmap, @Nullable Bitmap activatedBitmap){
        StateListDrawable stld = new StateListDrawable();
        if(activatedBitmap != null){
            BitmapDrawable bd = new BitmapDrawable(activity.getResources(), activatedBitmap);
            stld.addState(new int[] { android.R.attr.state_pressed}, bd);
            stld.addState(new int[] {android.R.attr.state_selected }, bd);
        }
        BitmapDrawable bd = new BitmapDrawable(activity.getResources(), defaultBitmap);
        stld.addState(new int[0], bd);
        iv.setImageDrawable(stld);
    }

    /**
     * Decodes the part after the first comma, as in a data URI; a null string, no comma or
     * undecodable data yields null.
     */
    private Bitmap decodeBase64Bitmap(String base64Path){
        try{
            byte[] bs = Base64.decode(base64Path.split(",")[1], Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bs, 0, bs.length);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * True when b is newer than a. It compares dot-separated numbers left to right and stops at
     * the first difference. Only a's segment count is walked, and a missing segment of b counts as
     * 0. For example, a = 1.9 and b = 1.10 compares 9 with 10 and returns true.
     */
    final boolean isNewerVersion(String a, String b){
        String[] olds = a.split("\\.");
        String[] news = b.split("\\.");
        for (int i = 0; i < olds.length; i ++){
            long oi = NumberUtils.parseLong(olds[i]);
            long ni = i < news.length ? NumberUtils.parseLong(news[i]) : 0;
            if(oi == ni){
                continue;
            }
            return ni > oi;
        }
        return false;
    }


    /**
     * Puts value under key (null removes it) and persists the whole history, deleting the
     * preference once it is empty; JSON errors are swallowed.
     */
    private void recordBadgeClick(String key, String value){
        try {
            badgeClickHistory.put(key, value);
            if(badgeClickHistory.length() > 0){
                SpUtil.putString(BADGE_HISTORY_KEY, badgeClickHistory.toString());
            }else{
                SpUtil.remove(BADGE_HISTORY_KEY);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adds a vertical guideline at the center of slot index among tabCount equal slots, with id =
     * tab id times 100. For example, index 1 of 4 gives (1 + 0.5) / 4 = 0.375 of the width.
     */
    @NonNull
    private Guideline createGuideline(int index, int tabCount, BadgeTabView prevView){
        ConstraintLayout.LayoutParams glp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        glp.orientation = ConstraintLayout.LayoutParams.VERTICAL;
        Guideline gl = new Guideline(activity);
        gl.setId(prevView.getId() * 100);
        badgeLayout.addView(gl, glp);

        float pecent = (index + 0.5F) / tabCount;
        gl.setGuidelinePercent(pecent);
        return gl;
    }

    /**
     * Returns -1 when no built tab has that tabId.
     */
    public static int getTabViewId(String tabId){
        View v = findTabViewById(tabId);
        return v == null ? -1 : v.getId();
    }

    /**
     * Searches the shared instance's current tabs by config tabId; returns null before init, after
     * reset, or when nothing matches.
     */
    public static BadgeTabView findTabViewById(String tabViewId){
        if(!TextUtils.isEmpty(tabViewId)
                && getInstance() != null
                && getInstance().tabLayout != null) {
            ViewGroup vg = (ViewGroup) getInstance().tabLayout;
            for (int i = 0; i < vg.getChildCount(); i++) {
                BadgeTabView ti = (BadgeTabView) vg.getChildAt(i);
                TabConfig.TabItem tabItem = getTabItem(ti);
                if(tabItem != null && tabViewId.equals(tabItem.tabId)){
                    return ti;
                }
            }
        }
        return null;
    }


    /**
     * Compares with AppUrlUtils.equalsUrl against each tab's stored URL and returns the first
     * match.
     */
    public static BadgeTabView findTabViewByUrl(String nativeUrl){
        if(!TextUtils.isEmpty(nativeUrl)
                && getInstance() != null
                && getInstance().tabLayout != null) {
            ViewGroup vg = (ViewGroup) getInstance().tabLayout;
            for (int i = 0; i < vg.getChildCount(); i++) {
                BadgeTabView ti = (BadgeTabView) vg.getChildAt(i);
                TabConfig.TabItem tabItem = getTabItem(ti);
                if(tabItem != null && AppUrlUtils.equalsUrl(nativeUrl, tabItem.url)){
                    return ti;
                }
            }
        }
        return null;
    }

    /**
     * Tab views carry their config item as the view tag, which buildTabs sets.
     */
    public static TabConfig.TabItem getTabItem(BadgeTabView v){
        if(v == null){
            return null;
        }
        Object tag = v.getTag();
        if(tag instanceof TabConfig.TabItem){
            return (TabConfig.TabItem) tag;
        }
        return null;
    }

    // 根据url的路径解析出原生页面的Fragment
    private Fragment resolveNativeFragment(TabConfig.TabItem ti){
        // Only a non-network URL whose first two path segments are main and account yields
        // MineFragment; anything else, or a parse error, gives null.
        if (!URLUtil.isNetworkUrl(ti.url)) {
            try{
                Uri uri = Uri.parse(ti.url);
                List<String> list = uri.getPathSegments();
                if(list.size() >= 2){
                    String path1 = list.get(0);
                    String path2 = list.get(1);
                    if(TextUtils.equals(path1, "main")){
                        switch (path2) {
                            case "account":
                                return MineFragment.newInstance();
                        }
                    }
                }
            }catch(Exception e){
                return null;
            }
        }
        return null;
    }

    private String buildNativeUrl(String tabId) {
        return new Uri.Builder()
                .scheme("zzczijia")
                .authority("native.to")
                .path("/main/")
                .appendPath(tabId)
                .build().toString();
    }

    /**
     * The config cache lives in the app's internal files directory, under CACHE_KEY.
     */
    public static File getCacheFile(){
        return new File(AppContextHolder.getContext().getFilesDir(), CACHE_KEY);
    }


    /**
     * Prefers the bundled asset unless the cached file's version is strictly newer. When only one
     * is present, that one is used. With neither, a NullPointerException is thrown.
     */
    private TabConfig loadConfig(@NonNull File cacheFile){
        TabConfig fileConfig = null;

        String json1 = FileUtil.readString(cacheFile, "utf-8");
        if(!TextUtils.isEmpty(json1)){
            try {
                fileConfig = new Gson().fromJson(json1, TabConfig.class);
            } catch (Exception e) {
            }
        }

        TabConfig assetConfig = null;
        String json2 = AssetUtils.readAsset(CACHE_KEY);
        if(!TextUtils.isEmpty(json2)){
            assetConfig = new Gson().fromJson(json2, TabConfig.class);
        }
        if(fileConfig != null){
            if(assetConfig != null){
                if(!isNewerVersion(assetConfig.version, fileConfig.version)){
                    return assetConfig;
                }
            }
            return fileConfig;
        }
        if(assetConfig != null){
            return assetConfig;
        }
        throw new NullPointerException("The content of assets/home_bottom_tabs may be null");
    }

    /**
     * Removes the cached config file and the badge dismissal history; a config already loaded
     * stays in memory.
     */
    public static void clearCache() {
        File file = getCacheFile();
        if(file.exists()){
            file.delete();
        }
        SpUtil.remove(BADGE_HISTORY_KEY);
    }
}
