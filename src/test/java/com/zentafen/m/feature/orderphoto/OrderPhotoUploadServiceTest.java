/*
 * Binds the photo upload service through its AIDL interface and checks task states, segmented
 * uploads and recovery after the app was killed. setUp puts one picture row on the server under id
 * p7 and token tk7, matching what task() builds, so uploads for record O100_1_11_111_1000 land on
 * it. The listener writes each task change as "recordId state progress" and each event as "event
 * data" into a synchronized list the tests wait on. The kill test writes a task and its three
 * segments straight into the database and sends segment 0 through ServerApi before binding, so the
 * service finds a half-done task when it starts.
 */
package com.zentafen.m.feature.orderphoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.calneno.order.photo.aidl.OnUploadTaskEventListener;
import com.calneno.order.photo.aidl.OrderPhotoUploadManager;
import com.calneno.order.photo.database.OrderPhotoUploadDbHelper;
import com.calneno.order.photo.database.OrderPhotoUploadTaskInfo;
import com.calneno.order.photo.database.OrderPhotoUploadTaskSegmentInfo;
import com.calneno.order.photo.database.PhotoUploadRecordIds;
import com.calneno.order.photo.upload.UploadTask;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentafen.m.network.api.ServerApi;
import com.zentafen.m.network.xapi.response.ApiCallback;
import com.zentafen.m.network.xapi.response.ApiResult;
import com.zentafen.m.network.xapi.response.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import model.PhotoData;
import model.TokenInfo;

/** Job 3: the upload service, its tasks' states, segments and restart after the app was killed. */
@RunWith(RobolectricTestRunner.class)
public class OrderPhotoUploadServiceTest {
    private PhotoFlow flow;
    /**
     * Synchronized because binder callbacks arrive off the test thread.
     */
    private final List<String> told = Collections.synchronizedList(new ArrayList<>());
    private final OnUploadTaskEventListener listener = new OnUploadTaskEventListener.Stub() {
        @Override
        public void onTaskInfoChanged(OrderPhotoUploadTaskInfo info) {
            // For example "O100_1_11_111_1000 4 100" means state 4 at progress 100, the finished
            // line the tests wait for.
            told.add(info.mRecordId + " " + info.mTaskState + " " + info.mTaskProgress);
        }

        @Override
        public void onTaskEvent(String event, String data) {
            told.add(event + " " + data);
        }
    };

    @Before
    public void setUp() throws Exception {
        flow = new PhotoFlow();
        // The ids here match task() and segment(), so the service's uploads update this row, and
        // its segmentCount and url are read back later.
        flow.server.add("order_photo_pictures", "{\"id\":\"p7\",\"token\":\"tk7\",\"orderId\":\"O100\",\"categoryId\":\"1\",\"actionId\":\"11\",\"labelId\":\"111\"}");
    }

    @After
    public void tearDown() {
        flow.close();
    }

    @Test
    public void photoUploadsInSegmentsAndListenersAreToldEachState() throws Exception {
        OrderPhotoUploadManager manager = bind();
        assertTrue(manager.registerListener(listener));
        // A 1600x1200 image big enough that even after compression it takes more than one segment,
        // as the segmentCount check requires.
        File photo = PhotoFlow.jpeg(flow.app.getFilesDir(), "noisy.jpg", 1600, 1200);
        OrderPhotoUploadTaskInfo info = task(photo.getPath());
        assertTrue(manager.startTask(info));
        // A task that is already running is refused, not queued again.
        assertFalse("started twice", manager.startTask(info));

        PhotoFlow.waitFor("not uploaded", () -> told.contains("O100_1_11_111_1000 4 100"));
        JsonObject picture = JsonParser.parseString(flow.server.get("order_photo_pictures")).getAsJsonArray().get(0).getAsJsonObject();
        assertTrue(picture.get("segmentCount").getAsInt() > 1);
        OrderPhotoUploadTaskInfo done = manager.queryTasksByFilter("O100", "1", "11", "111").get(0);
        assertEquals(picture.get("url").getAsString(), done.mPhotoUploadSuccessUrl);
        // The server holds the compressed file's bytes, not the original photo's.
        assertArrayEquals(java.nio.file.Files.readAllBytes(new File(done.mPhotoCompressPath).toPath()), PhotoFlow.download(done.mPhotoUploadSuccessUrl));
        // The first two updates are state 0 and then state 2, both at progress 0, before any
        // upload progress.
        assertEquals("O100_1_11_111_1000 0 0", told.get(0));
        assertEquals("O100_1_11_111_1000 2 0", told.get(1));
        // The analytics event comes after the state changes, so the test waits for it as the last
        // line.
        PhotoFlow.waitFor("no analytics event", () -> told.get(told.size() - 1)
                .startsWith("performance.photo.upload {\"action\":\"success\",\"record_id\":\"O100_1_11_111_1000\""));

        // A finished task is refused like a running one.
        assertFalse("an uploaded task restarted", manager.startTask(info));
        assertTrue(manager.unregisterListener(listener));
        assertTrue(manager.deleteTask(info));
        // Once the only task is deleted, getTasks returns null, not an empty list.
        assertNull(manager.getTasks());
    }

    @Test
    public void afterAKillTheTaskIsCancelledAndResumesAtTheFirstSegmentNotStored() throws Exception {
        // Two full segments plus 1000 bytes, so the file splits into three segments and the last
        // one is short; seed 3 makes the bytes the same on every run.
        byte[] content = new byte[2 * UploadTask.SEGMENT_SIZE + 1000];
        new Random(3).nextBytes(content);
        File compressed = new File(flow.app.getFilesDir(), "OrderPhotoUploadCompress/O100_1_11_111_1000.jpg");
        compressed.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(compressed)) {
            out.write(content);
        }
        // What a process killed during the upload leaves: segment 0 stored, 1 sending, 2 waiting.
        OrderPhotoUploadTaskInfo left = task(compressed.getPath());
        left.mPhotoCompressPath = compressed.getPath();
        // State 2 matches the "sending" state used for segment 1 below.
        left.mTaskState = 2;
        // Fills in mRecordId before the row is written, since the service looks tasks up by that
        // id.
        PhotoUploadRecordIds.buildRecordId(left);
        OrderPhotoUploadDbHelper.getInstance().getTaskInfoDao().create(left);
        for (int i = 0; i < 3; i++) {
            OrderPhotoUploadTaskSegmentInfo segment = segment(i);
            segment.mTaskSegmentCount = 3;
            segment.mTaskSegmentFilePath = compressed.getPath();
            segment.mTaskSegmentByteStart = (long) i * UploadTask.SEGMENT_SIZE;
            // The end is capped at the file length, so segment 2 covers 2S to 2S+1000, not 2S to
            // 3S, where S is SEGMENT_SIZE.
            segment.mTaskSegmentByteEnd = Math.min(content.length, (i + 1L) * UploadTask.SEGMENT_SIZE);
            // Index 0 is stored (4), index 1 is sending (2), index 2 is waiting (0).
            segment.mTaskSegmentState = new int[]{4, 2, 0}[i];
            PhotoUploadRecordIds.buildSegmentRecordId(segment);
            OrderPhotoUploadDbHelper.getInstance().getTaskSegmentInfoDao().create(segment);
        }
        // The server already holds segment 0, so a resume that skips it must still produce the
        // whole file.
        sendFirstSegment(content);

        OrderPhotoUploadManager manager = bind();
        // Binding starts the service, which marks the task it finds half done as state 3.
        assertEquals(3, manager.getTasks().get(0).mTaskState);
        List<Integer> states = new ArrayList<>();
        for (OrderPhotoUploadTaskSegmentInfo s : OrderPhotoUploadDbHelper.getInstance().getTaskSegmentInfoDao().queryForAll()) {
            // Index times ten plus state packs each segment into one number, so [4, 13, 23] means
            // segment 0 is still 4 and segments 1 and 2 are now 3.
            states.add(s.mTaskSegmentIndex * 10 + s.mTaskSegmentState);
        }
        Collections.sort(states);
        assertEquals("[4, 13, 23]", states.toString());

        manager.registerListener(listener);
        int uploadsBefore = uploads();
        // A new task object with the same keys gives the same record id, so it resumes the stored
        // task instead of starting a new one.
        assertTrue(manager.startTask(task(compressed.getPath())));
        PhotoFlow.waitFor("not resumed", () -> told.contains("O100_1_11_111_1000 4 100"));
        // Exactly two uploads: segments 1 and 2, with segment 0 not sent again.
        assertEquals(2, uploads() - uploadsBefore);
        assertArrayEquals(content, PhotoFlow.download(manager.getTasks().get(0).mPhotoUploadSuccessUrl));
    }

    @Test
    public void recordIdsOfPhotosTasksAndSegmentsAgree() {
        OrderPhotoUploadTaskInfo info = task("/x.jpg");
        // The record id joins order, category, action, label and import time with underscores.
        assertEquals("O100_1_11_111_1000", PhotoUploadRecordIds.buildRecordId(info));
        PhotoData photo = new PhotoData();
        photo.orderId = "O100";
        photo.categoryId = "1";
        photo.actionId = "11";
        photo.labelId = "111";
        photo.timeImport = "1000";
        // PhotoData builds the same id from the same fields, so photos and tasks match up.
        assertEquals(info.mRecordId, photo.getRecordId());

        OrderPhotoUploadTaskSegmentInfo segment = segment(2);
        assertEquals("O100_1_11_111_1000_2", PhotoUploadRecordIds.buildSegmentRecordId(segment));
        // A segment's id is its task's id plus "_" and the index, and its prefix is exactly the
        // task's id.
        assertEquals(info.mRecordId, PhotoUploadRecordIds.buildRecordIdPrefix(segment));
        segment.mTaskSegmentIndex = -1;
        // A negative index gives no id.
        assertNull(PhotoUploadRecordIds.buildSegmentRecordId(segment));

        info.mPhotoImportTime = 0;
        // An import time of 0 or an empty label also gives no id, so such tasks get no record.
        assertNull(PhotoUploadRecordIds.buildRecordId(info));
        info.mPhotoImportTime = 1000;
        info.mPhotoLabelId = "";
        assertNull(PhotoUploadRecordIds.buildRecordId(info));
    }

    private OrderPhotoUploadManager bind() {
        // The service's binder from the flow is wrapped in the AIDL proxy; calls on it go through
        // the binder like a real client's.
        return OrderPhotoUploadManager.OrderPhotoUploadManagerStub.asInterface(flow.bindService());
    }

    private static OrderPhotoUploadTaskInfo task(String path) {
        OrderPhotoUploadTaskInfo info = new OrderPhotoUploadTaskInfo();
        info.mOrderId = "O100";
        info.mPhotoCategoryId = "1";
        info.mPhotoActionId = "11";
        info.mPhotoLabelId = "111";
        info.mPhotoImportTime = 1000;
        info.mPhotoPath = path;
        info.mPhotoUploadToken = "tk7";
        info.mPhotoUploadId = "p7";
        return info;
    }

    private static OrderPhotoUploadTaskSegmentInfo segment(int index) {
        OrderPhotoUploadTaskSegmentInfo segment = new OrderPhotoUploadTaskSegmentInfo();
        segment.mOrderId = "O100";
        segment.mPhotoCategoryId = "1";
        segment.mPhotoActionId = "11";
        segment.mPhotoLabelId = "111";
        segment.mPhotoImportTime = 1000;
        segment.mTaskSegmentIndex = index;
        return segment;
    }

    /** Segment 0 as the killed process had sent it. */
    private void sendFirstSegment(byte[] content) throws Exception {
        CountDownLatch sent = new CountDownLatch(1);
        // Only the first SEGMENT_SIZE bytes are encoded, with no line breaks, and they are sent as
        // index 0 of 3 under the same token and id.
        String first = Base64.encodeToString(content, 0, UploadTask.SEGMENT_SIZE, Base64.NO_WRAP);
        ServerApi.getInstance().uploadPictureSegment("tk7", "p7", 0, 3, first, new ApiCallback<Response<TokenInfo>>() {
            @Override
            public void onSuccess(ApiResult<Response<TokenInfo>> result) {
                sent.countDown();
            }
        });
        // Only onSuccess counts down, so a failed send makes this wait run out after 10 seconds
        // and the test fail here.
        assertTrue(sent.await(10, TimeUnit.SECONDS));
    }

    private int uploads() {
        int n = 0;
        for (String request : flow.server.requests()) {
            // Uses the same space-before-path match as the album test, so only upload requests are
            // counted.
            if (request.contains(" /order/photo/upload")) {
                n++;
            }
        }
        return n;
    }
}
