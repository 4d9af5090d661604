/*
 * Dialog that shows a server-generated image captcha for a phone number, checks the typed answer
 * and hands the resulting session id to an OnVerifiedListener. onCreate wires the views and
 * fetches the first image. Tapping the image clears the input and fetches a new one, and the
 * confirm button submits. captchaKey is the state the two requests share: each image load makes a
 * new key and the check sends the current one, so an answer is checked against the last image
 * requested. Both requests use phone, so setPhone has to be called before the dialog is created.
 */
package com.zentafen.m.feature.account;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.JsonElement;
import com.zentafen.m.R;
import com.zentafen.m.network.api.ServerApi;
import com.zentafen.m.network.xapi.response.Response;
import com.zentafen.m.network.xapi.response.ResponseCallback;
import com.zentafen.m.view.SimpleTextWatcher;
import com.zentafen.m.view.dialog.BaseDialog;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.StringUtils;
import com.calneno.common.util.TimeUtil;
import com.calneno.common.util.ToastUtil;
import com.calneno.common.util.image.ImageLoader;

/**
 * 图像验证输入框.
 */
public class GraphicCaptchaDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Host activity. Every network callback checks isDestroyed on it before touching views, and it
     * is the context Glide loads the image into.
     */
    private final Activity activity;
    private OnVerifiedListener listener;
    private EditText captchaInput;
    private ImageView captchaImage;
    private Button confirmButton;
    private TextView errorView;
    private String phone;
    /**
     * Regenerated on every image load. Until the first load starts it is empty, and a submit then
     * does nothing.
     */
    private String captchaKey;

    public GraphicCaptchaDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected View createContentView(final ViewGroup parent) {
        return View.inflate(getContext(), R.layout.dialog_graphic_captcha, null);
    }

    /**
     * Returns this so that setPhone and setListener can be chained after construction.
     */
    public GraphicCaptchaDialog setListener(OnVerifiedListener listener) {
        this.listener = listener;
        return this;
    }

    public GraphicCaptchaDialog setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    @Override
    public void onClick(final View view) {
        int id = view.getId();
        if (id == R.id.iv_captcha_graphic) {
            // Clearing the text also fires the watcher, which disables the confirm button until a
            // new answer is typed.
            captchaInput.setText(null);
            loadCaptchaImage();
        } else if (id == R.id.positiveButton) {
            submitGraphicCaptcha();
        } else if (id == R.id.negativeButton) {
            dismiss();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        errorView = (TextView) findViewById(R.id.tv_error);
        captchaInput = (EditText) findViewById(R.id.et_captcha_graphic);
        captchaImage = (ImageView) findViewById(R.id.iv_captcha_graphic);
        confirmButton = (Button) findViewById(R.id.positiveButton);

        captchaImage.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        findViewById(R.id.negativeButton).setOnClickListener(this);

        // Confirm is enabled only while the field holds at least one character, and any edit hides
        // the previous error message.
        captchaInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(final Editable editable) {
                // 输入验证码后，需要按钮可用
                if (editable.length() > 0) {
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setEnabled(false);
                }

                // 隐藏错误提示
                errorView.setVisibility(View.INVISIBLE);
            }
        });

        // Fetches the first image as soon as the views exist.
        loadCaptchaImage();
    }

    private void loadCaptchaImage() {
        // A new key built from a hash of the current millisecond time, so each reload requests a
        // fresh image bound to a new key.
        captchaKey = StringUtils.hash(String.valueOf(TimeUtil.currentTimeMillis()));
        ServerApi.getInstance().getGraphicCaptcha(phone, captchaKey, new ResponseCallback<byte[]>() {
            @Override
            public void onSuccess(final byte[] resp) {
                // Responses can arrive after the host activity is gone. Returning early avoids
                // touching its views or loading into it.
                if (activity.isDestroyed()) {
                    return;
                }
                captchaImage.setScaleType(ImageView.ScaleType.FIT_XY);

                // Disk caching is off, so a reloaded captcha is never served from Glide's disk
                // cache.
                RequestOptions options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE);
                ImageLoader.loadWithOptions(activity, resp, options).into(captchaImage);
            }

            @Override
            public void onError(String message, Throwable e) {
                if (activity.isDestroyed()) {
                    return;
                }
                // On failure the image shows a centred fallback icon, which can still be tapped to
                // retry, and the message is toasted.
                captchaImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                //加载错误图片
                captchaImage.setImageResource(R.drawable.icon_graphic_captcha);
                ToastUtil.show(message);
            }
        });
    }

    /**
     * Returns true only when a check request was sent. Empty input shows the hint toast, and a
     * missing key returns false with no message.
     */
    private boolean submitGraphicCaptcha() {

        String code = captchaInput.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            ToastUtil.show(R.string.graphic_captcha_dialog_hint);
            return false;
        }

        if (TextUtils.isEmpty(captchaKey)) {
            return false;
        }

        ServerApi.getInstance().checkSeccode(phone, code, captchaKey, new ResponseCallback<Response<JsonElement>>() {
            @Override
            public void onSuccess(final Response<JsonElement> response) {
                if (activity.isDestroyed()) {
                    return;
                }

                int resCode = response.getCode();
                // Codes 100 and 101 show the server message inline under the input instead of as a
                // toast. The dialog stays open for another try.
                if (resCode == 100 || resCode == 101) {
                    errorView.setText(response.getMessage());
                    errorView.setVisibility(View.VISIBLE);
                    return;
                }

                JsonElement data = response.getData();
                // Success needs code 0 and a non-null data element. Anything else is routed to
                // onError.
                if (response.getCode() == 0 && data != null && !data.isJsonNull()) {
                    if (listener == null) {
                        return;
                    }
                    // csessionid stays null if data is not an object or lacks the key, because the
                    // resulting exception is swallowed. In that case the listener is not called.
                    String csession = null;
                    try {
                        if (data.isJsonObject()) {
                            csession = data.getAsJsonObject().get("csessionid").getAsString();
                        }
                    } catch (Exception e) {
                    }
                    if (TextUtils.isEmpty(csession)) {
                        return;
                    }
                    // The dialog is not dismissed here. The listener receives it and decides.
                    listener.onVerified(GraphicCaptchaDialog.this, csession);
                } else {
                    onError(response.getMessage(), null);
                }
            }

            @Override
            public void onError(String message, Throwable e) {
                if (activity.isDestroyed()) {
                    return;
                }
                // Shows a fixed failure string and ignores the message argument, including server
                // messages routed from onSuccess.
                ToastUtil.show(AppContextHolder.getContext().getString(R.string.ali_security_failed));
            }
        });

        return true;
    }

    /**
     * Receives the dialog and the non-empty csessionid value from a successful check.
     */
    public interface OnVerifiedListener {
        void onVerified(GraphicCaptchaDialog dialog, String sessionId);
    }
}
