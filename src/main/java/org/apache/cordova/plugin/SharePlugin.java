/*
 * Bridges web-page requests for sharing content and for fetching the last screenshot, and reports
 * screenshot share results back to the page. execute picks a branch by action string: "share"
 * copies the JSON request into a ShareContent and hands it to a ShareHelper bound to this call's
 * callback, "onScreenshotShared" arms a flag that onScreenshotShared checks later, and
 * "getScreenshotImage" returns the detector's cached bitmap as base64 JPEG. Any other action falls
 * through to BasePlugin.
 */
package org.apache.cordova.plugin;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.feature.share.ShareContent;
import com.zentafen.m.feature.share.ShareHelper;
import com.zentafen.m.feature.share.ShareItem;
import com.zentafen.m.feature.share.ShareRequest;
import com.zentafen.m.tool.image.ScreenshotDetector;
import com.calneno.common.util.JsonUtils;
import com.calneno.common.util.image.ImageUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.plugin.base.BasePlugin;
import org.apache.cordova.plugin.base.PluginResponse;
import org.json.JSONException;

public class SharePlugin extends BasePlugin {
    /**
     * Set when the page registers for "onScreenshotShared" and not cleared anywhere in this class,
     * so every later screenshot share is reported.
     */
    private boolean shouldScreenshotCallback;

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        if (TextUtils.equals(action, "share")) {
            // The first argument is read as a JSON string and mapped onto ShareRequest, whose
            // fields are then copied one by one into ShareContent.
            ShareRequest shareRequest = JsonUtils.fromJson(args.optString(0), ShareRequest.class);
            ShareContent content = new ShareContent();
            content.setTitle(shareRequest.title);
            content.setContent(shareRequest.content);
            content.setImg(shareRequest.img);
            content.setUrl(shareRequest.url);
            content.setPlatforms(shareRequest.platforms);
            content.setDrivingClubUrl(shareRequest.drivingClubUrl);
            content.setUserName(shareRequest.userName);
            content.setPath(shareRequest.path);
            content.actionItems = shareRequest.actionItems;
            // Binding cordova and this callbackContext lets ShareHelper answer this particular
            // call; returning true tells Cordova the action was handled.
            new ShareHelper().bind(cordova, callbackContext).share2(cordova.getActivity(), content);

            return true;
        }

        if (TextUtils.equals("onScreenshotShared", action)) {
            shouldScreenshotCallback = true;
            success(action, PluginResponse.success().toString(), hasListener(action));
            return true;
        }

        if (TextUtils.equals(action, "getScreenshotImage")) {
            ScreenshotDetector detector = MainApplication.getInstance().getScreenshotDetector();
            if (detector != null) {
                String base64 = ImageUtils.bitmapToBase64(detector.getCachedBitmap(), Bitmap.CompressFormat.JPEG);
                // The bitmap is recycled only after it has been encoded, and whether or not
                // encoding succeeded, so each cached screenshot can be fetched once.
                detector.recycleCachedBitmap();

                if (base64 != null) {
                    success(action, PluginResponse.success(base64).toString());
                    return true;
                }
            }
            // Reached when there is no detector or the encoder returned null.
            success(action, PluginResponse.error().toString());
            return true;
        }

        return super.execute(action, args, callbackContext);
    }

    /**
     * Sends the share state and actionId as "platform" only when the flag is set and a listener is
     * registered.
     */
    public void onScreenshotShared(ShareItem item) {
        if (shouldScreenshotCallback == false) {
            return;
        }

        if (hasListener("onScreenshotShared")) {
            JsonObject json = new JsonObject();
            json.addProperty("state", item.getState());
            json.addProperty("platform", item.actionId);
            listener("onScreenshotShared", json.toString());
        }
    }
}
