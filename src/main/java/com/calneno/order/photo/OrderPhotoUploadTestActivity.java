/*
 * Drives an upload service through a bound binder interface from a screen of buttons. The user
 * picks a gallery image, can compress it into the app's files directory, and can then start,
 * resume, save, delete or list upload tasks through the remote manager. onCreate binds the
 * service, and the connection callback gets the manager proxy, links a death recipient and
 * registers the event listener. Each handler that calls the service first checks isServiceAlive,
 * and listener events and query results go through appendLog, which posts text to the log view.
 * currentTaskInfo holds the last task started here and is the target of the single-task buttons.
 */
package com.calneno.order.photo;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.TimeUtil;
import com.calneno.order.photo.aidl.OnUploadTaskEventListener;
import com.calneno.order.photo.aidl.OrderPhotoUploadManager;
import com.calneno.order.photo.aidl.OrderPhotoUploadService;
import com.calneno.order.photo.database.OrderPhotoUploadTaskInfo;
import com.calneno.order.photo.database.TaskStateFormatter;
import imagecompress.CompressOptions;
import imagecompress.ImageCompressor;

import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * 车单图片提交测试类。
 */
public class OrderPhotoUploadTestActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "OrderPhotoUploadTest";

    private TextView tvInput;

    private TextView tvOutput;

    private TextView tvUpload;

    private ImageView ivPhotoInput;

    private ImageView ivPhotoOutput;

    private ImageView ivPhotoUpload;

    private TextView tvCallBack;

    /**
     * Proxy set in onServiceConnected and cleared on disconnect or binder death; null means no
     * remote call can be made.
     */
    private OrderPhotoUploadManager uploadService;

    /**
     * Last task built by testStartTask; continue, stop and remove act on this object, and pressing
     * start again deletes it from the service first.
     */
    private OrderPhotoUploadTaskInfo currentTaskInfo;

    /**
     * Matched in onActivityResult to recognise the gallery pick result.
     */
    private static final int REQUEST_PICK_IMAGE = 0;
    /**
     * Columns read from the picked image row: index 0 gives the file path used for size and
     * upload, index 1 the row id used to rebuild a content Uri for decoding the preview.
     */
    private static final String[] PROJECTION = {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns._ID
    };

    /**
     * Set in handlePickResult; compressImage and testStartTask return early while it is empty.
     */
    private String inputPhotoPath;

    /**
     * Set only after a successful compression and used to decode the compressed preview.
     */
    private String outputPhotoPath;

    /**
     * Returns false when the service is unavailable or the remote call throws, otherwise whatever
     * the manager reports for registration.
     */
    private boolean registerCallback() {
        if (!isServiceAlive()) {
            return false;
        }
        boolean success = false;
        try {
            success = uploadService.registerListener(uploadListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Divides by 1024 one step at a time until the value drops below one unit, then rounds to two
     * decimals half up. Example: 1536 bytes gives 1.5 after one step, not below 1, and 0.0015
     * after the next, so it returns "1.50KB". Below 1024 the raw double is printed, e.g. 500
     * becomes "500.0Byte", and zero becomes "0MB".
     */
    private static String formatSize(double size) {
        double result = size / 1024;
        if (result < 1) {
            return size == 0 ? "0MB" : size + "Byte";
        } else {
            double result1 = result / 1024;
            if (result1 < 1) {
                // Double.toString makes the BigDecimal start from the short decimal form of the
                // double instead of its full binary expansion, so rounding acts on the digits a
                // person would expect.
                BigDecimal bigDecimal = new BigDecimal(Double.toString(result));
                return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
            } else {
                double result2 = result1 / 1024;
                if (result2 < 1) {
                    BigDecimal bigDecimal = new BigDecimal(Double.toString(result1));
                    return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
                } else {
                    double result3 = result2 / 1024;
                    if (result3 < 1) {
                        BigDecimal bigDecimal = new BigDecimal(Double.toString(result2));
                        return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
                    } else {
                        // Past the GB step everything is reported in TB, however large the value.
                        BigDecimal bigDecimal = new BigDecimal(result3);
                        return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
                    }
                }
            }
        }
    }

    /**
     * Logs the record id of each non-null task from getTasks between start and end markers; any
     * failure, including a null list, only prints a stack trace.
     */
    private void printTaskList() {
        if (!isServiceAlive()) {
            return;
        }
        try {
            appendLog("----------getUploadTaskInfoList start ----------");
            List<OrderPhotoUploadTaskInfo> list = uploadService.getTasks();
            for (OrderPhotoUploadTaskInfo taskInfo : list) {
                if (taskInfo == null) {
                    continue;
                }
                appendLog(taskInfo.mRecordId);
            }
            appendLog("----------getUploadTaskInfoList end ----------");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same logging pattern as printTaskList, passing fixed literal arguments to
     * queryTasksByFields.
     */
    private void printTaskListByActionId() {
        if (!isServiceAlive()) {
            return;
        }
        try {
            appendLog("----------getUploadTaskInfoListByActionId start ----------");
            List<OrderPhotoUploadTaskInfo> list = uploadService.queryTasksByFields("000", "111", "222");
            for (OrderPhotoUploadTaskInfo taskInfo : list) {
                if (taskInfo == null) {
                    continue;
                }
                appendLog(taskInfo.mRecordId);
            }
            appendLog("----------getUploadTaskInfoListByActionId end ----------");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same logging pattern, passing fixed literal arguments to queryTasksByKeys.
     */
    private void printTaskListByCategoryId() {
        if (!isServiceAlive()) {
            return;
        }
        try {
            appendLog("----------getUploadTaskInfoListByCategoryId start ----------");
            List<OrderPhotoUploadTaskInfo> list = uploadService.queryTasksByKeys("000", "111");
            for (OrderPhotoUploadTaskInfo taskInfo : list) {
                if (taskInfo == null) {
                    continue;
                }
                appendLog(taskInfo.mRecordId);
            }
            appendLog("----------getUploadTaskInfoListByCategoryId end ----------");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same logging pattern, passing fixed literal arguments to queryTasksByFilter.
     */
    private void printTaskListByLabelId() {
        if (!isServiceAlive()) {
            return;
        }
        try {
            appendLog("----------getUploadTaskInfoListByLabelId start ----------");
            List<OrderPhotoUploadTaskInfo> list = uploadService.queryTasksByFilter("000", "111", "222", "333");
            for (OrderPhotoUploadTaskInfo taskInfo : list) {
                if (taskInfo == null) {
                    continue;
                }
                appendLog(taskInfo.mRecordId);
            }
            appendLog("----------getUploadTaskInfoListByLabelId end ----------");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same logging pattern, passing a fixed literal argument to queryTasksByOrder.
     */
    private void printTaskListByOrderId() {
        if (!isServiceAlive()) {
            return;
        }
        try {
            appendLog("----------getUploadTaskInfoListByOrderId start ----------");
            List<OrderPhotoUploadTaskInfo> list = uploadService.queryTasksByOrder("000");
            for (OrderPhotoUploadTaskInfo taskInfo : list) {
                if (taskInfo == null) {
                    continue;
                }
                appendLog(taskInfo.mRecordId);
            }
            appendLog("----------getUploadTaskInfoListByOrderId end ----------");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // asInterface turns the raw binder into the manager interface that every later call
            // uses.
            uploadService = OrderPhotoUploadManager.OrderPhotoUploadManagerStub.asInterface(iBinder);
            try {
                // Linking the death recipient lets binderDied clear state and rebind if the
                // service process goes away.
                uploadService.asBinder().linkToDeath(deathRecipient, 0);
                // Unregister comes before register so each connection first clears any earlier
                // registration of this same listener instance.
                unregisterCallback();
                registerCallback();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "onServiceConnected. thread " + Thread.currentThread().getName());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the binder already gone, isServiceAlive fails and no remote call is made; the
            // reference is then cleared so later checks fail fast.
            unregisterCallback();
            uploadService = null;
            Log.d(TAG, "onServiceDisconnected. thread " + Thread.currentThread().getName());
        }
    };

    /**
     * Routes every button to onClick and caches the views; it must run after setContentView or
     * findViewById returns null.
     */
    private void initViews() {
        findViewById(R.id.btn_input).setOnClickListener(this);
        findViewById(R.id.btn_output).setOnClickListener(this);
        findViewById(R.id.btn_start).setOnClickListener(this);
        findViewById(R.id.btn_continue).setOnClickListener(this);
        findViewById(R.id.btn_stop).setOnClickListener(this);
        findViewById(R.id.btn_remove).setOnClickListener(this);
        findViewById(R.id.btn_start_all).setOnClickListener(this);
        findViewById(R.id.btn_stop_all).setOnClickListener(this);
        findViewById(R.id.btn_remove_all).setOnClickListener(this);
        findViewById(R.id.btn_get_task_list).setOnClickListener(this);
        findViewById(R.id.btn_get_task_list_by_order_id).setOnClickListener(this);
        findViewById(R.id.btn_get_task_list_by_category_id).setOnClickListener(this);
        findViewById(R.id.btn_get_task_list_by_action_id).setOnClickListener(this);
        findViewById(R.id.btn_get_task_list_by_label_id).setOnClickListener(this);
        tvInput = findViewById(R.id.tv_input);
        tvOutput = findViewById(R.id.tv_output);
        tvUpload = findViewById(R.id.tv_upload);
        ivPhotoInput = findViewById(R.id.iv_photo_input);
        ivPhotoOutput = findViewById(R.id.iv_photo_output);
        ivPhotoUpload = findViewById(R.id.iv_photo_upload);
        tvCallBack = findViewById(R.id.tv_call_back);
    }

    /**
     * Gate for every remote call: false before the first connection, after disconnect or death, or
     * when the binder's process is no longer alive.
     */
    private boolean isServiceAlive() {
        return uploadService != null && uploadService.asBinder().isBinderAlive();
    }

    /**
     * On binder death, unlinks itself, attempts to unregister, clears the proxy and requests a
     * fresh binding.
     */
    private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.d(TAG, "binderDied. thread " + Thread.currentThread().getName());
            if (uploadService != null) {
                uploadService.asBinder().unlinkToDeath(deathRecipient, 0);
                // The binder is dead at this point, so isServiceAlive is false and this call
                // returns without contacting the service.
                unregisterCallback();
                uploadService = null;
            }
            // Runs even when the proxy was already null, so a new connection is always requested
            // after death.
            bindUploadService();
        }
    };

    /**
     * Mirrors registerCallback and uses the same listener instance, returning false when the
     * service is unavailable or the call throws.
     */
    private boolean unregisterCallback() {
        if (!isServiceAlive()) {
            return false;
        }
        boolean success = false;
        try {
            success = uploadService.unregisterListener(uploadListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
     * serviceConnection, not from this call.
     */
    private void bindUploadService() {
        Intent intent = new Intent(this, OrderPhotoUploadService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * A null context is ignored rather than starting anything.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, OrderPhotoUploadTestActivity.class);
        context.startActivity(intent);
    }

    /**
     * Ignores empty text and calls made before the log view exists; each entry is prefixed with
     * the local date-time and TimeUtil milliseconds and followed by a blank line.
     */
    private void appendLog(final String value) {
        if (tvCallBack == null || TextUtils.isEmpty(value)) {
            return;
        }
        // Posting queues the append on the view's thread, so listener callbacks from other threads
        // never edit the TextView directly.
        tvCallBack.post(new Runnable() {
            @Override
            public void run() {
                tvCallBack.append(DateFormat.getDateTimeInstance().format(new Date()) + "(" + TimeUtil.currentTimeMillis() + ") : \n" + value + "\n\n");
            }
        });
    }

    /**
     * Opens the system image picker over external images; the choice comes back through
     * onActivityResult with REQUEST_PICK_IMAGE.
     */
    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    /**
     * Compresses the picked image into a subdirectory of the app files directory, then shows the
     * result size and a preview.
     */
    private void compressImage() {
        if (TextUtils.isEmpty(inputPhotoPath)) {
            return;
        }
        File parentFile = new File(AppContextHolder.getContext().getFilesDir() + "/OrderPhotoUploadCompress");
        // Continues only when the directory already exists or mkdir creates it; mkdir makes one
        // level, relying on the files directory already existing.
        if (!(parentFile.exists() || parentFile.mkdir())) {
            return;
        }
        // The same fixed file name is passed as the target on every press.
        File outputFile = new File(parentFile, "12345678_1_1_1_1535578336");
        File outputPhoto = ImageCompressor.getInstance().compress(inputPhotoPath, outputFile, new CompressOptions());
        // A null result leaves the previous output path and preview unchanged.
        if (outputPhoto == null) {
            return;
        }
        outputPhotoPath = outputPhoto.getPath();
        tvOutput.setText("压缩图片大小：" + formatSize(outputPhoto.length()));
        ivPhotoOutput.setImageBitmap(BitmapFactory.decodeFile(outputPhotoPath));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled picks are ignored.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            handlePickResult(data);
        }
    }

    /**
     * Dispatches on the clicked view id; ids not listed do nothing.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_input) {
            pickImage();
        } else if (id == R.id.btn_output) {
            compressImage();
        } else if (id == R.id.btn_start) {
            testStartTask();
        } else if (id == R.id.btn_continue) {
            testContinueTask();
        } else if (id == R.id.btn_stop) {
            testStopTask();
        } else if (id == R.id.btn_remove) {
            testRemoveTask();
        } else if (id == R.id.btn_start_all) {
            testStartAllTask();
        } else if (id == R.id.btn_stop_all) {
            testStopAllTask();
        } else if (id == R.id.btn_remove_all) {
            testRemoveAllTask();
        } else if (id == R.id.btn_get_task_list) {
            printTaskList();
        } else if (id == R.id.btn_get_task_list_by_order_id) {
            printTaskListByOrderId();
        } else if (id == R.id.btn_get_task_list_by_category_id) {
            printTaskListByCategoryId();
        } else if (id == R.id.btn_get_task_list_by_action_id) {
            printTaskListByActionId();
        } else if (id == R.id.btn_get_task_list_by_label_id) {
            printTaskListByLabelId();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout is set before initViews so the view lookups succeed, and binding starts only once
        // the views exist for logging.
        setContentView(R.layout.activity_order_photo_upload_test);
        Log.d(TAG, "onCreate. thread " + Thread.currentThread().getName());
        initViews();
        bindUploadService();
    }

    /**
     * A Stub so the listener can be passed across the binder; keeping one final instance lets
     * unregisterListener match what registerListener received.
     */
    private final OnUploadTaskEventListener uploadListener = new OnUploadTaskEventListener.Stub() {
        @Override
        public void onTaskEvent(String event, String argsJson) throws RemoteException {
            // Events without a name are dropped; argsJson is appended only when non-empty, so both
            // forms share one log prefix.
            if (TextUtils.isEmpty(event)) {
                return;
            }
            if (TextUtils.isEmpty(argsJson)) {
                appendLog("onAnalysisEvent-----event = " + event);
                Log.d(TAG, "onAnalysisEvent. thread " + Thread.currentThread().getName() + "-----event = " + event);
            } else {
                appendLog("onAnalysisEvent-----event = " + event + ", argsJson = " + argsJson);
                Log.d(TAG, "onAnalysisEvent. thread " + Thread.currentThread().getName() + "-----event = " + event + ", argsJson = " + argsJson);
            }
        }

        @Override
        public void onTaskInfoChanged(OrderPhotoUploadTaskInfo info) throws RemoteException {
            // TaskStateFormatter turns the numeric task state into readable text next to the
            // record id and progress.
            appendLog("RecordId = " + info.mRecordId + ", TaskState = " + TaskStateFormatter.format(info.mTaskState) + ", TaskProgress = " + info.mTaskProgress);
            Log.d(TAG, "onUploadTaskStateChange. thread " + Thread.currentThread().getName());
        }
    };

    /**
     * Reads the picked image's path and id from the content provider, decodes a preview and shows
     * the file size. try-with-resources closes the cursor on every path, and any exception, such
     * as a missing column, is only printed.
     */
    private void handlePickResult(Intent data) {
        if (data == null) {
            return;
        }
        Uri uri = data.getData();
        if (uri == null) {
            return;
        }
        try (Cursor cursor = getContentResolver().query(uri, PROJECTION, null, null, null)) {
            if (cursor == null) {
                return;
            }
            cursor.moveToFirst();
            inputPhotoPath = cursor.getString(cursor.getColumnIndex(PROJECTION[0]));
            long id = cursor.getLong(cursor.getColumnIndex(PROJECTION[1]));
            // The Uri is rebuilt from the row id under the external images collection instead of
            // reusing the Uri the picker returned.
            uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            ivPhotoInput.setImageBitmap(BitmapFactory.decodeStream(getContentResolver().openInputStream(uri)));
            tvInput.setText("选择图片大小：" + formatSize(new File(inputPhotoPath).length()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes by calling startTask again with the same task object already held in
     * currentTaskInfo.
     */
    private void testContinueTask() {
        if (!isServiceAlive()) {
            return;
        }
        if (currentTaskInfo == null) {
            return;
        }
        try {
            boolean success = uploadService.startTask(currentTaskInfo);
            Log.d(TAG, "testContinueTask result = " + success);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the service to delete every task and logs only the boolean result.
     */
    private void testRemoveAllTask() {
        if (!isServiceAlive()) {
            return;
        }
        try {
            boolean success = uploadService.deleteAllTasks();
            Log.d(TAG, "testRemoveAllTask result = " + success);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the current task on the service side; currentTaskInfo is kept, so a later continue
     * or stop still refers to it.
     */
    private void testRemoveTask() {
        if (!isServiceAlive()) {
            return;
        }
        if (currentTaskInfo == null) {
            return;
        }
        try {
            boolean success = uploadService.deleteTask(currentTaskInfo);
            Log.d(TAG, "testRemoveTask result = " + success);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts all tasks with the no-argument start call and logs the result.
     */
    private void testStartAllTask() {
        if (!isServiceAlive()) {
            return;
        }
        try {
            boolean success = uploadService.start();
            Log.d(TAG, "testStartAllTask result = " + success);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a task for the picked image and hands it to startTask. The order id comes from
     * current milliseconds, so each press gets a new id, and the take time is one second before
     * the import time.
     */
    private void testStartTask() {
        if (!isServiceAlive()
                || TextUtils.isEmpty(inputPhotoPath)) {
            return;
        }
        // The previous task is deleted first so the service does not keep it alongside the new
        // one.
        if (currentTaskInfo != null) {
            testRemoveTask();
        }
        try {
            OrderPhotoUploadTaskInfo photoUploadTask = new OrderPhotoUploadTaskInfo();
            photoUploadTask.mOrderId = String.valueOf(TimeUtil.currentTimeMillis());
            photoUploadTask.mPhotoCategoryId = "111";
            photoUploadTask.mPhotoActionId = "222";
            photoUploadTask.mPhotoLabelId = "333";
            photoUploadTask.mPhotoImportTime = TimeUtil.currentTimeMillis();
            photoUploadTask.mPhotoPath = inputPhotoPath;
            photoUploadTask.mPhotoTakeTime = String.valueOf(photoUploadTask.mPhotoImportTime - 1000);
            photoUploadTask.mPhotoTakePlace = "中国广东省广州市天河区";
            photoUploadTask.mPhotoTakeLatitude = "23.1477963054";
            photoUploadTask.mPhotoTakeLongitude = "113.3275320908";
            photoUploadTask.mPhotoTakeName = "租车合同";
            photoUploadTask.mPhotoUploadToken = "abc";
            boolean success = uploadService.startTask(photoUploadTask);
            // Assigned even when startTask returns false, but not when the call throws, because
            // the exception skips this line.
            currentTaskInfo = photoUploadTask;
            Log.d(TAG, "testStartTask result = " + success);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops all tasks with the no-argument stop call and logs the result.
     */
    private void testStopAllTask() {
        if (!isServiceAlive()) {
            return;
        }
        try {
            boolean success = uploadService.stop();
            Log.d(TAG, "testStopAllTask result = " + success);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stopping is done by calling saveTask with the current task rather than a dedicated stop
     * call.
     */
    private void testStopTask() {
        if (!isServiceAlive()) {
            return;
        }
        if (currentTaskInfo == null) {
            return;
        }
        try {
            boolean success = uploadService.saveTask(currentTaskInfo);
            Log.d(TAG, "testStopTask result = " + success);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy. thread " + Thread.currentThread().getName());
        // Unregistering needs a live binder, so it must happen before unbindService releases the
        // connection.
        unregisterCallback();
        unbindService(serviceConnection);
        super.onDestroy();
    }
}
