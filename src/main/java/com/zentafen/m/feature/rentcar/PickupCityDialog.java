/*
 * Pop-up for picking the pick-up and return city and landmark plus the rental times, built on
 * CarTimePickerPopup and kept as one shared instance. show fills missing search fields from the
 * view model, then shows the pop-up. applySearch fills the labels and syncs the different-place
 * switch, whose handler stores the flag in CrcLocalStorage and marks a change. updateAlerts shows
 * up to two notices from the stored config.
 */
package com.zentafen.m.feature.rentcar;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.zentafen.m.R;
import com.zentafen.m.view.SlideButton;

public final class PickupCityDialog extends CarTimePickerPopup implements SlideButton.OnSlideListener {

    /**
     * Cleared in onDismiss; until then the Context from the first creation is kept.
     */
    private static PickupCityDialog instance;
    TextView pickupCityTv, pickupLandmarkTv, returnCityTv, returnLandmarkTv;
    TextView returnCityTitleTv, returnLandmarkTitleTv;
    Group returnCityGroup;
    SlideButton slideButton;
    private TextView searchDesc1Tv, searchDesc2Tv;

    private PickupCityDialog(Context context) {
        super(context);
    }

    public static void dismissIfShowing() {
        if (instance != null) {
            instance.cancel(false);
        }
    }

    /**
     * Makes the group reapply its visibility to the views it references in rootLayout.
     */
    private void refreshLayout() {
        returnCityGroup.updatePreLayout(rootLayout);
    }

    /**
     * Before the parent runs, fills gaps from viewModel.searchParams. Each side's city, landmark
     * and coordinates are copied as a block when that side has no city id or code, and each time
     * is copied when it is 0. Fields already set are kept, and nothing is filled when there are no
     * current params.
     */
    @Override
    public void setSearchParams(RentCarSearchParams timeRange) {
        if (viewModel.searchParams != null) {
            if (TextUtils.isEmpty(timeRange.getPickUpCityIdOrCode())) {
                timeRange.pickUpCityId = viewModel.searchParams.getPickUpCityIdOrCode();
                timeRange.pickUpCityName = viewModel.searchParams.pickUpCityName;
                timeRange.pickUpLandmarkId = viewModel.searchParams.pickUpLandmarkId;
                timeRange.pickUpLandmarkName = viewModel.searchParams.pickUpLandmarkName;
                timeRange.pickUpLandmarkLat = viewModel.searchParams.pickUpLandmarkLat;
                timeRange.pickUpLandmarkLng = viewModel.searchParams.pickUpLandmarkLng;
            }

            if (TextUtils.isEmpty(timeRange.getDropOffCityIdOrCode())) {
                timeRange.dropOffCityId = viewModel.searchParams.getDropOffCityIdOrCode();
                timeRange.dropOffCityName = viewModel.searchParams.dropOffCityName;
                timeRange.dropOffLandmarkId = viewModel.searchParams.dropOffLandmarkId;
                timeRange.dropOffLandmarkName = viewModel.searchParams.dropOffLandmarkName;
                timeRange.dropOffLandmarkLat = viewModel.searchParams.dropOffLandmarkLat;
                timeRange.dropOffLandmarkLng = viewModel.searchParams.dropOffLandmarkLng;
            }

            if (timeRange.getPickUpTime() == 0) {
                timeRange.pickUpTime = viewModel.searchParams.pickUpTime;
            }
            if (timeRange.getDropOffTime() == 0) {
                timeRange.dropOffTime = viewModel.searchParams.dropOffTime;
            }
        }
        super.setSearchParams(timeRange);
    }

    /**
     * Lazily creates the shared dialog; context is used only at creation.
     */
    public static PickupCityDialog getInstance(Context context) {
        if (instance == null) {
            instance = new PickupCityDialog(context);
        }
        return instance;
    }

    /**
     * Reuses an open dialog, replacing its search params before showing it at anchor.
     */
    public static PickupCityDialog show(final Context context, View anchor, RentCarSearchParams params) {
        PickupCityDialog dialog = getInstance(context);
        dialog.setSearchParams(params);
        dialog.showPopupAt(anchor);
        return dialog;
    }

    /**
     * Calls onSlideChanged directly, so the return group, the view model flag and the stored flag
     * follow the params. This also sets timeChanged in storage.
     */
    @Override
    void applySearch(RentCarSearchParams search) {
        super.applySearch(search);
        pickupCityTv.setText(search.pickUpCityName);
        pickupLandmarkTv.setText(search.pickUpLandmarkName);
        returnCityTv.setText(search.dropOffCityName);
        returnLandmarkTv.setText(search.dropOffLandmarkName);
        boolean isDiffPlace = search.isDiffPlace();
        slideButton.setOpen(isDiffPlace);
        slideButton.invalidate();
        onSlideChanged(isDiffPlace);

        // Re-sync the group's members with the root layout once it has been laid out
        returnCityGroup.post(() -> refreshLayout());
    }

    /**
     * Runs both for user slides and from applySearch. Setting timeChanged makes the next
     * hasChanges call report a change. viewModel.searchParams must not be null here.
     */
    @Override
    public void onSlideChanged(boolean isChecked) {
        returnCityGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        viewModel.searchParams.diffPlace = (isChecked ? "1" : "0");
        CrcLocalStorage storage = CrcLocalStorage.getInstance();
        storage.setOPlace(isChecked);
        storage.timeChanged = true;
    }

    /**
     * Without a stored config only the parent runs. The first line shows the time alert when pick
     * or drop is outside office hours. On the second line, a holiday alert active at either time
     * takes priority over the pick-up time alert; otherwise the line is hidden.
     */
    @Override
    public void updateAlerts(RentCarTimeRange timeRange) {
        super.updateAlerts(timeRange);
        SearchCarLinkParams config = CrcLocalStorage.getInstance().config;
        if (config == null) {
            return;
        }
        long pickTime = timeRange.getPickUpTime();
        long dropTime = timeRange.getDropOffTime();
        if (config.timeAlert != null && config.timeAlert.isOutsideOfficeHours(pickTime, dropTime)) {
            searchDesc1Tv.setText(config.timeAlert.content);
            searchDesc1Tv.setVisibility(View.VISIBLE);
        } else {
            searchDesc1Tv.setVisibility(View.GONE);
        }

        HolidayAlert tempAlert = null;
        if (config.holidayAlerts != null && config.holidayAlerts.size() > 0) {
            // Null entries are skipped and the loop stops at the first match, so list order
            // decides which holiday notice is shown.
            for (int i = 0; i < config.holidayAlerts.size(); i++) {
                HolidayAlert alert = config.holidayAlerts.get(i);
                if (alert != null && (alert.isActiveAt(pickTime) || alert.isActiveAt(dropTime))) {
                    tempAlert = alert;
                    break;
                }
            }
        }
        if (tempAlert != null) {
            searchDesc2Tv.setText(tempAlert.content);
            searchDesc2Tv.setVisibility(View.VISIBLE);
        } else if (config.pickUpTimeAlert != null && config.pickUpTimeAlert.isInLimitWindow(pickTime)) {
            searchDesc2Tv.setText(config.pickUpTimeAlert.content);
            searchDesc2Tv.setVisibility(View.VISIBLE);
        } else {
            searchDesc2Tv.setVisibility(View.GONE);
        }
    }

    @Override
    int getLayoutId() {
        return R.layout.dialog_city_all_pickup_crc;
    }

    /**
     * Binds the fields and registers the slide listener before the parent's initViews runs;
     * applySearch, onSlideChanged and updateAlerts dereference these fields.
     */
    @Override
    void initViews() {
        pickupCityTv = (TextView) findViewById2(R.id.pickupCityTv);
        returnCityTv = (TextView) findViewById2(R.id.returnCityTv);
        returnLandmarkTv = (TextView) findViewById2(R.id.returnLandmarkTv);
        pickupLandmarkTv = (TextView) findViewById2(R.id.pickupLandmarkTv);

        returnCityTitleTv = (TextView) findViewById2(R.id.returnCityTitleTv);
        returnLandmarkTitleTv = (TextView) findViewById2(R.id.returnLandmarkTitleTv);
        returnCityGroup = (Group) findViewById2(R.id.returnCityGroup);
        slideButton = (SlideButton) findViewById2(R.id.slideButton);

        slideButton.setOnSlideListener(this);

        searchDesc1Tv = (TextView) findViewById2(R.id.searchDesc1Tv);
        searchDesc2Tv = (TextView) findViewById2(R.id.searchDesc2Tv);

        super.initViews();
    }

    /**
     * The parent handles shared views first; each title and its value label then map to the same
     * submitAction name.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.pickupCityTitleTv:
            case R.id.pickupCityTv:
                submitAction("pickUpCity");
                break;
            case R.id.pickupLandmarkTitleTv:
            case R.id.pickupLandmarkTv:
                submitAction("pickUpAddress");
                break;

            case R.id.returnCityTitleTv:
            case R.id.returnCityTv:
                submitAction("dropOffCity");
                break;
            case R.id.returnLandmarkTitleTv:
            case R.id.returnLandmarkTv:
                submitAction("dropOffAddress");
                break;
        }
    }

    /**
     * Dropping the shared reference makes the next getInstance build a new dialog.
     */
    @Override
    protected void onDismiss() {
        super.onDismiss();
        instance = null;
    }
}
