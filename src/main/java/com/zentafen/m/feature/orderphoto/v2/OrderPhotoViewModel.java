/*
 * Holds the order id and loads the photo home and the category detail through ServerApi. Each
 * result is published through LiveData with postValue, so the callbacks may arrive on any thread.
 * A failed request posts null, and observers have to treat null as an error. Before it is
 * published, the home response is stamped with the order id and each action with its category id
 * and name; normalizeCategory stamps further down, to labels and photos.
 */
package com.zentafen.m.feature.orderphoto.v2;

import androidx.lifecycle.MutableLiveData;

import com.calneno.order.photo.database.TaskStateFormatter;
import model.ActionItem;
import model.CategoryItem;
import model.LabelData;
import model.OrderHome;
import model.PhotoData;

import com.zentafen.m.network.api.ServerApi;
import com.zentafen.m.network.xapi.response.ApiCallback;
import com.zentafen.m.network.xapi.response.ApiResult;
import com.zentafen.m.network.xapi.response.Response;
import com.calneno.common.framework.livevw.RxLifeViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OrderPhotoViewModel extends RxLifeViewModel {

    /**
     * OrderPhotoMainActivity sets this before loadHome. It is sent with both requests and read by
     * ActionHolder when opening the upload screen.
     */
    public String orderId;

    private MutableLiveData<OrderHome> homeLiveData = new MutableLiveData<>();
    private MutableLiveData<CategoryItem> categoryLiveData = new MutableLiveData<>();

    /**
     * 如果有用户凭证，那么需要给 凭证打上 orderId
     */
    private void normalizeCategory(CategoryItem category) {
        // Ids are copied downward, from category to action to label to photo, so that every kept
        // photo carries its order, category, action and label ids. A null category, or one with no
        // actions, is left completely unchanged, including its orderId.
        if (category == null || category.actions == null || category.actions.size() < 1) {
            return;
        }
        category.orderId = orderId;
        List<ActionItem> actions = category.actions;
        for (int i = 0; i < actions.size(); i++) {
            ActionItem action = actions.get(i);
            action.categoryId = category.categoryId;
            action.categoryName = category.categoryName;
            if (action.labels == null || action.labels.isEmpty()) {
                continue;
            }
            List<LabelData> labels = action.labels;
            for (int j = 0; j < labels.size(); j++) {
                LabelData label = labels.get(j);
                label.categoryId = action.categoryId;
                label.categoryName = action.categoryName;
                label.actionId = action.actionId;
                label.actionName = action.actionName;
                label.section = action.actionName;
                // A null photo list is replaced with an empty one, so later code can iterate it
                // without a null check.
                if (label.photos == null) {
                    label.photos = new ArrayList<>();
                }
                // 超出上限的照片被移除
                Iterator<PhotoData> iterator = label.photos.iterator();
                // k counts every photo visited, including removed ones, so the first getMaxCount()
                // photos are kept and the rest are dropped through iterator.remove, which avoids a
                // ConcurrentModificationException. For example, with a maximum of 3 and 5 photos,
                // indexes 0 to 2 are kept and 3 and 4 are removed.
                for (int k = 0; iterator.hasNext(); k++) {
                    PhotoData photo = iterator.next();
                    if (k < label.getMaxCount()) {
                        // Only a status of exactly -100 is rewritten to STATE_SUCCEEDED; every
                        // other status on a kept photo stays as it is.
                        if (-100 == photo.status) {
                            photo.status = TaskStateFormatter.STATE_SUCCEEDED;
                        }
                        photo.orderId = category.orderId;
                        photo.categoryId = category.categoryId;
                        photo.actionId = action.actionId;
                        photo.labelId = label.labelId;
                    } else {
                        iterator.remove();
                    }
                }
            }
        }
    }

    private void normalizeHome(OrderHome home) {
        // This is a shallower version of normalizeCategory. It sets only the category's orderId
        // and each action's category id and name, and leaves labels and photos untouched. Null
        // categories and null actions are skipped, so one bad entry does not stop the rest.
        if (home == null || home.categories == null || home.categories.isEmpty()) {
            return;
        }
        for (int i = 0; i < home.categories.size(); i++) {
            CategoryItem category = home.categories.get(i);
            if (category == null || category.actions == null || category.actions.isEmpty()) {
                continue;
            }
            category.orderId = orderId;
            for (int j = 0; j < category.actions.size(); j++) {
                ActionItem action = category.actions.get(j);
                if (action == null) {
                    continue;
                }
                action.categoryId = category.categoryId;
                action.categoryName = category.categoryName;
            }
        }
    }

    public MutableLiveData<OrderHome> getHomeLiveData() {
        return homeLiveData;
    }

    public MutableLiveData<CategoryItem> getCategoryLiveData() {
        return categoryLiveData;
    }

    public void loadHome() {
        ServerApi.getInstance().getOrderHome(orderId, new ApiCallback<Response<OrderHome>>() {
            @Override
            public void onError(ApiResult<Response<OrderHome>> result) {
                // Posting null on error makes the observer in OrderPhotoMainActivity show the
                // retry view.
                getHomeLiveData().postValue(null);
            }

            @Override
            public void onSuccess(ApiResult<Response<OrderHome>> result) {
                OrderHome home = result.getResponse().getData();
                // Normalizing before posting means observers only ever receive a home that is
                // already stamped.
                normalizeHome(home);
                getHomeLiveData().postValue(home);
            }
        });
    }

    /**
     * Unlike loadHome, the category result is posted without any normalization; an error posts
     * null to categoryLiveData.
     */
    public void loadCategory(String categoryId, String actionId) {
        ServerApi.getInstance().getOrderDetail(orderId, categoryId, actionId, new ApiCallback<Response<CategoryItem>>() {
            @Override
            public void onError(ApiResult<Response<CategoryItem>> result) {
                getCategoryLiveData().postValue(null);
            }

            @Override
            public void onSuccess(ApiResult<Response<CategoryItem>> result) {
                CategoryItem report = result.getResponse().getData();
                getCategoryLiveData().postValue(report);
            }
        });
    }
}
