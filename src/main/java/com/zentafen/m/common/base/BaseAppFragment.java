/*
 * Base fragment that mirrors the activity base: it forwards visibility changes to
 * FragmentVisibility, manages a reusable progress dialog, checks the network and turns a
 * screenshot into a share image. Visible-hint changes are forwarded only once the view exists,
 * hidden changes are always forwarded, and pause and resume report hidden and shown around the
 * base calls. When the fragment is top visible and receives a ScreenShotEvent, the capture is
 * cropped to screen height and combined with server share data, or with an empty event on error.
 * The ScreenshotDetector then composes it, and a new ShareHelper opens it against the host
 * activity.
 */
package com.zentafen.m.common.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.appcompat.widget.Toolbar;

import com.zentafen.m.R;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.feature.share.ScreenShotEvent;
import com.zentafen.m.feature.share.ShareContent;
import com.zentafen.m.feature.share.ShareHelper;
import com.zentafen.m.feature.topbar.TopBarItem;
import com.zentafen.m.network.api.ServerApi;
import com.zentafen.m.network.xapi.response.ResponseCallback2;
import com.zentafen.m.tool.image.ScreenshotDetector;
import com.zentafen.app.util.UrlRouter;
import com.zentafen.m.view.dialog.LoadingDialog;
import com.calneno.common.ui.AppFragment;
import com.calneno.common.util.ContextUtils;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.NetworkUtil;
import com.calneno.common.util.ToastUtil;
import com.calneno.common.util.image.ImageUtils;

import activityresult.ActivityResultHelper;

import org.apache.cordova.util.AppUrlUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseAppFragment extends AppFragment {

    /**
     * Only the latest share dialog is kept; it is dismissed before being replaced and again on
     * destroy.
     */
    protected ShareHelper    shareDialog;
    protected LoadingDialog  progressDialog;

    @Override protected boolean onCreateCommonAppBar() {return false;}

    @Override
    protected void onToolbarCreated(Toolbar toolbar) {
        super.onToolbarCreated(toolbar);
        appBarHelper.getBarView().setVisibility(View.VISIBLE);
    }

    /* ===========================================================================
     *
     * UI Related
     *
     ============================================================================ */

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hints that arrive before the view is created are not forwarded, such as the false hint
        // that CustomFragmentPageAdapter sets in instantiateItem.
        if (viewCreated) {
            FragmentVisibility.notifyVisibility(this, isVisibleToUser);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        FragmentVisibility.dispatchHiddenChanged(this, hidden);
    }

    @CallSuper
    @Override
    public void onPause() {
        // Hidden is reported before the base pause and shown after the base resume, so listeners
        // see the fragment as hidden while it pauses and as shown only once it has fully resumed.
        FragmentVisibility.notifyHidden(this);
        super.onPause();
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();
        FragmentVisibility.notifyShown(this);
    }

    @Override
    public void onForceResume() {}

    @Override
    public void onForcePause() {}

    @CallSuper
    @Override
    public void onDestroy() {
        if (shareDialog != null) {
            shareDialog.dismissDialog();
        }
        super.onDestroy();
        // After the base teardown, the loading dialog is hidden if it is still showing, and its
        // reference is dropped.
        hideProgressDialog();
        if (progressDialog != null) progressDialog = null;
    }

    /**
     * 检查网络
     */
    public boolean checkNetwork() {
        if (!NetworkUtil.isNetworkAvailable()) {
            // Unlike the activity version, this shows the toast whether or not the screen is on
            // top.
            ToastUtil.show(R.string.network_error);
            return false;
        }
        return true;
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
        // The dialog is built on the host activity, so this must be called while the fragment is
        // attached.
        return new LoadingDialog(getActivity());
    }

    /**
     * 显示进度对话框
     */
    protected void showProgressDialog(String text) {
        if (progressDialog == null) {
            progressDialog = createProgressDialog();
        }
        progressDialog.setMessage(text);
        // The message is refreshed even when the dialog is already showing; show and dismiss run
        // only while the host activity is alive.
        if (!isProgressDialogShowing() && ContextUtils.isActivityAlive(getActivity())) {
            progressDialog.show();
        }
    }

    /**
     * 隐藏进度对话框
     */
    protected void hideProgressDialog() {
        if (isProgressDialogShowing() && ContextUtils.isActivityAlive(getActivity())) {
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are handed to ActivityResultHelper with the host activity rather than the
        // fragment.
        ActivityResultHelper.handleResult(activity, requestCode, resultCode, data);
    }

    // Start screenshot share

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScreenShotEvent(ScreenShotEvent event) {
        // Nothing in this class registers it with EventBus, so this handler runs only if the
        // fragment is registered elsewhere, and it then acts only when the fragment is top
        // visible.
        String url = UrlRouter.getServiceUrl("home");
        final Bitmap bitmap = event.getBitmap();
        if (isTopVisible() && bitmap != null) {
            int screenHeight = ScreenshotDetector.getScreenSize(activity).y;
            // A capture taller than the screen keeps only its top screenHeight rows; for example,
            // 1080x3000 on a 2400 px screen becomes 1080x2400.
            Bitmap scaled = bitmap.getHeight() > screenHeight ? ImageUtils.cropBitmapAndRecycle(bitmap, 0, 0, bitmap.getWidth(), screenHeight, true) : bitmap;
            ServerApi.getInstance().getShareData(AppUrlUtils.stripAnchor(url), new ResponseCallback2<ScreenShotEvent>() {
                @Override
                public void onSuccess(ScreenShotEvent data) {
                    data.setBitmap(scaled);
                    drawScreenShot(data);
                }

                @Override
                public void onError(String msg, Throwable throwable) {
                    // A failed request still shares the screenshot, using an event that holds only
                    // the cropped bitmap.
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
    private void drawScreenShot(ScreenShotEvent data) {
        ScreenshotDetector detector = MainApplication.getInstance().getScreenshotDetector();
        if (data == null || detector == null) {
            return;
        }
        // cropToScreen trims the composed image with a 15 dp value, and the intermediate bitmap is
        // recycled only when a different bitmap comes back.
        Bitmap shareBitmap = detector.createShareBitmap(data);
        Bitmap screenBitmap = detector.cropToScreen(shareBitmap, DensityUtils.dp2px(15));
        if (shareBitmap != null && !shareBitmap.isRecycled() && shareBitmap != screenBitmap) {
            shareBitmap.recycle();
        }
        shareScreenShot(screenBitmap, screenBitmap, data.getBitmap());
    }

    /**
     * 生成截图分享
     */
    private void shareScreenShot(Bitmap image, Bitmap screenshot, Bitmap wxaCode) {
        if (image == null) {
            return;
        }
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
        shareDialog.shareWithImages(activity, content, screenshot, wxaCode);
    }

    // End screenshot share

}
