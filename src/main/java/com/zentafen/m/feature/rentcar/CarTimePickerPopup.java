/*
 * Full-screen popup for choosing pick-up and return times. RentCarTimePicker drives the date
 * labels and the two sets of date, hour and minute wheels. The popup and the host activity share
 * state through an activity-scoped SearchCarViewModel: showPopupAt sends its search params on the
 * view model's action stream, and applySearch loads them into the picker. On search, the popup
 * checks the interval limits in those params, submits them through the view model and closes.
 * EventBus registration, the LiveData observer and the picker are released in onDismiss.
 */
package com.zentafen.m.feature.rentcar;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.zentafen.m.R;
import com.zentafen.m.view.customWheelView.views.WheelView;
import com.zentafen.m.view.popup.CommonPopupWindow;
import com.calneno.common.framework.livevw.ActionEvent;
import com.calneno.common.framework.livevw.ActionObserver;
import com.calneno.common.util.NumberUtils;
import com.calneno.common.util.TimeUtil;
import com.calneno.common.util.ToastUtil;
import com.calneno.common.util.statusbar.StatusBarUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 选择时间控制器，用于选择取车时间和还车时间
 */
public abstract class CarTimePickerPopup
        implements View.OnClickListener, RentCarTimePicker.OnRentInfoChangedListener {

    /**
     * This context must be a FragmentActivity, because observeViewModel casts it to get the view
     * model and the lifecycle owner.
     */
    Context context;
    protected ConstraintLayout rootLayout;
    private LinearLayout pickupWheelLayout;
    private LinearLayout returnWheelLayout;
    private TextView pickupDateTv;
    private TextView returnDateTv;
    private ImageView pickupDateArrowTv;
    private ImageView returnDateArrowTv;
    CommonPopupWindow popupWindow;
    /**
     * Holds the selection mode (pick-up or drop-off), renders the labels and drives the wheels. It
     * reports changes back through onRentInfoChanged.
     */
    private RentCarTimePicker presenter;
    private final static String DATE_FORMAT = "yyyy年M月d日 EEE HH:mm";
    private NestedScrollView scrollView;
    protected OnSelectedListener onSelectedListener;

    /**
     * Scoped to the activity, so the host and this popup read and write the same searchParams.
     */
    SearchCarViewModel viewModel;
    private ActionObserver observer;

    /**
     * Called from the base constructor before subclass fields are initialised, so implementations
     * must not depend on their own instance fields.
     */
    @LayoutRes
    abstract int getLayoutId();

    /**
     * The order matters here. The picker exists before initViews binds views into it, and
     * rootLayout and scrollView are found before initViews looks up children through them. The
     * observer is attached last, once the wheels are bound.
     */
    CarTimePickerPopup(Context context) {
        this.context = context;
        this.presenter = new RentCarTimePicker(context);
        this.presenter.setChangeListener(this);

        CommonPopupWindow.Builder popupBuilder = new CommonPopupWindow.Builder(context);
        popupBuilder.setContentView(getLayoutId());
        popupBuilder.setSize(-1, -1);
        popupBuilder.setOutsideTouchable(true);
        popupBuilder.setFocusable(false);
        popupWindow = popupBuilder.build();
        this.rootLayout = popupWindow.getPopupWindow().getContentView().findViewById(R.id.rootCl);
        this.scrollView = popupWindow.getPopupWindow().getContentView().findViewById(R.id.scroll);

        initViews();
        observeViewModel();
    }

    /**
     * Any layout other than the pick-up wheel is treated as the return wheel. Closing a wheel also
     * clears the selected state of its arrow and label.
     */
    private void hideWheelLayout(LinearLayout wheelLayout) {
        if (wheelLayout.getId() == R.id.pickupDateWheelLayout) {
            pickupWheelLayout.setVisibility(View.GONE);
            pickupDateArrowTv.setSelected(false);
            pickupDateTv.setSelected(false);
        } else {
            returnWheelLayout.setVisibility(View.GONE);
            returnDateArrowTv.setSelected(false);
            returnDateTv.setSelected(false);
        }
    }

    private void observeViewModel() {
        viewModel = ViewModelProviders.of((FragmentActivity) context).get(SearchCarViewModel.class);
        observer = this::onActionEvent;
        viewModel.getActionLiveData().observe((FragmentActivity) context, observer);
    }

    /**
     * Only action type 2 is handled, and its data must be a RentCarSearchParams or the cast fails.
     */
    private void onActionEvent(ActionEvent actionEvent) {
        if (actionEvent == null) {
            return;
        }

        int action = actionEvent.type;
        if (2 == action) {
            applySearch((RentCarSearchParams) actionEvent.data);
        }
    }


    private void scrollToBottomPickup() {
        scrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
    }

    /**
     * The label's selected state serves as the open flag for the wheel.
     */
    private void togglePickupWheel() {
        if (pickupDateTv.isSelected()) {
            hideWheelLayout(pickupWheelLayout);
        } else {
            showWheelLayout(pickupWheelLayout);
            // The scroll is posted so that it runs after the newly visible wheel has been laid out
            // and the scroll range includes it.
            new Handler().post(this::scrollToBottomPickup);
        }
    }

    private void scrollToBottomReturn() {
        scrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
    }

    private void toggleReturnWheel() {
        if (returnDateTv.isSelected()) {
            hideWheelLayout(returnWheelLayout);
        } else {
            showWheelLayout(returnWheelLayout);
            new Handler().post(this::scrollToBottomReturn);
        }
    }

    /**
     * A wheel opens only if the picker is already in the matching mode or agrees to switch.
     * Opening one wheel closes the other, so at most one is visible at a time.
     */
    private void showWheelLayout(LinearLayout wheelLayout) {
        if (wheelLayout.getId() == R.id.pickupDateWheelLayout) {
            if (presenter.pickUpMode || presenter.switchToPickUp()) {
                pickupWheelLayout.setVisibility(View.VISIBLE);
                pickupDateArrowTv.setSelected(true);
                pickupDateTv.setSelected(true);
                hideWheelLayout(returnWheelLayout);
            }
        } else {
            if (!presenter.pickUpMode || presenter.switchToDropOff()) {
                returnWheelLayout.setVisibility(View.VISIBLE);
                returnDateTv.setSelected(true);
                returnDateArrowTv.setSelected(true);
                hideWheelLayout(pickupWheelLayout);
            }
        }
    }


    /**
     * The params are set before init so that the picker initialises from the new values.
     */
    void applySearch(RentCarSearchParams params) {
        presenter.setRentInfo(params);
        presenter.init();
    }

    @Override
    public void onRentInfoChanged(RentCarTimeRange rentInfo) {
        updateAlerts(rentInfo);
    }

    /**
     * Refreshes the alert texts for the picked times; subclasses that show alerts override it.
     */
    void updateAlerts(RentCarTimeRange timeRange) {
    }

    /**
     * Passing false posts a cancel event, and passing true only dismisses, because a search has
     * already been sent. In both cases dismissal runs onDismiss through the listener set in
     * initViews.
     */
    public void cancel(boolean doSearch) {
        if (popupWindow != null) {
            if (!doSearch) {
                // 关闭弹层，发送cancel事件
                EventBus.getDefault().post(new RentCarSearchParams("cancel"));
            }
            popupWindow.dismiss();
        }
    }

    <T extends View> T findViewById2(int viewId) {
        // Lookups are scoped to rootLayout, so ids outside the popup content are not found.
        return rootLayout.findViewById(viewId);
    }

    void hideAllWheels() {
        hideWheelLayout(pickupWheelLayout);
        hideWheelLayout(returnWheelLayout);
    }


    void initViews() {
        pickupDateArrowTv = findViewById2(R.id.pickupDateArrowTv);
        returnDateArrowTv = findViewById2(R.id.returnDateArrowTv);

        pickupDateTv = findViewById2(R.id.pickupDateTv);
        returnDateTv = findViewById2(R.id.returnDateTv);

        TextView dayCountTv = findViewById2(R.id.dayCountTv);
        TextView dayCountDescTv = findViewById2(R.id.dayCountDescTv);

        // Both wheel layouts reuse the same child ids, so each wheel is looked up inside its own
        // layout.
        pickupWheelLayout = findViewById2(R.id.pickupDateWheelLayout);
        returnWheelLayout = findViewById2(R.id.returnDateWheelLayout);

        // find wheelViews
        WheelView pickupDateWv = pickupWheelLayout.findViewById(R.id.date_wv);
        WheelView pickupHourWv = pickupWheelLayout.findViewById(R.id.hour_wv);
        WheelView pickupMinuteWv = pickupWheelLayout.findViewById(R.id.minute_wv);
        WheelView returnDateWv = returnWheelLayout.findViewById(R.id.date_wv);
        WheelView returnHourWv = returnWheelLayout.findViewById(R.id.hour_wv);
        WheelView returnMinuteWv = returnWheelLayout.findViewById(R.id.minute_wv);
        pickupDateWv.setShadowsHeightMult(1.8f);
        pickupHourWv.setShadowsHeightMult(1.8f);
        pickupMinuteWv.setShadowsHeightMult(1.8f);
        returnDateWv.setShadowsHeightMult(1.8f);
        returnHourWv.setShadowsHeightMult(1.8f);
        returnMinuteWv.setShadowsHeightMult(1.8f);

        // bind variables
        presenter.bindViews(pickupDateTv, returnDateTv, dayCountTv, dayCountDescTv);
        presenter.setDateTimeFormat(DATE_FORMAT);
        presenter.setTextSizes(16, 15);
        presenter.bindWheels(
                pickupDateWv, pickupHourWv, pickupMinuteWv,
                returnDateWv, returnHourWv, returnMinuteWv);
        presenter.setSelectedDay("今天");

        this.rootLayout.setOnClickListener(this);
        // Only rootLayout and its direct children get this listener. Deeper views need their own
        // handling.
        for (int i = 0; i < rootLayout.getChildCount(); i++) {
            rootLayout.getChildAt(i).setOnClickListener(this);
        }
        // other functions
        EventBus.getDefault().register(this);
        // Registering here pairs with the unregister in onDismiss, which runs on every dismissal.
        popupWindow.getPopupWindow().setOnDismissListener(this::onDismiss);
    }


    /**
     * A tap on the background or outer area cancels. The search button runs the checks below in
     * order and stops at the first one that fails.
     */
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.outV || vId == R.id.rootCl) {
            cancel(false);
        } else if (vId == R.id.searchTv) {
            // The search tap is ignored while the picker reports that it is not idle.
            if (!presenter.isIdle()) {
                return;
            }
            // 校验取还车间隔时间
            RentCarTimeRange params = this.viewModel.searchParams;
            // A limit that parses to zero or less disables the check. For example, with a limit of
            // 30 and a pick-up 31 days after the earliest allowed pick-up time, 31 > 30 rejects
            // the search.
            int pickUpMaxSelectedSpace = NumberUtils.parseInt(params.pickUpMaxSelectedSpace);
            if (pickUpMaxSelectedSpace > 0) {
                long space = TimeUtil.daysBetween(
                        params.minPickUpTime, params.pickUpTime);
                if (space > pickUpMaxSelectedSpace) {
                    ToastUtil.show(
                            R.string.calendar_car_confirm_marked_words_pickUpMaxSelectedSpace,
                            String.valueOf(pickUpMaxSelectedSpace));
                    return;
                }
            }
            int pickUpAndDropOffMaxDays = NumberUtils.parseInt(params.pickUpAndDropOffMaxDays);
            if (pickUpAndDropOffMaxDays > 0) {
                // Uses fractional days. With a limit of 30, a rental of 30.5 days is rejected,
                // while exactly 30 days passes.
                double space = TimeUtil.exactDaysBetween(params.pickUpTime, params.dropOffTime);
                if (space > pickUpAndDropOffMaxDays) {
                    ToastUtil.show(
                            R.string.calendar_car_confirm_marked_words_pickUpMaxSelectedSpace,
                            String.valueOf(pickUpAndDropOffMaxDays));
                    return;
                }
            }
            // 校验取还最小期间
            if (params.useMinuteLimit()) {
                // The minute limit is fixed. For example, 30 minutes gives 1,800,000 ms, so a
                // return 15 minutes after pick-up is rejected.
                int minMinutes = 30;
                long spaceMills = minMinutes * 60L * 1000L;
                if (params.dropOffTime - params.pickUpTime < spaceMills) {
                    ToastUtil.show(R.string.calendar_car_confirm_marked_words, String.valueOf(minMinutes));
                    return;
                }
            } else if (params.useHourLimit()) {
                // Falls back to 1 hour, or 3,600,000 ms. A value of 4 gives 14,400,000 ms, so a
                // 3-hour rental is rejected.
                int minHours = NumberUtils.parseInt(params.pickUpAndDropOffMinHours, 1);
                long spaceMills = minHours * 3600L * 1000L;
                if (params.dropOffTime - params.pickUpTime < spaceMills) {
                    ToastUtil.show(R.string.calendar_car_confirm_marked_words_crc, String.valueOf(minHours));
                    return;
                }
            }
            // submitSearch posts the params over EventBus. On success the popup closes without
            // posting a cancel event.
            boolean sendSuccess = this.viewModel.submitSearch();
            if (sendSuccess) {
                cancel(true);
            }
        } else if (vId == R.id.pickupDateTitleTv
                || vId == R.id.pickupDateArrowTv
                || vId == R.id.pickupDateTv) {
            // The toggle is posted, so it runs after the current click has been handled.
            new Handler().post(this::togglePickupWheel);
            trackClick("取车时间");
        } else if (vId == R.id.pickupDateWheelLayout) {
            hideAllWheels();
        } else if (vId == R.id.returnDateTitleTv
                || vId == R.id.returnDateArrowTv
                || vId == R.id.returnDateTv) {
            new Handler().post(this::toggleReturnWheel);
            trackClick("还车时间");
        } else if (vId == R.id.returnDateWheelLayout) {
            hideAllWheels();
        }
    }

    /**
     * SearchCarViewModel posts action 2 when it is cleared. The popup then closes on the main
     * thread and posts a cancel event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchCarEvent(RentCarSearchParams.SearchAction event) {
        int action = event.action;
        if (action == 2) {
            // 关闭弹层
            cancel(false);
        }
    }

    protected void submitAction(String action) {
        if (onSelectedListener != null) {
            // Works on a clone, so setting action leaves the shared searchParams unchanged.
            RentCarSearchParams localParams = this.viewModel.searchParams.clone();
            localParams.action = action;
            onSelectedListener.onSelected(localParams);
        }
    }

    /**
     * Undoes what initViews and observeViewModel set up. After this the popup receives no events
     * and the picker is released, so the instance should not be shown again.
     */
    protected void onDismiss() {
        EventBus.getDefault().unregister(this);
        if (observer != null) {
            viewModel.getActionLiveData().removeObserver(observer);
        }
        presenter.release();
    }

    /**
     * Does nothing here; subclasses can override it to record label taps.
     */
    protected void trackClick(String label) {

    }

    public void setSearchParams(RentCarSearchParams params) {
        // This replaces the params held by the shared view model, so the host sees the same
        // object. Call it before showPopupAt, which sends these params.
        viewModel.searchParams = params;
    }

    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }

    public interface OnSelectedListener {
        void onSelected(RentCarSearchParams localParams);
    }


    /**
     * On API 24 and above, top padding moves the content below the anchor. If the anchor's layout
     * height is a fixed 120 and its top is 200, the padding is 320. If the height is match_parent
     * or wrap_content (negative values), the anchor's bottom is used instead. The status-bar
     * height is subtracted when the anchor's window y lies above it.
     */
    public void showPopupAt(View anchor) {
        if (anchor == null) {
            return;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            int maxHeight = anchor.getLayoutParams().height;
            int height = maxHeight <= 0 ? anchor.getBottom() : maxHeight + anchor.getTop();
            // 获取View在当前窗口的坐标
            int[] location = new int[2];
            anchor.getLocationInWindow(location);
            int y = location[1];
            int statusBarHeight = StatusBarUtils.getStatusBarHeight(anchor.getContext());
            if (y < statusBarHeight) {
                height = height - statusBarHeight;
            }
            rootLayout.setPadding(0, height, 0, 0);
        }

        popupWindow.showAt(anchor);
        // Delivered through the view model, whose observer applies it to the wheels.
        viewModel.getActionLiveData().send(viewModel.searchParams);
    }
}
