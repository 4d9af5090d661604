/*
 * Hosts one or more BrowserFragment pages under a configurable top bar and switches between a
 * single page and a tabbed set. onCreate reads the URL from the intent and finishes if there is
 * none. It then binds the top-bar views, applies URL-derived layout and colour rules, and calls
 * init, which adds the first fragment under tag "0" and subscribes to BrowserModel. That model
 * supplies colour strings (applyTopbarTheme), page states (title and transparent bar) and tab
 * lists, which rebuild fragments by position and swap the title for a TabLayout. The fragments map
 * and currentIndex track which page is visible, and setTopbarAlpha cross-fades the opaque and
 * transparent bars.
 */
package com.zentafen.m.feature.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import cn.dreamtobe.kpswitch.util.KeyboardUtil;

import com.google.android.material.tabs.TabLayout;
import com.zentafen.m.R;
import com.zentafen.m.common.base.BaseAppActivity;
import com.zentafen.m.feature.share.ScreenShotEvent;
import com.zentafen.m.feature.topbar.SearchBarState;
import com.zentafen.m.model.MoreTabsEvent;
import com.zentafen.app.util.AppConfig;
import com.zentafen.app.util.UrlRouter;
import com.calneno.common.util.ActivityUtil;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.ClickHelper;
import com.calneno.common.util.ClipboardUtils;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.statusbar.StatusBarUtils;

import java.util.List;

import org.apache.cordova.browser.ui.BaseAppWebFragment;
import org.apache.cordova.browser.ui.BrowserInfo;
import org.apache.cordova.browser.ui.TopbarCombination;
import org.apache.cordova.plugin.CarListPageTitlePlugin;
import org.apache.cordova.util.AppUrlUtils;

/**
 * description: 多tab browser
 */
public class MultiBrowserActivity extends BaseAppActivity {


    /**
     * Fragments keyed by tab position: init fills key 0, onMoreTabsEvent adds one per tab and
     * trims extras, and showFragment refills it from the FragmentManager when it is empty. Lookups
     * use valueAt, which matches key currentIndex only while the keys run 0..n-1 with no gaps.
     */
    SparseArrayCompat<BrowserFragment> fragments = new SparseArrayCompat<>();

    private FrameLayout fragmentContainer;

    private ViewGroup progressContainer;
    private TextView progressText;

    private ViewGroup topbarLayout;
    private View statusBarView;
    private ViewGroup titleLayout;
    private TextView titleText;
    private TextView subtitleText;
    private ImageView backButton;
    private TextView backText;
    private ImageView rightButton;
    private ViewGroup rightContainer;
    private ViewGroup rentCarContainer;
    private TabLayout tabLayout;

    private ViewGroup transparentTopbarLayout;
    private ImageView transparentRightButton;
    private ImageView transparentBackButton;

    /**
     * Current colour theme, null until a colour event or the blue-style URL rule creates it.
     * updateRentCarTopbar, updateRightIconLevel and updateTabColors treat null as the non-blue
     * case or skip.
     */
    private ThemeColor topbarStyle;
    /**
     * Set once showStatusBar draws the custom status-bar view. While it is true, applyTopbarTheme
     * leaves the system status-bar colour alone and updateStatusBarBackground copies the top-bar
     * background into that view.
     */
    private boolean statusBarVisible;
    /**
     * When false, a top-bar colour that fails the lightness check is blended before it is used as
     * the status-bar background.
     */
    private boolean statusBarLight;
    /**
     * Set by attachContentToTop once the content container is anchored to the parent's top.
     */
    private boolean webViewMoved;
    /**
     * Activity-scoped model obtained in observeViewModel; its three LiveData streams drive the
     * bar.
     */
    private BrowserModel browserModel;
    /**
     * tabs 的选中位置
     */
    private int currentIndex = 0;
    /**
     * url
     */
    protected String url;
    /**
     * webview配置
     */
    private TopbarCombination topbarCombination;
    private BrowserInfo browserInfo;

    /**
     * 初始化URL参数
     *
     * @return 是否读取到URL
     */
    protected boolean readUrlFromIntent() {
        // Returns false when there are no extras or param_url is empty, which makes onCreate
        // finish before any view is bound. getIntent(Context, String) writes the same key.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return false;
        }
        // URL
        url = bundle.getString("param_url");
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Built only after a non-empty URL is found, so browserInfo stays null whenever onCreate
        // finishes early.
        browserInfo = new BrowserInfo(url);
        return true;
    }

    /**
     * Hides the progress row when the progress style is 0 or less. It shows the title row again
     * only if neither the tabs nor the rent-car header is visible, which reverses showLoadingView.
     */
    public void updateTitleVisibility() {
        if (AppConfig.getProgressStyle() <= 0) {
            progressContainer.setVisibility(View.GONE);
        }

        if (tabLayout.getVisibility() != View.VISIBLE && rentCarContainer.getVisibility() != View.VISIBLE) {
            titleLayout.setVisibility(View.VISIBLE);
        }
    }

    private void observeViewModel() {
        // Observers are tied to this activity's lifecycle, so updates are delivered only while it
        // is active.
        browserModel = ViewModelProviders.of(this).get(BrowserModel.class);
        browserModel.getTitleData().observe(this, s -> {
            onTopbarTagChanged(s);
        });
        browserModel.getTopbarData().observe(this, state -> onPageInfoChanged(state));
        browserModel.getMoreTabsData().observe(this, this::onMoreTabsEvent);
    }

    /**
     * Derives the bar layout from the URL. webViewStart 0 shows the status-bar view and pins
     * content to the top; 1 only pins content; other values do neither. A positive title style
     * fills the rent-car header, and a blue-style URL builds a theme from ThemeColor.colorString.
     * A positive icon style picks the white (1) or dark (2) transparent back icon and then applies
     * the visibility rule.
     */
    private void applyUrlConfig() {

        topbarCombination = AppUrlUtils.topbarCombination(url);

        switch (topbarCombination.webViewStart) {
            case 0:
                showTransparentTopbar();
                break;
            case 1:
                attachContentToTop();
                break;
        }

        // Hides both the back icon and its word label, not just the icon.
        if (AppUrlUtils.shouldHideBackBtn(url)) {
            backButton.setVisibility(View.INVISIBLE);
            findViewById(R.id.tv_back_word).setVisibility(View.INVISIBLE);
        }

        // 标题控制
        int zzc_title_host = UrlRouter.getTopBarStyle(url);
        if (zzc_title_host > 0) {
            CarListPageTitlePlugin.updateText(rentCarContainer, zzc_title_host, null);
        }
        // The blue rule goes through applyTopbarTheme, which ends by updating the rent-car header
        // too; the other branch updates only that header.
        if (UrlRouter.isBlueTopBarStyle(url)) {
            topbarStyle = new ThemeColor();
            topbarStyle.colorText = ThemeColor.colorString();
            applyTopbarTheme();
        } else {
            updateRentCarTopbar();
        }
        int i = UrlRouter.getIconStyle(url);
        if (i > 0) {
            switch (i) {
                case 1:
                    transparentBackButton.setImageResource(R.drawable.selector_icon_back_white);
                    break;
                case 2:
                    transparentBackButton.setImageResource(R.drawable.selector_icon_back);

            }
            // Reached for any positive icon style; values other than 1 and 2 keep the current icon
            // but still apply the visibility rule.
            hideTopbarIfNeeded();
        }

    }

    /**
     * Two kinds of string arrive here. The text form of the right-container view id only re-tints
     * the right-side icons with the existing theme, and does nothing when there is no theme or it
     * has no text. Any other string is taken as a colour value, stored in a new or existing theme,
     * and restyles the whole bar.
     */
    private void onTopbarTagChanged(String event) {

        if (String.valueOf(R.id.vg_topbar_right).equalsIgnoreCase(event)) {
            if (topbarStyle != null && !topbarStyle.hasNoText()) {
                tintTopbarIcons(topbarStyle.tintList);
            }
            return;
        } else {
            if (topbarStyle == null) {
                topbarStyle = new ThemeColor();
            }
            topbarStyle.colorText = event;
            applyTopbarTheme();
        }


    }


    /**
     * topbar信息更新
     *
     * @param state topbar状态
     */
    private void onPageInfoChanged(SearchBarState state) {
        // Ignores states with no web view, or whose web view has no view yet.
        if (state == null || state.getCordovaWebView() == null) {
            return;
        }
        View view = state.getCordovaWebView().getView();
        if (view == null) return;
        // Reads the controller of the fragment at currentIndex, which is not necessarily the
        // fragment that posted the state.
        BrowserWebViewController pluginManager = fragments.valueAt(currentIndex).getCordovaController();

        if (pluginManager != null && pluginManager.getWebView() != null) {

            onReceivedTitle((WebView) view, state.getTitle());
            // Each accepted update re-runs showTransparentTopbar, which resizes the status-bar
            // view and re-pins the content.
            showTransparentTopbar();
        }
    }

    /**
     * 标题长按
     *
     * @param view
     * @return
     */
    private boolean onTitleLongClick(View view) {
        // Copies the activity's launch URL, not the URL of the tab currently shown.
        ClipboardUtils.copy(url, "链接已拷贝");
        return false;
    }

    /**
     * 请求-刷新
     */
    private void requestFrameLayout() {
        fragmentContainer.requestLayout();
    }

    /**
     * Builds the launch intent; the URL goes under param_url, the key readUrlFromIntent reads.
     */
    public static Intent getIntent(Context context, String url) {
        Intent intent = new Intent(context, MultiBrowserActivity.class);
        intent.putExtra("param_url", url);
        return intent;
    }


    /**
     * Re-anchors the container's top from below the top bar to the parent's top, so the page draws
     * under the bar. The params object is changed in place, so the layout request posted 100 ms
     * later is what applies the new constraint.
     */
    private void attachContentToTop() {

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) fragmentContainer.getLayoutParams();
        layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        fragmentContainer.postDelayed(this::requestFrameLayout, 100);
        webViewMoved = true;
    }

    /**
     * 显示tab页面
     *
     * @param index
     */
    private void showFragment(int index) {


        // Shows the fragment at index and hides all the others in one transaction. When the map is
        // empty, it is refilled from the FragmentManager, keyed by each BrowserFragment's position
        // in the manager's list.
        FragmentManager manager = getSupportFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction();

        if (fragments.size() < 1) {
            List<Fragment> fragmentList = manager.getFragments();
            for (int i = 0; i < fragmentList.size(); i++) {
                Fragment f = fragmentList.get(i);
                if (f instanceof BrowserFragment) {
                    fragments.put(i, (BrowserFragment) f);
                }
            }
        }

        BrowserFragment target = null;

        for (int i = 0; i < fragments.size(); i++) {
            BrowserFragment fragment = fragments.valueAt(i);
            // currentIndex changes only when index is below the map size. An out-of-range index
            // hides every fragment and leaves currentIndex unchanged.
            if (index == i) {
                currentIndex = index;
                target = fragment;
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);

            }
        }
        if (target != null) {
            // The shown fragment is asked to check for a reload, and its stored scale becomes the
            // bar alpha, so each tab keeps its own fade.
            target.needsReload();
            setTopbarAlpha(target.getScale());
        }


        // Runs synchronously and is allowed after state saving, so visibility is settled when the
        // method returns.
        transaction.commitNowAllowingStateLoss();
    }

    /**
     * Reuses a fragment already registered under tag "0", such as one restored by the
     * FragmentManager, instead of adding a second one. Only this first fragment gets true in
     * newInstance; tab fragments get false.
     */
    private void init() {


        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        String tag = String.valueOf(0);
        BrowserFragment fragment = (BrowserFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = BrowserFragment.newInstance(url, true);
            transaction.add(R.id.common_framelayout_container, fragment, tag);
        }
        if (fragments.indexOfValue(fragment) < 0) {
            fragments.put(0, fragment);
        }
        transaction.commitNowAllowingStateLoss();

        // Called last, after the first fragment is committed and stored at key 0.
        observeViewModel();
    }

    /**
     * Makes the system status bar transparent and puts a view of its own, sized to the status-bar
     * height, in its place. It then paints that view like the top bar and reapplies the bar's
     * current alpha so both stay in step.
     */
    private void showStatusBar() {
        StatusBarUtils.setTransparentStatusBar(this, null);
        statusBarVisible = true;
        statusBarView.getLayoutParams().height = StatusBarUtils.getStatusBarHeight(AppContextHolder.getContext());
        statusBarView.setVisibility(View.VISIBLE);
        updateStatusBarBackground();
        setTopbarAlpha(topbarLayout.getAlpha());
    }

    private void showTransparentTopbar() {
        showStatusBar();
        attachContentToTop();
    }

    /**
     * zzc_rent_car 是否使用蓝色模式
     */
    private void updateRentCarTopbar() {
        // Counts as blue only when a theme exists and parseColor returns true.
        boolean blue = topbarStyle != null && topbarStyle.parseColor();
        // The blue flag is stored as a tag keyed by the container's own id before updateColor
        // runs; CarListPageTitlePlugin reads it (as "isSearchDone") to draw the bar white on blue.
        rentCarContainer.setTag(rentCarContainer.getId(), blue);
        CarListPageTitlePlugin.updateColor(rentCarContainer);
    }

    /**
     * Maps the right icon's drawable level to the theme. Levels of 2 and above are shifted down by
     * 2 without a blue theme, lower levels are shifted up by 2 with one, and an odd result is
     * rounded down.
     */
    private void updateRightIconLevel() {
        // A missing or detached right button stops here, so the transparent icon is left unchanged
        // as well.
        if (rightButton == null || rightButton.getParent() == null) {
            return;
        }


        Drawable rightDrawable = rightButton.getDrawable();
        if (rightDrawable == null) {
            return;
        }
        // Example: level 1 with a blue theme becomes 3, then 2 after the odd step; level 3 without
        // blue becomes 1, then 0; level 2 with blue stays 2.
        int level = rightDrawable.getLevel();
        boolean blue = (topbarStyle != null && topbarStyle.parseColor());
        boolean isTransparent = level >= 2;
        if (isTransparent && !blue) {
            level -= 2;
        } else if (!isTransparent && blue) {
            level += 2;
        }

        boolean odd = (level % 2) == 1;
        if (odd) {
            level -= 1;
        }
        rightDrawable.setLevel(level);

        if (transparentRightButton == null) {
            return;
        }
        Drawable transparentRightDrawable = transparentRightButton.getDrawable();
        if (transparentRightDrawable == null) {
            return;
        }

        // The transparent icon level is the URL icon style times two, so style 1 gives level 2.
        transparentRightDrawable.setLevel(UrlRouter.getIconStyle(url) * 2);


    }

    /**
     * Walks the direct children of the right container. The child with the right-button id is
     * taken again as rightButton and gets a level update instead of a tint. Other image views get
     * SRC_IN tinting, and text views use the list as their text colour.
     */
    private void tintTopbarIcons(ColorStateList tintListN) {
        if (rightContainer.getChildCount() > 0) {
            for (int i = 0; i < rightContainer.getChildCount(); i++) {
                View child = rightContainer.getChildAt(i);
                if (child instanceof ImageView) {
                    if (child.getId() == R.id.iv_topbar_right) {
                        rightButton = (ImageView) child;
                        transparentRightButton = findViewById(R.id.iv_topbar_right_transparent);
                        updateRightIconLevel();
                    } else {
                        ImageViewCompat.setImageTintMode((ImageView) child, PorterDuff.Mode.SRC_IN);
                        ImageViewCompat.setImageTintList((ImageView) child, tintListN);
                    }

                } else if (child instanceof TextView) {
                    ((TextView) child).setTextColor(tintListN);
                }
            }
        }
    }

    /**
     * Copies the top-bar background into the custom status-bar view, and does nothing while that
     * view is not in use.
     */
    private void updateStatusBarBackground() {
        if (!statusBarVisible) {
            return;
        }
        Drawable drawable = topbarLayout.getBackground();
        // Without light-mode support, a colour that fails isLightColor with 60 is replaced by
        // blendColor with 70. Otherwise, and for any non-colour background, the same Drawable
        // object is set on both views.
        if (!statusBarLight && drawable instanceof ColorDrawable) {
            int color = ((ColorDrawable) drawable).getColor();
            if (!StatusBarUtils.isLightColor(color, 60)) {
                drawable = new ColorDrawable(StatusBarUtils.blendColor(color, 70));
            }
        }
        statusBarView.setBackground(drawable);
    }


    /**
     * Calls updateTitleVisibility and hides the rent-car header before looking at the event, so a
     * null list or one with fewer than two entries still changes the bar. With two or more entries
     * it rebuilds every tab and reuses or creates a fragment per position under tag i. It then
     * hides unused fragments, switches to the active entry, removes surplus fragments, commits
     * once and cross-fades the title into the tabs.
     */
    private void onMoreTabsEvent(MoreTabsEvent event) {
        // 更新UI和逻辑

        updateTitleVisibility();
        rentCarContainer.setVisibility(View.GONE);

        if (event == null || event.getData() == null) {
            return;
        }
        if (event.getData().size() < 2) {
            return;
        }


        titleLayout.setVisibility(View.GONE);
        tabLayout.setVisibility(View.VISIBLE);

        List<MoreTabsEvent.DataEntity> data = event.getData();


        // The last entry marked active wins; with none active, tab 0 is selected.
        int selectedIndex = 0;
        tabLayout.removeAllTabs();
        FragmentManager manager = getSupportFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction();
        for (int i = 0; i < data.size(); i++) {
            MoreTabsEvent.DataEntity entity = data.get(i);
            TabLayout.Tab tab = tabLayout.newTab();
            // Labels start at 14dp with the blue selector colours; the selection listener enlarges
            // the chosen one.
            TextView textView = (TextView) View.inflate(this, R.layout.item_tablayout_tv, null);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_color_tabbar_blue));
            textView.setText(entity.getTitle());
            if (entity.isActive()) {
                selectedIndex = i;
            }

            tab.setCustomView(textView);
            tabLayout.addTab(tab);

            String tag = String.valueOf(i);
            BrowserFragment fragment = (BrowserFragment) manager.findFragmentByTag(tag);

            if (fragment == null) {
                // New fragments carry the entry's URL; reused ones keep their state and only get
                // setUrl.
                fragment = BrowserFragment.newInstance(entity.getUrl(), false);
                transaction.add(R.id.common_framelayout_container, fragment, tag);
            } else {
                fragment.setUrl(entity.getUrl());
            }


            // A fragment is left unhidden here only at currentIndex or when it is active; the
            // block below settles the switch between the two.
            if (i != currentIndex && !entity.isActive()) {
                transaction.hide(fragment);
            }
            if (fragments.indexOfValue(fragment) < 0) {
                fragments.put(i, fragment);
            }
        }

        if (selectedIndex != currentIndex) {
            // Both lookups are positional (valueAt), so currentIndex and selectedIndex refer to
            // map order.
            BrowserFragment preF = fragments.valueAt(currentIndex);
            if (preF != null) {
                transaction.hide(preF);
            }
            BrowserFragment targetF = fragments.valueAt(selectedIndex);

            if (targetF != null) {
                transaction.show(targetF);
            }
        }

        // 移除不用的fragment 和数据
        if (data.size() < fragments.size()) {
            // Example: going from 4 tabs to 2 removes the fragments tagged "2" and "3" from the
            // manager, then removeAtRange(2, 2) drops map positions 2 and 3.
            int start = data.size();
            int count = fragments.size();
            for (int i = start; i < count; i++) {
                BrowserFragment fragment = (BrowserFragment) manager.findFragmentByTag(String.valueOf(i));
                if (fragment != null) {
                    transaction.remove(fragment);
                }

            }
            fragments.removeAtRange(data.size(), fragments.size() - data.size());
        }

        // Selecting a tab hides the keyboard, sets its label to 16dp bold and shows the matching
        // fragment; negative positions are ignored. Unselecting restores 14dp regular.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                KeyboardUtil.hideKeyboard(tabLayout);
                if (tab.getCustomView() instanceof TextView) {
                    TextView textView = (TextView) tab.getCustomView();
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                }
                int index = tab.getPosition();
                if (index < 0) {
                    return;
                }
                showFragment(index);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getCustomView() instanceof TextView) {
                    TextView textView = (TextView) tab.getCustomView();
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    textView.setTypeface(Typeface.DEFAULT);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        // One commit applies all the adds, hides, shows and removals together before the animation
        // starts.
        transaction.commitNowAllowingStateLoss();

        // Tabs fade in while the title fades out over 1000 ms. The active tab is selected only
        // when the title fade ends, which runs the listener above and shows its fragment.
        tabLayout.setAlpha(0);
        tabLayout.animate().alpha(1f).setDuration(1000).setListener(null);
        titleLayout.setAlpha(1f);
        // Effectively final copy, needed because selectedIndex is reassigned in the loop and the
        // anonymous listener cannot capture it.
        int activeTab = selectedIndex;
        titleLayout.animate().alpha(0f).setDuration(1000).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                TabLayout.Tab tab = tabLayout.getTabAt(activeTab);
                if (tab != null) {
                    if (tab.getCustomView() instanceof TextView) {
                        TextView textView = (TextView) tab.getCustomView();
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                        textView.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                    tab.select();
                }

                titleLayout.setVisibility(View.GONE);
            }
        });


        // Without a theme, the blue selector colours set on each label above stay in place.
        if (topbarStyle != null) {
            updateTabColors();
        }
    }

    /**
     * A blue theme gets a white indicator and white labels; any other gets the blue indicator and
     * the blue selector list. Each tab's custom TextView is also given the list directly.
     */
    private void updateTabColors() {
        if (topbarStyle == null) return;

        ColorStateList textColorList;
        if (topbarStyle.parseColor()) {
            tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
            textColorList = ColorStateList.valueOf(Color.WHITE);
        } else {
            tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.zzc_blue_4e7cdd));
            textColorList = ContextCompat.getColorStateList(this, R.color.selector_color_tabbar_blue);
        }

        tabLayout.setTabTextColors(textColorList);

        if (tabLayout.getTabCount() > 0) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null && tab.getCustomView() != null && (tab.getCustomView() instanceof TextView)) {
                    ((TextView) tab.getCustomView()).setTextColor(textColorList);
                }
            }
        }
    }


    /**
     * parseColor picks the branch. True keeps parsedColor as the bar colour, uses white text and
     * icons, and turns light status-bar mode off. False forces a white bar, colour resources for
     * title and subtitle, and the black icon selector. The system status-bar colour is set only
     * while the custom status-bar view is hidden. Everything below then restyles the bar, tabs and
     * rent-car header from this one theme.
     */
    private void applyTopbarTheme() {
        if (topbarStyle.parseColor()) {

            topbarStyle.pressedColor = Color.WHITE;
            topbarStyle.normalColor = Color.WHITE;
            topbarStyle.tintList = ContextCompat.getColorStateList(this, R.color.selector_color_icon_white);

            StatusBarUtils.setStatusBarLightMode(this, false);
            if (!statusBarVisible) {
                StatusBarUtils.setStatusBarColor(this, topbarStyle.parsedColor, 0);
            }

        } else {
            topbarStyle.parsedColor = Color.WHITE;
            topbarStyle.normalColor = ContextCompat.getColor(this, R.color.textColor_28);

            topbarStyle.pressedColor = ContextCompat.getColor(this, R.color.textColor_84);
            topbarStyle.tintList = ContextCompat.getColorStateList(this, R.color.selector_color_icon_black);
            // A true result gives a plain white status bar; otherwise the white resource is passed
            // with 70 as the third argument.
            boolean needWhiteStatusBar = StatusBarUtils.setStatusBarLightMode(this, true);
            if (!statusBarVisible) {
                if (needWhiteStatusBar) {
                    StatusBarUtils.setStatusBarColor(this, Color.WHITE, 0);
                } else {
                    StatusBarUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.white), 70);
                }
            }
        }
        topbarLayout.setBackgroundColor(topbarStyle.parsedColor);
        updateStatusBarBackground();
        ImageViewCompat.setImageTintMode(backButton, PorterDuff.Mode.SRC_IN);
        ImageViewCompat.setImageTintList(backButton, topbarStyle.tintList);
        backText.setTextColor(topbarStyle.tintList);
        titleText.setTextColor(topbarStyle.normalColor);
        subtitleText.setTextColor(topbarStyle.pressedColor);
        // The progress text is recoloured only for progress style 0 or less, the same condition
        // that shows that row.
        if (AppConfig.getProgressStyle() <= 0) {
            progressText.setTextColor(topbarStyle.normalColor);
        }
        tintTopbarIcons(topbarStyle.tintList);
        updateTabColors();
        updateRentCarTopbar();
    }

    private void hideTopbarIfNeeded() {
        updateTopbarVisibility(true);
    }

    /**
     * Visibility 1 with init true hides the opaque bar, the status-bar view and the transparent
     * bar. With init false, case 1 falls through to case 2, which fades the bar to alpha 0 and so
     * shows the transparent bar. Other values change nothing.
     */
    private void updateTopbarVisibility(boolean init) {

        switch (topbarCombination.visibility) {
            case 1:
                if (init) {
                    topbarLayout.setVisibility(View.GONE);
                    statusBarView.setVisibility(View.GONE);
                    transparentTopbarLayout.setVisibility(View.GONE);
                    break;
                }
            case 2:
                setTopbarAlpha(0f);
                break;
            default:
                break;
        }
    }


    /**
     * All three back controls hide the keyboard from the clicked view and then go through
     * onBackPressed, so the web-history and tab rules apply.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back://返回
            case R.id.tv_back:
            case R.id.iv_back_transparent:
                KeyboardUtil.hideKeyboard(v);
                onBackPressed();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView: without a URL the activity finishes and returns before
        // any view is bound.
        if (!readUrlFromIntent()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_browser_multi);

        statusBarLight = AppConfig.isLightStatusBarSupported(this);


        fragmentContainer = findViewById(R.id.common_framelayout_container);

        progressContainer = findViewById(R.id.vg_topbar_progress);
        progressText = findViewById(R.id.tv_topbar_progress);

        topbarLayout = findViewById(R.id.topbarLayout);
        statusBarView = findViewById(R.id.statusBarV);
        titleLayout = findViewById(R.id.titleLayout);
        titleText = findViewById(R.id.topbarTitleTv);
        subtitleText = findViewById(R.id.tv_topbar_subtitle);
        backButton = findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);
        backText = findViewById(R.id.tv_back);
        backText.setOnClickListener(this);
        rightButton = findViewById(R.id.iv_topbar_right);
        rightButton.setOnClickListener(this);
        rightContainer = findViewById(R.id.vg_topbar_right);

        rentCarContainer = findViewById(R.id.view_topabar_rent_car);
        tabLayout = findViewById(R.id.tabLayout);
        transparentTopbarLayout = findViewById(R.id.topbarLayoutTransparent);
        transparentBackButton = findViewById(R.id.iv_back_transparent);
        transparentBackButton.setOnClickListener(this);
        transparentRightButton = findViewById(R.id.iv_topbar_right_transparent);
        transparentRightButton.setOnClickListener(this);
        // Needs every view field above to be bound, and may already pin the content and show the
        // status-bar view before the checks below.
        applyUrlConfig();

        // Hidden takes priority over transparent; a transparent URL swaps to the transparent bar
        // and pins the content beneath it.
        if (AppUrlUtils.shouldHideTopBar(url)) {
            topbarLayout.setVisibility(View.GONE);
        } else if (AppUrlUtils.shouldTransparentTopBar(url)) {
            topbarLayout.setVisibility(View.GONE);
            transparentTopbarLayout.setVisibility(View.VISIBLE);
            showTransparentTopbar();
        }

        if (AppUrlUtils.shouldHideBackBtn(url)) {
            backButton.setVisibility(View.INVISIBLE);
            findViewById(R.id.tv_back_word).setVisibility(View.INVISIBLE);
        }

        // Sets the right icon's first level from whatever theme applyUrlConfig chose.
        updateRightIconLevel();

        // A 2000 ms long press on the title copies the URL.
        ClickHelper.setLongClickListener(titleLayout, 2000L, this::onTitleLongClick);

        AppConfig.applyToView(titleLayout);


        // Fragment setup and model observation come last, once all views and the bar state exist.
        init();


    }

    /**
     * A Boolean tag on the title view, keyed by its own id, pins the current text. When it is
     * true, the incoming title is replaced by the existing one, and the subtitle shows only if it
     * has text. Otherwise the subtitle is cleared and hidden. An empty title leaves the previous
     * text in place.
     */
    public void onReceivedTitle(WebView view, String title) {
        updateTitleVisibility();
        Boolean b = (Boolean) titleText.getTag(titleText.getId());
        if (b != null && b) {
            title = titleText.getText().toString();
            subtitleText.setVisibility(TextUtils.isEmpty(subtitleText.getText()) ? View.GONE : View.VISIBLE);
        } else {

            subtitleText.setVisibility(View.GONE);
            subtitleText.setText("");
        }
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    /**
     * Acts only while the plain title row is in use (no tabs or rent-car header). It shows the
     * progress row for progress style 0 or less and hides the title; updateTitleVisibility
     * reverses this.
     */
    public void showLoadingView() {
        if (tabLayout.getVisibility() != View.VISIBLE && rentCarContainer.getVisibility() != View.VISIBLE) {

            if (AppConfig.getProgressStyle() <= 0) {
                progressContainer.setVisibility(View.VISIBLE);
            }

            titleLayout.setVisibility(View.GONE);

        }


    }

    @Override
    public void finish() {
        // Every close reports 1011, the same result code onActivityResult forwards on, before the
        // exit transition is applied.
        setResult(1011);
        super.finish();
        ActivityUtil.applyExitTransition(this);

    }

    @Override
    public void onScreenShotEvent(ScreenShotEvent event) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 1010 with result 1011 is forwarded, and it goes to every tab fragment, not
        // just the visible one.
        if (1010 == requestCode && 1011 == resultCode) {
            if (fragments.size() > 0) {
                for (int i = 0; i < fragments.size(); i++) {
                    BaseAppWebFragment fragment = fragments.valueAt(i);
                    if (fragment != null) {
                        fragment.onActivityResult(requestCode, resultCode, data);
                    }
                }
            }

        }
    }

    /**
     * Fades the opaque bar and status-bar view to f and the transparent bar to 1 - f. Exactly 0
     * hides the opaque bar, exactly 1 hides the transparent one, and anything in between shows
     * both. For example, f = 0.4 shows both, at 0.4 and 0.6.
     */
    public void setTopbarAlpha(float f) {
        statusBarView.setAlpha(f);
        topbarLayout.setAlpha(f);
        transparentTopbarLayout.setAlpha((1f - f));

        if (f == 0f) {
            topbarLayout.setVisibility(View.GONE);
            transparentTopbarLayout.setVisibility(View.VISIBLE);
        } else if (f == 1f) {
            topbarLayout.setVisibility(View.VISIBLE);
            transparentTopbarLayout.setVisibility(View.GONE);

        } else {
            topbarLayout.setVisibility(View.VISIBLE);
            transparentTopbarLayout.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void onBackPressed() {

        // The visible fragment handles back first. If it declines while a later tab is shown, tab
        // 0 is selected instead of closing. Only on tab 0, with no tabs, or when currentIndex is
        // outside the map does the activity close.
        if (currentIndex < fragments.size()) {
            BrowserFragment fragment = fragments.valueAt(currentIndex);
            if (fragment != null && fragment.onBackPressed()) {
                return;
            } else {

                if (currentIndex > 0 && tabLayout.getTabCount() > 0) {
                    TabLayout.Tab tab = tabLayout.getTabAt(0);
                    if (tab != null) {
                        tab.select();
                        return;
                    }
                }
            }
        }
        super.onBackPressed();
    }

    /**
     * 计算透明度
     *
     * @param scrollY
     */
    public float computeTopbarAlpha(float scrollY, SearchBarState state) {
        // Null state gives 1. Otherwise offsets are converted from dp to px; scroll at or before
        // start gives 0, scroll between start and end rises linearly, and scroll past end gives 1,
        // all capped at the state's max alpha. Example: start 0dp and end 100dp at density 2 are 0
        // and 200 px, so scrollY 50 yields 50 / 200 = 0.25.
        float alpha = 0;
        if (state == null) {
            alpha = 1f;
        } else {
            float start = DensityUtils.dp2px(state.getStartOffset());
            float end = DensityUtils.dp2px(state.getEndOffset());
            float sub = end - start;
            if (scrollY <= start) {
                alpha = 0f;
            } else {
                alpha = Math.min(scrollY, end) - start;
                alpha /= sub;
                if (alpha > state.getMaxAlpha()) {
                    alpha = state.getMaxAlpha();
                }
            }
        }
        return alpha;
    }
}
