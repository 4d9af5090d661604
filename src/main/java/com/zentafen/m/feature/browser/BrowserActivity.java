/*
 * Hosts one web page in a WebView with a native top bar that the page drives through a JavaScript
 * bridge, EventBus events and a view model. onCreate reads the URL from the intent, finds the
 * views, applies a bar layout chosen from that URL and builds the WebView with its clients and a
 * WebViewHelper. The page load itself starts from onAttachedToWindow. Page callbacks then move
 * loading, error and title views. The bar's alpha is shared state: load progress, scroll position
 * and config events all write it, and refreshTopbarAlpha cross-fades the solid and transparent
 * bars from it. Back presses go through popup windows, page-registered handlers and filtered
 * WebView history before the activity closes.
 */
package com.zentafen.m.feature.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.collection.ArrayMap;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.zentafen.m.R;
import com.zentafen.m.analytics.AnalyticsTracker;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.common.AgreementUtil;
import com.zentafen.m.common.base.ZZCCordovaActivity;
import com.zentafen.m.feature.browser.alert.AlertWebHelper;
import com.zentafen.m.feature.home.HomeIntents;
import com.zentafen.m.feature.topbar.RightBarListEvent;
import com.zentafen.m.feature.topbar.SearchBarState;
import com.zentafen.m.feature.topbar.TopbarMenu;
import com.zentafen.m.model.Account;
import com.zentafen.m.model.LocationPoiInfo;
import com.zentafen.m.model.NetworkEvent;
import com.zentafen.m.model.PageCommunication;
import com.zentafen.m.model.VisibilityEvent;
import com.zentafen.m.model.WebStatus;
import com.zentafen.m.network.NetErrorPage;
import com.zentafen.app.util.AppConfig;
import com.zentafen.app.util.H5EventUtils;
import com.zentafen.app.util.UrlRouter;
import com.zentafen.m.view.dialog.TextAlertDialog;
import com.calneno.common.util.ActivityUtil;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.ClickHelper;
import com.calneno.common.util.ClipboardUtils;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.NetworkUtil;
import com.calneno.common.util.ToastUtil;
import com.calneno.common.util.image.ImageUtils;
import com.calneno.common.util.statusbar.StatusBarUtils;
import com.calneno.common.view.XSwipeRefreshLayout;

import java.lang.ref.WeakReference;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.LOG;
import org.apache.cordova.browser.ui.BrowserReloadEvent;
import org.apache.cordova.browser.ui.TopbarCombination;
import org.apache.cordova.browser.ui.XSystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.apache.cordova.model.GoPageEvent;
import org.apache.cordova.model.IPInfo;
import org.apache.cordova.plugin.CarListPageTitlePlugin;
import org.apache.cordova.plugin.TopbarPlugin;
import org.apache.cordova.plugin.VisibilityChangedPlugin;
import org.apache.cordova.plugin.base.BasePlugin;
import org.apache.cordova.tool.WXH5PayHandler;
import org.apache.cordova.tool.WebViewHelper;
import org.apache.cordova.tool.WebViewLoadMonitor;
import org.apache.cordova.tool.WebViewLoaderQueue;
import org.apache.cordova.util.AppUrlUtils;
import org.apache.cordova.util.CookieUtils;
import org.apache.cordova.util.JSUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BrowserActivity extends ZZCCordovaActivity implements View.OnClickListener,
		XSystemWebView.OnScrollChangeListener, BrowserJavascriptInterface, DownloadListener,
		BrowserWebViewClient.PageLoadListener, NetErrorPage.ErrorPageListener {
	/** 使用HTML设置页面标题 */
	public final static int SETMBROWSERTITLE = 1111;
	/** 保存提车单到系统图库 */
	public final static int SAVEORDERPIC = 1122;
	private String url;
	private BrowserModel viewModel;
	private String pageTitle;
	private TopbarMenu topbarMenu;
	private WebViewHelper webViewHelper;
	private XSwipeRefreshLayout swipeRefreshLayout;
	private ViewGroup webViewLayout;
	private boolean refreshOnResume;
	private AlertDialog dialog;
	private XSystemWebView webView;
	private ViewGroup rightButtonsLayout;
	private ViewGroup topbarLayout;
	private View statusBarView;
	private ViewGroup titleContainer;
	private ImageView backIcon;
	private TextView backText;
	private ViewGroup rentCarLayout;
	private ImageView rightIcon;
	private TextView titleText;
	private TextView subtitleText;
	private ViewGroup transparentTopbarLayout;
	private ImageView transparentBackIcon;
	private ImageView transparentRightIcon;
	private ThemeColor topbarStyle;
	private ViewGroup contentLayout;
	private ProgressBar horizontalProgressBar;
	private boolean statusBarVisible;
	private NetErrorPage netErrorPage;
	private boolean immersive;
	/**
	 * Kept in 0..1. At 1 only the solid bar shows, at 0 only the transparent bar, and in between
	 * both show cross-faded.
	 */
	private float topbarAlpha = 1f;
	/**
	 * Non-null only while the main WebView's scroll drives the bar's alpha;
	 * updateTopbarLayout(false) clears it.
	 */
	private SearchBarState scrollTopbarConfig;
	private ViewGroup centerProgressLayout;
	private ViewGroup topProgressLayout;
	private TextView topProgressText;
	private FileChooserHandler fileChooserFacade;
	private WebViewLoadMonitor loadMonitor;
	private TopbarCombination topbarCombination;
	private WebView popupWebView;
	/**
	 * Starts at 0, meaning check the loaded URL once. readIntentUrl sets 1 to remove the previous
	 * page unconditionally, and finishPreviousPageIfNeeded sets -1 once handled so it acts only
	 * once.
	 */
	private int historyAction;//是否需要移除前一个页面
	/**
	 * Mirrors the last fillStatusBar passed to updateTopbarLayout, meaning the content starts
	 * under the status bar or at the top.
	 */
	private boolean topbarSticky;
	/** 按url记录需要拦截返回键的页面事件 */
	private ArrayMap<String, GoPageEvent> goPageEvents;
	/**
	 * Created during construction on the main thread, so the JavaScript bridge methods, which
	 * WebView calls off the UI thread, post through it to reach the UI.
	 */
	private Handler messageHandler = new MainHandler(this);

	/**
	 * Callers must pass a non-empty URL; otherwise onCreate finishes the activity at once.
	 */
	public static Intent getIntent(Context context, String url) {
		Intent intent = new Intent(context, BrowserActivity.class);
		intent.putExtra("param_url", url);
		return intent;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void findViews() {
		// Runs after setContentView. Every later step assumes these fields are set, so
		// applyTopbarCombination must come before initWebView and showLoadingView.
		centerProgressLayout = findViewById(R.id.mbrowser_center_progressbar_layout);
		topProgressLayout = findViewById(R.id.vg_topbar_progress);
		topProgressText = findViewById(R.id.tv_topbar_progress);
		contentLayout = findViewById(R.id.rl_browser_content);
		webViewLayout = findViewById(R.id.cordova_webview_layout);
		netErrorPage = findViewById(R.id.netErrorLayout);
		netErrorPage.setOnErrorPageListener(this);
		swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.bg_top_bar));
		swipeRefreshLayout.setEnabled(false);//default disabled

		topbarLayout = findViewById(R.id.topbarLayout);
		statusBarView = findViewById(R.id.statusBarV);
		titleContainer = findViewById(R.id.titleLayout);
		titleText = findViewById(R.id.topbarTitleTv);
		subtitleText = findViewById(R.id.tv_topbar_subtitle);
		backIcon = findViewById(R.id.iv_back);
		backIcon.setOnClickListener(this);
		backText = findViewById(R.id.tv_back);
		backText.setOnClickListener(this);
		rightIcon = findViewById(R.id.iv_topbar_right);
		rightIcon.setOnClickListener(this);
		rightButtonsLayout = findViewById(R.id.vg_topbar_right);
		rentCarLayout = findViewById(R.id.view_topabar_rent_car);
		transparentTopbarLayout = findViewById(R.id.topbarLayoutTransparent);
		transparentBackIcon = findViewById(R.id.iv_back_transparent);
		transparentBackIcon.setOnClickListener(this);
		transparentRightIcon = findViewById(R.id.iv_topbar_right_transparent);
		transparentRightIcon.setOnClickListener(this);

		applyTopbarCombination();
		initWebView();
		showLoadingView();

		updateRightIconLevel();

		// Holding the title area or the rent-car bar for 2000L copies the current page URL to the
		// clipboard.
		View.OnLongClickListener longClickListener = v -> onTopbarLongClick(v);
		ClickHelper.setLongClickListener(rentCarLayout, 2000L, longClickListener);
		ClickHelper.setLongClickListener(titleContainer, 2000L, longClickListener);
		AppConfig.applyToView(titleContainer);
	}

	/** 更新右侧图标的level */
	private void updateRightIconLevel() {
		// Normalises the right icon's drawable level to 0 or 2. Example: level 3 on a non-blue bar
		// becomes 1 and then, being odd, 0; level 1 on a blue bar becomes 3 and then 2.
		if (rightIcon != null && rightIcon.getParent() != null) {
			Drawable drawable = rightIcon.getDrawable();
			if (drawable == null) {
				return;
			}

			int level = drawable.getLevel();
			boolean blueIcon = topbarStyle != null && topbarStyle.parseColor();
			boolean largeIcon = level >= 2;
			if (largeIcon && !blueIcon) {
				level -= 2;
			} else if (!largeIcon && blueIcon) {
				level += 2;
			}
			int type = level % 2;
			if (type == 1) {
				level--;
			}
			drawable.setLevel(level);

			if (transparentRightIcon == null) {
				return;
			}

			Drawable transparentDrawable = transparentRightIcon.getDrawable();
			if (transparentDrawable == null) {
				return;
			}


			// The transparent bar's icon ignores the bar colour and takes level iconStyle × 2 from
			// the URL; for example, style 1 gives level 2.
			final int iconStyle = UrlRouter.getIconStyle(url);
			transparentDrawable.setLevel(iconStyle * 2);
		}
	}

	/** 给topbar右侧的按钮设置tint color */
	private void tintRightButtons(ColorStateList tintList) {
		// The right icon is re-read from the layout here because its view can be replaced. It gets
		// a drawable level instead of a tint; other image children are tinted and text children
		// recoloured.
		int count = rightButtonsLayout.getChildCount();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				View child = rightButtonsLayout.getChildAt(i);
				if (child instanceof ImageView) {
					if (child.getId() == R.id.iv_topbar_right) {
						rightIcon = (ImageView) child;
						transparentRightIcon = findViewById(R.id.iv_topbar_right_transparent);
						updateRightIconLevel();
					} else if (tintList != null) {
						ImageViewCompat.setImageTintMode(((ImageView) child), PorterDuff.Mode.SRC_IN);
						ImageViewCompat.setImageTintList(((ImageView) child), tintList);
					}

				} else if (tintList != null && child instanceof TextView) {
					((TextView) child).setTextColor(tintList);
				}
			}
		}
	}

	/** 刷新rentCarLayout 的颜色 */
	private void refreshRentCarColor() {
		boolean isBlue = topbarStyle != null && topbarStyle.parseColor();
		// The only writer of this tag: CarListPageTitlePlugin reads it (as "isSearchDone") to draw
		// the bar's text white, which is what a blue bar needs, and to keep that colour.
		rentCarLayout.setTag(rentCarLayout.getId(), isBlue);
		CarListPageTitlePlugin.updateColor(rentCarLayout);
	}

	/** 更新statusBarV背景色 */
	private void updateStatusBarBackground() {
		// Only applies when setupStatusBar has put a view in the status bar area; otherwise the
		// window's status bar colour is set in applyTopbarStyle.
		if (!statusBarVisible) {
			return;
		}

		Drawable background = topbarLayout.getBackground();
		if (background instanceof ColorDrawable) {
			int color = ((ColorDrawable) background).getColor();
			// Outside immersive mode a colour that fails StatusBarUtils.isLightColor at 60 is
			// blended with StatusBarUtils.blendColor at 70 before it is used.
			if (!immersive && !StatusBarUtils.isLightColor(color, 60)) {
				color = StatusBarUtils.blendColor(color, 70);
			}
			statusBarView.setBackgroundColor(color);

		} else {
			if (background != null && background.getConstantState() != null) {
				// A fresh drawable from the constant state gives the status bar view its own
				// instance instead of sharing the top bar's.
				Drawable newDrawable = background.getConstantState().newDrawable();
				if (newDrawable != null) {
					background = newDrawable;
				}
			}
			statusBarView.setBackground(background);
		}
	}

	private void refreshTopbarAlpha() {
		float alpha = topbarAlpha;
		applyTopbarAlpha(alpha);
	}

	private void applyTopbarAlpha(float alpha) {
		topbarLayout.setAlpha(alpha);
		transparentTopbarLayout.setAlpha(1 - alpha);
		// When webViewStart is 1 the content sits below the status bar view, so that view stays
		// opaque while the bar fades.
		statusBarView.setAlpha(topbarCombination.webViewStart == 1 ? 1 : alpha);
		statusBarView.setVisibility(statusBarVisible ? View.VISIBLE : View.GONE);
		// The float is compared exactly, so only the values 0 and 1 produced elsewhere hide one of
		// the bars.
		if (alpha == 0) {
			topbarLayout.setVisibility(View.GONE);
			transparentTopbarLayout.setVisibility(View.VISIBLE);
		} else if (alpha == 1) {
			topbarLayout.setVisibility(View.VISIBLE);
			transparentTopbarLayout.setVisibility(View.GONE);
		} else {
			topbarLayout.setVisibility(View.VISIBLE);
			transparentTopbarLayout.setVisibility(View.VISIBLE);
		}
	}

	/** 更新topbar样式 */
	private void applyTopbarStyle() {
		// When parseColor() returns true the bar gets white text and icons and a dark-content-off
		// status bar; otherwise dark text on a light bar.
		if (topbarStyle.parseColor()) {
			topbarStyle.pressedColor = Color.WHITE;
			topbarStyle.normalColor = Color.WHITE;
			topbarStyle.tintList = ContextCompat.getColorStateList(this, R.color.selector_color_icon_white);
			StatusBarUtils.setStatusBarLightMode(this, false);
			if (!statusBarVisible) {
				StatusBarUtils.setStatusBarColor(this, topbarStyle.parsedColor, 0);
			}
		} else {
			topbarStyle.normalColor = ContextCompat.getColor(this, R.color.textColor_33);
			topbarStyle.pressedColor = ContextCompat.getColor(this, R.color.textColor_84);
			topbarStyle.tintList = ContextCompat.getColorStateList(this, R.color.selector_color_icon_black);
			boolean lightMode = StatusBarUtils.setStatusBarLightMode(this, true);
			if (!statusBarVisible) {
				// If light status bar mode could not be turned on, white is blended at 70 so the
				// status bar icons stay readable.
				if (lightMode) {
					StatusBarUtils.setStatusBarColor(this, Color.WHITE, 0);
				} else {
					//改变状态栏背景
					StatusBarUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.white), 70);
				}
			}
		}

		topbarLayout.setBackgroundColor(topbarStyle.parsedColor);
		updateStatusBarBackground();

		ImageViewCompat.setImageTintMode(backIcon, PorterDuff.Mode.SRC_IN);
		ImageViewCompat.setImageTintList(backIcon, topbarStyle.tintList);
		backText.setTextColor(topbarStyle.tintList);

		titleText.setTextColor(topbarStyle.normalColor);
		subtitleText.setTextColor(topbarStyle.pressedColor);

		// The top progress text is only shown in loading styles ≤ 0, so other styles skip it.
		if (AppConfig.getLoadingStyle() <= 0) {
			topProgressText.setTextColor(topbarStyle.normalColor);
		}

		tintRightButtons(topbarStyle.tintList);

		refreshRentCarColor();
	}

	private void updateTopbarVisibility(int progress) {
		// Case 1 hides the bar fully when progress is 4. For any other progress it falls through
		// to case 2, which sets alpha 0, or the scroll-based alpha when progress is 4. The default
		// case keeps the bar opaque.
		switch (topbarCombination.visibility) {
			case 1:
				if (progress == 4) {
					topbarAlpha = 0;
					applyTopbarAlpha(topbarAlpha);
					transparentTopbarLayout.setVisibility(View.GONE);
					break;
				}

			case 2:
				//根据scrollY调整topbar透明度
				float alpha = 0;
				if (progress == 4 && scrollTopbarConfig != null && webView != null) {
					alpha = computeScrollAlpha(webView.getScrollY(), scrollTopbarConfig);
				}
				topbarAlpha = alpha;
				refreshTopbarAlpha();
				break;

			default:
				topbarAlpha = 1;
				refreshTopbarAlpha();
				break;
		}
	}

	private void initViewModel() {
		viewModel = ViewModelProviders.of(this).get(BrowserModel.class);
		// The title channel carries either a colour string or the right-button sentinel handled in
		// onTopbarStyleEvent.
		viewModel.getTitleData().observe(this, (color) -> this.onTopbarStyleEvent(color));
		viewModel.getTopbarData().observe(this, config -> this.onTopbarConfigChanged(config));
	}

	/**
	 * Maps scroll in pixels to alpha between the config offsets (given in dp), capped at maxAlpha.
	 * Example: offsets 0 and 100 dp at density 2 give 0 and 200 px; scrollY 50 gives 0.25, and
	 * scrollY 300 is clamped to 200, giving 1 (or maxAlpha if lower).
	 */
	private float computeScrollAlpha(float scrollY, SearchBarState config) {
		float alpha = 1;
		if (config == null) {
			alpha = 1;
		} else {
			float start = DensityUtils.dp2px(config.getStartOffset());
			float end = DensityUtils.dp2px(config.getEndOffset());
			float diff = end - start;
			if (scrollY <= start) {
				alpha = 0;
			} else {
				if (scrollY > end) {
					scrollY = end;
				}
				alpha = (scrollY - start) / diff;
				if (alpha > config.getMaxAlpha()) {
					alpha = config.getMaxAlpha();
				}
			}
		}
		return alpha;
	}

	/**
	 * Returns true only when a popup existed and was removed, which lets onBackPressed consume the
	 * press.
	 */
	private boolean destroyPopupWebView() {
		if (popupWebView != null) {
			try {
				popupWebView.destroy();
				ViewParent parent = popupWebView.getParent();
				if (parent instanceof ViewGroup) {
					((ViewGroup) parent).removeView(popupWebView);
				}
				popupWebView = null;
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private void applyTopbarCombination() {
		// The bar layout, back button, text style, colour and transparent back icon are all chosen
		// from the intent URL before the page loads.
		final TopbarCombination combination = AppUrlUtils.topbarCombination(this.url);
		updateTopbarCombination(combination, 0);
		if (AppUrlUtils.shouldHideBackBtn(this.url)) {
			backIcon.setVisibility(View.INVISIBLE);
			findViewById(R.id.tv_back_word).setVisibility(View.INVISIBLE);
		}

		// Right-side buttons stay hidden until the user agreement is accepted.
		if (!AgreementUtil.isAgreed()) {
			rightButtonsLayout.setVisibility(View.INVISIBLE);
		}

		int topBarTextStyle = UrlRouter.getTopBarStyle(this.url);
		if (topBarTextStyle > 0) {
			CarListPageTitlePlugin.updateText(rentCarLayout, topBarTextStyle, null);
		}

		if (UrlRouter.isBlueTopBarStyle(this.url)) {
			topbarStyle = new ThemeColor();
			topbarStyle.colorText = ThemeColor.colorString();
			applyTopbarStyle();
		} else {
			refreshRentCarColor();
		}

		final int iconStyle = UrlRouter.getIconStyle(this.url);
		switch (iconStyle) {
			case 1:
				//白色
				transparentBackIcon.setImageResource(R.drawable.selector_icon_back_white);
				break;

			case 2:
				transparentBackIcon.setImageResource(R.drawable.selector_icon_back);
				break;
		}
	}

	@Override
	protected void addJavascriptBridge(WebView webView, Object jsBridge) {
		super.addJavascriptBridge(webView, jsBridge);
		JavascriptInterfaceWrapper.installInterface(webView, this);
	}

	/**
	 * True once the helper has finished its first load; reloads on resume or on reload events are
	 * skipped before then.
	 */
	@Override
	protected boolean isCustomTitleEnabled() {
		return webViewHelper != null && webViewHelper.isLoadFinished();
	}

	@JavascriptInterface
	@Override
	public void LogOff() {
		Account.logout(this, true);
	}

	@JavascriptInterface
	@Override
	public void showMessageDialog(String title, String msg) {
		// Built on the UI thread because the bridge call arrives on a WebView thread; the message
		// is rendered as HTML.
		runOnUiThread(() -> {
			TextAlertDialog dialog = new TextAlertDialog(this);
			dialog.setTitle(title);
			dialog.setMessage(Html.fromHtml(msg));
			dialog.setPositiveButton(AppContextHolder.getContext().getString(R.string.btn_known), (v) -> {
				dismissDialog(dialog, v);
			});
			dialog.show();
		});
	}

	private static void dismissDialog(TextAlertDialog dialog, View v) {
		dialog.dismiss();
	}

	@JavascriptInterface
	@Override
	public void setMBrowserTitle(String title) {
		// Hands the title to MainHandler, which calls onReceivedTitle on the main thread.
		Message msg = new Message();
		msg.what = SETMBROWSERTITLE;
		msg.obj = title;
		messageHandler.sendMessage(msg);
	}

	@JavascriptInterface
	@Override
	public void saveOrderPicture() {
		messageHandler.sendEmptyMessage(SAVEORDERPIC);
	}

	/**
	 * Returns false when there are no extras or the URL is empty, and onCreate then finishes
	 * before any view is set up. The URL also decides whether to reload on resume and whether to
	 * remove the previous page.
	 */
	protected boolean readIntentUrl() {
		boolean validated = false;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			url = extras.getString("param_url");
			if (TextUtils.isEmpty(url)) {
				return false;
			}

			refreshOnResume = AppUrlUtils.shouldRefreshOnResume(url);
			boolean remove = AppUrlUtils.shouldRemovePreviousPage(url);
			if (remove) {
				historyAction = 1;
			}
			validated = true;
		}
		return validated;
	}

	private void reloadWebView() {
		if (webViewHelper != null) {
			webViewHelper.load(true);
		}
	}

	/**
	 * Builds the Cordova engine on the layout's WebView and wires custom clients into both the
	 * WebView and WebViewHelper. No load is started here; reloadWebView in onAttachedToWindow
	 * starts it.
	 */
	private void initWebView() {
		webView = findViewById(R.id.cordova_webview);
		configureWebSettings(webView);
		webView.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_page));
		webView.setDrawingCacheEnabled(true);
		webView.setVerticalScrollBarEnabled(true);
		webView.setScrollbarFadingEnabled(false);
		webView.setVerticalFadingEdgeEnabled(false);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		addJavascriptBridge(webView, this);
		SystemWebViewEngine webViewEngine = new SystemWebViewEngine(webView, preferences);

		BrowserWebViewClient webViewClient = new BrowserWebViewClient(this, webViewEngine);
		webViewClient.setListener(this);
		BrowserChromeClient webChromeClient = new BrowserChromeClient(this, webViewEngine) {
			int lastProgress;

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				// Pattern for the site's own hosts, allowing one to three leading labels; links
				// matching it leave the popup and open as a new page.
				final String authority = "([-_a-zA-Z0-9]+\\.){1,3}carhire\\.example";
				// The popup fills the requesting WebView's grandparent and cannot open further
				// windows itself.
				popupWebView = new WebView(view.getContext());
				popupWebView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				((ViewGroup) ((ViewGroup) view.getParent()).getParent()).addView(popupWebView);
				configureWebSettings(popupWebView);
				popupWebView.getSettings().setSupportMultipleWindows(false);//不支持多窗口
				popupWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String iurl) {
						try {
							Uri uri = Uri.parse(iurl);
							//判断是否是站内页面
							if (uri.getHost().toLowerCase().matches(authority)) {
								BrowserActivity.this.onNewPage(iurl);
								destroyPopupWebView();
								return true;
							} else {
								// Off-site links stay in the popup but first get the user agent
								// chosen for that host.
								updateUserAgent(view.getSettings(), uri);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						return false;
					}
				});
				popupWebView.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onCloseWindow(WebView window) {
						super.onCloseWindow(window);
						destroyPopupWebView();
					}
				});
				//添加数据统计代理
				AnalyticsTracker.getInstance().attachWebView(popupWebView);

				// Inform the system to open the requested URL
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(popupWebView);
				resultMsg.sendToTarget();
				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);

				// At 100 the bar visibility is recomputed; 4 is passed only when the helper
				// reports no error, and -1 otherwise.
				if (newProgress == 100) {
					int progress = -1;
					if (webViewHelper != null && !webViewHelper.isError()) {
						progress = 4;
					}
					updateTopbarVisibility(progress);
				}

				if (horizontalProgressBar != null && AppConfig.getLoadingStyle() >= 0) {
					// Skips stale updates where the bar already shows at least this value and the
					// WebView's progress has not dropped since the last update. For example, with
					// the bar at 80, a late 70 is ignored, but a new load whose progress falls
					// below lastProgress resets the bar.
					if (horizontalProgressBar.getProgress() >= newProgress
							&& view.getProgress() >= lastProgress) {
						return;
					}
					lastProgress = view.getProgress();
					horizontalProgressBar.setProgress(newProgress);
					// At 100 the bar fades out over 500 ms and is then hidden; any lower value
					// shows it again at full opacity.
					if (newProgress == 100) {
						ObjectAnimator animator = ObjectAnimator.ofFloat(horizontalProgressBar,
								"alpha", 1f, 0f).setDuration(500);
						animator.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								BrowserActivity.this.horizontalProgressBar.setVisibility(View.GONE);
							}
						});
						animator.start();
					} else {
						BrowserActivity.this.horizontalProgressBar.setAlpha(1);
						BrowserActivity.this.horizontalProgressBar.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				// Titles containing "http" are usually the URL, so an empty title is passed on
				// instead.
				if (title != null && title.contains("http")) {
					title = "";
				}
				BrowserActivity.this.onReceivedTitle(title);
				BrowserActivity.this.hideLoadingView(view);

				String url = view.getUrl();
				// Reports the activity's pageTitle, which onReceivedTitle sets later on the UI
				// thread, so it may still hold the previous title.
				MainApplication.getInstance().onPageTitleReceived(url, pageTitle);
			}

			// Android 5.0+
			@RequiresApi(api = 21)
			@Override
			public boolean onShowFileChooser(WebView view,
			                                 final ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				// Only the first accept type is passed to the chooser; with none, false is
				// returned and the callback is not used here.
				if (fileChooserParams == null || fileChooserParams.getAcceptTypes() == null
						|| fileChooserParams.getAcceptTypes().length == 0) {
					return false;
				}
				String acceptType = fileChooserParams.getAcceptTypes()[0];
				getFileChooserFacade().chooseFiles(acceptType, fileChooserParams.isCaptureEnabled(), true, filePathCallback);
				return true;
			}

			@Override
			public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType,
			                            String capture) {
				// Legacy path: any non-empty capture value turns on capture.
				getFileChooserFacade().chooseFile(acceptType, !TextUtils.isEmpty(capture), true, uploadFile);
			}
		};

		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);

		// appView must be initialised before the helper receives it, since plugins such as
		// VisibilityChangedPlugin are looked up through it.
		appView = new CordovaWebViewImpl(webViewEngine);
		appView.init(cordovaInterface, pluginEntries, preferences);

		webViewHelper = new WebViewHelper(this, webView);
		webViewHelper.setRootLayout(webViewLayout);
		webViewHelper.setLoadingLayout(centerProgressLayout);
		webViewHelper.setSwipeRefreshLayout(swipeRefreshLayout);
		webViewHelper.setCordovaWebView(appView);
		webViewHelper.setWebViewClient(webViewClient);
		webViewHelper.setWebChromeClient(webChromeClient);
		webViewHelper.setUrl(url).setIndex(0).setWaitTime(2000);

		loadMonitor = new WebViewLoadMonitor();
	}

	public FileChooserHandler getFileChooserFacade() {
		// Created on first use and kept, so onActivityResult can route results back to the same
		// instance.
		if (fileChooserFacade == null) {
			fileChooserFacade = FileChooserHandler.create(this, webView);
		}
		return fileChooserFacade;
	}

	// config web settings
	private void configureWebSettings(WebView webView) {
		// Also applied to popup windows, so both share storage, zoom, window, cookie and download
		// behaviour.
		WebSettings settings = webView.getSettings();
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setTextZoom(100);
		settings.setLoadWithOverviewMode(true);
		settings.setSupportMultipleWindows(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// file://页面不允许跨域读取其他本地文件或其他来源
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);

		try {
			// Uses the activity URL even for popups; a null URL makes Uri.parse throw, which is
			// caught and the default agent kept.
			updateUserAgent(settings, Uri.parse(url));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The cache mode is chosen once, when settings are configured, and is not updated on later
		// network changes.
		if (NetworkUtil.isNetworkAvailable()) {
			//若网络已经连接，则优先从网络中请求
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			//优先从本地读取
			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		// 支持加载http图片
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		CookieUtils.setAcceptThirdPartyCookies(webView, true);

		WebView.enableSlowWholeDocumentDraw();

		//开启JS脚本
		settings.setJavaScriptEnabled(true);
		// 支持文件下载
		BrowserDownloadListener downloadListener = new BrowserDownloadListener(this);
		webView.setDownloadListener(downloadListener);
	}

	private void updateUserAgent(WebSettings settings, Uri url) {
		String host = url.getHost();
		if (TextUtils.isEmpty(host)) {
			return;
		}

		host = host.toLowerCase();
		// Hosts under this one suffix get the platform default user agent; every other host gets
		// the app's own.
		final boolean citic = host.endsWith(".citicbank.com");
		//使用标准UA
		String userAgent = citic ? WebSettings.getDefaultUserAgent(AppContextHolder.getContext())
				: MainApplication.getInstance().getUserAgent(null);
		settings.setUserAgentString(userAgent);
	}

	private void onTopbarStyleEvent(String colorString) {
		// A colour string equal to the right-button layout id means only re-tint the right buttons
		// with the current tint, leaving the bar colour unchanged.
		if (String.valueOf(R.id.vg_topbar_right).equalsIgnoreCase(colorString)) {
			if (String.valueOf(R.id.vg_topbar_right).equalsIgnoreCase(colorString)) {
				tintRightButtons(topbarStyle == null ? null : topbarStyle.tintList);
			}
			return;
		}

		if (topbarStyle == null) {
			topbarStyle = new ThemeColor();
		}
		topbarStyle.colorText = colorString;
		applyTopbarStyle();
	}

	private void onTopbarConfigChanged(SearchBarState config) {
		// Ignores configs whose Cordova view is missing or has no view.
		if (config == null || config.getCordovaWebView() == null) {
			return;
		}
		View view = config.getCordovaWebView().getView();
		if (view == null) {
			return;
		}

		onReceivedTitle(config.getTitle());
		ViewGroup.MarginLayoutParams lp;
		if (!topbarSticky) {
			updateTopbarLayout(true);
		}

		lp = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
		// For a WebView other than the main one, content is pushed below status bar plus top bar,
		// unless a scroll config is already active. For the main WebView the content goes under
		// the bar and the bar alpha follows scroll, capped at 1.
		if (view != webView) {
			if (scrollTopbarConfig == null) {
				lp.topMargin = StatusBarUtils.getStatusBarHeight(AppContextHolder.getContext()) + getResources().getDimensionPixelSize(R.dimen.app_topbar_height);
			}
		} else {
			lp.topMargin = 0;
			config.setMaxAlpha(1);
			scrollTopbarConfig = config;
			topbarAlpha = computeScrollAlpha(view.getScrollY(), config);
			webView.setOnScrollChangeListener(this);
			refreshTopbarAlpha();
		}
	}

	private boolean onTopbarLongClick(View v) {
		// getUrl may be null before a page loads; ClipboardUtils.copy then receives null.
		String linkUrl = webView.getUrl();
		ClipboardUtils.copy(linkUrl, "链接已拷贝");
		return true;
	}


	private void onNetworkStateChanged(String url, String event) {
		// Only acts after the first load finishes. The network change script is loaded as a URL
		// before the event is dispatched to the page.
		if (webViewHelper != null && webViewHelper.isLoadFinished()) {
			WebView xwebView = webViewHelper.getWebView();
			xwebView.setNetworkAvailable(NetworkUtil.isNetworkAvailable());
			xwebView.loadUrl(url);
			H5EventUtils.dispatchEvent(xwebView, event, null);//发送网络监听通知
		}
	}

	@Override
	protected void onPageResume(boolean webReloaded) {
		super.onPageResume(webReloaded);
		// Skipped when the base class already reloaded the page, so the page is not reloaded
		// twice.
		if (!webReloaded) {
			onVisibilityChanged(true);
			if (refreshOnResume && isCustomTitleEnabled()) {
				reloadWebView();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		onVisibilityChanged(false);
	}

	public void onVisibilityChanged(boolean afterResume) {
		// Does nothing if the page has no VisibilityChangedPlugin; the event carries the
		// application's appState.
		VisibilityChangedPlugin plugin = BasePlugin.getInstance(appView, VisibilityChangedPlugin.class);
		if (plugin != null) {
			VisibilityEvent event = new VisibilityEvent(MainApplication.getInstance().appState, null);
			plugin.onVisibilityChanged(event);
		}
	}

	@JavascriptInterface
	@Override
	public void onMonitorLoadError(String error) {
	}

	@JavascriptInterface
	@Override
	public void onMonitorResourceTiming(String perf) {
	}

	private void savePictureToAlbum() {
		// Captures the main Cordova WebView as an image and toasts the result.
		if (ImageUtils.saveWebViewAsImage((WebView) appView.getView(), "示例出行提车单")) {
			ToastUtil.show("提车单已保存到系统图库");
		} else {
			ToastUtil.show("保存提车单失败, 请重试");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Get the URL
		if (intent != null && !intent.getBooleanExtra("isFromeGoBackPagePlugin", false)) {
			onNewPage(intent.getStringExtra("param_url"));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
			case R.id.tv_back:
			case R.id.iv_back_transparent:
				cn.dreamtobe.kpswitch.util.KeyboardUtil.hideKeyboard(v);
				onBackPressed();
				break;

			case R.id.iv_topbar_right:
			case R.id.iv_topbar_right_transparent:
				// Menu items come from the tag set by onRightTopBarEvent; without it they come
				// from TopbarPlugin.
				Object data = webView.getTag(R.id.iv_topbar_right);
				String items = data != null ? data.toString() : TopbarPlugin.getItemsJsonStr(cordovaInterface);
				if (topbarMenu == null) {
					topbarMenu = new TopbarMenu(this);
				}
				// The menu is created once and reused, updated with the current URL and items
				// before each show.
				TopbarMenu topbarMenu = this.topbarMenu;
				topbarMenu.setUrl(url).setItems(items).show(v);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 读取intent的url，若url为空，则退出页面
		if (!readIntentUrl()) {
			finish();
			return;
		}
		setContentView(R.layout.activity_browser);
		// Must be read before findViews, because updateStatusBarBackground reads it through
		// applyTopbarCombination.
		immersive = AppConfig.isImmersive(this);
		findViews();
		initViewModel();
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		// Downloads are handed to whichever app handles ACTION_VIEW for that URL.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		BrowserActivity.this.startActivity(intent);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// The error page is hidden and the load timed only when the helper reports no error.
		if (webViewHelper != null && !webViewHelper.isError()) {
			view.setVisibility(View.VISIBLE);
			handleLoadError(view, View.GONE);
			loadMonitor.onPageInteractive(view, url);
		}

		onReceivedTitle(pageTitle);
		// Any WebView other than the main Cordova view is paused once it finishes.
		if (view != appView.getView()) {
			view.onPause();
		}

		// Starts the next queued load whether or not this page failed.
		WebViewLoaderQueue.getInstance().popAndLoadUrl();
	}

	@Override
	public void onPageStarted(WebView view, String url, String title) {
		// An empty title means the page is just starting, so the loading view is shown until a
		// title arrives.
		if (TextUtils.isEmpty(title)) {
			showLoadingView();
		} else {
			onReceivedTitle(title);
		}

		handleLoadError(view, View.GONE);
		loadMonitor.onPageStarted(view, url);
	}

	@Override
	public void onReceivedError(int errorCode, String description, String failingUrl) {
		// This overload lacks a WebView, so only code -8 is forwarded, using the main WebView.
		if (errorCode == -8) {
			onReceivedError(webView, errorCode, description, failingUrl);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// For code -8 the error page is shown only if no ready state has been received yet or it
		// still reports loading; a page already interactive keeps its content. Other codes always
		// show the error page.
		if (errorCode == -8) {
			if (webViewHelper != null) {
				WebStatus webStatus = webViewHelper.webStatus;
				if (webStatus == null || webStatus.isLoading()) {
					view.stopLoading();
					handleLoadError(view, View.VISIBLE);
				}
			} else {
				view.stopLoading();
				handleLoadError(view, View.VISIBLE);
			}
		} else {
			handleLoadError(view, View.VISIBLE);
		}

		loadMonitor.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onReceivedHttpError(final WebView view, final WebResourceRequest request,
	                                final WebResourceResponse errorResponse) {
		loadMonitor.onReceivedHttpError(view, request, errorResponse);
	}

	@Override
	public void onNewPage(String url) {
		UrlRouter.openUrlFlagged(this, url, true);
		hideLoadingView(webView);
	}

	public void showLoadingView() {
		// While the rent-car bar is visible the title area and progress views are left alone.
		if (rentCarLayout.getVisibility() == View.VISIBLE) {
			return;
		}

		if (AppConfig.getLoadingStyle() <= 0) {
			centerProgressLayout.setVisibility(View.VISIBLE);
			topProgressLayout.setVisibility(View.VISIBLE);
		}
		titleContainer.setVisibility(View.GONE);
	}

	@Override
	public View getLoadingView() {
		// Loading styles above 0 use no centre loading view.
		if (AppConfig.getLoadingStyle() > 0) {
			return null;
		} else {
			return centerProgressLayout;
		}
	}

	@Override
	public void onReload(View view) {
		if (webViewHelper != null) {
			showLoadingView();
			webViewHelper.load(true);
		}
	}

	@Override
	public void setLoadFinished(WebView webView, boolean loadFinished) {
		if (webView == null) return;
		if (webViewHelper != null) {
			webViewHelper.setLoadFinished(loadFinished);
		}
	}

	@Override
	public XSwipeRefreshLayout getRefreshLayout(WebView view) {
		if (webViewHelper != null) {
			return webViewHelper.getRefreshLayout();
		}

		return null;
	}

	@Override
	public void hideLoadingView(WebView view) {
		if (webViewHelper != null) {
			// Also marks the load finished, which enables reloads and bridge-driven script
			// injection.
			webViewHelper.setLoadFinished(true);
			View loadingLayout = webViewHelper.getLoadingLayout();
			if (loadingLayout != null) {
				loadingLayout.setVisibility(View.GONE);
			}
			LOG.d("HomeLoadingLayout", "hideProgressDialog");
			SwipeRefreshLayout swipeRefresh = webViewHelper.getRefreshLayout();
			if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
				swipeRefresh.setRefreshing(false);
			}

			topProgressLayout.setVisibility(View.GONE);
		}
	}

	/** visibility为VISIBLE时显示错误页面，否则隐藏 */
	private void handleLoadError(WebView view, int visibility) {
		boolean error;
		if (visibility == View.VISIBLE) {
			error = true;
			// Only the main WebView toggles the error page, but the helper's error flag is always
			// updated.
			if (view == webView) {
				if (horizontalProgressBar != null) {
					horizontalProgressBar.setVisibility(View.GONE);
				}
				netErrorPage.setVisibility(View.VISIBLE);
			}

			// A failed load still releases the queue so that later queued pages load.
			WebViewLoaderQueue.getInstance().popAndLoadUrl();
		} else {
			if (view == webView) {
				netErrorPage.setVisibility(View.GONE);
			}
			error = false;
		}

		if (webViewHelper != null) {
			webViewHelper.setError(error);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (fileChooserFacade != null) {
			fileChooserFacade.onActivityResult(requestCode, resultCode, data);
		}

		// Forwarded to the view model's chat model too, when it has one.
		if (viewModel.chatModel != null) {
			viewModel.chatModel.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void updateTopbarLayout(boolean fillStatusBar) {
		ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
		// Each constraint is changed only when it differs, and the relayout is posted 100 ms later
		// so repeated calls don't relayout each time.
		if (fillStatusBar) {
			if (topbarCombination.webViewStart == 1) {
				if (lp.topToBottom != R.id.statusBarV) {
					lp.topToBottom = R.id.statusBarV;
					lp.topToTop = -1;
					contentLayout.postDelayed(() -> relayoutBelowStatusBar(), 100);
				}
			} else {
				if (lp.topToTop != ConstraintSet.PARENT_ID) {
					lp.topToBottom = -1;
					lp.topToTop = ConstraintSet.PARENT_ID;
					contentLayout.postDelayed(() -> relayoutAtTop(), 100);
				}
			}
		} else {
			// Content placed below the bar means scroll no longer drives the bar's alpha.
			scrollTopbarConfig = null;
			if (lp.topToBottom != R.id.topbarLayout) {
				lp.topToBottom = R.id.topbarLayout;
				lp.topToTop = -1;
				contentLayout.postDelayed(() -> relayoutBelowTopbar(), 100);
			}
		}

		topbarSticky = fillStatusBar;
	}

	/** 重新布局活动区域 */
	private void relayoutBelowStatusBar() {
		contentLayout.requestLayout();
	}

	private void relayoutAtTop() {
		contentLayout.requestLayout();
	}

	private void relayoutBelowTopbar() {
		contentLayout.requestLayout();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The helper's first load starts here, after the window exists.
		reloadWebView();
	}

	@Override
	public void onDestroy() {
		Dialog dialog = this.dialog;
		if (dialog != null) {
			dialog.dismiss();
			this.dialog = null;
		}
		// The WebView is destroyed after the base onDestroy and is also dropped from the shared
		// loader queue so it receives no more queued loads.
		super.onDestroy();
		if (webViewHelper != null) {
			WebView webView = webViewHelper.getWebView();
			destroyWebView(webViewHelper.getCordovaWebView(), webView);
			WebViewLoaderQueue.getInstance().remove(webViewHelper);
		}
	}

	@Override
	public void finish() {
		// Result code 1011 is set on every finish, including the early finish from onCreate.
		setResult(1011);
		super.finish();
		ActivityUtil.applyExitTransition(this);
	}

	@Override
	public void onBackPressed() {
		// Back is consumed in order by an open alert, a popup window, a handler the page
		// registered for the current URL, the ignore-history rule, and finally WebView history.
		if (AlertWebHelper.closeAlert(this)) {
			return;
		}

		if (webView == null) {
			super.onBackPressed();
		} else {
			if (destroyPopupWebView()) {
				//销毁新增的popup WebView
				return;
			}

			if (goPageEvents != null && !goPageEvents.isEmpty()) {
				GoPageEvent goPageEvent = goPageEvents.get(webView.getUrl());
				if (goPageEvent != null && goPageEvent.getPlugin().onBackPressed()) {
					return;
				}
			}
			if (AppUrlUtils.backToPreviousPageIgnoreHistory(this.url)) {
				super.onBackPressed();
				return;
			}

			// Walks back through history past non-network and payment relay entries. Example: with
			// history A, relay, B and B current, index -1 is the relay and is skipped, so
			// goBackOrForward(-2) returns to A.
			WebBackForwardList webBackForwardList = webView.copyBackForwardList();
			int index = -1;
			while (webView.canGoBackOrForward(index)) {
				WebHistoryItem itemAtIndex = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() + index);
				String url = itemAtIndex.getUrl();
				// 跳过非网络地址和微信H5支付中转页面
				if (URLUtil.isNetworkUrl(url) && !WXH5PayHandler.isWXH5Pay(url)) {
					webView.goBackOrForward(index);
					return;
				}
				index--;
			}

			super.onBackPressed();
		}
	}

	private boolean finishPreviousPageIfNeeded() {
		// Runs at most once per activity: every path that gets past this check sets historyAction
		// to -1.
		if (historyAction == -1) {
			return false;
		}

		switch (historyAction) {
			case 0://检查是否应该移除前一个页面
				if (AppUrlUtils.shouldRemovePreviousPage(this.webView.getUrl())) {
					historyAction = -1;
					//移除前一页
					break;
				}
				historyAction = -1;
				return false;

			case 1:
				historyAction = -1;
				break;
		}

		// Only an activity that is not the home screen is finished, so the home screen is never
		// closed here.
		Activity pre = MainApplication.getInstance().getActivityAt(-1);
		//检查是否需要finish前面的页面
		if (pre != null && !HomeIntents.isHomeContext(pre)) {
			pre.finish();
			return true;
		}

		return false;
	}

	public void updateTopbarCombination(TopbarCombination combination, int progress) {
		topbarCombination = combination;
		// Start 0 also sets up the status bar view, then falls through to fill under it; start 1
		// fills without that setup; other values place content below the bar.
		switch (combination.webViewStart) {
			case 0:
				setupStatusBar();
			case 1:
				updateTopbarLayout(true);
				break;

			default:
				updateTopbarLayout(false);
				break;
		}

		horizontalProgressBar = findViewById(R.id.pb_loading_horizontal);
		ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) horizontalProgressBar.getLayoutParams();
		// The margin used when the progress bar is gone is the status bar view's height minus the
		// bar's own height.
		lp.goneBottomMargin = statusBarView.getLayoutParams().height - lp.height;

		updateTopbarVisibility(progress);
	}

	private void setupStatusBar() {
		// Makes the window status bar transparent and sizes the view to the status bar height, so
		// the page colour shows through it.
		StatusBarUtils.setTransparentStatusBar(this, null);
		statusBarVisible = true;
		ViewGroup.LayoutParams lp = statusBarView.getLayoutParams();
		lp.height = StatusBarUtils.getStatusBarHeight(AppContextHolder.getContext());
		statusBarView.setVisibility(View.VISIBLE);
		statusBarView.setTag(R.id.statusBarV, statusBarVisible);
		updateStatusBarBackground();
	}

	public void shouldInterceptBackButton(GoPageEvent goPageEvent) {
		if (goPageEvent == null) {
			return;
		}
		// Only "listen_backbutton" actions are stored, keyed by page URL; a later event for the
		// same URL replaces the earlier one.
		if (TextUtils.equals(goPageEvent.getAction(), "listen_backbutton")) {
			if (goPageEvents == null) {
				goPageEvents = new ArrayMap<>();
			}
			goPageEvents.put(goPageEvent.getUrl(), goPageEvent);
		}
	}

	public void onReceivedTitle(String title) {
		// Posted to the UI thread because WebView and bridge callers may run elsewhere.
		runOnUiThread(() -> updateTitle(title));
	}

	private void updateTitle(String title) {
		topProgressLayout.setVisibility(View.GONE);
		if (rentCarLayout.getVisibility() != View.VISIBLE) {
			titleContainer.setVisibility(View.VISIBLE);
		}
		// While the error page shows, the title and subtitle are cleared.
		if (netErrorPage.getVisibility() == View.VISIBLE) {
			pageTitle = "";
			titleText.setText(pageTitle);
			subtitleText.setText(pageTitle);
			subtitleText.setVisibility(View.GONE);
			return;
		}

		// A true tag means the title text was set elsewhere; that text is kept as pageTitle and
		// the subtitle shows only if it has text.
		Boolean blue = (Boolean) titleText.getTag(titleText.getId());
		if (blue != null && blue) {
			pageTitle = titleText.getText().toString();
			subtitleText.setVisibility(TextUtils.isEmpty(subtitleText.getText()) ? View.GONE : View.VISIBLE);

		} else {
			pageTitle = title;
			subtitleText.setVisibility(View.GONE);
			subtitleText.setText("");
		}

		// An empty title leaves the text already on screen.
		if (!TextUtils.isEmpty(pageTitle)) {
			titleText.setText(pageTitle);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPageEvent(PageCommunication pageCommunication) {
		if (TextUtils.equals(pageCommunication.getAction(), "base_pageCommunication")) {
			// Script is only injected once the first load has finished.
			if (webViewHelper != null && webViewHelper.isLoadFinished()) {
				WebView webView = webViewHelper.getWebView();
				JSUtils.loadJavascript(webView, pageCommunication.getJsContent());
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBrowserReloadEvent(BrowserReloadEvent event) {
		// Events target one activity by its hashCode; all others ignore them.
		if (event.hash != hashCode()) {
			return;
		}

		if (event.shouldReloadPage()) {
			if (isCustomTitleEnabled()) {
				reloadWebView();
			}
		} else if (event.shouldLoadJs()) {
			JSUtils.loadJavascript(webView, event.js);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onReadyStateChanged(WebStatus state) {
		// Accepts only states for this activity; the stored state is what onReceivedError checks
		// for code -8.
		if (state.getCordovaWebView() != null && this == state.getActivity()) {
			webViewHelper.webStatus = state;
			if (state.isLoading()) {
				//loading中略过
				return;
			}
			WebView target = (WebView) state.getCordovaWebView().getView();

			hideLoadingView(target);

			// With a sticky bar, a synthetic progress of 100 reapplies the bar visibility and
			// progress bar for the main view.
			if (topbarSticky && target == webView) {
				webViewHelper.getWebChromeClient().onProgressChanged(webViewHelper.getWebView(), 100);
			}

			finishPreviousPageIfNeeded();
			loadMonitor.onPageInteractive(target, target.getUrl());
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRightTopBarEvent(RightBarListEvent rightBarListEvent) {
		if (rightBarListEvent == null) return;
		CordovaWebView cordovaWebView = rightBarListEvent.getCordovaWebView();
		// Only items for this page's own Cordova view are kept, stored as a tag that onClick
		// reads.
		if (cordovaWebView == appView) {
			webView.setTag(R.id.iv_topbar_right, rightBarListEvent.getItems());
		}
	}

	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onNetworkChanged(NetworkEvent networkEvent) {
		// Built on the background thread and handed to the UI thread, where WebView calls must
		// run.
		final String url = H5EventUtils.getNetworkChangeJs();
		final String event = H5EventUtils.getNetworkChangeEvent();
		runOnUiThread(() -> onNetworkStateChanged(url, event));
	}

	@Override
	public void onScrollChange(XSystemWebView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		// Scroll only changes the bar while onTopbarConfigChanged has set a scroll config.
		if (scrollTopbarConfig == null) {
			return;
		}
		topbarAlpha = computeScrollAlpha(scrollY, scrollTopbarConfig);
		refreshTopbarAlpha();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSendLocation(LocationPoiInfo.DataEntity locationPoiInfo) {
		// Applies only when the event's flag equals this page's URL; the JSON is placed inside
		// single quotes in the script.
		if (locationPoiInfo != null && TextUtils.equals(locationPoiInfo.getFlag(), url)) {
			try {
				if (TextUtils.isEmpty(locationPoiInfo.getSource())) {
					locationPoiInfo.setSource(null);
				}
				Gson gson = new Gson();
				String jsonStr = gson.toJson(locationPoiInfo);
				JSUtils.loadJavascript(webView, "window.GroupChat",
						"window.GroupChat.sendMessage('location','" + jsonStr + "')");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUserLocationChanged(IPInfo ipInfo) {
		String jsContent = H5EventUtils.getUserLocationJs(ipInfo);
		if (!TextUtils.isEmpty(jsContent)) {
			// Injected only after the first load finishes; the script is loaded as a URL and then
			// the event is dispatched.
			if (webViewHelper != null && webViewHelper.isLoadFinished()) {
				WebView webView = webViewHelper.getWebView();
				webView.loadUrl(jsContent);
				H5EventUtils.dispatchEvent(webView, "app:userLocationChange", null);
			}
		}
	}

	static class MainHandler extends Handler {
		/**
		 * A weak reference lets the activity be collected even while messages are still queued;
		 * they are dropped once it is gone.
		 */
		WeakReference<BrowserActivity> activityRef;

		MainHandler(BrowserActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			BrowserActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (what) {
				case SETMBROWSERTITLE:
					String title = (String) msg.obj;
					activity.onReceivedTitle(title);
					break;

				case SAVEORDERPIC:
					activity.savePictureToAlbum();
					break;
			}
		}
	}
}
