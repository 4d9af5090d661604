/*
 * Shows one reusable TextAlertDialog described by web content and reports its button clicks back.
 * "base_customDialog" either hides the dialog when index 0 is false, or rebuilds its title,
 * message, cancel behaviour and up to two buttons from JSON arguments on the UI thread.
 * showDialogIf then shows it only while the hosting page is visible. When the page is hidden,
 * shouldShow records the pending show, and onResume or a matching PageVisibilityEvent retries it.
 * Bus registration happens lazily on the first call and is undone in onDestroy.
 */
package org.apache.cordova.plugin;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zentafen.m.R;
import com.zentafen.m.common.base.FragmentVisibility;
import com.zentafen.m.common.base.ZZCCordovaActivity;
import com.zentafen.m.model.PageVisibilityEvent;
import com.zentafen.app.util.H5EventUtils;
import com.zentafen.m.view.dialog.TextAlertDialog;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.JsonUtils;

import java.io.Serializable;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.browser.ui.IControllerView;
import org.apache.cordova.plugin.base.BasePlugin;
import org.apache.cordova.plugin.base.PluginResponse;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class CustomDialogPlugin extends BasePlugin {

    /**
     * Created on first use and then reused, so anything a later call does not overwrite carries
     * over, such as the message when content is empty or the buttons when none are passed.
     */
    private TextAlertDialog mAlertDialog;
    /**
     * Set when a show was requested while the page was not visible; cleared once the dialog is
     * shown or when hiding is requested.
     */
    private boolean shouldShow = false;

    /**
     * JSON shape shared by the title, the content and each button.
     */
    private static class TextStyle implements Serializable {
        String text;        // 文本
        String textColor;   // 十六进制颜色

        int textSize;       // 文本字号

        @ColorInt
        int getTextColor() {
            if (!TextUtils.isEmpty(textColor)) {
                try {
                    return Color.parseColor(textColor);
                } catch (Exception e) {
                    // ignore
                }
            }
            return 0;
        }
    }

    /**
     * Builds the payload {"type":t,"index":i}, where index 0 is the first (positive) button and 1
     * the second. It goes to a listener registered under the action name if one exists, otherwise
     * it is dispatched as the web event "app:DialogButtonsClick" inside a success response.
     */
    private void clickEvent(String callback, int type, int index) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("type", type);
        jsonObject.addProperty("index", index);

        if (hasListener(callback)) {
            listener(callback, jsonObject.toString());
        } else {
            H5EventUtils.dispatchEvent((WebView) webView.getView(), "app:DialogButtonsClick", PluginResponse.success(jsonObject).toString());
        }
    }

    /**
     * The visibility test depends on the host: a ZZCCordovaActivity is asked whether this web view
     * is visible, and otherwise a Fragment host must be resumed and visible. Any other host only
     * sets shouldShow. Nothing happens before the dialog exists.
     */
    private void showDialogIf() {
        if (null == mAlertDialog) {
            return;
        }
        if (cordova.getActivity() instanceof ZZCCordovaActivity) {
            if (((ZZCCordovaActivity) cordova.getActivity()).isVisible((WebView)webView.getView())) {
                mAlertDialog.show();
                shouldShow = false;
            } else {
                shouldShow = true;
            }
        } else {
            IControllerView host = getHost();
            if (host instanceof Fragment) {
                Fragment fragment = (Fragment)host;
                if (FragmentVisibility.isResumedAndVisible(fragment)) {
                    mAlertDialog.show();
                    shouldShow = false;
                } else {
                    shouldShow = true;
                }
            } else {
                shouldShow = true;
            }
        }
    }

    @Override
    public boolean execute(final String action, final CordovaArgs args, final CallbackContext context) throws JSONException {
        boolean result = true;
        if (TextUtils.equals(action, "base_customDialog")) {

            // Registering on the first call, with this guard, avoids registering twice on repeated
            // calls.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            // Only an explicit false hides the dialog; a missing or null index 0 means show.
            // Hiding clears shouldShow so that a later resume does not reopen it, and the dialog
            // object is kept for reuse.
            int show = args.isNull(0) ? 1 : args.getBoolean(0) ? 1 : 0;
            if (show == 0) {
                shouldShow = false;
                cordova.getActivity().runOnUiThread(() -> {
                    Dialog dialog = mAlertDialog;
                    if (null != dialog && dialog.isShowing()) {
                        mAlertDialog.dismiss();
                    }
                });
                return true;
            }

            // 弹窗类型：仅处理 0
            final int type = args.isNull(1) ? 0 : args.getInt(1);
            // A missing index 2 leaves the dialog cancelable by the back key and by touching
            // outside.
            final boolean isCancelEnable = args.isNull(2) ? true : args.getBoolean(2);
            String titleJson = args.optString(3);
            // Empty strings give null styles; the JSON is parsed on the calling thread before the
            // switch to the UI thread.
            final TextStyle title = !TextUtils.isEmpty(titleJson) ? JsonUtils.fromJson(titleJson, TextStyle.class) : null;
            String contentJson = args.optString(4);
            final TextStyle content = !TextUtils.isEmpty(contentJson) ? JsonUtils.fromJson(contentJson, TextStyle.class) : null;
            String buttonsJson = args.optString(5);
            final List<TextStyle> buttons = !TextUtils.isEmpty(buttonsJson) ? new Gson().fromJson(buttonsJson, new TypeToken<List<TextStyle>>(){}.getType()) : null;

            cordova.getActivity().runOnUiThread(() -> {

                if (null == mAlertDialog) {
                    mAlertDialog = new TextAlertDialog(cordova.getActivity());
                }

                // Only type 0 is configured and shown; any other type still creates the dialog but
                // leaves it hidden.
                if (type == 0) {

                    boolean hasTitle = title != null && !TextUtils.isEmpty(title.text);
                    if (hasTitle) {
                        mAlertDialog.setTitleStyle(title.text, title.textSize, title.getTextColor(), Gravity.CENTER, 0);
                    } else {
                        mAlertDialog.setTitle(null);
                    }

                    if (null != content && !TextUtils.isEmpty(content.text)) {
                        int textColor = content.getTextColor();
                        // 没有标题时，内边距（左右：6dp，上下：30dp），并使用默认字号和颜色
                        Rect padding = null;
                        // With a title, a size of 0 and a color of 0 are passed through unchanged,
                        // and no padding is applied.
                        if (!hasTitle) {
                            int lr = DensityUtils.dp2px(6);
                            int tb = DensityUtils.dp2px(30);
                            padding = new Rect(lr, tb, lr, tb);
                            if (content.textSize == 0) {
                                content.textSize = 16;
                            }
                            if (textColor == 0) {
                                textColor = ContextCompat.getColor(AppContextHolder.getContext(), R.color.textColor_28);
                            }
                        }
                        mAlertDialog.setMessageWithGravity(content.text, Gravity.START, content.textSize, textColor, padding);
                    }

                    mAlertDialog.setCancelable(isCancelEnable);
                    mAlertDialog.setCanceledOnTouchOutside(isCancelEnable);

                    // With one button the negative button is cleared; with no buttons, those from
                    // an earlier call stay as they were.
                    if (buttons != null && !buttons.isEmpty()) {
                        TextStyle confirm = buttons.get(0);
                        mAlertDialog.setPositiveButtonStyled(confirm.text, confirm.textSize, confirm.getTextColor(), v -> clickEvent(action, type, 0));

                        if (buttons.size() > 1) {
                            TextStyle cancel = buttons.get(1);
                            mAlertDialog.setNegativeButtonStyled(cancel.text, cancel.textSize, cancel.getTextColor(), v -> clickEvent(action, type, 1));
                        } else {
                            mAlertDialog.setNegativeButton(null, null);
                        }
                    }

                    showDialogIf();
                }
            });
        }

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageVisibilityEvent(PageVisibilityEvent event) {
        if (event != null) {
            // The identity check against this plugin's web view ignores events for other pages; a
            // retry happens only when a show is pending.
            if (event.getMainView() != null && event.getMainView() == webView.getView()) {
                if (shouldShow) {
                    showDialogIf();
                }
            }
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        // Returning to the page retries a show that was deferred while the page was hidden.
        super.onResume(multitasking);
        if (shouldShow) {
            showDialogIf();
        }
    }
}
