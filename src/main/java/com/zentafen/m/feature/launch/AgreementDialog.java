/*
 * Shows the terms-agreement dialog, whose message text gets clickable spans for three clause pages
 * and, in the exit variant, highlighted keywords. Each button first reports to an optional
 * AgreementListener and then dismisses the dialog. Agreeing also saves a flag that isAgreed reads
 * back. Declining in the exit variant finishes the activity and kills the process. The static show
 * helper opens the non-exit variant and, on agreement, ticks a given checkbox and replays a click
 * on a given view.
 */
package com.zentafen.m.feature.launch;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zentafen.m.R;
import com.zentafen.m.common.MainApplication;
import com.zentafen.app.util.UrlRouter;
import com.zentafen.m.view.dialog.BaseDialog;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.ContextUtils;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.SpUtil;
import com.calneno.common.util.SpanUtils;

import java.util.List;

/**
 * 用户协议提示弹窗
 */
public class AgreementDialog extends BaseDialog {
    /**
     * Clause pages opened by ClauseSpan, in the same order as the three 《》 titles appear in the
     * message text.
     */
    public static final String userAgreementUrl = "https://docs.rental.example/page/article?n=common.clause.user_agreement";
    public static final String rentalRulesUrl = "https://docs.rental.example/page/article?n=common.clause.rental_rules";
    public static final String privacyUrl = "https://docs.rental.example/page/article?n=common.clause.crc.privacy";

    /**
     * Chooses the variant: true uses the exit button text and highlighted keywords and ends the
     * app on decline; false uses the login wording and a centred layout.
     */
    private boolean exitOnDecline;

    public AgreementDialog(Activity activity, boolean exitOnDecline) {
        super(activity);
        this.activity = activity;
        this.exitOnDecline = exitOnDecline;
        // Back press and outside taps are disabled, so only the two buttons close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected int getDialogWidth() {
        // Fixed width of 300dp, applied in onCreate as the content layout width.
        return DensityUtils.dp2px(300);
    }

    @Override
    protected View createContentView(ViewGroup view) {
        return View.inflate(getContext(), R.layout.dialog_home_agreement, null);
    }

    /**
     * Optional; both button handlers skip it when null.
     */
    private AgreementListener listener;
    private Activity activity;

    public interface AgreementListener {
        void onDecline();

        void onAgree();
    }

    // 退出应用
    private void exitApp() {
        // Does nothing when ContextUtils reports the activity not alive; otherwise the activity is
        // finished first and then this process is killed.
        if (ContextUtils.isActivityAlive(activity)) {
            activity.finish();
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int width = getDialogWidth();
        // The content view gets the 300dp width and a wrapped height; the buttons and text view
        // are looked up only after this call.
        setContentView(createContentView(null), new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        final TextView noTv = findViewById(R.id.noTv);
        final TextView yesTv = findViewById(R.id.yesTv);
        final TextView contentTv = findViewById(R.id.contentTv);

        noTv.setOnClickListener(this::onDecline);
        yesTv.setOnClickListener(this::onAgree);

        String content;
        // 退出程序的版本
        if (exitOnDecline) {
            yesTv.setText(activity.getString(R.string.agreement_yes));
            noTv.setText(activity.getString(R.string.agreement_no_exit));
            // 业务相关的版本
            content = activity.getString(R.string.agreement_lang_cn);
        } else {
            yesTv.setText(activity.getString(R.string.agreement_yes_login));
            noTv.setText(activity.getString(R.string.agreement_no));

            // Fills the two format arguments of login_agree_ask; the result must still hold the
            // three 《》 titles parsed below.
            content = activity.getString(R.string.login_agree_ask, "以及", "");

            //调整布局
            contentTv.setGravity(Gravity.CENTER_HORIZONTAL);
            contentTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            contentTv.setLineSpacing(DensityUtils.dp2px(4), 1);
            // In this variant the scroll container height is set to wrap its content.
            findViewById(R.id.scrollView).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder(content);
        // 处理协议
        int startIndex = content.indexOf('《', 0);
        int endIndex = content.indexOf('》', startIndex + 1);
        ssb.setSpan(new ClauseSpan(userAgreementUrl), startIndex, endIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        startIndex = content.indexOf('《', endIndex + 1);
        endIndex = content.indexOf('》', startIndex + 1);
        ssb.setSpan(new ClauseSpan(rentalRulesUrl), startIndex, endIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        startIndex = content.indexOf('《', endIndex + 1);
        endIndex = content.indexOf('》', startIndex + 1);
        ssb.setSpan(new ClauseSpan(privacyUrl), startIndex, endIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (exitOnDecline) {
            // 处理定位
            startIndex = content.indexOf("定位", endIndex + 1);
            endIndex = startIndex + 2;
            ssb.setSpan(new SpanUtils.HighlightSpan(), startIndex, endIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // 处理设备信息
            startIndex = content.indexOf("设备信息", endIndex + 1);
            endIndex = startIndex + 4;
            ssb.setSpan(new SpanUtils.HighlightSpan(), startIndex, endIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // 处理存储空间
            startIndex = content.indexOf("存储空间", endIndex + 1);
            endIndex = startIndex + 4;
            ssb.setSpan(new SpanUtils.HighlightSpan(), startIndex, endIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // 处理温馨额外的 以"\n"开头的标志
            startIndex = content.lastIndexOf('\n');
            endIndex = content.length();
            ssb.setSpan(new SpanUtils.HighlightSpan(), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        contentTv.setText(ssb);
        // LinkMovementMethod is needed for ClauseSpan clicks to fire, and the transparent
        // highlight hides the pressed-link background.
        contentTv.setMovementMethod(LinkMovementMethod.getInstance());
        contentTv.setHighlightColor(Color.TRANSPARENT);

    }

    /**
     * The listener runs before dismiss, and in the exit variant the app is then ended through
     * exitApp.
     */
    private void onDecline(View v) {
        if (listener != null) {
            listener.onDecline();
        }
        dismiss();
        if (exitOnDecline) {
            exitApp();
        }

    }

    private void onAgree(View v) {
        if (listener != null) {
            listener.onAgree();
        }
        // Stored after the listener call, under the same key that isAgreed reads.
        SpUtil.putBoolean("key_agreement_check", true);
        dismiss();
    }

    /**
     * Clickable clause title that opens its page through UrlRouter and is drawn in the app colour
     * resource without underline.
     */
    private static class ClauseSpan extends ClickableSpan {
        private final String url;

        public ClauseSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(@NonNull View widget) {
            UrlRouter.openUrlDefault(widget.getContext(), url, false);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // The colour is resolved from the application context, not the view's context.
            ds.setColor(ContextCompat.getColor(AppContextHolder.getContext(), R.color.zzc_blue_476bd7));
            ds.setUnderlineText(false);
        }
    }

    public static boolean isAgreed() {
        // Stays false until onAgree has stored the flag.
        return SpUtil.getBoolean("key_agreement_check", false);
    }

    public void setListener(AgreementListener listener) {
        this.listener = listener;
    }

    /**
     * 弹出协议弹窗，同意后勾选并触发点击
     */
    public static void show(Activity activity, View clickView, CheckBox checkBox) {
        // With no activity given, the last entry in the application's activity list is used;
        // nothing is shown if that list is empty.
        if (activity == null) {
            List<Activity> activities = MainApplication.getInstance().getActivities();
            if (activities.isEmpty())
                return;
            activity = activities.get(activities.size() - 1);
        }
        // Always the non-exit variant, so declining only closes the dialog.
        AgreementDialog agreementDialog = new AgreementDialog(activity, false);
        agreementDialog.setListener(new AgreementListener() {
            @Override
            public void onDecline() {
            }

            @Override
            public void onAgree() {
                // The checkbox is ticked before the click is replayed, so the click runs with it
                // already checked.
                if (checkBox != null) {
                    checkBox.setChecked(true);
                }
                if (clickView != null) {
                    clickView.performClick();
                }
            }
        });
        agreementDialog.show();
    }
}
