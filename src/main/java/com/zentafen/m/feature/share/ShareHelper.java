/*
 * Runs a share flow for a Cordova plugin call. initParams tags the share URL, fills the page URL's
 * query and builds the item list; then share2 shows a ShareDialog (or shares at once if there is
 * only one item), while shareWithImages shows a ShareImageDialog. A click reaches performShare,
 * which handles copy and suggestion locally or hands the item's platform to a Umeng ShareAction.
 * Outcomes go through sendResult, which reports to the optional ShareResultListener and sends a
 * PluginResponse to the CallbackContext given by bind. Dialog cancels only notify the listener,
 * and selectedItem is shared state that performShare sets and the callbacks read.
 */
package com.zentafen.m.feature.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMMin;
import com.umeng.socialize.media.UMWeb;
import com.zentafen.m.R;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.network.NetworkConfig;
import com.zentafen.m.tool.image.ScreenshotDetector;
import com.zentafen.app.util.UrlRouter;
import com.calneno.common.util.ClipboardUtils;
import com.calneno.common.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.plugin.base.PluginResponse;

public class ShareHelper {
    private Activity        activity;
    private CordovaInterface cordova;
    private CallbackContext  callbackContext;
    /**
     * Assigned in initParams; buildActionItems, the dialogs and performShare all read it, so one
     * of the public entry points must run before performShare is called directly.
     */
    @NonNull
    private ShareContent     shareParams;
    private List<ShareItem>  shareItems;
    private ShareDialog      shareDialog;
    /**
     * Last item passed to performShare. It is never cleared, so later callbacks and sendResult
     * calls keep naming and tagging results with it.
     */
    private ShareItem        selectedItem;

    private ShareResultListener resultListener;
    private ShareDialog.ItemClickListener itemClickListener;

    /**
     * Drops the response without error when the activity is gone or bind was not called, then
     * delivers it on Cordova's thread pool instead of the calling thread.
     */
    private void sendResponse(String resultString) {
        if (resultString == null ||
                activity == null ||
                activity.isDestroyed() ||
                activity.isFinishing() ||
                cordova == null ||
                callbackContext == null) {
            return;
        }

        cordova.getThreadPool().execute(() -> callbackSuccess(resultString));
    }

    /**
     * Maps Umeng outcomes to plugin status codes: 0 for success, 1003 for failure and 1002 for
     * cancel. 1002 matches the code the dialog cancel handlers use, and 1001 is used for an
     * uninstalled app.
     */
    private UMShareListener shareListener = new UMShareListener() {
        /**
         * @descrption 分享开始的回调
         * @param platform 平台类型
         */
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        /**
         * @descrption 分享成功的回调
         * @param platform 平台类型
         */
        @Override
        public void onResult(SHARE_MEDIA platform) {
            ToastUtil.show("分享成功");
            sendResult(0, "分享成功", null);
        }

        /**
         * @descrption 分享失败的回调
         * @param platform 平台类型
         * @param t 错误原因
         */
        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            // Prefers the item's display name over the enum name, so the toast shows the localized
            // platform label.
            String name = platform.name();
            if (selectedItem != null && !TextUtils.isEmpty(selectedItem.name)) {
                name = selectedItem.name;
            }
            String tip = "分享到" + name + "失败";
            ToastUtil.show(tip);
            sendResult(1003, tip, null);
        }

        /**
         * @descrption 分享取消的回调
         * @param platform 平台类型
         */
        @Override
        public void onCancel(SHARE_MEDIA platform) {
            String name = platform.name();
            if (selectedItem != null && !TextUtils.isEmpty(selectedItem.name)) {
                name = selectedItem.name;
            }
            String tip = name + " 取消分享";
            ToastUtil.show(tip);
            sendResult(1002, tip, null);
        }
    };

    /**
     * Maps an action id to its icon, label and platform. "qq" and "qqzone" give null so callers
     * drop them. Any other unlisted id still returns an item, but with no drawable, name or media.
     */
    private ShareItem createItem(String actionId) {
        ShareItem item = new ShareItem();
        switch (actionId) {
            case "delete":
                item.drawableId = R.drawable.share_delete;
                item.name = activity.getResources().getString(R.string.share_delete);
                break;
            case "copy":
                item.drawableId = R.drawable.share_copy_line;
                item.name = activity.getResources().getString(R.string.share_copy_line);
                break;
            case "suggestion":
                item.drawableId = R.drawable.share_suggest;
                item.name = activity.getResources().getString(R.string.share_suggest);
                break;
            case "wxsession":
            // Both ids share to WEIXIN; performShare later tells them apart by actionId to build a
            // mini-program card.
            case "miniProgram":
                item.setMedia(SHARE_MEDIA.WEIXIN);
                item.drawableId = R.drawable.share_wechat;
                item.name = activity.getResources().getString(R.string.share_wechat);
                break;
            case "wxtimeline":
                item.setMedia(SHARE_MEDIA.WEIXIN_CIRCLE);
                item.drawableId = R.drawable.share_wechat_circle;
                item.name = activity.getResources().getString(R.string.share_wechat_circle);
                break;
            case "qq":
            case "qqzone":
                return null;
        }
        item.actionId = actionId;
        return item;
    }

    /**
     * Custom actionItems win. The ids from getActionIds are used only if no custom item survives
     * filtering. For example, actionItems [qq] yields nothing, so the defaults are built.
     */
    private void buildActionItems() {
        shareItems = new ArrayList<>();
        if (shareParams.actionItems != null && !shareParams.actionItems.isEmpty()) {
            for (int i = 0; i < shareParams.actionItems.size(); i++) {
                com.zentafen.m.feature.share.ActionItem shareItem = shareParams.actionItems.get(i);
                if (TextUtils.isEmpty(shareItem.actionId)) continue;
                ShareItem item = createItem(shareItem.actionId);
                if (item == null) continue;
                item.actionId = shareItem.actionId;
                item.icon = shareItem.icon;
                // A custom item keeps its createItem label unless the caller supplies a name.
                // Unlike the default path below, an item with an empty name is still added.
                if (!TextUtils.isEmpty(shareItem.name)) {
                    item.name = shareItem.name;
                }
                shareItems.add(item);
            }
        }

        if (!shareItems.isEmpty()) return;  // 如果自定义了行为，则不使用默认行为


        List<String> actionIds = shareParams.getActionIds();
        for (int i = 0; i < actionIds.size(); i++) {
            String actionId = actionIds.get(i);
            if (TextUtils.isEmpty(actionId)) continue;
            ShareItem item = createItem(actionId);
            // Default items without a label are skipped, which drops ids that createItem does not
            // recognize.
            if (item == null || TextUtils.isEmpty(item.name)) continue;
            shareItems.add(item);
        }
    }

    private void callbackSuccess(String resultString) {
        callbackContext.success(resultString);
    }

    /**
     * 处理分享面板点击
     */
    private void handleDialogItem(Dialog dialog, int position, ShareItem item) {
        performShare(item);
    }

    /**
     * Reports cancel (1002) only to the result listener; no plugin response is sent. If nothing
     * was selected, a fresh ShareItem carries the code.
     */
    private void onDialogCancel(DialogInterface dialog) {
        if (resultListener != null) {
            ShareItem item = selectedItem == null ? new ShareItem() : selectedItem;
            item.setResultCode(1002);
            resultListener.onShareResult(item);
        }
    }

    private void showShareDialog() {
        // With one item the dialog is skipped and the share starts directly. With zero items
        // nothing is shown and no result is sent.
        if (shareItems.size() == 1) {
            performShare(shareItems.get(0));
        } else if (shareItems.size() > 1) {
            try {
                // Any failure while building or showing the dialog is logged and shareDialog reset
                // to null, so dismissDialog and getShareDialog see no dialog.
                shareDialog = new ShareDialog(activity, shareItems).setOption(shareParams.getDialogOption());
                if (itemClickListener != null) {
                    shareDialog.setItemClickListener(itemClickListener);
                } else {
                    // An external click listener replaces the default, and then performShare runs
                    // only if that listener calls it.
                    shareDialog.setItemClickListener(this::handleDialogItem);
                }
                shareDialog.setOnCancelListener(dialog -> onDialogCancel(dialog));
                shareDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
                shareDialog = null;
            }
        }
    }

    /**
     * 处理图片分享行为
     */
    private void handleImageDialogItem(Dialog dialog, int position, ShareItem item) {
        // The feedback entry here bypasses performShare. It caches the shared bitmap for the
        // screenshot flow and opens the suggestion page with from=screenshot, sends no result and
        // leaves selectedItem unchanged.
        if ("suggestion".equals(item.actionId)) {
            ScreenshotDetector detector = MainApplication.getInstance().getScreenshotDetector();
            if (detector != null) {
                detector.setCachedBitmap(shareParams.getImage());
            }
            String url = NetworkConfig.getBaseUrl() + "/w/suggest/?ref=kefu&from=screenshot";
            UrlRouter.openUrl(activity, url);
        } else {
            performShare(item);
        }
    }

    private void onImageDialogCancel(DialogInterface dialog) {
        if (resultListener != null) {
            ShareItem item = selectedItem == null ? new ShareItem() : selectedItem;
            item.setResultCode(1002);
            resultListener.onShareResult(item);
        }
    }

    private void showImageDialog(Bitmap image, Bitmap thumb) {
        try {
            shareDialog = new ShareImageDialog(activity, shareItems, image, thumb);
            if (itemClickListener != null) {
                shareDialog.setItemClickListener(itemClickListener);
            } else {
                shareDialog.setItemClickListener(this::handleImageDialogItem);
            }
            shareDialog.setOnCancelListener(dialog -> onImageDialogCancel(dialog));
            shareDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            shareDialog = null;
        }
    }


    private void initParams(Activity act, @NonNull ShareContent params) {
        activity = act;
        shareParams = params;

        String url = shareParams.getUrl();
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            // An existing ref is left as is; only a missing or empty one is added.
            if (TextUtils.isEmpty(uri.getQueryParameter("ref"))) {
                url = uri.buildUpon().appendQueryParameter("ref", "app").toString();
                shareParams.setUrl(url);
            }
        }

        // Query values already on the page URL are kept. Only absent or empty keys are appended,
        // and shareUrl only when a share URL exists.
        Uri uri = Uri.parse(shareParams.getPageUrl());
        Uri.Builder builder = uri.buildUpon();
        if (!TextUtils.isEmpty(url) && TextUtils.isEmpty(uri.getQueryParameter("shareUrl"))) {
            builder.appendQueryParameter("shareUrl", url);
        }
        if (TextUtils.isEmpty(uri.getQueryParameter("content"))) {
            builder.appendQueryParameter("content", shareParams.getContent());
        }
        if (TextUtils.isEmpty(uri.getQueryParameter("title"))) {
            builder.appendQueryParameter("title", shareParams.getTitle());
        }
        if (TextUtils.isEmpty(uri.getQueryParameter("photo"))) {
            builder.appendQueryParameter("photo", shareParams.getPhoto());
        }

        shareParams.setPageUrl(builder.build().toString());
        // Runs last because it needs the activity for label resources and reads the final
        // shareParams.
        buildActionItems();
    }

    /**
     * 分享图片
     */
    public void shareWithImages(Activity activity, @NonNull ShareContent params, Bitmap image, Bitmap thumb) {
        // Appends "suggestion" when the id list lacks it, so the default item path can include the
        // feedback entry. A non-empty custom actionItems list still takes precedence.
        List<String> actionIds = params.getActionIds();
        int index = actionIds.lastIndexOf("suggestion");
        if (index < 0) {
            actionIds.add("suggestion");
        }
        initParams(activity, params);
        // Dialog creation is posted to the UI thread, so callers may invoke this from a plugin
        // worker thread.
        activity.runOnUiThread(() -> showImageDialog(image, thumb));
    }

    /**
     * Must be called before results can reach JavaScript. It returns this so it can be chained
     * before share2 or shareWithImages.
     */
    public ShareHelper bind(CordovaInterface cordova, CallbackContext callbackContext) {
        this.cordova = cordova;
        this.callbackContext = callbackContext;
        return this;
    }

    public void dismissDialog() {
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }
    }

    public ShareDialog getShareDialog() {
        return shareDialog;
    }

    /**
     * The listener is notified only once an item has been selected. An empty tip becomes "success"
     * for status 0 and "error" otherwise. Data falls back from actionId to the selected item's id,
     * then to "". For example, sendResult(1001, "", null) after copying gives message "error" and
     * data "copy".
     */
    public void sendResult(int status, String tip, String actionId) {
        if (resultListener != null && selectedItem != null) {
            selectedItem.setResultCode(status);
            resultListener.onShareResult(selectedItem);
        }

        PluginResponse resultString = new PluginResponse();
        resultString.setStatus(status);
        resultString.setMessage(TextUtils.isEmpty(tip) ? (status == 0 ? "success" : "error") : tip);
        resultString.setData(TextUtils.isEmpty(actionId) ? (selectedItem == null ? "" : selectedItem.actionId) : actionId);
        sendResponse(resultString.toString());
    }

    /**
     * 点击事件监听器
     */
    public void setItemClickListener(ShareDialog.ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setResultListener(ShareResultListener listener) {
        this.resultListener = listener;
    }

    /**
     * 执行分享
     *
     * @param item 选中要分享的目标
     */
    public void performShare(ShareItem item) {
        // A null or id-less item is ignored with no result sent and selectedItem unchanged.
        if (item == null || TextUtils.isEmpty(item.actionId)) return;
        selectedItem = item;

        String url = shareParams.getUrl();
        String photo = shareParams.getPhoto();
        // 复制链接
        if ("copy".equals(item.actionId)) {
            String msg = activity.getString(R.string.common_copy);
            // Copies the page link, or the photo address when there is no link.
            ClipboardUtils.copy(TextUtils.isEmpty(url) ? photo : url, msg);
            sendResult(0, msg, null);
            return;
        } else if ("suggestion".equals(item.actionId)) { // 意见反馈
            // Feedback reports success first, then opens the suggestion page.
            sendResult(0, null, null);
            UrlRouter.openUrl(activity, NetworkConfig.getBaseUrl() + "/w/suggest/?ref=kefu");
            return;
        }

        SHARE_MEDIA shareMedia = item.getMedia();
        // Items without a platform, such as delete, just report success. Any further handling is
        // up to the listeners.
        if (shareMedia == null) {
            sendResult(0, null, null);
            return;
        }

        // Checks that the target app is installed before building media, so a missing app gives
        // status 1001 instead of a Umeng error.
        boolean isInstalled = MainApplication.getInstance().getShareApi().isInstall(activity, shareMedia);
        if (!isInstalled) {
            String name = TextUtils.isEmpty(selectedItem.name) ? shareMedia.name() : selectedItem.name;
            String msg = "抱歉，您尚未安装" + name;
            ToastUtil.show(msg);
            sendResult(1001, msg, null);
            return;
        }

        String title = shareParams.getTitle();
        String description = shareParams.getContent();

        ShareAction shareAction = new ShareAction(activity);

        // 微信小程序分享
        if ("miniProgram".equals(item.actionId)) {
            // Without a mini-program user name the share stops here, and no result or toast is
            // produced.
            if (TextUtils.isEmpty(shareParams.getMiniProgramUserName())) return;
            UMMin umMin = new UMMin(url);
            umMin.setThumb(new UMImage(activity, photo));
            umMin.setTitle(title);
            umMin.setDescription(description);
            umMin.setPath(shareParams.getMiniProgramPath());
            umMin.setUserName(shareParams.getMiniProgramUserName());
            shareAction.withMedia(umMin);
        } else if (shareParams.getImage() != null) {  // 分享图片
            UMImage image = new UMImage(activity, shareParams.getImage());
            // QUALITY compression is set only for bitmap images; the other branches use the
            // library default.
            image.compressStyle = UMImage.CompressStyle.QUALITY;
            image.setThumb(new UMImage(activity, shareParams.getThumb()));
            shareAction.withMedia(image);
        } else if (!TextUtils.isEmpty(url)) {  // 分享网页
            if (item.getMedia() == SHARE_MEDIA.SINA) { // 微博：图片加文字
                UMImage image = new UMImage(activity, photo);
                image.setThumb(new UMImage(activity, photo));
                image.setTitle(title);
                image.setDescription(description);
                shareAction.withMedia(image);
                // The Weibo branch sends the photo plus text made from the description followed
                // directly by the URL.
                shareAction.withText(description + url);
            } else {
                UMWeb web = new UMWeb(url);
                web.setTitle(title);
                web.setThumb(new UMImage(activity, photo));
                web.setDescription(description);
                shareAction.withMedia(web);
            }
        } else {  // 图片
            UMImage image = new UMImage(activity, photo);
            image.setThumb(new UMImage(activity, photo));
            image.setTitle(title);
            image.setDescription(description);
            shareAction.withMedia(image);
        }

        // The outcome arrives asynchronously through shareListener, which calls sendResult.
        shareAction.setPlatform(selectedItem.getMedia())
                .setCallback(shareListener)
                .share();
    }

    /**
     * Entry point for a normal share: normalizes parameters on the calling thread, then shows the
     * panel on the UI thread.
     */
    public void share2(Activity activity, @NonNull ShareContent params) {
        initParams(activity, params);
        activity.runOnUiThread(() -> showShareDialog());
    }

    /**
     * Receives the selected item, or a new one on cancel, with its result code already set.
     */
    public interface ShareResultListener {
        void onShareResult(ShareItem shareItem);
    }
}
