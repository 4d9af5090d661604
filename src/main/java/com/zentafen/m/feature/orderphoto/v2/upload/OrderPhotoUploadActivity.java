/*
 * Shows one order category's photo-upload pages, one vertical pager page per action, and drives
 * the upload of their photos through a bound OrderPhotoUploadService over AIDL. The category loads
 * through OrderPhotoViewModel while the service binds, and the pager is built once both have
 * arrived; building it merges each label's locally stored upload tasks into its photo list. Every
 * photo that is neither succeeded nor a placeholder then goes into allPhotos and is split by
 * whether it holds a token. Tokenless photos get tokens from the server, tokened ones are checked
 * against the server, and both groups are passed to startTask on a background thread. Progress is
 * completedCount over the size of allPhotos, fed by start failures, token errors and the service's
 * task callbacks; leaving with unfinished photos offers to store them as service tasks first.
 */
package com.zentafen.m.feature.orderphoto.v2.upload;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import model.ActionItem;
import model.CategoryItem;
import model.LabelData;
import model.PhotoData;
import model.PictureInfo;
import model.TokenInfo;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.zentafen.m.R;
import com.zentafen.m.analytics.AnalyticsTracker;
import com.zentafen.m.feature.mediaviewer.MediaViewerItem;
import com.zentafen.m.feature.orderphoto.OrderPhotoLabelDataViewModel;
import com.zentafen.m.feature.orderphoto.v2.OrderPhotoBaseActivity;
import com.zentafen.m.feature.orderphoto.v2.OrderPhotoViewModel;
import com.zentafen.m.feature.orderphoto.v2.TopBarScrollHelper;
import com.zentafen.m.network.api.ServerApi;
import com.zentafen.m.network.xapi.response.ApiCallback;
import com.zentafen.m.network.xapi.response.ApiResult;
import com.zentafen.m.network.xapi.response.Response;
import com.zentafen.m.tool.BannerPager;
import com.zentafen.m.view.dialog.TextAlertDialog;
import com.calneno.common.framework.concurrent.BackgroundTask;
import com.calneno.common.util.NetworkUtil;
import com.calneno.common.util.ActivityUtil;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.FileUtil;
import com.calneno.common.util.JsonUtils;
import com.calneno.common.util.image.ImageUtils;
import com.calneno.common.view.viewpager.VerticalViewPager;
import com.calneno.order.photo.aidl.OrderPhotoUploadManager;
import com.calneno.order.photo.aidl.OrderPhotoUploadService;
import com.calneno.order.photo.aidl.OnUploadTaskEventListener;
import com.calneno.order.photo.database.OrderPhotoUploadTaskInfo;
import com.calneno.order.photo.database.TaskStateFormatter;
import com.calneno.order.photo.database.UploadTaskInfoUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.cordova.LOG;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 订单照片 新版上传
 */
public class OrderPhotoUploadActivity extends OrderPhotoBaseActivity {
    private static final String TAG = "OrderPhotoUploadActivity";

    /**
     * Matched case-insensitively against MediaViewerItem.getFrom in onMediaViewerEvent, so events
     * from other viewers are ignored.
     */
    public static final String MEDIA_VIEWER_SOURCE = "order_photo_viewer";

    private OrderPhotoLabelDataViewModel labelDataViewModel;

    /**
     * Read from the launch intent. It gives the category and action to load and the first page to
     * show, and setPageData replaces it with the first action when the loaded list does not
     * contain it.
     */
    private ActionItem initialAction;
    /**
     * Category delivered by the view model's LiveData. It is null until the first update, and most
     * page and save logic walks its actions.
     */
    private CategoryItem photoData;
    private OrderPhotoViewModel photoViewModel;

    private VerticalViewPager viewPager;
    private CategoryPageAdapter categoryPagerAdapter;
    /**
     * Holds the action list for the pager; its item count bounds onNextAction.
     */
    private BannerPager<ActionItem> pageSwitcher;

    private CardView nextStepLayout;
    private CardView preStepLayout;
    /**
     * Inflated from a ViewStub on the first error, then only shown or hidden.
     */
    private View netErrorView;
    /**
     * Set when a server delete returns code 0 or when at least one upload task was started;
     * doFinish then reports RESULT_OK to the caller.
     */
    private boolean dataChanged;

    /**
     * The ActionItem is stored under its class's canonical name, the same key
     * onBeforSetContentView reads it back with.
     */
    public static Intent newIntent(Context context, String orderId, ActionItem initialAction) {
        return new Intent(context, OrderPhotoUploadActivity.class)
                .putExtra("order_id", orderId)
                .putExtra(ActionItem.class.getCanonicalName(), initialAction);
    }

    @Override
    protected void onBeforSetContentView() {
        super.onBeforSetContentView();
        // Read before the content view is set, because onAfterSetContentView goes on to loadData,
        // which dereferences initialAction.
        this.initialAction = (ActionItem) getIntent().getSerializableExtra(ActionItem.class.getCanonicalName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_photo_upload_new);
    }

    @Override
    protected void onAfterSetContentView() {
        super.onAfterSetContentView();
        nextStepLayout = findViewById(R.id.nextStepLayout);
        nextStepLayout.setOnClickListener(this);
        preStepLayout = findViewById(R.id.preStepLayout);
        preStepLayout.setOnClickListener(this);
        ((ImageView) preStepLayout.findViewById(R.id.stepIv)).setRotation(180);

        viewPager = findViewById(R.id.common_viewpager);
        // Swiping is off, so pages change only through setCurrentItem calls from the step buttons
        // and the adapter.
        viewPager.setScrollable(false);
        viewPager.setScrollerSpeed(500);

        initData();
    }

    private void initData() {
        // Both view models are scoped to this activity, so a recreated activity gets the same
        // instances.
        labelDataViewModel = ViewModelProviders.of(this).get(OrderPhotoLabelDataViewModel.class);
        photoViewModel = ViewModelProviders.of(this).get(OrderPhotoViewModel.class);
        // orderId is set on the view model before loadCategory runs, since the category request
        // depends on it.
        photoViewModel.orderId = orderId;
        // Every category update, including a later reload after retry, goes to
        // onDataLiveDataUpdate while the activity's lifecycle is active.
        photoViewModel.getCategoryLiveData().observe(this, this::onDataLiveDataUpdate);

        loadData();
    }

    private void loadData() {
        // Without a network the error view is shown and nothing is loaded or bound; its retry
        // button calls loadData again.
        if(!NetworkUtil.isNetworkAvailable()){
            onError();
            return;
        }
        if(netErrorView != null){
            netErrorView.setVisibility(View.GONE);
        }

        // The category request and the service binding run side by side; the page is built by
        // whichever of onDataLiveDataUpdate and onServiceConnected finds the other already
        // present.
        photoViewModel.loadCategory(initialAction.categoryId, initialAction.actionId);

        // Does nothing after the first call, because bindService returns early once
        // serviceConnection exists.
        bindService();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.preStepLayout: {
                onBackPressAction(true);
                break;
            }
            case R.id.nextStepLayout: {
                onNextAction(true);
                break;
            }
            // Retry from the inflated error view. It falls through into default, which only
            // breaks.
            case R.id.tv_retry: {
                loadData();
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onPageResume(boolean firstInPage) {
        super.onPageResume(firstInPage);
        if(!firstInPage) {
            // Skipped on the first resume; on later resumes the label view model's pending label
            // is flushed with this activity.
            labelDataViewModel.flushPendingLabel(this);
        }
    }

    /**
     * 图片大图预览回调
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMediaViewerEvent(MediaViewerItem event) {
        // Runs on an EventBus background thread. Only event code 1 from this page's own viewer
        // leads to deletePhoto; every other code is ignored.
        String from = event.getFrom();
        if (!MEDIA_VIEWER_SOURCE.equalsIgnoreCase(from)) {
            return;
        }
        int action = event.getEvent();
        if (action == 1) {
            deletePhoto(event);
        }
    }

    /**
     * 删除照片：先删除本地上传任务，再删除服务端记录
     */
    private void deletePhoto(MediaViewerItem event) {
        // The PhotoData for the viewer event comes from the label view model and is used both for
        // the local task and for the server delete.
        PhotoData photo = labelDataViewModel.addPhotoLabel(this, event, false);
        try {
            OrderPhotoUploadTaskInfo info = new OrderPhotoUploadTaskInfo();
            info.mOrderId = orderId;
            info.mPhotoCategoryId = photo.categoryId;
            info.mPhotoActionId = photo.actionId;
            info.mPhotoLabelId = photo.labelId;
            info.mPhotoImportTime = photo.getImportTime();
            info.mPhotoPath = photo.path;
            info.mPhotoTakeName = photo.getName();
            info.mPhotoUploadId = photo.id;
            // The record id is filled only after all the identifying fields above are set on the
            // info.
            UploadTaskInfoUtils.fillRecordId(info);
            // If uploadService is not connected or the binder call fails, the exception is caught
            // and logged, and the server step below still runs.
            LOG.d(TAG, "deleteOrderPhoto --> native --> " + uploadService.deleteTask(info));
        } catch (Exception e) {
            e.printStackTrace();
            LOG.e(TAG, "deleteOrderPhoto --> native --> Exception", e);
        }

        // A photo without a server id is looked up in labelList by equals. If a stored copy is
        // found, that copy and its id are used; otherwise photo becomes null and no server call is
        // made.
        if (TextUtils.isEmpty(photo.id)) {
            PhotoData found = null;
            for (int ll = 0; ll < labelList.size(); ll++) {
                LabelData labelData = labelList.get(ll);
                List<PhotoData> photos = labelData.photos;
                if (photos != null && photos.size() > 0) {
                    int index = labelData.photos.indexOf(photo);
                    if (index > -1) {
                        found = labelData.photos.get(index);
                        break;
                    }
                }
            }
            photo = found;
        }

        // The server record is removed only when a non-empty id is known; errors are just logged
        // and leave dataChanged unchanged.
        if (photo != null && !TextUtils.isEmpty(photo.id)) {
            ServerApi.getInstance().deletePicture(photo.id, new ApiCallback<Response<JsonElement>>() {
                @Override
                public void onError(ApiResult<Response<JsonElement>> returnobj) {
                    LOG.d(TAG, "deleteOrderPhoto --> network --> onError");
                }

                @Override
                public void onSuccess(ApiResult<Response<JsonElement>> returnobj) {
                    // Response code 0 counts as a successful delete, which makes doFinish report
                    // RESULT_OK.
                    if (returnobj.getResponse().getCode() == 0) {
                        dataChanged = true;
                    }
                    LOG.d(TAG, "deleteOrderPhoto --> network --> onSuccess --> " + returnobj.getBody());
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown happens before super.onDestroy: observers go first, then the listener is
        // unregistered while the binder may still be alive, the death link is dropped, and the
        // service is unbound.
        labelDataViewModel.getLiveData().removeObservers(this);
        unRegistUploadCallback();
        if (uploadService != null) {
            uploadService.asBinder().unlinkToDeath(deathRecipient, 0);
        }
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    /**
     * 将所有未上传的照片保存到草稿箱
     */
    void prepareSaveAll() {
        // Called from the keep button of the back dialog. All pending photos are gathered again,
        // and those without a token are stored as service tasks before the page finishes.
        showProgressDialog("正在保存...");
        extractToUploadPhotos();
        savePhotosToUploadCache();
    }

    public void saveAllToUpload(List<PhotoData> photos) {
        // An empty or null list does nothing.
        if (photos == null || photos.isEmpty()) {
            return;
        }

        // One photo takes the single-photo path. Several photos start a new batch unless one is
        // running, in which case they wait in pendingPhotos.
        if (photos.size() == 1) {
            onSingleSelectionCompleted(photos.get(0));
        } else {
            if (uploading) {
                // pendingPhotos is not read back as a list. Once progress reaches 100, its being
                // non-empty triggers onFailureRetry, which rebuilds the batch from labelList and
                // clears it.
                pendingPhotos.addAll(photos);
            } else {
                extractAndReportSelections(photos, true, true);
            }
        }
    }

    /**
     * While a batch runs the photo is queued. Otherwise the batch is reset to just this photo,
     * which is marked paused when there is no network, or else uploaded.
     */
    public void onSingleSelectionCompleted(PhotoData photo) {
        if (uploading) {
            pendingPhotos.add(photo);
        } else {
            resetSaveStates();
            fitToPreAddPhotos(photo);
            if (allPhotos.isEmpty()) {
                toastResIfOnTop(R.string.order_photo_upload_no_photo);
                return;
            }
            if (!checkNetwork()) {
                photo.status = TaskStateFormatter.STATE_PAUSED;
                checkRefreshPageData();
                return;
            }
            startPushToUpload();
        }
    }

    /**
     * 补传所有失败的
     */
    public void onFailureRetry() {
        // Rebuilds the batch from every label's photos and starts it, showing a toast when nothing
        // is left to upload.
        extractAllAndReport(true, true);
    }

    /**
     * Clears the counter and every per-batch map, so progress is measured against the new batch
     * only.
     */
    private void resetSaveStates() {
        completedCount = 0;
        uploading = false;
        pendingPhotos.clear();
        allPhotos.clear();
        tokenPhotos.clear();
        untokenPhotos.clear();
    }

    /**
     * Searches in action, label, photo order for the first photo that is neither succeeded nor a
     * placeholder. If one is found, it is selected in the pager, a keep-or-abandon dialog is
     * shown, and true is returned so the caller does not finish.
     */
    private boolean hasUnSavePhotos() {
        if (photoData != null
                && photoData.actions != null
                && !photoData.actions.isEmpty()) {
            int clL0 = -1;
            int clL1 = -1;
            int clL2 = -1;
            List<ActionItem> actions = photoData.actions;
            for (int al = 0; al < actions.size(); al++) {
                List<LabelData> labels = actions.get(al).labels;
                if (labels != null && !labels.isEmpty()) {
                    for (int ll = 0; ll < labels.size(); ll++) {
                        List<PhotoData> photos = labels.get(ll).photos;
                        if (photos != null && !photos.isEmpty()) {
                            for (int pl = 0; pl < photos.size(); pl++) {
                                int status = photos.get(pl).status;
                                if (status != TaskStateFormatter.STATE_SUCCEEDED
                                        && status != PhotoData.STATUS_PLACEHOLDER
                                        && clL0 == -1) {
                                    clL0 = al;
                                    clL1 = ll;
                                    clL2 = pl;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            if (clL0 > -1) {
                // For example, a paused photo at actions[1].labels[0].photos[2] gives
                // selectItem(1, 0, 2) when nothing earlier matched.
                categoryPagerAdapter.selectItem(clL0, clL1, clL2);

                TextAlertDialog dialog = new TextAlertDialog(this);
                dialog.setTitle(null);
                // Padding is given in dp and converted to pixels for the message Rect.
                int hPad = DensityUtils.dp2px(6);
                int vTopPad = DensityUtils.dp2px(30);
                int vBottomPad = DensityUtils.dp2px(30);
                dialog.setMessageWithGravity(getString(R.string.order_photo_upload_back_save), Gravity.CENTER, 16, ContextCompat.getColor(this, R.color.textColor_28), new Rect(hPad, vTopPad, hPad, vBottomPad));
                // Keep stores the pending photos through prepareSaveAll, which finishes the page
                // once the writes end.
                dialog.setPositiveButton(getString(R.string.common_keep), (view) -> {
                    dialog.dismiss();
                    prepareSaveAll();
                });
                // Abandon finishes at once and leaves the pending photos unsaved.
                dialog.setNegativeButton(getString(R.string.common_abandon), (view) -> {
                    dialog.dismiss();
                    doFinish();
                });

                dialog.show();

                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // While unfinished photos exist, back only raises the dialog; the dialog's buttons decide
        // whether to finish.
        if (hasUnSavePhotos()) {
            return;
        }
        doFinish();
    }

    /**
     * Calls super.onBackPressed directly so the unsaved-photo check in this class's onBackPressed
     * is skipped.
     */
    private void doFinish() {
        if (dataChanged) {
            setResult(Activity.RESULT_OK);
        }
        super.onBackPressed();
    }

    private void extractAllAndReport(boolean fromServiceInfo, boolean notifyWhenDuplicated) {
        extractAndReportSelections(null, fromServiceInfo, notifyWhenDuplicated);
    }

    /**
     * @param info                  待上传照片，为空时提取全部未上传照片
     * @param fromServiceInfo       是否重新提取待上传照片
     * @param notifyWhenDuplicated  没有可上传照片时是否提示
     */
    private void extractAndReportSelections(List<PhotoData> info, boolean fromServiceInfo, boolean notifyWhenDuplicated) {
        // With fromServiceInfo false the current maps are used as they are. A non-empty list
        // resets the batch to just those photos, and a null or empty list rebuilds it from
        // labelList.
        if (fromServiceInfo) {
            if (info != null && !info.isEmpty()) {
                resetSaveStates();
                extractToUploadPhotos(info);
            } else {
                extractToUploadPhotos();
            }

            // An empty batch stops here, with a toast only when notifyWhenDuplicated is set.
            if (allPhotos.isEmpty()) {
                if (notifyWhenDuplicated) {
                    toastResIfOnTop(R.string.order_photo_upload_no_photo);
                }
                return;
            }
        }

        if (checkNetwork()) {
            startPushToUpload();
        } else {
            // Without a network every photo in the batch is marked paused and the page is
            // refreshed; no request is made.
            Iterator<Map.Entry<String, PhotoData>> saveItr = allPhotos.entrySet().iterator();
            while (saveItr.hasNext()) {
                saveItr.next().getValue().status = TaskStateFormatter.STATE_PAUSED;
            }
            checkRefreshPageData();
        }
    }

    private void extractToUploadPhotos() {
        // The batch is reset before every label's photos are gathered, so a photo is never counted
        // against an earlier batch.
        resetSaveStates();
        for (int i = 0; i < labelList.size(); i++) {
            List<PhotoData> photos = labelList.get(i).photos;
            extractToUploadPhotos(photos);
        }
    }

    private void extractToUploadPhotos(List<PhotoData> photos) {
        // photos must not be null. preAddPhotos gives every label in labelList a list, even an
        // empty one.
        for (int pl = 0; pl < photos.size(); pl++) {
            PhotoData photoData = photos.get(pl);
            int status = photoData.status;
            if (status != TaskStateFormatter.STATE_SUCCEEDED
                    && status != PhotoData.STATUS_PLACEHOLDER) {
                fitToPreAddPhotos(photoData);
            }
        }
    }

    /**
     * allPhotos and untokenPhotos are keyed by record id, while tokenPhotos is keyed by the token
     * itself. Two photos sharing a token therefore leave only one entry in tokenPhotos, but two in
     * allPhotos.
     */
    private void fitToPreAddPhotos(PhotoData photo) {
        String recordId = photo.getRecordId();
        allPhotos.put(recordId, photo);
        if (TextUtils.isEmpty(photo.token)) {
            untokenPhotos.put(recordId, photo);
        } else {
            tokenPhotos.put(photo.token, photo);
        }
    }

    /**
     * 开始上传选择的照片
     */
    private void startPushToUpload() {
        // uploading stays true until onUploadProgress sees 100. Calling onUploadProgress with 0
        // changes nothing, because it acts only on positive values.
        uploading = true;
        onUploadProgress(0);

        // The tokenless and tokened groups go out at the same time and complete independently;
        // each counts its own photos toward completedCount.
        checkObtainUploadToken();
        checkObtainServerTokens();
    }

    /**
     * 检查未获取有效令牌，是否需要从服务端重新获取
     */
    private boolean checkObtainUploadToken() {
        // The request asks for one token per tokenless photo and sends those photos as JSON.
        if (untokenPhotos.size() > 0) {
            Gson gson = new Gson();
            String queryJson = gson.toJson(untokenPhotos.values());
            ServerApi.getInstance().getPictureToken(orderId, untokenPhotos.size(), queryJson, new ApiCallback<Response<PictureInfo>>() {
                @Override
                public void onSuccess(ApiResult<Response<PictureInfo>> returnobj) {
                    // A reply that arrives after the activity is destroyed is dropped.
                    if (isDestroyed()) {
                        return;
                    }

                    PictureInfo data = returnobj.getResponse().getData();
                    if (data != null && data.tokens != null && !data.tokens.isEmpty()) {
                        List<TokenInfo> info = data.tokens;
                        // Tokens are handed out in the map's iteration order. For example, with 3
                        // tokenless photos and 2 tokens, the first two get an id, a token and a
                        // valid flag, while the third is marked invalid, counted as completed by
                        // startUploadPhotos, and not started.
                        int tokenIndex = 0;
                        Iterator<Map.Entry<String, PhotoData>> itr = untokenPhotos.entrySet().iterator();
                        while (itr.hasNext()) {
                            Map.Entry<String, PhotoData> entry = itr.next();
                            PhotoData value = entry.getValue();

                            if (tokenIndex < info.size()) {
                                TokenInfo t = info.get(tokenIndex);
                                value.id = t.id;
                                value.token = t.token;
                                value.isValidToken = true;
                                tokenIndex++;
                            } else {
                                value.isValidToken = false;
                            }
                        }

                        // The whole map is passed on, including photos left without a valid token.
                        startUploadPhotos(untokenPhotos);
                    } else {
                        // A missing or empty token list is handled like a failed request.
                        onError(returnobj);
                    }
                }

                @Override
                public void onError(ApiResult<Response<PictureInfo>> returnobj) {
                    // Every tokenless photo is counted as completed so progress can still reach
                    // 100 and clear the uploading flag.
                    countAsCompleted(untokenPhotos.size());
                }
            });

            return true;
        }
        return false;
    }

    private boolean savePhotosToUploadCache() {
        // Tokened photos are not written here. Only tokenless ones are stored, and with none the
        // page finishes at once.
        if (untokenPhotos.isEmpty()) {
            hideProgressDialog();
            doFinish();
        } else {
            for (Map.Entry<String, PhotoData> entry : untokenPhotos.entrySet()) {
                PhotoData value = entry.getValue();
                // This marker is stored as the task's token. preAddPhotos ignores it when
                // restoring tasks, so the photo comes back tokenless and gets a real token later.
                value.token = "token_temporary_storage";
                value.isValidToken = false;
            }

            savePhotosToUploadCache(untokenPhotos);
            return true;
        }
        return false;
    }

    private void savePhotosToUploadCache(ConcurrentMap<String, PhotoData> photos) {
        // When the activity is destroyed or the service binder is not alive, the dialog is hidden
        // and the method returns without finishing the page.
        if (isDestroyed()) {
            hideProgressDialog();
            return;
        }

        if (!isUploadServiceRunning()) {
            hideProgressDialog();
            return;
        }

        // Binder calls are synchronous, so the inserts run off the main thread. A failed insert is
        // logged and the loop goes on with the next photo.
        BackgroundTask.of(new BackgroundTask<Boolean>() {
            @Override
            protected Boolean compute() {
                boolean addResult;
                for (Map.Entry<String, PhotoData> entry : photos.entrySet()) {
                    PhotoData photoData = entry.getValue();
                    try {
                        OrderPhotoUploadTaskInfo info = new OrderPhotoUploadTaskInfo();
                        info.mOrderId = orderId;
                        info.mPhotoCategoryId = photoData.categoryId;
                        info.mPhotoActionId = photoData.actionId;
                        info.mPhotoLabelId = photoData.labelId;
                        info.mPhotoImportTime = photoData.getImportTime();
                        info.mPhotoPath = photoData.path;
                        info.mPhotoTakeTime = photoData.timeShot;
                        info.mPhotoTakePlace = photoData.address;
                        info.mPhotoTakeLatitude = photoData.latitude;
                        info.mPhotoTakeLongitude = photoData.longitude;
                        info.mPhotoTakeName = photoData.getName();
                        info.mPhotoUploadToken = photoData.token;
                        info.mPhotoUploadId = photoData.id;
                        // The task keeps the photo's current status, so a restored photo shows the
                        // same state.
                        info.mTaskState = photoData.status;
                        addResult = uploadService.insertTask(info);
                    } catch (Exception e) {
                        LOG.e(TAG, "UploadPhoto pre add failed!", e);
                        addResult = false;
                    }
                    LOG.d(TAG, "UploadPhoto pre add = " + addResult);
                }

                // compute returns FALSE in every case; onSaveToCacheFinished ignores the value.
                return Boolean.FALSE;
            }
        }).setCallback(this::onSaveToCacheFinished)
                .build()
                .execute();
    }

    /**
     * Finishes the page whatever the insert results were.
     */
    private void onSaveToCacheFinished(Boolean result) {
        hideProgressDialog();
        doFinish();
    }

    /**
     * 将持有有效令牌的照片交给上传服务开始上传
     */
    private void startUploadPhotos(ConcurrentMap<String, PhotoData> photos) {
        // A destroyed activity does nothing. Missing network or a dead service counts the whole
        // group as completed, so the batch can still reach 100.
        if (!isDestroyed() && checkNetwork()) {
            if (!isUploadServiceRunning()) {
                countAsCompleted(photos.size());
                return;
            }

            BackgroundTask.of(new BackgroundTask<Boolean>() {
                @Override
                protected Boolean compute() {
                    // Becomes true once any startTask call returns true, and then drives
                    // dataChanged in onStartUploadFinished.
                    boolean submitted = false;
                    for (Map.Entry<String, PhotoData> entry : photos.entrySet()) {
                        PhotoData photoData = entry.getValue();
                        boolean startResult;
                        // The old status is restored when the start fails, so the photo does not
                        // stay marked as uploading.
                        int previousStatus = photoData.status;
                        try {
                            if (photoData.isValidToken) {
                                OrderPhotoUploadTaskInfo info = new OrderPhotoUploadTaskInfo();
                                info.mOrderId = orderId;
                                info.mPhotoCategoryId = photoData.categoryId;
                                info.mPhotoActionId = photoData.actionId;
                                info.mPhotoLabelId = photoData.labelId;
                                info.mPhotoImportTime = photoData.getImportTime();
                                info.mPhotoPath = photoData.path;
                                info.mPhotoTakeTime = photoData.timeShot;
                                info.mPhotoTakePlace = photoData.address;
                                info.mPhotoTakeLatitude = photoData.latitude;
                                info.mPhotoTakeLongitude = photoData.longitude;
                                info.mPhotoTakeName = photoData.getName();
                                info.mPhotoUploadToken = photoData.token;
                                info.mPhotoUploadId = photoData.id;
                                photoData.status = TaskStateFormatter.STATE_UPLOADING;
                                startResult = uploadService.startTask(info);
                            } else {
                                startResult = false;
                            }
                        } catch (Exception e) {
                            LOG.e(TAG, "UploadPhoto result failed!", e);
                            startResult = false;
                        }
                        // A task is marked 2 before it is started. Its completion is then counted
                        // through uploadCallback, not here.
                        if (startResult) {
                            submitted = true;
                        } else {
                            photoData.status = previousStatus;
                            // Uses the same activity lock as countAsCompleted, the task callback
                            // and the synchronized progress getter.
                            synchronized (OrderPhotoUploadActivity.this) {
                                completedCount++;
                            }
                        }
                        LOG.d(TAG, "UploadPhoto result = " + startResult);
                    }
                    return submitted;
                }
            }).setCallback(this::onStartUploadFinished)
                    .build()
                    .execute();
        } else if (!isDestroyed()) {
            // Without a network the group is counted as completed rather than started.
            countAsCompleted(photos.size());
        }
    }

    private void countAsCompleted(int count) {
        // The counter is raised under the activity lock, and progress is then reported on the main
        // thread. For example, with 4 photos in the batch and 1 already completed, counting 3
        // gives 4*100/4 = 100, which ends the batch.
        synchronized (this) {
            completedCount += count;
        }
        runOnUiThread(() -> {
            int progress = getProgressAndCountUploaded();
            // A progress of 0 is not forwarded.
            if (progress > 0) {
                onUploadProgress(progress);
            }
        });
    }

    private void onStartUploadFinished(Boolean result) {
        // A positive progress is reported. At 0 the page is refreshed so it shows the statuses
        // changed in compute.
        int progress = getProgressAndCountUploaded();
        if (progress > 0) {
            onUploadProgress(progress);
        } else {
            checkRefreshPageData();
        }
        if (result) {
            dataChanged = true;
        }
    }

    private boolean checkObtainServerTokens() {
        // Returns false in every case; the only effect is the server state check for tokened
        // photos.
        if (tokenPhotos.size() > 0) {
            checkPictureState(true);
        }
        return false;
    }

    private void checkPictureState(boolean waitUpload) {
        // The keys of tokenPhotos are tokens, so the query carries tokens rather than record ids.
        String queryValues = JsonUtils.joinKeys(tokenPhotos.keySet());
        ServerApi.getInstance().getPictureInfo(queryValues, new ApiCallback<Response<PictureInfo>>() {
            @Override
            public void onFinish(int code) {
                super.onFinish(code);
                // onFinish hands every tokened photo to startUploadPhotos when waitUpload is set;
                // onError leaves their fields unchanged.
                if (waitUpload) {
                    startUploadPhotos(tokenPhotos);
                }
            }

            @Override
            public void onError(ApiResult<Response<PictureInfo>> returnobj) {
            }

            @Override
            public void onSuccess(ApiResult<Response<PictureInfo>> returnobj) {
                // A reply that arrives after the activity is destroyed is dropped.
                if (isDestroyed()) {
                    return;
                }


                PictureInfo data = returnobj.getResponse().getData();
                if (data != null && data.tokens != null && !data.tokens.isEmpty()) {
                    List<TokenInfo> info = data.tokens;
                    boolean needRefreshPage = false;
                    for (int tl = 0; tl < info.size(); tl++) {
                        TokenInfo tokenInfo = info.get(tl);
                        String token = tokenInfo.token;
                        if (!TextUtils.isEmpty(token)) {

                            // Server entries are matched to local photos by their token string.
                            PhotoData photoData = tokenPhotos.get(token);
                            photoData.isValidToken = tokenInfo.isValidToken;
                            if (!TextUtils.isEmpty(tokenInfo.id)) {
                                photoData.id = tokenInfo.id;
                            }
                            // A returned url means the server already holds the image. The photo
                            // is marked succeeded and its token invalid, so startUploadPhotos
                            // counts it as completed instead of starting it.
                            if (!TextUtils.isEmpty(tokenInfo.url)) {
                                photoData.status = TaskStateFormatter.STATE_SUCCEEDED;
                                photoData.url = tokenInfo.url;
                                photoData.isValidToken = false;
                                needRefreshPage = true;
                            } else if (!tokenInfo.isValidToken) {
                                // An invalid token is cleared, so a later extraction puts the
                                // photo in untokenPhotos and requests a new one.
                                photoData.token = null;
                            }
                        }
                    }

                    if (needRefreshPage) {
                        runOnUiThread(() -> checkRefreshPageData());
                    }
                } else {
                    onError(returnobj);
                }
            }
        });
    }

    private void bindService() {
        // The connection and death recipient are created once; later calls return while
        // serviceConnection is set.
        if (serviceConnection == null) {
            deathRecipient = () -> onBinderDied();
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Converts the raw binder into the AIDL interface; uploadService is non-null
                    // from here until a disconnect or binder death.
                    uploadService = OrderPhotoUploadManager.OrderPhotoUploadManagerStub.asInterface(service);
                    try {
                        uploadService.asBinder().linkToDeath(deathRecipient, 0);
                        // Unregistering first keeps the listener from being registered twice on
                        // the same service.
                        unRegistUploadCallback();
                        registUploadCallback();
                        // The page is built once, when both the category data and the service are
                        // present. Whichever arrives last triggers it; see onDataLiveDataUpdate.
                        // setPageData touches views, so it runs on the main thread.
                        runOnUiThread(() -> {
                            if (categoryPagerAdapter == null) {
                                if(photoData != null && photoData.actions != null && photoData.actions.size() > 0) {
                                    setPageData();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    LOG.d(TAG, "onServiceConnected. thread " + Thread.currentThread().getName());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // With uploadService null, isUploadServiceRunning returns false and every
                    // service call below is skipped.
                    unRegistUploadCallback();
                    uploadService = null;
                    LOG.d(TAG, "onServiceDisconnected. thread " + Thread.currentThread().getName());
                }
            };

            Intent i = new Intent(this, OrderPhotoUploadService.class);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private boolean isUploadServiceRunning() {
        // True only when connected and the binder process is still alive.
        return (uploadService != null) && uploadService.asBinder().isBinderAlive();
    }

    private void stopUploadService() {
        // Asks a live service to stop; a RemoteException is printed and ignored.
        if (isUploadServiceRunning()) {
            try {
                uploadService.stop();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean registUploadCallback() {
        // Registration needs a live binder; failures are printed and reported as false.
        if (isUploadServiceRunning()) {
            try {
                return uploadService.registerListener(uploadCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private boolean unRegistUploadCallback() {
        // Returns false when the service is not running or the call throws.
        if (isUploadServiceRunning()) {
            try {
                return uploadService.unregisterListener(uploadCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void setPageData() {
        // Merges stored tasks into the labels first, so the pager's adapter sees restored photos
        // and placeholders.
        preAddPhotos();

        List<ActionItem> actions = photoData.actions;
        // indexOf relies on ActionItem.equals; a missing initialAction falls back to the first
        // page.
        int initial = actions.indexOf(initialAction);
        if (initial < 0) {
            initialAction = actions.get(0);
            initial = 0;
        }
        // Button state is set for the first page directly, and the listener covers later page
        // changes.
        onPageChange(initial);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageChange(position);
            }
        });
        pageSwitcher = new BannerPager<ActionItem>(this, viewPager) {
            @Override
            public boolean isLoopEnabled() {
                return false;
            }
        };
        pageSwitcher.setAutoScroll(null, null, 0L);
        pageSwitcher.setSelectedIndex(initial);
        pageSwitcher.setData(actions);

        categoryPagerAdapter = new CategoryPageAdapter(this,viewPager, pageSwitcher);

        pageSwitcher.setAdapter(categoryPagerAdapter);

        // Pending photos are extracted and uploaded at once, with no toast when there are none.
        extractAllAndReport(true, false);
    }

    private void preAddPhotos() {
        // Fills the category's orderId only when it arrives empty.
        if (TextUtils.isEmpty(photoData.orderId)) {
            photoData.orderId = orderId;
        }

        List<ActionItem> actions = photoData.actions;
        if (actions != null && !actions.isEmpty()) {
            for (int al = 0; al < actions.size(); al++) {
                ActionItem actionItem = actions.get(al);
                // Category, action and label ids and names are copied down so each label and photo
                // carries its own place.
                actionItem.categoryId = photoData.categoryId;
                actionItem.categoryName = photoData.categoryName;

                List<LabelData> labels = actionItem.labels;
                if (labels != null && !labels.isEmpty()) {
                    for (int ll = 0; ll < labels.size(); ll++) {
                        LabelData labelData = labels.get(ll);
                        labelData.categoryId = actionItem.categoryId;
                        labelData.categoryName = actionItem.categoryName;
                        labelData.actionId = actionItem.actionId;
                        labelData.actionName = actionItem.actionName;
                        labelData.section = actionItem.actionName;

                        if (labelData.photos == null) {
                            labelData.photos = new ArrayList<>();
                        }
                        List<PhotoData> photos = labelData.photos;
                        try {
                            // Both callers reach here only after uploadService is set. An
                            // exception in the query loop is printed, and the label keeps what was
                            // merged up to that point.
                            List<OrderPhotoUploadTaskInfo> queryList = uploadService.queryTasksByFilter(orderId, labelData.categoryId, labelData.actionId, labelData.labelId);
                            if (queryList != null && queryList.size() > 0) {
                                for (int pl = 0; pl < queryList.size(); pl++) {
                                    OrderPhotoUploadTaskInfo task = queryList.get(pl);
                                    String pp = task.mPhotoPath;
                                    // Content and file URIs are turned into a file path before
                                    // checking. A task whose file no longer exists is deleted and is
                                    // not shown.
                                    if (pp != null && (pp.startsWith("content") || pp.startsWith("file:"))) {
                                        pp = ImageUtils.getPathFromUri(getApplicationContext(), Uri.parse(pp));
                                    }
                                    if (!FileUtil.isPathValid(pp)) {
                                        uploadService.deleteTask(task);
                                        continue;
                                    }

                                    PhotoData photoData = new PhotoData();
                                    // Tasks stored as uploading or waiting are shown paused, and
                                    // the task object is changed to match before any updateTask.
                                    if (TaskStateFormatter.STATE_UPLOADING == task.mTaskState
                                            || task.mTaskState == TaskStateFormatter.STATE_WAITING) {
                                        task.mTaskState = TaskStateFormatter.STATE_PAUSED;
                                        photoData.status = TaskStateFormatter.STATE_PAUSED;
                                    } else {
                                        photoData.status = task.mTaskState;
                                    }
                                    photoData.orderId = this.photoData.orderId;
                                    photoData.categoryId = labelData.categoryId;
                                    photoData.actionId = labelData.actionId;
                                    photoData.labelId = labelData.labelId;
                                    photoData.timeImport = String.valueOf(task.mPhotoImportTime);
                                    photoData.id = task.mPhotoUploadId;
                                    // The storage marker token is skipped, so such a photo stays
                                    // tokenless and later requests a real token.
                                    if (!TextUtils.isEmpty(task.mPhotoUploadToken)){
                                        if (!TextUtils.equals(task.mPhotoUploadToken, "token_temporary_storage")){
                                            photoData.token = task.mPhotoUploadToken;
                                            photoData.isValidToken = true;
                                        }
                                    }
                                    // contains uses PhotoData.equals. An existing photo only has
                                    // its task written back through updateTask; a new one is
                                    // filled from the task and appended.
                                    if (photos.contains(photoData)) {
                                        uploadService.updateTask(task);
                                    } else {
                                        photoData.name = labelData.labelName;
                                        photoData.timeShot = task.mPhotoTakeTime;
                                        photoData.longitude = task.mPhotoTakeLongitude;
                                        photoData.latitude = task.mPhotoTakeLatitude;
                                        photoData.address = task.mPhotoTakePlace;
                                        photoData.path = task.mPhotoPath;
                                        photoData.url = task.mPhotoUploadSuccessUrl;
                                        photos.add(photoData);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A placeholder is appended while the list is below the label's maximum.
                        // For example, a maximum of 3 with 2 photos gives a third item as
                        // placeholder, and 3 photos give none.
                        if (photos.size() < labelData.getMaxCount()) {
                            photos.add(PhotoData.createPlaceholder(labelData));
                        }
                        // Items beyond the maximum are removed, and kept items get the current
                        // ids. For example, with a maximum of 2 and 3 items, the third is dropped;
                        // an item with status -100 is set to succeeded.
                        Iterator<PhotoData> itr = photos.iterator();
                        int pl = 0;
                        while (itr.hasNext()) {
                            PhotoData item = itr.next();
                            if (pl < labelData.getMaxCount()) {
                                if (-100 == item.status) {
                                    item.status = TaskStateFormatter.STATE_SUCCEEDED;
                                }
                                item.orderId = this.photoData.orderId;
                                item.categoryId = this.photoData.categoryId;
                                item.actionId = actionItem.actionId;
                                item.labelId = labelData.labelId;
                            } else {
                                itr.remove();
                            }
                            pl++;
                        }

                        // labelList gathers every label in page order and is the source for later
                        // extractions.
                        labelList.add(labelData);
                    }
                }
            }
        }
    }

    private void onPageChange(int position) {
        // With one action only a complete button shows. Otherwise the first page hides back, the
        // last page shows complete, and middle pages show the neighbours' action names, e.g. with
        // 3 actions, page 1 shows action 0 on back and action 2 on next.
        List<ActionItem> actions = photoData.actions;
        if (actions.size() == 1) {
            preStepLayout.setVisibility(View.GONE);

            setNextStepView(nextStepLayout, true
                    , getString(R.string.common_complete)
                    , null);
        } else {
            if (position == 0) {
                preStepLayout.setVisibility(View.GONE);

                setNextStepView(nextStepLayout, false
                        , getString(R.string.order_photo_next_step)
                        , actions.get(position + 1).actionName);
            } else if (position == (actions.size() - 1)) {
                setNextStepView(preStepLayout, false
                        , getString(R.string.order_photo_pre_step)
                        , actions.get(position - 1).actionName);

                setNextStepView(nextStepLayout, true
                        , getString(R.string.common_complete)
                        , null);
            } else {
                setNextStepView(preStepLayout, false
                        , getString(R.string.order_photo_pre_step)
                        , actions.get(position - 1).actionName);
                setNextStepView(nextStepLayout, false
                        , getString(R.string.order_photo_next_step)
                        , actions.get(position + 1).actionName);
            }
        }
    }

    private void setNextStepView(CardView cv, boolean complete, String text, String desc) {
        // complete gives a blue card with a white check centred; otherwise a white card with the
        // arrow at bias 0.25. The description is hidden when empty.
        cv.setVisibility(View.VISIBLE);
        ImageView nextIv = cv.findViewById(R.id.stepIv);
        TextView nextTv = cv.findViewById(R.id.stepTv);
        TextView nextDesc = cv.findViewById(R.id.stepDescTv);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) nextIv.getLayoutParams();
        if (complete) {
            cv.setCardBackgroundColor(ContextCompat.getColor(this, R.color.zzc_blue_2871f7));
            nextTv.setTextColor(Color.WHITE);
            nextIv.setImageResource(R.drawable.icon_gou_white);
            // Layout params are applied again only when the bias actually changes, which avoids
            // needless relayouts.
            if (params.horizontalBias != .5f) {
                params.horizontalBias = .5f;
                params.validate();
                nextIv.setLayoutParams(params);
            }
        } else {
            cv.setCardBackgroundColor(Color.WHITE);
            nextIv.setImageResource(R.drawable.icon_next_step);
            nextTv.setTextColor(ContextCompat.getColor(this, R.color.textColor_33));
            if (params.horizontalBias != .25f) {
                params.horizontalBias = .25f;
                nextIv.setLayoutParams(params);
            }
            params.horizontalBias = .25f;
        }
        nextTv.setText(text);
        nextDesc.setText(desc);
        nextDesc.setVisibility(TextUtils.isEmpty(desc) ? View.GONE : View.VISIBLE);
    }

    public boolean onNextAction(boolean complete) {
        // Moves one page on. On the last page with complete set, it goes through onBackPressed, so
        // the unfinished-photo check still applies.
        int currentItem = viewPager.getCurrentItem();
        int count = pageSwitcher.getItemCount();
        if (currentItem < count - 1) {
            viewPager.setCurrentItem(currentItem + 1, true);
            return true;
        }
        if (complete) {
            onBackPressed();
        }
        return false;
    }

    public boolean onBackPressAction(boolean notGoNext) {
        // Moves one page back; returns false on the first page.
        int currentItem = viewPager.getCurrentItem();
        if (currentItem > 0) {
            viewPager.setCurrentItem(currentItem - 1, true);
            return true;
        }
        return false;
    }

    /**
     * 刷新页面数据
     */
    private void checkRefreshPageData() {
        // Page redraws go through the label view model, so callers on any thread post an update
        // rather than touch views.
        labelDataViewModel.postUpdateAction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of started activities are handed on to the label view model.
        labelDataViewModel.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every label across all actions, filled by preAddPhotos; it is the source for extraction and
     * for the delete lookup.
     */
    private List<LabelData> labelList = new ArrayList<>();
    private IBinder.DeathRecipient deathRecipient;
    private ServiceConnection serviceConnection;
    /**
     * Photos that arrived while a batch was running; only their presence is checked, at 100
     * percent.
     */
    private ArrayList<PhotoData> pendingPhotos = new ArrayList<>();
    /**
     * The current batch keyed by record id. Its size is the progress denominator, and task
     * callbacks look photos up by mRecordId.
     */
    private ConcurrentMap<String, PhotoData> allPhotos = new ConcurrentHashMap<>();
    /**
     * Tokened photos in the batch, keyed by token for the server state check.
     */
    private ConcurrentMap<String, PhotoData> tokenPhotos = new ConcurrentHashMap<>();
    /**
     * Tokenless photos in the batch, keyed by record id, which receive new tokens.
     */
    private ConcurrentMap<String, PhotoData> untokenPhotos = new ConcurrentHashMap<>();
    /**
     * Photos of the batch that reached an end state; changed under the activity lock, except in
     * resetSaveStates.
     */
    private int completedCount = 0;
    /**
     * True from startPushToUpload until progress reaches 100; while true, new selections are
     * queued.
     */
    private boolean uploading;
    /**
     * Null until the service connects, and reset on disconnect or binder death.
     */
    private com.calneno.order.photo.aidl.OrderPhotoUploadManager uploadService;

    /**
     * A binder stub, so its methods run on binder threads; the UI is touched through runOnUiThread
     * or posted refreshes.
     */
    private final OnUploadTaskEventListener uploadCallback = new OnUploadTaskEventListener.Stub() {
        @Override
        public void onTaskInfoChanged(OrderPhotoUploadTaskInfo task) throws RemoteException {
            if (isDestroyed()) {
                return;
            }

            int size = allPhotos.size();
            if (size > 0) {
                // Tasks outside the current batch, or arriving when the batch is empty, are
                // ignored.
                PhotoData photoData = allPhotos.get(task.mRecordId);
                if (photoData == null) {
                    return;
                }

                boolean act;
                if ((TaskStateFormatter.STATE_SUCCEEDED == task.mTaskState
                        || TaskStateFormatter.STATE_CANCELLED == task.mTaskState
                        || TaskStateFormatter.STATE_FAILED == task.mTaskState
                        || TaskStateFormatter.STATE_PAUSED == task.mTaskState)) {
                    act = true;
                } else {
                    act = false;
                }
                if (act) {
                    synchronized (OrderPhotoUploadActivity.this) {
                        // A photo is counted only on its first move into an end state, so repeated
                        // callbacks do not count twice. The clamp keeps progress at 100 at most,
                        // e.g. 3 of 4 gives 75.
                        if (!((TaskStateFormatter.STATE_SUCCEEDED == photoData.status
                                || TaskStateFormatter.STATE_CANCELLED == photoData.status
                                || TaskStateFormatter.STATE_FAILED == photoData.status
                                || TaskStateFormatter.STATE_PAUSED == photoData.status
                                ))) {
                            completedCount++;
                        }
                        if (completedCount > allPhotos.size()) {
                            completedCount = allPhotos.size();
                        }

                        photoData.url = task.mPhotoUploadSuccessUrl;
                        photoData.uploadTimeStart = task.mPhotoUploadTimeStart;
                        photoData.uploadTimeEnd = task.mPhotoUploadTimeEnd;
                        // A stored url counts as success even when the task's state says
                        // otherwise.
                        if (TaskStateFormatter.STATE_SUCCEEDED == task.mTaskState
                                || !TextUtils.isEmpty(photoData.url)) {
                            photoData.status = TaskStateFormatter.STATE_SUCCEEDED;
                        } else {
                            photoData.status = task.mTaskState;
                        }
                    }

                    runOnUiThread(() -> {
                        int progress = getProgressAndCountUploaded();
                        // Progress 0 is passed on too, though onUploadProgress acts only on
                        // positive values.
                        if (progress > -1) {
                            onUploadProgress(progress);
                        }
                    });
                } else {
                    // Intermediate states update status and progress without touching the counter,
                    // then refresh the page.
                    photoData.status = task.mTaskState;
                    photoData.progress = task.mTaskProgress;
                    checkRefreshPageData();
                }

                LOG.d(TAG, "RecordId = " + task.mRecordId + ", TaskState = " + TaskStateFormatter.format(task.mTaskState) + ", TaskProgress = " + task.mTaskProgress);
                LOG.d(TAG, "onUploadTaskStateChange. thread " + Thread.currentThread().getName());
            }
        }

        @Override
        public void onTaskEvent(String event, String data) throws RemoteException {
            // Events without a name are not tracked.
            if(TextUtils.isEmpty(event)){
                return;
            }

            // Events with a name are forwarded to the analytics tracker as they are.
            AnalyticsTracker.getInstance().trackEvent(event, data);
        }
    };

    private void onDataLiveDataUpdate(CategoryItem data) {
        this.photoData = data;
        // A null category or one without actions shows the error view instead of pages.
        if(this.photoData == null
                || this.photoData.actions == null
                || this.photoData.actions.size() < 1){
            onError();
            return;
        }

        // The page is built here only when the service is already connected; otherwise
        // onServiceConnected builds it.
        if (uploadService != null) {
            setPageData();
        }
    }

    private void onError() {
        // The stub is inflated once, and its retry button is wired to onClick.
        if (netErrorView == null) {
            netErrorView = ((ViewStub) findViewById(R.id.netErrorLayout)).inflate();
            netErrorView.findViewById(R.id.tv_retry).setOnClickListener(this);
            new TopBarScrollHelper(this, netErrorView);
        }
        netErrorView.setVisibility(View.VISIBLE);
    }


    private void onBinderDied() {
        // Runs on a binder thread when the service process dies.
        LOG.d(TAG, "binderDied. thread " + Thread.currentThread().getName());

        if (uploadService != null) {
            // The death link is dropped first. unRegistUploadCallback reaches the service only if
            // the binder still reports alive.
            uploadService.asBinder().unlinkToDeath(deathRecipient, 0);

            unRegistUploadCallback();
            uploadService = null;
        }
        // bindService returns early once serviceConnection exists.
        bindService();
    }

    private void onUploadProgress(int progress) {
        // Only positive progress refreshes the page. At 100 the batch ends, and queued selections
        // start a new batch built from labelList.
        if (progress > 0) {
            checkRefreshPageData();

            if (progress == 100) {
                uploading = false;
                checkRefreshPageData();
                if (pendingPhotos.size() > 0) {
                    onFailureRetry();
                }
            }
        }
    }

    /**
     * 获取上传进度
     *
     * @return int 返回百分比 返回 -1 表示无图可传
     */
    private synchronized int getProgressAndCountUploaded() {
        // Same lock as the counter updates. Integer division rounds down, e.g. 2 of 3 gives 66, so
        // 100 is reached only when every photo is counted.
        int size = allPhotos.size();
        int progress;
        if (size > 0) {
            progress = (completedCount * 100) / size;
        } else {
            progress = -1;
        }
        return progress;
    }

    @Override
    public void finish() {
        super.finish();
        // The activity is removed from the app's stack after the platform finish runs.
        ActivityUtil.removeFromStack(this);
    }
}
