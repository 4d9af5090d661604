/*
 * Activity-scoped state for the car search. It holds the current params, lazily creates the action
 * stream the time picker observes, and publishes searches and teardown over EventBus.
 */
package com.zentafen.m.feature.rentcar;

import android.text.TextUtils;

import com.calneno.common.framework.livevw.ActionLiveData;
import com.calneno.common.framework.livevw.LifeViewModel;

import org.greenrobot.eventbus.EventBus;

public class SearchCarViewModel extends LifeViewModel {

  public RentCarSearchParams searchParams;
  private ActionLiveData<RentCarSearchParams> actionLiveData;

  /**
   * Created on first use, so every caller shares one stream.
   */
  public ActionLiveData<RentCarSearchParams> getActionLiveData() {
    if (actionLiveData == null) {
      actionLiveData = new ActionLiveData<>();
    }
    return actionLiveData;
  }

  /**
   * searchParams must already be set. A clone is posted with action "search", and the method
   * always returns true. When diffPlace is non-empty and the trip is not a different-place return,
   * the drop-off fields are copied from the pick-up fields so that receivers get a complete pair.
   */
  public boolean submitSearch() {
    RentCarSearchParams localParams = this.searchParams.clone();
    localParams.action = "search";

    if (!TextUtils.isEmpty(localParams.diffPlace) && !localParams.isDiffPlace()) {
      // 非异地还车，自动填充上还车位置信息
      localParams.dropOffCityId = localParams.getPickUpCityIdOrCode();
      localParams.dropOffCityName = localParams.pickUpCityName;
      localParams.dropOffLandmarkId = localParams.pickUpLandmarkId;
      localParams.dropOffLandmarkName = localParams.pickUpLandmarkName;
      localParams.dropOffLandmarkLat = localParams.pickUpLandmarkLat;
      localParams.dropOffLandmarkLng = localParams.pickUpLandmarkLng;
      localParams.dropOffAddress = localParams.pickUpAddress;
    }

    EventBus.getDefault().post(localParams);
    return true;
  }

  @Override
  protected void onCleared() {
    // Action 2 tells an open CarTimePickerPopup to close before the view model goes away.
    EventBus.getDefault().post(new RentCarSearchParams.SearchAction(2));
    super.onCleared();
  }
}
