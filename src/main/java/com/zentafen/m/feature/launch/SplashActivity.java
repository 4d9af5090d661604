/*
 * Runs the launch screen. A copy started from the launcher that is not the task root closes at
 * once; otherwise the screen registers with EventBus and checks the user agreement. Once the
 * agreement is accepted, it syncs server time and refreshes the bottom tab config. The refresh
 * callback marks the launch ready and, if the activity is still alive, initializes AgreementUtil.
 * The home screen opens only when a sticky TaskCompletedEvent reaches onTaskCompleted on the main
 * thread.
 */
package com.zentafen.m.feature.launch;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zentafen.m.R;
import com.zentafen.m.common.AgreementUtil;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.common.TaskCompletedEvent;
import com.zentafen.m.feature.home.HomeIntents;
import com.zentafen.m.feature.home.tab.BottomTabManager;
import com.zentafen.m.network.api.ServerApi;
import com.calneno.common.util.ActivityUtil;
import com.calneno.common.util.ContextUtils;
import screenshot.ScreenShotMonitor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @description 启动闪屏页
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Bit flags for launch progress. markReady sets READY and tryProceed clears it before
     * initializing, so each ready signal leads to one initialization.
     */
    private int launchState = 0;
    private static final int READY = 1;

    private void prepareHome() {
        ServerApi.getInstance().syncBeijingTime();
        BottomTabManager.getInstance().refreshConfig(this::markReady);
    }

    private void checkAgreement() {
        // An earlier agreement skips the dialog; otherwise prepareHome runs only once the user
        // agrees.
        if (AgreementUtil.isAgreed()) {
            prepareHome();
        } else {

            // 显示弹窗
            AgreementDialog agreementDialog = new AgreementDialog(this, true);
            agreementDialog.setListener(new AgreementDialog.AgreementListener() {
                @Override
                public void onAgree() {
                    prepareHome();
                }

                @Override
                public void onDecline() {
                }
            });
            agreementDialog.show();

        }
    }

    @Override
    public void onBackPressed() {
        // 闪屏页屏蔽返回键
    }

    private void launchHome() {
        LauncherAdvert.getInstance().requestAdvert(false);

        ScreenShotMonitor.getInstance().onActivityResume(this);
        Intent intent = HomeIntents.createDefaultIntent(this);

        Intent startingIntent = getIntent();
        // Copies a param_url extra from the starting intent onto the home intent.
        if (startingIntent != null && startingIntent.hasExtra("param_url")) {
            intent.putExtra("param_url", startingIntent.getStringExtra("param_url"));
        }
        startActivity(intent);
        finish();
        // Screenshot monitoring is switched on for this activity before the hand-off, and off
        // after finish and the exit transition.
        ActivityUtil.applyExitTransition(this);
        ScreenShotMonitor.getInstance().onActivityPause(this);
    }

    private void tryProceed() {
        // When ContextUtils reports the activity is no longer alive, the ready state is dropped
        // instead of going ahead.
        if (!ContextUtils.isActivityAlive(this)) {
            launchState = 0;
            return;
        }

        if (launchState != READY) {
            return;
        }

        // 进入应用
        launchState = 0;

        AgreementUtil.initialize();

    }

    private void proceedPending() {
        if (launchState == READY) {
            launchState = 0;
            tryProceed();
        }
    }

    private void markReady() {
        launchState |= READY;
        tryProceed();
    }

    private void resetAgreement(boolean toInit) {
        AgreementUtil.initialize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Counted before the duplicate check, so discarded launches are counted too.
        AgreementUtil.launchCount++;

        // 非任务栈根页面时，由桌面图标重复启动的实例直接关闭
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            // Only a MAIN intent in the LAUNCHER category counts as an icon relaunch; other
            // intents into a non-root instance carry on.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                if (!isFinishing()) {
                    finish();
                }
                MainApplication.getInstance().setSplashLoadCompleted(false);
                return;
            }
        }

        MainApplication.getInstance().setSplashLoadCompleted(false);
        setContentView(R.layout.layout_splash_main);

        // Because onTaskCompleted is sticky, an event posted before this registration is delivered
        // right after it.
        EventBus.getDefault().register(this);


        // 同意弹窗
        checkAgreement();
    }

    @Override
    protected void onDestroy() {
        // The early-return path in onCreate never registers, which is why registration is checked
        // first.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onTaskCompleted(TaskCompletedEvent event) {
        launchHome();
    }
}
