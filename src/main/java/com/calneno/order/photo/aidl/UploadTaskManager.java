/*
 * Keeps an in-memory registry of photo upload tasks, one UploadTask per record id, mirrored in the
 * ORMLite task and segment tables, and broadcasts task changes to registered listeners. initialize
 * must run first: it creates the tables, loads each stored task into the map without executing it,
 * lets each task check its stored segments, then marks waiting or uploading tasks and their open
 * segments cancelled inside one transaction. After that, startTask either persists, registers and
 * executes a new task or restarts one already mapped, while insertTask and updateTask only persist
 * and register. Every query scans the map, not the database, and matches fields exactly. Both
 * notify methods share one lock because a RemoteCallbackList allows only one broadcast at a time.
 */
package com.calneno.order.photo.aidl;

import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.text.TextUtils;

import com.calneno.order.photo.database.TaskStateFormatter;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.calneno.order.photo.database.OrderPhotoUploadDbHelper;
import com.calneno.order.photo.database.OrderPhotoUploadTaskInfo;
import com.calneno.order.photo.database.OrderPhotoUploadTaskSegmentInfo;
import com.calneno.order.photo.database.PhotoUploadRecordIds;
import com.calneno.order.photo.database.PhotoUploadTaskLog;
import com.calneno.order.photo.upload.UploadSegmentTask;
import com.calneno.order.photo.upload.UploadTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 上传任务管理者
 */
public final class UploadTaskManager implements OrderPhotoUploadManager {

    /**
     * Set once by getInstance; volatile so the double-checked read outside the inner lock sees a
     * fully built manager.
     */
    private static volatile UploadTaskManager instance;

    /**
     * Maps a record id from PhotoUploadRecordIds.buildRecordId to its task; all queries read from
     * here, and an empty map is what lets initialize and loadTasksFromDatabase run at all.
     */
    private final ConcurrentHashMap<String, UploadTask> tasks = new ConcurrentHashMap<>();
    /**
     * Listener proxies; RemoteCallbackList drops a listener when its process dies, and every pass
     * over it must be bracketed by beginBroadcast and finishBroadcast.
     */
    private final RemoteCallbackList<OnUploadTaskEventListener> callbacks = new RemoteCallbackList<>();
    /**
     * Serialises the two notify methods, because beginBroadcast throws if another broadcast on the
     * same list has not yet finished.
     */
    private final Object broadcastLock = new Object();

    private UploadTaskManager() {}

    /**
     * 针对异常中断的任务进行段验证
     */
    private void verifySegments() {
        // With no loaded task no segment could find its owner, so the database query is skipped.
        if (this.tasks == null || this.tasks.isEmpty()) {
            return;
        }
        try {
            // 将所有的任务分段信息取出
            List<OrderPhotoUploadTaskSegmentInfo> segments = OrderPhotoUploadDbHelper.getInstance().getTaskSegmentInfoDao().queryForAll();

            // 逐一检测并检验
            if (segments == null || segments.isEmpty()) {
                return;
            }
            for (OrderPhotoUploadTaskSegmentInfo segment : segments) {
                if (segment == null) {
                    continue;
                }
                // Segments of one photo share the record id of their task.
                String recordId = PhotoUploadRecordIds.buildRecordIdPrefix(segment);
                // A segment whose prefix cannot be built, or whose task was not loaded, is skipped
                // without ending the pass.
                if (TextUtils.isEmpty(recordId)) {
                    continue;
                }
                UploadTask task = tasks.get(recordId);
                if (task == null) {
                    continue;
                }
                // The first segment that its task rejects ends the whole pass, so segments later
                // in queryForAll order are not checked.
                if (!task.verifySegment(segment)) {
                    return;
                }
            }
        } catch (Exception e) {
            // A database or verification error is only printed; initialize still goes on to the
            // cancel step.
            e.printStackTrace();
        }
    }

    /**
     * 检测是否是任务
     *
     * @param info 任务
     * @return 存在/不存在
     */
    private boolean containsTask(OrderPhotoUploadTaskInfo info) {
        if (this.tasks == null) {
            return false;
        }
        // Membership is by record id alone, so two infos producing the same id count as one task
        // even if other fields differ; an info whose id comes out empty is never contained.
        String recordId = PhotoUploadRecordIds.buildRecordId(info);
        if (TextUtils.isEmpty(recordId)) {
            return false;
        }
        return tasks.containsKey(recordId);
    }

    /**
     * 添加任务
     *
     * @param info 任务
     * @return 是否
     */
    private boolean addTask(OrderPhotoUploadTaskInfo info) {
        try {
            if (info == null) {
                return false;
            }
            // An id already mapped is rejected here; startTask sends those to updateTask2 instead.
            if (containsTask(info)) {
                return false;
            }
            if (this.tasks == null) {
                return false;
            }
            // 创建对应任务
            String recordId = PhotoUploadRecordIds.buildRecordId(info);
            if (TextUtils.isEmpty(recordId)) {
                return false;
            }
            // The row is written before the map entry, so a failed write leaves no in-memory task;
            // createOrUpdate reports created for a new row or updated for an existing id, and a
            // status with neither counts as failure.
            Dao.CreateOrUpdateStatus status = OrderPhotoUploadDbHelper.getInstance().getTaskInfoDao().createOrUpdate(info);
            if (status == null) {
                return false;
            }
            if (!status.isCreated() && !status.isUpdated()) {
                return false;
            }
            // 创建内置任务
            UploadTask task = new UploadTask(info);
            // 添加映射关系
            tasks.put(recordId, task);
            // 执行上传任务
            return task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 更新任务
     *
     * @param info 任务
     * @return 是否
     */
    private boolean updateTask2(OrderPhotoUploadTaskInfo info) {
        try {
            if (info == null) {
                return false;
            }
            // Only for tasks already mapped; reached from startTask and, through it, from start.
            if (!containsTask(info)) {
                return false;
            }
            if (this.tasks == null) {
                return false;
            }
            String recordId = PhotoUploadRecordIds.buildRecordId(info);
            if (TextUtils.isEmpty(recordId)) {
                return false;
            }
            // The incoming info is persisted as given, even if the restart check below then
            // refuses and false is returned.
            Dao.CreateOrUpdateStatus status = OrderPhotoUploadDbHelper.getInstance().getTaskInfoDao().createOrUpdate(info);
            if (status == null) {
                return false;
            }
            if (!status.isCreated() && !status.isUpdated()) {
                return false;
            }
            // 获取内置任务
            UploadTask task = tasks.get(recordId);
            if (task == null) {
                return false;
            }
            // A task that canRestart rejects is left as it is and startTask reports false.
            if (!task.canRestart()) {
                return false;
            }
            // 更新内置任务中的任务参数
            OrderPhotoUploadTaskInfo info2 = task.getTaskInfo();
            if (info2 == null) {
                return false;
            }
            // Only the token and upload id are carried into the mapped task's own info object; its
            // other fields keep their loaded values before execute runs.
            info2.mPhotoUploadToken = info.mPhotoUploadToken;
            info2.mPhotoUploadId = info.mPhotoUploadId;
            return task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 取消任务
     *
     * @return success/fail
     */
    private boolean cancelAllTasks() {
        // Runs only through cancelAllTasksInTransaction during initialize.
        if (this.tasks == null || this.tasks.isEmpty()) {
            return false;
        }
        try {
            // 获取所有任务
            Collection<UploadTask> tasks = this.tasks.values();
            if (tasks == null || tasks.isEmpty()) {
                return false;
            }
            for (UploadTask task : tasks) {
                if (task == null) {
                    continue;
                }
                OrderPhotoUploadTaskInfo info = task.getTaskInfo();
                if (info == null) {
                    continue;
                }
                // Tasks in any other state, including ones already cancelled, are left untouched.
                if (info.mTaskState != TaskStateFormatter.STATE_WAITING && info.mTaskState != TaskStateFormatter.STATE_UPLOADING) {
                    continue;
                }
                // 开始检索其中的分段任务
                List<UploadSegmentTask> subTasks = task.getSegmentTasks();
                if (subTasks != null && subTasks.size() > 0) {
                    for (UploadSegmentTask subTask : subTasks) {
                        if (subTask == null) {
                            continue;
                        }
                        OrderPhotoUploadTaskSegmentInfo subInfo = subTask.getSegmentInfo();
                        if (subInfo == null) {
                            continue;
                        }
                        // Only segments in state 0 or 2 are moved to 3 and written; segments in
                        // any other state keep their value.
                        if (subInfo.mTaskSegmentState != 0 && subInfo.mTaskSegmentState != 2) {
                            continue;
                        }
                        subInfo.mTaskSegmentState = 3;
                        // 保存相关数据
                        OrderPhotoUploadDbHelper.getInstance().getTaskSegmentInfoDao().update(subInfo);
                    }
                }
                // The parent is marked cancelled after its segments, whether or not it had any
                // segment tasks.
                info.mTaskState = TaskStateFormatter.STATE_CANCELLED;
                OrderPhotoUploadDbHelper.getInstance().getTaskInfoDao().update(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception stops the pass at the failing row, leaving later tasks unchanged, and
            // reports false.
            return false;
        }
        return true;
    }

    /**
     * 取消任务（事务版本）
     *
     * @return 是否
     */
    private boolean cancelAllTasksInTransaction() {
        if (this.tasks == null || this.tasks.isEmpty()) {
            return false;
        }
        try {
            // TransactionManager runs the callable in one database transaction over the helper's
            // connection source, so the many update calls of cancelAllTasks are issued inside it
            // together.
            TransactionManager tm = new TransactionManager(OrderPhotoUploadDbHelper.getInstance().getConnectionSource());
            return tm.callInTransaction(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // The boolean from cancelAllTasks is not passed on; the callable reports true
                    // whenever it returns.
                    cancelAllTasks();
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Lazily creates the single manager; the method is synchronized as well as double-checked, so
     * only one instance is ever built.
     */
    public static synchronized UploadTaskManager getInstance() {
        if (instance == null) {
            synchronized (UploadTaskManager.class) {
                if (instance == null) {
                    instance = new UploadTaskManager();
                }
            }
        }
        return instance;
    }

    /**
     * 从数据库中加载任务到内存
     */
    private void loadTasksFromDatabase() {
        if (this.tasks == null) {
            return;
        }
        // Loading only into an empty map keeps a second call from replacing live tasks with fresh
        // copies.
        if (!this.tasks.isEmpty()) {
            return;
        }
        try {
            List<OrderPhotoUploadTaskInfo> tasks = OrderPhotoUploadDbHelper.getInstance().getTaskInfoDao().queryForAll();
            if (tasks == null) {
                return;
            }
            if (tasks.isEmpty()) {
                return;
            }
            // 加入缓存（内存）
            for (OrderPhotoUploadTaskInfo info : tasks) {
                if (info == null) {
                    continue;
                }
                String recordId = PhotoUploadRecordIds.buildRecordId(info);
                if (TextUtils.isEmpty(recordId)) {
                    continue;
                }
                // Tasks are created but not executed; a later startTask or start decides whether
                // they run. If two rows give the same record id, the later row's task replaces the
                // earlier one.
                UploadTask task = new UploadTask(info);
                this.tasks.put(recordId, task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    public void notifyTaskStateChanged(OrderPhotoUploadTaskInfo info) {
        if (this.callbacks == null) {
            return;
        }
        // 同步通知任务状态改变
        synchronized (broadcastLock) {
            // 开始通知事件
            int len = this.callbacks.beginBroadcast();
            for (int i = 0; i < len; i++) {
                OnUploadTaskEventListener listener = this.callbacks.getBroadcastItem(i);
                if (listener == null) {
                    continue;
                }
                // Each listener call is guarded on its own, so one that throws, for example with a
                // RemoteException from a dead process, does not stop delivery to the rest, and
                // finishBroadcast is still reached.
                try {
                    listener.onTaskInfoChanged(info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Every beginBroadcast needs this matching call, or the next broadcast on the list
            // would throw.
            this.callbacks.finishBroadcast();
            PhotoUploadTaskLog.logMessage("onUploadTaskStateChange");
        }
    }

    /**
     * Same broadcast pattern as notifyTaskStateChanged, passing code and data unchanged; sharing
     * broadcastLock keeps the two from overlapping.
     */
    public void notifyAnalysisEvent(String code, String data) {
        if (this.callbacks == null) {
            return;
        }
        synchronized (broadcastLock) {
            // 开始通知事件
            int len = this.callbacks.beginBroadcast();
            for (int i = 0; i < len; i++) {
                OnUploadTaskEventListener listener = this.callbacks.getBroadcastItem(i);
                if (listener == null) {
                    continue;
                }
                try {
                    listener.onTaskEvent(code, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.callbacks.finishBroadcast();
            PhotoUploadTaskLog.logMessage("onAnalysisEvent");
        }
    }

    @Override
    public List<OrderPhotoUploadTaskInfo> getTasks() {
        // Returns null, not an empty list, when no task is loaded, so callers have to handle both.
        if (this.tasks == null || this.tasks.isEmpty()) {
            return null;
        }
        Collection<UploadTask> tasks = this.tasks.values();
        if (tasks == null) {
            return null;
        }
        List<OrderPhotoUploadTaskInfo> uploadTaskInfos = new ArrayList<>();
        for (UploadTask task : tasks) {
            if (task == null) {
                continue;
            }
            OrderPhotoUploadTaskInfo info = task.getTaskInfo();
            uploadTaskInfos.add(info);
        }
        return uploadTaskInfos;
    }

    /**
     * Same checks and persistence steps as addTask.
     */
    @Override
    public boolean insertTask(OrderPhotoUploadTaskInfo info) {
        try {
            if (info == null) {
                return false;
            }
            if (containsTask(info)) {
                return false;
            }
            if (this.tasks == null) {
                return false;
            }
            // 创建对应任务
            String recordId = PhotoUploadRecordIds.buildRecordId(info);
            if (TextUtils.isEmpty(recordId)) {
                return false;
            }
            Dao.CreateOrUpdateStatus status = OrderPhotoUploadDbHelper.getInstance().getTaskInfoDao().createOrUpdate(info);
            if (status == null) {
                return false;
            }
            if (!status.isCreated() && !status.isUpdated()) {
                return false;
            }
            // 创建内置任务
            UploadTask task = new UploadTask(info);
            // 添加映射关系
            tasks.put(recordId, task);
            // Unlike addTask, the task is not executed; a later startTask finds it mapped and goes
            // through updateTask2 and its canRestart check.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean updateTask(OrderPhotoUploadTaskInfo info) {
        try {
            if (info == null) {
                return false;
            }
            if (!containsTask(info)) {
                return false;
            }
            // containsTask has already proved this id non-empty, so no separate empty check is
            // needed here.
            String recordId = PhotoUploadRecordIds.buildRecordId(info);
            Dao.CreateOrUpdateStatus status = OrderPhotoUploadDbHelper.getInstance().getTaskInfoDao().createOrUpdate(info);
            if (status == null || (!status.isCreated() && !status.isUpdated())) {
                return false;
            }
            // A running task keeps its own info; any other one takes the fields given.
            UploadTask task = tasks.get(recordId);
            if (task != null && !task.isRunning()) {
                tasks.put(recordId, new UploadTask(info));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean deleteTask(OrderPhotoUploadTaskInfo info) {
        try {
            if (info == null) {
                return false;
            }
            if (!containsTask(info)) {
                return false;
            }
            if (this.tasks == null) {
                return false;
            }
            String recordId = PhotoUploadRecordIds.buildRecordId(info);
            if (TextUtils.isEmpty(recordId)) {
                return false;
            }
            // 先保存该任务状态
            if (!saveTask(info)) {
                // If saving fails nothing is deleted, neither the row nor the map entry.
                return false;
            }
            // 其次删除任务
            int result1 = OrderPhotoUploadDbHelper.getInstance().getTaskInfoDao().delete(info);
            UploadTask task = tasks.remove(recordId);
            // ORMLite delete returns the count of rows removed; success means exactly one row went
            // or the map still held the task, so a row already gone (result1 0) with a mapped task
            // still gives true.
            return result1 == 1 || task != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public List<OrderPhotoUploadTaskInfo> queryTasksByFilter(String orderId, String categoryId, String actId, String labelId) {
        // Null for an empty map, whereas a search with no matching task returns an empty list.
        if (this.tasks == null || this.tasks.isEmpty()) {
            return null;
        }
        // All four keys are required; any empty key returns null rather than matching everything,
        // and because fields compare with equals a task holding a null field never matches.
        if (TextUtils.isEmpty(orderId) || TextUtils.isEmpty(categoryId) || TextUtils.isEmpty(actId) || TextUtils.isEmpty(labelId)) {
            return null;
        }
        Collection<UploadTask> tasks = this.tasks.values();
        if (tasks == null) {
            return null;
        }
        List<OrderPhotoUploadTaskInfo> uploadTaskInfos = new ArrayList<>();
        for (UploadTask task : tasks) {
            if (task == null) {
                continue;
            }
            OrderPhotoUploadTaskInfo info = task.getTaskInfo();
            if (info == null) {
                continue;
            }
            if (!orderId.equals(info.mOrderId)) {
                continue;
            }
            if (!categoryId.equals(info.mPhotoCategoryId)) {
                continue;
            }
            if (!actId.equals(info.mPhotoActionId)) {
                continue;
            }
            if (!labelId.equals(info.mPhotoLabelId)) {
                continue;
            }
            uploadTaskInfos.add(task.getTaskInfo());
        }
        return uploadTaskInfos;
    }

    @Override
    public boolean startTask(OrderPhotoUploadTaskInfo info) {
        try {
            if (info == null) {
                return false;
            }
            if (this.tasks == null) {
                return false;
            }
            // 两种方案：已存在与不存在
            if (containsTask(info)) {
                // A known task is restarted with the token and upload id of info; an unknown one
                // is persisted, registered and executed.
                return updateTask2(info);
            } else {
                return addTask(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public List<OrderPhotoUploadTaskInfo> queryTasksByKeys(String orderId, String categoryId) {
        if (this.tasks == null || this.tasks.isEmpty()) {
            return null;
        }
        // Matches order and category only, so tasks of every action and label under them are
        // returned.
        if (TextUtils.isEmpty(orderId) || TextUtils.isEmpty(categoryId)) {
            return null;
        }
        Collection<UploadTask> tasks = this.tasks.values();
        if (tasks == null) {
            return null;
        }
        List<OrderPhotoUploadTaskInfo> uploadTaskInfos = new ArrayList<>();
        for (UploadTask task : tasks) {
            if (task == null) {
                continue;
            }
            OrderPhotoUploadTaskInfo info = task.getTaskInfo();
            if (info == null) {
                continue;
            }
            if (!orderId.equals(info.mOrderId)) {
                continue;
            }
            if (!categoryId.equals(info.mPhotoCategoryId)) {
                continue;
            }
            uploadTaskInfos.add(task.getTaskInfo());
        }
        return uploadTaskInfos;
    }

    @Override
    public boolean isRunning() {
        if (this.tasks == null || this.tasks.isEmpty()) {
            return false;
        }
        // True as soon as one task reports running; an empty map counts as not running.
        for (UploadTask task : this.tasks.values()) {
            if (task != null && task.isRunning()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean deleteAllTasks() {
        if (this.tasks == null || this.tasks.isEmpty()) {
            return false;
        }
        boolean result = true;
        // deleteTask removes entries from this same map during the loop; ConcurrentHashMap's
        // weakly consistent iterator allows that without a ConcurrentModificationException.
        for (UploadTask task : this.tasks.values()) {
            if (task == null) {
                continue;
            }
            OrderPhotoUploadTaskInfo info = task.getTaskInfo();
            if (info == null) {
                continue;
            }
            // A failed delete makes the result false, but the loop carries on with the remaining
            // tasks.
            if (!deleteTask(info)) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public boolean start() {
        if (this.tasks == null || this.tasks.isEmpty()) {
            return false;
        }
        boolean result = true;
        for (UploadTask task : this.tasks.values()) {
            if (task == null) {
                continue;
            }
            OrderPhotoUploadTaskInfo info = task.getTaskInfo();
            if (info == null) {
                continue;
            }
            // Each info comes from a mapped task, so while its record id still matches its key
            // startTask takes the updateTask2 path, and a task refused by canRestart turns the
            // result false.
            if (!startTask(info)) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public List<OrderPhotoUploadTaskInfo> queryTasksByOrder(String orderId) {
        if (this.tasks == null || this.tasks.isEmpty()) {
            return null;
        }
        // Empty map or empty order id gives null; an order with no task gives an empty list.
        if (TextUtils.isEmpty(orderId)) {
            return null;
        }
        Collection<UploadTask> tasks = this.tasks.values();
        if (tasks == null) {
            return null;
        }
        List<OrderPhotoUploadTaskInfo> uploadTaskInfos = new ArrayList<>();
        for (UploadTask task : tasks) {
            if (task == null) {
                continue;
            }
            OrderPhotoUploadTaskInfo info = task.getTaskInfo();
            if (info == null) {
                continue;
            }
            if (!orderId.equals(info.mOrderId)) {
                continue;
            }
            uploadTaskInfos.add(task.getTaskInfo());
        }
        return uploadTaskInfos;
    }

    @Override
    public boolean saveTask(OrderPhotoUploadTaskInfo info) {
        try {
            if (info == null) {
                return false;
            }
            // Only a task already mapped can be saved; an unknown info returns false without
            // touching the database.
            if (!containsTask(info)) {
                return false;
            }
            if (this.tasks == null) {
                return false;
            }
            String recordId = PhotoUploadRecordIds.buildRecordId(info);
            if (TextUtils.isEmpty(recordId)) {
                return false;
            }
            UploadTask task = tasks.get(recordId);
            if (task == null) {
                return false;
            }
            // Persistence is left to the task's own save; this method only resolves the record id
            // to the mapped task.
            return task.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean registerListener(OnUploadTaskEventListener listener) {
        if (this.callbacks == null) {
            return false;
        }
        if (listener == null) {
            return false;
        }
        try {
            // register returns false when the list was killed or the listener's process has
            // already died; that result is passed straight through.
            return this.callbacks.register(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean unregisterListener(OnUploadTaskEventListener listener) {
        if (this.callbacks == null) {
            return false;
        }
        if (listener == null) {
            return false;
        }
        try {
            // Returns false when the listener was not registered in the list.
            return this.callbacks.unregister(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean stop() {
        if (this.tasks == null || this.tasks.isEmpty()) {
            return false;
        }
        boolean result = true;
        for (UploadTask task : this.tasks.values()) {
            if (task == null) {
                continue;
            }
            OrderPhotoUploadTaskInfo info = task.getTaskInfo();
            if (info == null) {
                continue;
            }
            // Stopping only saves each task through saveTask; nothing is cancelled, removed or
            // re-marked here, and one failed save makes the result false.
            if (!saveTask(info)) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public List<OrderPhotoUploadTaskInfo> queryTasksByFields(String orderId, String categoryId, String actId) {
        if (this.tasks == null || this.tasks.isEmpty()) {
            return null;
        }
        // Like queryTasksByFilter without the label, so tasks of every label under the given
        // order, category and action match.
        if (TextUtils.isEmpty(orderId) || TextUtils.isEmpty(categoryId) || TextUtils.isEmpty(actId)) {
            return null;
        }
        Collection<UploadTask> tasks = this.tasks.values();
        if (tasks == null) {
            return null;
        }
        List<OrderPhotoUploadTaskInfo> uploadTaskInfos = new ArrayList<>();
        for (UploadTask task : tasks) {
            if (task == null) {
                continue;
            }
            OrderPhotoUploadTaskInfo info = task.getTaskInfo();
            if (info == null) {
                continue;
            }
            if (!orderId.equals(info.mOrderId)) {
                continue;
            }
            if (!categoryId.equals(info.mPhotoCategoryId)) {
                continue;
            }
            if (!actId.equals(info.mPhotoActionId)) {
                continue;
            }
            uploadTaskInfos.add(task.getTaskInfo());
        }
        return uploadTaskInfos;
    }

    /**
     * 初始化
     */
    public void initialize() {
        // 判断是否执行
        if (this.tasks == null || !this.tasks.isEmpty()) {
            // Nothing is set up again once tasks are loaded; with an empty database the map stays
            // empty and a later call repeats every step. The order below matters: verifySegments
            // looks tasks up in the map filled by the load, and the cancel pass reads states only
            // after segments were checked.
            return;
        }
        // 1、初始化数据表
        OrderPhotoUploadDbHelper.getInstance().initTables();
        // 2、加载所有历史任务
        loadTasksFromDatabase();
        // 3、针对异常取消（应用程序）中断的任务根据段任务状态将其进行修正
        verifySegments();
        // 4、取消所有未完成的任务
        cancelAllTasksInTransaction();
    }
}
