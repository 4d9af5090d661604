/*
 * Turns JavaScript calls from the web page into native changes to the hosting screen's top bar:
 * right-side buttons, the overflow popover menu, the back button, the title and subtitle, the bar
 * color and a search-bar layout. execute switches on the action name, reads positional arguments,
 * then posts the view work through runOnUiThread behind an activity-alive check, and most branches
 * reply through success. Clicks go back to the page either through a listener registered for the
 * same action or as a DOM event dispatched into the web view. Popover selections come back as
 * EventBus TopBarItem events, so the plugin registers itself only when a menu list is set and
 * unregisters in onDestroy. The intercept flag, set by the left-button call, decides whether a
 * hardware back press is consumed and reported to the page.
 */
package org.apache.cordova.plugin;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zentafen.m.R;
import com.zentafen.m.common.base.ZZCCordovaActivity;
import com.zentafen.m.feature.browser.BrowserActivity;
import com.zentafen.m.feature.browser.BrowserModel;
import com.zentafen.m.feature.browser.alert.AlertWebFragment;
import com.zentafen.m.feature.browser.ThemeColor;
import com.zentafen.m.feature.home.SubHomeWebFragment;
import com.zentafen.m.feature.topbar.RightBarListEvent;
import com.zentafen.m.feature.topbar.TopbarMenu;
import com.zentafen.m.feature.topbar.SearchBarState;
import com.zentafen.m.feature.topbar.RightButtonsBuilder;
import com.zentafen.m.feature.topbar.TopBarItem;
import com.zentafen.app.util.AppConfig;
import com.zentafen.app.util.H5EventUtils;
import com.zentafen.app.util.ErrorLogger;
import com.calneno.common.ui.AppActivity;
import com.calneno.common.util.ContextUtils;
import com.calneno.common.util.image.ImageLoader;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.ClickHelper;
import com.calneno.common.tool.rx.RxChain;
import com.calneno.common.tool.rx.RxActivityScope;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.browser.controller.WebViewController;
import org.apache.cordova.browser.ui.IControllerView;
import org.apache.cordova.model.GoPageEvent;
import org.apache.cordova.plugin.base.BasePlugin;
import org.apache.cordova.plugin.base.PluginResponse;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;

/**
 * topbar
 */
public class TopbarPlugin extends BasePlugin {

    // 原生topbar右侧弹出菜单
    private static final String KEY_RIGHT_BAR = "RightBarList";
    /**
     * Captured in initialize; every view lookup and UI post goes through it, so execute and the
     * click handlers depend on initialize having run first.
     */
    private Activity mActivity;
    // 拦截返回按钮事件
    private boolean intercept = true;

    /**
     * View model shared with the activity. It is filled lazily, either by the lifecycle-bound
     * chain in initialize or by the first getBrowserModel call, whichever comes first.
     */
    private BrowserModel mViewModel;

    /**
     * Set once in initialize. When false, every branch skips the view model, and
     * base_setTopBarStyle answers with an error instead of a success.
     */
    private boolean isSupportBrowserModel;


    /**
     * The view model lookup is deferred through a chain bound to the activity's lifecycle scope.
     * getBrowserModel covers any call that arrives before that chain has emitted.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mActivity = cordova.getActivity();
        isSupportBrowserModel = BrowserModel.isBrowserContext(mActivity, getHost());
        if (isSupportBrowserModel){
            RxChain.create()
                    .bindLifecycle(RxActivityScope.of(mActivity))
                    .subscribe(o -> mViewModel = ViewModelProviders.of((FragmentActivity) mActivity).get(BrowserModel.class));
        }
    }

    /**
     * Unknown actions fall through to the superclass. Most branches read their arguments on the
     * calling thread before posting. The webviewtitle branch and the icon sizes of the button
     * branches read args inside the posted lambda instead.
     */
    @Override
    public boolean execute(final String action, CordovaArgs args, final CallbackContext callbackContext)
            throws JSONException {
        switch (action) {
            case "base_navbarRightButtons":
                // Button JSON is parsed by RightButtonsBuilder; this branch only passes it
                // through.
                final String buttonsJson = args.optString(0);
                mActivity.runOnUiThread(() -> {
                    if (!ContextUtils.isActivityAlive(mActivity)) return;
                    final LinearLayout vgTopBarRight = (LinearLayout) findViewById(R.id.vg_topbar_right);
                    final LinearLayout vgTopBarRightTransparent = (LinearLayout) findViewById(R.id.vg_topbar_right_transparent);
                    // Only the normal container is required. The transparent one may be null and
                    // is handed to the builder as is.
                    if (vgTopBarRight == null) return;
                    // Child count taken before attaching and compared afterwards. The title
                    // padding is recomputed only when the number of buttons changed.
                    final int rawChildCount = vgTopBarRight.getChildCount();
                    new RightButtonsBuilder().with(mActivity)
                            .setData(buttonsJson)
                            .setOnButtonClickListener((v, model, buttonIndex, isTransparent) -> {
                                // The index is wrapped in a success response that also carries a
                                // top-level buttonIndex field.
                                String response = createResponseWithButtonIndex(buttonIndex);
                                // A listener registered for this action takes precedence. Without
                                // one, the click becomes a DOM event on the page.
                                if (hasListener(action)) {
                                    listener(action, response);
                                } else {
                                    H5EventUtils.dispatchEvent((WebView) webView.getView(), "app:navbarRightButtonsClick", response);
                                }
                            }).setTransparentContainer(vgTopBarRightTransparent)
                            .attach(vgTopBarRight);
                    if (rawChildCount != vgTopBarRight.getChildCount()){
                        // 重新设置按钮总宽度后 需要重新计算标题中间区域的左内边距
                        ClickHelper.waitForLayout(vgTopBarRight, new ClickHelper.OnLayoutListener<LinearLayout>() {
                            @Override
                            public boolean onLayout(LinearLayout button) {
                                // While the container still has zero width, the callback answers
                                // false. Once it has applied the padding, it answers true.
                                int childWidth = button.getWidth();
                                if (childWidth > 0) {
                                    View parent = ((View) button.getParent());
                                    View title = parent.findViewById(R.id.titleLayout);
                                    TextView topbarTitleTv = (TextView) parent.findViewById(R.id.topbarTitleTv);
                                    float measureTitle = topbarTitleTv.getPaint().measureText(topbarTitleTv.getText().toString());
                                    // Example: a parent 1080px wide with 200px of buttons leaves
                                    // 680px. A 700px title keeps its left padding and gets 200px
                                    // on the right only, so it can spread left. A shorter title
                                    // gets 200px on both sides and stays centered.
                                    if (measureTitle > parent.getWidth() - childWidth * 2) {
                                        title.setPadding(title.getPaddingLeft(), 0, childWidth, 0);
                                    } else {
                                        title.setPadding(childWidth, 0, childWidth, 0);
                                    }
                                    return true;
                                }
                                return false;
                            }
                        });
                    }
                    if (isSupportBrowserModel) getBrowserModel().showTopbarRightButton();
                });
                // The reply is sent at once, before the posted UI work runs, so it confirms the
                // call was accepted rather than that the buttons are laid out.
                success(action, PluginResponse.success("设置数据成功", null).toString(), hasListener(action));
                return true;
            case "appCustomRightBarList": {// h5点击按钮
                // Registration is guarded because EventBus throws when the same subscriber is
                // registered twice, and this action can be called repeatedly.
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this);
                }
                final String json = args.optString(0);
                // Stored so that getItemsJsonStr can return the same list to native callers later.
                putObjectFromPlugin(KEY_RIGHT_BAR, json);
                RightBarListEvent event = new RightBarListEvent();
                event.setCordovaWebView(webView);
                event.setItems(json);
                // The event carries both the raw JSON and the web view that set it.
                EventBus.getDefault().post(event); //发送一个消息去更新一下
                success(action, PluginResponse.success("设置数据成功", null).toString(), hasListener(action));
                mActivity.runOnUiThread(() -> {
                    if (!ContextUtils.isActivityAlive(mActivity)) return;
                    final ViewGroup vgTopBarRight = (LinearLayout) findViewById(R.id.vg_topbar_right);
                    if (vgTopBarRight == null) return;
                    ImageView topbarRightIv = (ImageView) findViewById(R.id.iv_topbar_right);
                    // With no existing more-icon, the container is cleared, which drops any
                    // buttons added by base_navbarRightButtons, and a single icon is built in
                    // their place. Its clicks reach the activity only if the activity implements
                    // OnClickListener; otherwise the icon has no handler.
                    if (topbarRightIv == null) {
                        vgTopBarRight.removeAllViews();
                        topbarRightIv = new ImageView(mActivity);
                        topbarRightIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mActivity.getResources().getDimensionPixelSize(R.dimen.app_topbar_height), ViewGroup.LayoutParams.MATCH_PARENT);
                        lp.setMarginEnd(DensityUtils.dp2px(3.0F));
                        topbarRightIv.setLayoutParams(lp);
                        topbarRightIv.setId(R.id.iv_topbar_right);
                        topbarRightIv.setImageResource(R.drawable.level_icon_more);
                        vgTopBarRight.addView(topbarRightIv);
                        //添加右侧按钮点击事件
                        if (mActivity instanceof View.OnClickListener) {
                            topbarRightIv.setOnClickListener((View.OnClickListener) mActivity);
                        }
                    } else {
                        // An existing icon is kept as is and only made visible again.
                        topbarRightIv.setVisibility(View.VISIBLE);
                    }

                    ImageView topbarRightIvTransparent = (ImageView) findViewById(R.id.iv_topbar_right_transparent);
                    final ViewGroup vgTopBarRightTransparent = (LinearLayout) findViewById(R.id.vg_topbar_right_transparent);
                    // The transparent container is optional. Its icon is created only when that
                    // container exists and holds no icon yet.
                    if (topbarRightIvTransparent == null && vgTopBarRightTransparent != null) {
                        vgTopBarRightTransparent.removeAllViews();
                        topbarRightIvTransparent = new ImageView(mActivity);
                        topbarRightIvTransparent.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mActivity.getResources().getDimensionPixelSize(R.dimen.app_topbar_height), ViewGroup.LayoutParams.MATCH_PARENT);
                        lp.setMarginEnd(DensityUtils.dp2px(3.0F));
                        topbarRightIvTransparent.setLayoutParams(lp);
                        topbarRightIvTransparent.setId(R.id.iv_topbar_right_transparent);
                        topbarRightIvTransparent.setImageResource(R.drawable.level_icon_more_t);
                        vgTopBarRightTransparent.addView(topbarRightIvTransparent);
                        //添加右侧按钮点击事件
                        if (mActivity instanceof View.OnClickListener) {
                            topbarRightIvTransparent.setOnClickListener((View.OnClickListener) mActivity);
                        }
                    } else if (topbarRightIvTransparent != null) {
                        topbarRightIvTransparent.setVisibility(View.VISIBLE);
                    }
                    if (isSupportBrowserModel) getBrowserModel().showTopbarRightButton();
                });
                return true;
            }
            // Stores the list and posts the same event as appCustomRightBarList, but also opens
            // the popover immediately.
            case "base_navbarRightPopover":
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this);
                }
                final String json = args.optString(0);
                putObjectFromPlugin(KEY_RIGHT_BAR, json);

                RightBarListEvent event = new RightBarListEvent();
                event.setCordovaWebView(webView);
                event.setItems(json);
                EventBus.getDefault().post(event); //发送一个消息去更新一下

                success(action, PluginResponse.success(null).toString(), hasListener(action));
                mActivity.runOnUiThread(() -> {
                    if (!ContextUtils.isActivityAlive(mActivity)) return;
                    View anchor = findViewById(R.id.vg_topbar_right);
                    // Falls back to the transparent container when the normal one is missing or
                    // its parent row is GONE. If neither exists, no menu is shown.
                    if (anchor == null || ((ViewGroup) anchor.getParent()).getVisibility() == View.GONE) {
                        anchor = findViewById(R.id.vg_topbar_right_transparent);
                        if (anchor == null) {
                            return;
                        }
                    }
                    // The menu is tagged with this action's name. A selection comes back through
                    // onTopbarRightMenuClick, which uses that tag to pick which listener to
                    // notify.
                    new TopbarMenu(cordova.getActivity())
                            .setEventName(action)
                            .setUrl(webView.getUrl())
                            .setItems(json)
                            .show(anchor);
                });
                return true;
            case "base_customNavbarLeftButton":
                final String underlineBack = args.optString(0);
                final String icon = args.optString(1);
                final String text = args.optString(2);
                final String textColor = args.optString(3);
                // A null or absent argument 7 keeps back interception on; otherwise its boolean
                // decides. The flag is stored before posting, so onBackPressed sees the new value
                // immediately.
                intercept = args.isNull(7) || args.getBoolean(7);
                mActivity.runOnUiThread(() -> {
                    if (!ContextUtils.isActivityAlive(mActivity)) return;
                    // Alert fragment hosts skip all back-button styling, but the back-press
                    // registration after this block still runs for them.
                    if (!(getHost() instanceof AlertWebFragment)) {
                        final ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
                        final TextView tvBack = (TextView) findViewById(R.id.tv_back);
                        if (ivBack == null || tvBack == null) return;


                        // Precedence: a non-empty icon wins over text, and text wins over the
                        // default back image.
                        if (!TextUtils.isEmpty(icon)) {
                            if ("back".equalsIgnoreCase(icon)) {
                                ivBack.setImageResource(R.drawable.selector_icon_back);
                                // DST mode keeps the drawable's own pixels, so any tint set
                                // earlier no longer shows.
                                ImageViewCompat.setImageTintMode(ivBack, PorterDuff.Mode.DST);
                            } else if ("back_white".equalsIgnoreCase(icon)) {
                                ivBack.setImageResource(R.drawable.selector_icon_back);
                                // SRC_IN paints the tint over the drawable's shape while keeping
                                // its alpha.
                                ImageViewCompat.setImageTintMode(ivBack, PorterDuff.Mode.SRC_IN);
                                //换成白色
                                ImageViewCompat.setImageTintList(ivBack, ContextCompat.getColorStateList(mActivity, R.color.selector_color_icon_white));
                            } else {
                                // Any other icon value is loaded as an image source. Only failure
                                // is handled, by restoring the default back drawable.
                                ImageLoader.ImageLoadListener callback = new ImageLoader.ImageLoadListener() {

                                    @Override
                                    public void onResourceReady(Object resource, Drawable drawable) {
                                    }

                                    @Override
                                    public void onLoadFailed(Object tag, Throwable e) {
                                        ivBack.setImageResource(R.drawable.selector_icon_back);
                                    }
                                };
                                // Arguments 4 and 5 give the size in dp, 24 by default, and are
                                // converted to pixels before loading.
                                int widthDp = optInt(args, 4, 24);
                                int heightDp = optInt(args, 5, 24);
                                ImageLoader.loadScaledWithListener(mActivity, icon,
                                        DensityUtils.dp2px(widthDp),
                                        DensityUtils.dp2px(heightDp),
                                        DensityUtils.getDensity(),
                                        callback).into(ivBack);
                            }
                            ivBack.setVisibility(View.VISIBLE);
                            tvBack.setVisibility(View.GONE);
                        } else {
                            // In text mode the icon becomes INVISIBLE rather than GONE, so it
                            // keeps its space in the layout.
                            if (!TextUtils.isEmpty(text)) {
                                tvBack.setText(text);
                                if (!TextUtils.isEmpty(textColor)) {
                                    try {
                                        // parseColor throws on an unrecognized color string. The
                                        // error is logged and the text keeps its previous color.
                                        tvBack.setTextColor(Color.parseColor(textColor));
                                    } catch (Exception e) {
                                        LOG.e("CordovaPlugin", "zzcjsbridge.base_customNavbarRightButton parse color error", e);
                                    }
                                }
                                tvBack.setVisibility(View.VISIBLE);
                                ivBack.setVisibility(View.INVISIBLE);
                            } else {
                                //默认显示的是返回按钮
                                ivBack.setImageResource(R.drawable.selector_icon_back);

                                ivBack.setVisibility(View.VISIBLE);
                                tvBack.setVisibility(View.GONE);
                            }
                        }
                        // The back button's word goes with the button.
                        View backWord = findViewById(R.id.tv_back_word);
                        if (backWord != null) {
                            // Copies the icon's final state, so in text mode the word becomes
                            // INVISIBLE too.
                            backWord.setVisibility(ivBack.getVisibility());
                        }
                        final ImageView ivBackT = (ImageView) findViewById(R.id.iv_back_transparent);
                        if (ivBackT != null) {
                            // Argument 8 styles the back icon on the transparent bar. "back_top"
                            // picks the built-in drawable, any other non-empty value is loaded as
                            // an image, and an empty value leaves the icon unchanged.
                            final String backIcon = args.optString(8);
                            if (!TextUtils.isEmpty(backIcon)) {
                                if ("back_top".equalsIgnoreCase(backIcon)) {
                                    ivBackT.setImageResource(R.drawable.selector_icon_back_white_with_bg);
                                } else {
                                    ImageLoader.ImageLoadListener callback = new ImageLoader.ImageLoadListener() {

                                        @Override
                                        public void onResourceReady(Object resource, Drawable drawable) {
                                        }

                                        @Override
                                        public void onLoadFailed(Object tag, Throwable e) {
                                            ivBackT.setImageResource(R.drawable.selector_icon_back_white_with_bg);
                                        }
                                    };
                                    // The same size arguments as above, but with a 32dp default
                                    // here.
                                    int widthDp = optInt(args, 4, 32);
                                    int heightDp = optInt(args, 5, 32);
                                    ImageLoader.loadScaledWithListener(mActivity, backIcon,
                                            DensityUtils.dp2px(widthDp),
                                            DensityUtils.dp2px(heightDp),
                                            DensityUtils.getDensity(),
                                            callback).into(ivBackT);
                                }
                            }
                        }
                    }

                    // Runs for every host. An event named listen_backbutton with the current URL
                    // goes to the web view controller, or to the activity when there is no
                    // controller and it is a BrowserActivity. With neither, nothing receives it.
                    GoPageEvent event1 = new GoPageEvent(TopbarPlugin.this, "listen_backbutton");
                    event1.setUrl(webView.getUrl());
                    WebViewController controller = getWebViewController();
                    if (controller != null) controller.shouldInterceptBackButton(event1);
                    else {
                        if (mActivity instanceof BrowserActivity) {
                            ((BrowserActivity) mActivity).shouldInterceptBackButton(event1);
                        }
                    }

                });
                return true;
            case "base_customNavbarRightButton": // 本地添加右侧点击事件
                // Only "image" and "text" change the container. Any other type leaves it
                // untouched, though the view model is still told to show the right button.
                final String type = args.optString(0);
                final String rightIcon = args.optString(1);
                final String rightText = args.optString(2);
                final String rightTextColor = args.optString(3);

                mActivity.runOnUiThread(() -> {
                    if (!ContextUtils.isActivityAlive(mActivity)) return;
                    final ViewGroup vgTopBarRight = (LinearLayout) findViewById(R.id.vg_topbar_right);
                    if (vgTopBarRight == null) return;
                    if (TextUtils.equals("image", type)) {
                        // The container is cleared first, so an empty icon or the literal string
                        // "null" simply removes all right buttons.
                        vgTopBarRight.removeAllViews();
                        if (!TextUtils.isEmpty(rightIcon) && !TextUtils.equals(rightIcon, "null")) {
                            final ImageView ivRight = new ImageView(mActivity);
                            ivRight.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mActivity.getResources().getDimensionPixelSize(R.dimen.app_topbar_height), ViewGroup.LayoutParams.MATCH_PARENT);
                            lp.setMarginEnd(DensityUtils.dp2px(3.0F));
                            ivRight.setLayoutParams(lp);
                            vgTopBarRight.addView(ivRight);
                            int widthDp = optInt(args, 4, 24);
                            int heightDp = optInt(args, 5, 24);
                            ImageLoader.loadScaledWithListener(mActivity, rightIcon,
                                    DensityUtils.dp2px(widthDp),
                                    DensityUtils.dp2px(heightDp),
                                    DensityUtils.getDensity(),
                                    null).into(ivRight);
                            // Clicks are routed through onRightButtonClick, not through the
                            // activity.
                            ivRight.setOnClickListener(v -> onRightButtonClick());
                            ivRight.setVisibility(View.VISIBLE);
                        }
                    } else if (TextUtils.equals("text", type)) {
                        vgTopBarRight.removeAllViews();
                        if (!TextUtils.isEmpty(rightText)) {
                            final TextView tvRight = new TextView(mActivity);
                            // The minimum width equals the bar height, so short text gets the same
                            // square tap area as an icon.
                            tvRight.setMinWidth(mActivity.getResources().getDimensionPixelSize(R.dimen.app_topbar_height));
                            tvRight.setGravity(Gravity.CENTER);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            lp.setMarginEnd(DensityUtils.dp2px(3.0F));
                            tvRight.setLayoutParams(lp);
                            vgTopBarRight.addView(tvRight);
                            tvRight.setText(rightText);
                            if (!TextUtils.isEmpty(rightTextColor)) {
                                try {
                                    tvRight.setTextColor(Color.parseColor(rightTextColor));
                                } catch (Exception e) {
                                    LOG.e("CordovaPlugin", "zzcjsbridge.base_customNavbarRightButton parse color error", e);
                                }
                            }
                            tvRight.setOnClickListener(v -> onRightButtonClick());
                            tvRight.setVisibility(View.VISIBLE);
                        }
                    }
                    if (isSupportBrowserModel) getBrowserModel().showTopbarRightButton();
                });
                return true;

            case "base_setTopBarStyle":
                String name = args.optString(0);
                final String colorTop = args.optString(1);
                if (isSupportBrowserModel){
                    mActivity.runOnUiThread(() -> {
                        if (!ContextUtils.isActivityAlive(mActivity)) return;
                        // The fallback -1 is the same int as opaque white. It stays -1 unless the
                        // color parses, or parsing fails and the name is "blue".
                        int color = -1;
                        try {
                            color = Color.parseColor(colorTop);
                        } catch (Exception e) {
                            if ("blue".equalsIgnoreCase(name)) {
                                color = ThemeColor.blueColor();
                            }
                        }
                        // The color travels as its decimal string. For example, "#FF0000" parses
                        // to 0xFFFF0000 and is posted as "-65536".
                        getBrowserModel().postTitle(String.valueOf(color));
                    });
                    // Success is sent right away, echoing the name, without waiting for the posted
                    // work.
                    success(action, PluginResponse.success(name).toString());
                }else success(action, PluginResponse.error("该页面不支持这个插件", null).toString());

                return true;
            case "base_SetSearchBarState":
                // When argument 0 is null or absent, no state is built, yet success is still sent
                // below.
                if (!args.isNull(0)) {
                    double leftWidth = args.optDouble(0);
                    double rightWidth = args.optDouble(1);
                    String placeTitle = args.optString(2);
                    String searchHint = args.optString(3);
                    // The state is keyed by the web view's view id, written as a string.
                    SearchBarState searchBarState = new SearchBarState(String.valueOf(webView.getView().getId()));
                    searchBarState.setPlaceholder(placeTitle);
                    searchBarState.setHint(searchHint);
                    searchBarState.setLeft(leftWidth);
                    searchBarState.setRight(rightWidth);
                    searchBarState.setCordovaWebView(webView);
                    mActivity.runOnUiThread(() -> {
                        if (!ContextUtils.isActivityAlive(mActivity)) return;
                        // Without view model support, only SubHomeWebFragment hosts receive the
                        // state; any other host ignores it.
                        if (isSupportBrowserModel) getBrowserModel().setTopbarState(searchBarState);
                        else {
                            IControllerView host = getHost();
                            if (host instanceof SubHomeWebFragment){
                                SubHomeWebFragment homeWeb = (SubHomeWebFragment) host;
                                homeWeb.updateTopBarConfig(searchBarState);
                            }
                        }
                    });
                }
                success(action, PluginResponse.success().toString());
                return true;
            case "webviewtitle":
                mActivity.runOnUiThread(() -> {
                    if (!ContextUtils.isActivityAlive(mActivity)) return;
                    View vgTitle = (ViewGroup) findViewById(R.id.titleLayout);
                    TextView tvTitle = (TextView) findViewById(R.id.topbarTitleTv);
                    if (vgTitle == null || tvTitle == null) return;
                    final TextView tvSubtitle = (TextView) findViewById(R.id.tv_topbar_subtitle);
                    // These arguments are read on the UI thread, inside the lambda.
                    final String title = args.optString(0);
                    final boolean flagClick = args.optBoolean(1);
                    final String color = args.optString(2);
                    if (tvSubtitle != null) {
                        final String subTitle = args.optString(3);
                        final String subTitleColor = args.optString(4);
                        tvSubtitle.setText(subTitle);
                        // An empty subtitle hides the subtitle view, and the text is still
                        // cleared.
                        tvSubtitle.setVisibility(TextUtils.isEmpty(subTitle) ? View.GONE : View.VISIBLE);
                        if (!TextUtils.isEmpty(subTitleColor)) {
                            try {
                                tvSubtitle.setTextColor(Color.parseColor(subTitleColor));
                            } catch (Exception ignored) {
                                ErrorLogger.log(ignored);
                            }
                        }
                    }
                    // Stores Boolean true as a keyed tag under the title view's own id. setTag
                    // accepts that key because it is a resource id.
                    tvTitle.setTag(tvTitle.getId(), true);
                    vgTitle.setVisibility(View.VISIBLE);
                    final View tvRentTitle = findViewById(R.id.view_topabar_rent_car);
                    if (tvRentTitle != null) tvRentTitle.setVisibility(View.GONE);
                    final View tabLayout = findViewById(R.id.tabLayout);
                    if (tabLayout != null) tabLayout.setVisibility(View.GONE);
                    // The progress area is hidden only when the loading count is zero or less.
                    if (AppConfig.getLoadingCount() <= 0)
                        findViewById(R.id.vg_topbar_progress).setVisibility(View.GONE);
                    tvTitle.setText(title);
                    if (!TextUtils.isEmpty(color)) {
                        try {
                            tvTitle.setTextColor(Color.parseColor(color));
                        } catch (Exception ignored) {
                            ErrorLogger.log(ignored);
                        }
                    }
                    // The click handler is added only when the flag is true. A false flag leaves
                    // any handler set by an earlier call in place.
                    if (flagClick) {
                        tvTitle.setOnClickListener(view -> {
                            if (hasListener(action)) {
                                listener(action, "{}");
                            } else {
                                H5EventUtils.dispatchEvent((WebView) webView.getView(), "app:clickNavBarTitle", null);
                            }
                        });
                    }
                });
                return true;
        }
        return super.execute(action, args, callbackContext);
    }

    /**
     * Serializes the success response through Gson and adds buttonIndex. For index 2, the result
     * is the response's own fields plus "buttonIndex":2.
     */
    private String createResponseWithButtonIndex(int index) {
        PluginResponse response = PluginResponse.success(index);
        JsonObject jsonObject = new Gson().toJsonTree(response).getAsJsonObject();
        jsonObject.addProperty("buttonIndex", index);
        return jsonObject.toString();
    }

    /**
     * Every caller in this class runs inside a runOnUiThread lambda, which the annotation
     * requires. The cast assumes the activity is a FragmentActivity.
     */
    @UiThread
    private BrowserModel getBrowserModel(){
        if (mViewModel == null) mViewModel = ViewModelProviders.of((FragmentActivity) mActivity).get(BrowserModel.class);
            return mViewModel;
    }
    /**
     * 获取原生设置的右侧按钮事项
     */
    public static String getItemsJsonStr(CordovaInterface cordova) {
        // Returns an empty string when no list has been stored.
        Object object = getPluginObject(cordova, KEY_RIGHT_BAR);
        return object != null ? object.toString() : "";
    }

    /**
     * With a listener, only the listener is notified. Otherwise a DOM event is dispatched and the
     * same data is also sent through success, keeping the callback.
     */
    private void onLeftButtonClick() {
        if (hasListener("base_customNavbarLeftButton")) listener("base_customNavbarLeftButton", "{}");
        else {
            String data = PluginResponse.success("app:navbarLeftButtonClick", "").toString();
            H5EventUtils.dispatchEvent((WebView) webView.getView(), "app:navbarLeftButtonClick", data);
            success("base_customNavbarLeftButton", data, true);
        }
    }

    /**
     * Without a listener, a raw event is sent whose payload is a quoted JavaScript string literal
     * holding an empty object.
     */
    private void onRightButtonClick() {
        if (hasListener("base_customNavbarRightButton")) listener("base_customNavbarRightButton", "{}");
        else
            H5EventUtils.dispatchRawEvent((WebView) webView.getView(), "barRightButton-click", "'{}'");
    }

    @Override
    public boolean onBackPressed() {
        // intercept starts as true, so back presses are consumed and reported to the page even
        // before any left-button call.
        if (intercept) {
            onLeftButtonClick();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The guard is needed because registration happens only in the two menu actions, and
        // unregistering an unknown subscriber is not allowed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Delivered on the main thread. Only the plugin whose activity is on top acts, so plugins of
     * screens further down the stack ignore the click; activities of any other type drop it
     * entirely.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTopbarRightMenuClick(TopBarItem item) {
        if (mActivity instanceof ZZCCordovaActivity) {
            if (!((ZZCCordovaActivity) mActivity).isOnTop()) return;
        } else if (mActivity instanceof AppActivity) {
            if (!((AppActivity) mActivity).isOnTop()) return;
        } else {
            return;
        }

        String msg = createResponseWithButtonIndex(item.getPosition());
        // Items tagged with base_navbarRightPopover map back to that action; anything else counts
        // as appCustomRightBarList. With no listener for that event, nothing is sent.
        String event = "base_navbarRightPopover".equals(item.from) ? "base_navbarRightPopover" : "appCustomRightBarList";
        if (hasListener(event)) {
            listener(event, msg);
        }
    }
}
