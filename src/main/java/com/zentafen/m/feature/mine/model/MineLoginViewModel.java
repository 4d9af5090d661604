/*
 * Loads the mine screen and turns the response into one flat row list for an adapter.
 * loadMineSummary and loadMineData send the signed-in user's id and token, or nulls when signed
 * out, and share one callback. That callback rebuilds the shared items list as a header, then each
 * section, then a sign-out row when signed in, and posts it as an ActionEvent. A failed or empty
 * response posts ERROR_CODE instead. loadBadges separately posts a BadgeList, or null, to its own
 * LiveData.
 */
package com.zentafen.m.feature.mine.model;

import androidx.lifecycle.MutableLiveData;

import apicall.ApiCallback;
import apicall.ApiError;

import com.zentafen.m.common.MainApplication;
import com.zentafen.m.feature.mine.holder.MineLoginExitData;
import com.zentafen.m.feature.mine.holder.MineLoginHeaderData;
import com.zentafen.m.model.Account;
import com.zentafen.m.network.zapi.ZApiClient;
import com.calneno.common.framework.livevw.ActionEvent;
import com.calneno.common.framework.livevw.ActionLiveData;
import com.calneno.common.framework.livevw.RxLifeViewModel;

import java.util.LinkedList;
import java.util.List;

public class MineLoginViewModel extends RxLifeViewModel {
    // 加载异常
    public static final int ERROR_CODE = 1;

    /**
     * Each event carries either the built row list or ERROR_CODE, so observers must tell the two
     * cases apart.
     */
    private ActionLiveData<List> resultLiveData;
    private MutableLiveData<BadgeList> badgeLiveData;

    /**
     * Reused for every response: it is cleared and refilled, so each post hands out the same list
     * instance.
     */
    List items = new LinkedList();

    public MineLoginViewModel() {
        resultLiveData = new ActionLiveData<>();
        badgeLiveData = new MutableLiveData();
    }

    public MutableLiveData<BadgeList> getBadgeLiveData() {
        return badgeLiveData;
    }

    public ActionLiveData<List> getResultLiveData() {
        return resultLiveData;
    }

    /**
     * When signed out, userId and token stay null and the request is still sent without
     * credentials.
     */
    public void loadMineSummary() {
        Account account = MainApplication.getInstance().getAccount();
        String userId = null;
        String token = null;
        if (account.isLogined()) {
            userId = account.getUserId();
            token = account.getSsoToken();
        }
        ZApiClient.api().getMineSummary(userId, token)
                .enqueue(createMineCallback());
    }

    public void loadMineData() {
        Account account = MainApplication.getInstance().getAccount();
        String userId = null;
        String token = null;
        if (account.isLogined()) {
            userId = account.getUserId();
            token = account.getSsoToken();
        }
        ZApiClient.api().getMineData(userId, token)
                .enqueue(createMineCallback());
    }


    /**
     * Both load methods share this callback, so either response rebuilds the same rows.
     */
    private ApiCallback<MineData> createMineCallback() {
        return new ApiCallback<MineData>(this) {

            @Override
            public void onFailure(ApiError<MineData> error) {
                resultLiveData.postValue(new ActionEvent<List>(ERROR_CODE));
            }

            @Override
            public void onResult(MineData mineData) {
                if (mineData != null) {
                    // Clearing first keeps rows from a previous load from piling up. For example,
                    // with 3 sections while signed in, the list ends as header, 3 sections, exit:
                    // 5 rows.
                    items.clear();
                    // The first row always bundles member, wallet, monthly and service into one
                    // header item, even if some of them are null.
                    MineLoginHeaderData headerData = new MineLoginHeaderData();
                    headerData.member = mineData.member;
                    headerData.wallet = mineData.wallet;
                    headerData.monthly = mineData.monthly;
                    headerData.service = mineData.service;
                    items.add(headerData);
                    // If section is null or empty, no section rows follow the header.
                    if (mineData.section !=null && !mineData.section.isEmpty()) {
                        for (int i = 0; i < mineData.section.size(); i++) {
                            items.add(mineData.section.get(i));
                        }
                    }
                    // The sign-out row closes the list while signed in.
                    if (MainApplication.getInstance().getAccount().isLogined()) {
                        items.add(new MineLoginExitData());
                    }
                    resultLiveData.postValue(new ActionEvent<List>(items));
                } else {
                    // A successful call whose body parses to null is treated like a failure.
                    resultLiveData.postValue(new ActionEvent<List>(ERROR_CODE));
                }
            }
        };
    }

    /**
     * Signed out, nothing is requested and null is posted, so observers can clear any badges they
     * show.
     */
    public void loadBadges() {
        Account account = MainApplication.getInstance().getAccount();
        if (account.isLogined()) {
            String userId = account.getUserId();
            String token = account.getSsoToken();
            ZApiClient.api().getBadges(userId, token)
                    .enqueue(new ApiCallback<BadgeList>(this) {
                        @Override
                        public void onResult(BadgeList badgeList) {
                            if (badgeList != null) {
                                badgeLiveData.postValue(badgeList);
                            } else {
                                badgeLiveData.postValue(null);
                            }

                        }
                    });
        } else {
            badgeLiveData.postValue(null);
        }
    }

}
