/*
 * Base activity that adds shared behaviour on top of AppActivity: optional EventBus registration,
 * a flag view outside production, screenshot monitoring, toasts, a reusable progress dialog and a
 * top-bar overflow menu. Registration happens before the content view is set and is undone in
 * onDestroy, and shouldRegisterEventBus gates both. When the activity is registered, a
 * ScreenShotEvent is cropped to screen height, combined with server share data (or none on error),
 * composed by the ScreenshotDetector and handed to a fresh ShareHelper.
 */
package com.zentafen.m.common.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewStub;

import androidx.annotation.CallSuper;
import androidx.annotation.StringRes;
import androidx.annotation.WorkerThread;
import androidx.appcompat.widget.Toolbar;

import com.zentafen.m.R;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.feature.share.ScreenShotEvent;
import com.zentafen.m.feature.share.ShareContent;
import com.zentafen.m.feature.share.ShareHelper;
import com.zentafen.m.feature.topbar.TopBarItem;
import com.zentafen.m.feature.topbar.TopbarMenu;
import com.zentafen.m.network.NetworkConfig;
import com.zentafen.m.network.api.ServerApi;
import com.zentafen.m.network.xapi.response.ResponseCallback2;
import com.zentafen.m.tool.image.ScreenshotDetector;
import com.zentafen.app.util.UrlRouter;
import com.zentafen.m.view.dialog.LoadingDialog;
import com.calneno.common.tool.KeyboardHelper;
import com.calneno.common.ui.AppActivity;
import com.calneno.common.util.ContextUtils;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.NetworkUtil;
import com.calneno.common.util.ToastUtil;
import com.calneno.common.util.image.ImageUtils;

import screenshot.ScreenShotMonitor;
import activityresult.ActivityResultHelper;

import org.apache.cordova.util.AppUrlUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseAppActivity extends AppActivity {

    /**
     * Created lazily by showProgressDialog through createProgressDialog, reused by later calls,
     * and dropped in onDestroy.
     */
    protected LoadingDialog progressDialog;
    /**
     * Only the latest share dialog is kept; shareScreenShot dismisses the previous one before
     * replacing it.
     */
    protected ShareHelper shareDialog;
    private KeyboardHelper pauseHelper;
    /**
     * Built on the first tap of the top-bar right icon and reused afterwards.
     */
    private TopbarMenu    topbarMenu;

    @Override protected boolean onCreateCommonAppBar() {return false;}

    @CallSuper
    @Override
    protected void onToolbarCreated(Toolbar toolbar) {
        super.onToolbarCreated(toolbar);
        if (appBarHelper != null) {
            appBarHelper.getBarView().setVisibility(View.VISIBLE);
        }
    }

    protected void showAlert(String message) {
        UrlRouter.openUrlFlagged(this, message, true);
    }

    @Override protected void onBeforSetContentView() {
        super.onBeforSetContentView();
        // onDestroy unregisters under the same check, so the result of shouldRegisterEventBus must
        // not change during the activity's life, or register and unregister would not pair up.
        if (shouldRegisterEventBus()) {
            EventBus.getDefault().register(this);
        }
    }

    @CallSuper
    @Override
    protected void onAfterSetContentView() {
        super.onAfterSetContentView();
        // show flag
        if (!NetworkConfig.isProduction()) {
            // The development flag is inflated only outside production, and only if the layout
            // contains this stub.
            ViewStub stub = findViewById(R.id.vs_view_flag_dev);
            if (stub != null) {
                stub.inflate();
            }
        }
    }

    @CallSuper
    @Override
    protected void onResume() {
        super.onResume();
        ScreenShotMonitor.getInstance().onActivityResume(this);
    }

    @CallSuper
    @Override
    protected void onPause() {
        super.onPause();
        if (pauseHelper != null) pauseHelper.release();
        ScreenShotMonitor.getInstance().onActivityPause(this);
    }

    @CallSuper
    @Override
    protected void onDestroy() {
        if (shouldRegisterEventBus()) {
            EventBus.getDefault().unregister(this);
        }
        if (shareDialog != null) {
            shareDialog.dismissDialog();
        }
        super.onDestroy();
        // After the base teardown, result callbacks kept for this activity are released, the
        // loading dialog is hidden and its reference is dropped.
        ActivityResultHelper.release(this);
        hideProgressDialog();
        if (progressDialog != null) progressDialog = null;
    }

    /* ===========================================================================
     *
     * UI Related
     *
     ============================================================================ */

    protected boolean shouldRegisterEventBus() {
        // Defaults to false. Subclasses return true to be registered with EventBus, and
        // onScreenShotEvent fires only after that registration.
        return false;
    }

    private static void showToastRes(int res) {
        ToastUtil.show(res);
    }

    private static void showToast(String toast) {
        ToastUtil.show(toast);
    }

    protected void toastResIfOnTop(@StringRes int res) {
        // Toasts only while this activity is on top, and posts to the UI thread so these helpers
        // can be called from background callbacks.
        if (isOnTop()) {
            runOnUiThread(() -> showToastRes(res));
        }
    }

    protected void toastIfOnTop(String toast) {
        if (isOnTop()) {
            runOnUiThread(() -> showToast(toast));
        }
    }

    /**
     * 检查网络
     */
    public boolean checkNetwork() {
        if (!NetworkUtil.isNetworkAvailable()) {
            toastResIfOnTop(R.string.network_error);
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_topbar_right || v.getId() == R.id.iv_topbar_right_transparent) {
            // The menu is built once, and the item equal to TopBarItem("share") is removed at that
            // time, so the share entry never appears here.
            if (topbarMenu == null) {
                topbarMenu = new TopbarMenu(this);
                topbarMenu.getItems().remove(new TopBarItem("share"));
            }
            topbarMenu.show(v);
        }
    }

    /* ===========================================================================
     *
     * Dialog Op
     *
     ============================================================================ */


    /**
     * 创建进度对话框
     */
    protected LoadingDialog createProgressDialog() {
        return new LoadingDialog(this);
    }

    /**
     * 显示进度对话框
     */
    public void showProgressDialog(String text) {
        if (progressDialog == null) {
            progressDialog = createProgressDialog();
        }
        // The message is updated even when the dialog is already visible; show is skipped if the
        // dialog is showing or the activity is no longer alive.
        progressDialog.setMessage(text);
        if (!isProgressDialogShowing() && ContextUtils.isActivityAlive(this)) {
            progressDialog.show();
        }
    }

    /**
     * 隐藏进度对话框
     */
    public void hideProgressDialog() {
        if (isProgressDialogShowing() && ContextUtils.isActivityAlive(this)) {
            progressDialog.dismiss();
        }
    }

    /**
     * 进度对话框是否显示
     */
    protected boolean isProgressDialogShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }



    protected boolean isLogined() {
        return MainApplication.getInstance().getAccount().isLogined();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultHelper.handleResult(this, requestCode, resultCode, data);
    }

    // Start screenshot share

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScreenShotEvent(ScreenShotEvent event) {
        String url    = UrlRouter.getServiceUrl("home");
        Bitmap bitmap = event.getBitmap();
        // Only a resumed activity handles the event, so activities in the background ignore it.
        if (resumed && bitmap != null) {
            int screenHeight = ScreenshotDetector.getScreenSize(this).y;
            // A tall capture is cut from the top to the screen height at full width. For example,
            // a 1080x4000 bitmap on a 2340 px screen becomes 1080x2340, while a bitmap 2000 px
            // high is used as is.
            Bitmap scaled = bitmap.getHeight() > screenHeight ? ImageUtils.cropBitmapAndRecycle(bitmap, 0, 0, bitmap.getWidth(), screenHeight, true) : bitmap;
            ServerApi.getInstance().getShareData(AppUrlUtils.stripAnchor(url), new ResponseCallback2<ScreenShotEvent>() {
                @Override
                public void onSuccess(ScreenShotEvent data) {
                    data.setBitmap(scaled);
                    drawScreenShot(data);
                }

                @Override
                public void onError(String msg, Throwable throwable) {
                    // When the request fails, a bare event carrying only the cropped bitmap is
                    // used, so the share still goes ahead without server data.
                    ScreenShotEvent data = new ScreenShotEvent();
                    data.setBitmap(scaled);
                    drawScreenShot(data);
                }
            });
        }
    }

    /**
     * 检测到截图事件，生成并分享截图
     */
    @WorkerThread
    private void drawScreenShot(ScreenShotEvent data) {
        ScreenshotDetector detector = MainApplication.getInstance().getScreenshotDetector();
        if (data == null || detector == null) {
            return;
        }

        // The detector composes the share image, then cropToScreen trims it with a 15 dp value. If
        // that returns a different bitmap, the intermediate one is recycled; if it returns the
        // same object, that object is kept.
        Bitmap shareBitmap = detector.createShareBitmap(data);
        Bitmap screenBitmap = detector.cropToScreen(shareBitmap, DensityUtils.dp2px(15));
        if (shareBitmap != null && !shareBitmap.isRecycled() && shareBitmap != screenBitmap) {
            shareBitmap.recycle();
        }
        // The cropped result serves as both the shared image and the screenshot, and the event's
        // own bitmap goes in as the third argument.
        shareScreenShot(screenBitmap, screenBitmap, data.getBitmap());
    }

    /**
     * 生成截图分享
     */
    private void shareScreenShot(Bitmap image, Bitmap screenshot, Bitmap wxaCode) {
        if (image == null) {
            return;
        }
        // The thumbnail is resized with 200 dp, converted to pixels, as both target width and
        // height.
        int thumbSize = DensityUtils.dp2px(200);
        Bitmap thumbBitmap = ImageUtils.resizeBitmap(image, thumbSize, thumbSize);
        ShareContent content = new TopBarItem();
        content.setImage(image);
        content.setThumbnail(thumbBitmap);
        content.setTitle(getString(R.string.share_screenshot));
        if (shareDialog != null) {
            shareDialog.dismissDialog();
        }
        shareDialog = new ShareHelper();
        shareDialog.shareWithImages(this, content, screenshot, wxaCode);
    }

    // End screenshot share
}
