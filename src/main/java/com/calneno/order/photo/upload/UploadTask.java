/*
 * Runs one photo's upload on a shared two-thread pool: execute queues run, which compresses or
 * reuses a compressed file, splits it into segments, and sends each unfinished segment with
 * retries. Task and segment infos are mutable state shared between the worker and callers of save
 * and verifySegment. Segments read back from the database should pass through verifySegment before
 * execute, so that prepareSegments can reuse them. save interrupts the worker through the future
 * and stopRequested. Every state change goes through changeState, which saves the task, logs it
 * and then notifies listeners.
 */
package com.calneno.order.photo.upload;

import android.text.TextUtils;

import com.calneno.common.util.AppContextHolder;
import com.calneno.order.photo.aidl.UploadTaskManager;
import com.calneno.order.photo.database.OrderPhotoUploadDbHelper;
import com.calneno.order.photo.database.OrderPhotoUploadTaskInfo;
import com.calneno.order.photo.database.OrderPhotoUploadTaskSegmentInfo;
import com.calneno.order.photo.database.PhotoUploadRecordIds;
import com.calneno.order.photo.database.PhotoUploadReporter;
import com.calneno.order.photo.database.PhotoUploadTaskLog;
import com.calneno.order.photo.database.TaskStateFormatter;
import com.zentafen.m.network.api.ServerApi;
import com.zentafen.m.network.xapi.response.ApiCallback;
import com.zentafen.m.network.xapi.response.ApiResult;
import com.zentafen.m.network.xapi.response.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import imagecompress.CompressOptions;
import imagecompress.ImageCompressor;
import model.TokenInfo;

/**
 * Upload of one photo: compress it, cut the result into segments, and send the segments in order
 * with the task's upload token. Every state and progress change is written to the database and
 * told to the manager's listeners. States are those of TaskStateFormatter.
 */
public class UploadTask {

    /**
     * Bytes per segment.
     */
    public static final int SEGMENT_SIZE = 256 * 1024;
    /**
     * Sends per segment before the task fails.
     */
    static final int MAX_SEGMENT_ATTEMPTS = 3;
    /**
     * How long send waits for the server's callback. A timeout returns null, which counts as one
     * failed attempt.
     */
    static final long SEGMENT_TIMEOUT_SECONDS = 60;

    /**
     * These codes become taskInfo.errorCode when the task fails. ERROR_UPLOAD is also the fallback
     * when a segment has no positive server code.
     */
    public static final int ERROR_NO_FILE = 1001;
    public static final int ERROR_COMPRESS = 1002;
    public static final int ERROR_READ = 1003;
    public static final int ERROR_UPLOAD = 1004;

    /**
     * Shared by all tasks, so at most two uploads run at once while the rest stay in the waiting
     * state.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    private final OrderPhotoUploadTaskInfo taskInfo;
    /**
     * Filled by verifySegment or prepareSegments. Iteration must hold the list's lock, which is
     * why getSegmentTasks hands out a copy.
     */
    private final List<UploadSegmentTask> segmentTasks = Collections.synchronizedList(new ArrayList<>());
    /**
     * Null until the first execute. A cancelled future counts as done, so isRunning turns false
     * right after save.
     */
    private volatile Future<?> running;
    /**
     * Set by save before it cancels the future. The worker checks it between segments and
     * attempts, and it turns exceptions after a stop into a quiet end instead of a failure.
     */
    private volatile boolean stopRequested;

    public UploadTask(OrderPhotoUploadTaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public OrderPhotoUploadTaskInfo getTaskInfo() {
        return taskInfo;
    }

    public List<UploadSegmentTask> getSegmentTasks() {
        synchronized (segmentTasks) {
            return new ArrayList<>(segmentTasks);
        }
    }

    public boolean isRunning() {
        Future<?> future = running;
        return future != null && !future.isDone();
    }

    /**
     * A task can run again unless it is running or already uploaded.
     */
    public boolean canRestart() {
        return !isRunning() && taskInfo.mTaskState != TaskStateFormatter.STATE_SUCCEEDED;
    }

    /**
     * Queues the upload (state waiting). False when it is running, uploaded, or has no token.
     */
    public synchronized boolean execute() {
        // execute and save share the object lock, so a queue request cannot interleave with a
        // stop.
        if (!canRestart() || TextUtils.isEmpty(taskInfo.mPhotoUploadToken)) {
            return false;
        }
        // A previous save left this true, and the new run would stop at once without the reset.
        stopRequested = false;
        taskInfo.resetErrorCode();
        // The waiting state is saved and announced before submit, so listeners see it even while
        // both pool threads are busy.
        changeState(TaskStateFormatter.STATE_WAITING);
        running = EXECUTOR.submit(this::run);
        return true;
    }

    /**
     * Stops the upload if it runs (state paused) and saves the task and its segments.
     */
    public synchronized boolean save() {
        boolean wasRunning = isRunning();
        if (wasRunning) {
            stopRequested = true;
            // Interrupting the worker makes the latch wait in send throw InterruptedException,
            // which run swallows.
            running.cancel(true);
        }
        // Only waiting or uploading become paused; failed, succeeded and cancelled states are
        // kept.
        if (taskInfo.mTaskState == TaskStateFormatter.STATE_WAITING
                || taskInfo.mTaskState == TaskStateFormatter.STATE_UPLOADING) {
            taskInfo.mTaskState = TaskStateFormatter.STATE_PAUSED;
        }
        for (UploadSegmentTask segment : getSegmentTasks()) {
            OrderPhotoUploadTaskSegmentInfo info = segment.getSegmentInfo();
            if (info.mTaskSegmentState == TaskStateFormatter.STATE_WAITING
                    || info.mTaskSegmentState == TaskStateFormatter.STATE_UPLOADING) {
                info.mTaskSegmentState = TaskStateFormatter.STATE_PAUSED;
            }
            segment.save();
        }
        boolean saved = saveInfo();
        // Listeners are told only if a run was stopped, because otherwise the state has not
        // changed.
        if (wasRunning) {
            UploadTaskManager.getInstance().notifyTaskStateChanged(taskInfo);
        }
        return saved;
    }

    /**
     * Takes in a segment read back from the database after the app ended. A segment left waiting
     * or uploading is marked cancelled, since nothing is sending it any more. False when the
     * segment is not this task's or its count disagrees with the segments already taken.
     */
    public boolean verifySegment(OrderPhotoUploadTaskSegmentInfo segment) {
        String recordId = PhotoUploadRecordIds.buildRecordId(taskInfo);
        // A segment belongs here only when its id prefix matches the task's record id. When the
        // task's id cannot be built, every segment is refused.
        if (segment == null || recordId == null || !recordId.equals(PhotoUploadRecordIds.buildRecordIdPrefix(segment))) {
            return false;
        }
        synchronized (segmentTasks) {
            // Every accepted segment must share one segment count; the first segment is always
            // accepted.
            for (UploadSegmentTask existing : segmentTasks) {
                if (existing.getSegmentInfo().mTaskSegmentCount != segment.mTaskSegmentCount) {
                    return false;
                }
            }
            if (segment.mTaskSegmentState == TaskStateFormatter.STATE_WAITING
                    || segment.mTaskSegmentState == TaskStateFormatter.STATE_UPLOADING) {
                // Cancelled segments are sent again later, because run skips only segments in the
                // succeeded state.
                segment.mTaskSegmentState = TaskStateFormatter.STATE_CANCELLED;
                new UploadSegmentTask(segment).save();
            }
            // Replacing any entry with the same index keeps one entry per index; a segment read
            // twice keeps the later copy.
            removeSegment(segment.mTaskSegmentIndex);
            segmentTasks.add(new UploadSegmentTask(segment));
        }
        return true;
    }

    private void removeSegment(int index) {
        // Walking backwards lets remove(i) run without skipping the next element. Callers hold the
        // list's lock.
        for (int i = segmentTasks.size() - 1; i >= 0; i--) {
            if (segmentTasks.get(i).getSegmentInfo().mTaskSegmentIndex == index) {
                segmentTasks.remove(i);
            }
        }
    }

    private void run() {
        try {
            changeState(TaskStateFormatter.STATE_UPLOADING);
            File compressed = compress();
            if (compressed == null) {
                return;
            }
            List<UploadSegmentTask> segments = prepareSegments(compressed);
            // The first start time survives restarts.
            if (taskInfo.mPhotoUploadTimeStart <= 0) {
                taskInfo.mPhotoUploadTimeStart = System.currentTimeMillis();
            }
            // Counting stored segments lets progress continue where it stopped; for example, 2 of
            // 5 done gives 60 after the next send.
            int done = countDone(segments);
            for (UploadSegmentTask segment : segments) {
                OrderPhotoUploadTaskSegmentInfo info = segment.getSegmentInfo();
                if (info.mTaskSegmentState == TaskStateFormatter.STATE_SUCCEEDED) {
                    continue;
                }
                // A false result means fail has already recorded the failure, or a stop was
                // requested; either way the state is left for save or fail.
                if (stopRequested || !upload(segment)) {
                    return;
                }
                done++;
                // Integer percent: 3 of 7 segments gives 300 / 7 = 42.
                taskInfo.mTaskProgress = done * 100 / segments.size();
                saveInfo();
                UploadTaskManager.getInstance().notifyTaskStateChanged(taskInfo);
            }
            // This also covers a file whose segments were all stored before, where the loop sends
            // nothing.
            taskInfo.mTaskProgress = 100;
            taskInfo.mPhotoUploadTimeEnd = System.currentTimeMillis();
            changeState(TaskStateFormatter.STATE_SUCCEEDED);
            PhotoUploadReporter.reportSuccess(taskInfo);
        } catch (InterruptedException e) {
            // stopped by save()
        } catch (Exception e) {
            e.printStackTrace();
            // An exception after a stop request belongs to the stop, so it is not reported as a
            // failure.
            if (!stopRequested) {
                fail(ERROR_UPLOAD);
            }
        }
    }

    /**
     * Reuses an earlier compressed file; otherwise compresses into the app's files directory.
     */
    private File compress() {
        if (!TextUtils.isEmpty(taskInfo.mPhotoCompressPath)) {
            File earlier = new File(taskInfo.mPhotoCompressPath);
            // Reusing the file keeps the same path, which prepareSegments requires before it
            // reuses stored segments.
            if (earlier.isFile() && earlier.length() > 0) {
                return earlier;
            }
        }
        if (TextUtils.isEmpty(taskInfo.mPhotoPath)) {
            fail(ERROR_NO_FILE);
            return null;
        }
        taskInfo.mPhotoCompressTimeStart = System.currentTimeMillis();
        File dir = new File(AppContextHolder.getContext().getFilesDir(), "OrderPhotoUploadCompress");
        // The output file is named by the task's record id, so each task writes its own file in
        // the directory.
        File output = ImageCompressor.getInstance().compress(taskInfo.mPhotoPath,
                new File(dir, taskInfo.mRecordId + ".jpg"), new CompressOptions());
        if (output == null) {
            fail(ERROR_COMPRESS);
            return null;
        }
        taskInfo.mPhotoCompressTimeEnd = System.currentTimeMillis();
        // The path is saved so a later run skips compression.
        taskInfo.mPhotoCompressPath = output.getPath();
        saveInfo();
        return output;
    }

    /**
     * The segments of the compressed file, reusing those taken in by verifySegment when they
     * describe the same file and size; otherwise new ones, all waiting.
     */
    private List<UploadSegmentTask> prepareSegments(File compressed) {
        long length = compressed.length();
        // Ceiling division: 614400 bytes gives (614400 + 262143) / 262144 = 3 segments. An empty
        // file gives 0 segments, and the task then succeeds with nothing sent.
        int count = (int) ((length + SEGMENT_SIZE - 1) / SEGMENT_SIZE);
        List<UploadSegmentTask> segments = getSegmentTasks();
        // Any difference in size, count or file path rebuilds all segments, which drops their
        // stored progress.
        boolean reusable = segments.size() == count;
        for (UploadSegmentTask segment : segments) {
            OrderPhotoUploadTaskSegmentInfo info = segment.getSegmentInfo();
            reusable &= info.mTaskSegmentCount == count && compressed.getPath().equals(info.mTaskSegmentFilePath);
        }
        if (!reusable) {
            segments = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                OrderPhotoUploadTaskSegmentInfo info = new OrderPhotoUploadTaskSegmentInfo();
                info.mOrderId = taskInfo.mOrderId;
                info.mPhotoCategoryId = taskInfo.mPhotoCategoryId;
                info.mPhotoActionId = taskInfo.mPhotoActionId;
                info.mPhotoLabelId = taskInfo.mPhotoLabelId;
                info.mPhotoImportTime = taskInfo.mPhotoImportTime;
                info.mTaskSegmentIndex = i;
                info.mTaskSegmentCount = count;
                info.mTaskSegmentFilePath = compressed.getPath();
                info.mTaskSegmentByteStart = (long) i * SEGMENT_SIZE;
                // The last range is clipped to the file length; in the 614400-byte example,
                // segment 2 is 524288 to 614400.
                info.mTaskSegmentByteEnd = Math.min(length, (long) (i + 1) * SEGMENT_SIZE);
                info.mTaskSegmentState = TaskStateFormatter.STATE_WAITING;
                PhotoUploadRecordIds.buildSegmentRecordId(info);
                UploadSegmentTask segment = new UploadSegmentTask(info);
                // Each new segment is stored at once, so it can be read back through verifySegment
                // after the app ends.
                segment.save();
                segments.add(segment);
            }
            // The shared list is replaced so save pauses and stores the segments now in use.
            synchronized (segmentTasks) {
                segmentTasks.clear();
                segmentTasks.addAll(segments);
            }
        }
        // Segments taken in by verifySegment can arrive in any order, and sorting makes them go
        // out by index.
        Collections.sort(segments, (a, b) -> a.getSegmentInfo().mTaskSegmentIndex - b.getSegmentInfo().mTaskSegmentIndex);
        return segments;
    }

    private static int countDone(List<UploadSegmentTask> segments) {
        int done = 0;
        for (UploadSegmentTask segment : segments) {
            if (segment.getSegmentInfo().mTaskSegmentState == TaskStateFormatter.STATE_SUCCEEDED) {
                done++;
            }
        }
        return done;
    }

    /**
     * Sends one segment, retrying up to MAX_SEGMENT_ATTEMPTS. False when the task failed (or was
     * stopped).
     */
    private boolean upload(UploadSegmentTask segment) throws InterruptedException {
        OrderPhotoUploadTaskSegmentInfo info = segment.getSegmentInfo();
        info.uploadToken = taskInfo.mPhotoUploadToken;
        String content;
        try {
            // A read failure fails the segment and the task with ERROR_READ, without any retry.
            content = segment.readContentBase64();
        } catch (Exception e) {
            info.mTaskSegmentState = TaskStateFormatter.STATE_FAILED;
            segment.save();
            fail(ERROR_READ);
            return false;
        }
        info.mTaskSegmentState = TaskStateFormatter.STATE_UPLOADING;
        info.mTaskSegmentTimeStart = System.currentTimeMillis();
        segment.save();
        for (int attempt = 0; attempt < MAX_SEGMENT_ATTEMPTS; attempt++) {
            if (stopRequested) {
                return false;
            }
            Response<TokenInfo> response = send(info, content);
            // Only a non-null response with code 0 counts as stored.
            if (response != null && response.getCode() == 0) {
                TokenInfo data = response.getData();
                if (data != null && !TextUtils.isEmpty(data.url)) {
                    // The task keeps the URL from the last successful response that carried one.
                    taskInfo.mPhotoUploadSuccessUrl = data.url;
                }
                info.mTaskSegmentState = TaskStateFormatter.STATE_SUCCEEDED;
                info.mTaskSegmentProgress = 100;
                info.mTaskSegmentTimeEnd = System.currentTimeMillis();
                segment.save();
                PhotoUploadTaskLog.logSegmentInfo(info, "segment uploaded");
                return true;
            }
            // The retry count is never reset here, so it adds up across runs.
            info.mTaskSegmentRetryCount++;
            if (response != null) {
                // A timeout leaves the code from an earlier response in place.
                info.errorCode = response.getCode();
            }
        }
        info.mTaskSegmentState = TaskStateFormatter.STATE_FAILED;
        segment.save();
        // A positive server code is reported as the task's error; otherwise ERROR_UPLOAD, for
        // example when the code is 0 and every attempt timed out.
        fail(info.errorCode > 0 ? info.errorCode : ERROR_UPLOAD);
        return false;
    }

    /**
     * One send, waited for on this worker thread. Null when no answer came.
     */
    private Response<TokenInfo> send(OrderPhotoUploadTaskSegmentInfo info, String content) throws InterruptedException {
        // The latch turns the asynchronous callback into a blocking call on the worker thread.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Response<TokenInfo>> result = new AtomicReference<>();
        ServerApi.getInstance().uploadPictureSegment(taskInfo.mPhotoUploadToken, taskInfo.mPhotoUploadId,
                info.mTaskSegmentIndex, info.mTaskSegmentCount, content, new ApiCallback<Response<TokenInfo>>() {
                    @Override
                    public void onSuccess(ApiResult<Response<TokenInfo>> apiResult) {
                        // The result is read only after onFinish opens the latch. If onFinish runs
                        // without onSuccess, the result stays null and the attempt fails.
                        result.set(apiResult.getResponse());
                    }

                    @Override
                    public void onFinish(int code) {
                        latch.countDown();
                    }
                });
        // A late callback after the timeout writes to a latch and reference that nobody reads any
        // more.
        if (!latch.await(SEGMENT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            return null;
        }
        return result.get();
    }

    private void fail(int errorCode) {
        // The code and end time are set before changeState, so the saved row and the report carry
        // them.
        taskInfo.errorCode = errorCode;
        taskInfo.mPhotoUploadTimeEnd = System.currentTimeMillis();
        changeState(TaskStateFormatter.STATE_FAILED);
        PhotoUploadReporter.reportFailure(taskInfo);
    }

    private void changeState(int state) {
        // The state is saved before listeners are told, so a listener reading the database sees
        // the new state.
        taskInfo.mTaskState = state;
        saveInfo();
        PhotoUploadTaskLog.logTaskInfo(taskInfo, "state " + TaskStateFormatter.format(state));
        UploadTaskManager.getInstance().notifyTaskStateChanged(taskInfo);
    }

    private boolean saveInfo() {
        try {
            // The record id is rebuilt before every write, so the row is stored under the current
            // id; false means the database write threw.
            PhotoUploadRecordIds.buildRecordId(taskInfo);
            OrderPhotoUploadDbHelper.getInstance().getTaskInfoDao().createOrUpdate(taskInfo);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
