/*
 * Hosts the upload task manager in a Service and exposes it to bound clients. Every call on the
 * binder returned from onBind is forwarded unchanged to the UploadTaskManager singleton, so all
 * clients share one manager and its state. Creation initializes that manager, destruction stops
 * its tasks, and START_STICKY asks the system to recreate the service after it is killed. Helpers
 * for a connectivity receiver and for resuming tasks when a network is available sit alongside the
 * lifecycle methods.
 */
package com.calneno.order.photo.aidl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.calneno.common.util.NetworkUtil;
import com.calneno.order.photo.database.OrderPhotoUploadTaskInfo;

import java.util.List;

public class OrderPhotoUploadService extends Service {
    private static final String TAG = "OrderPhotoUploadService";
    /**
     * One binder instance serves every bind. Calls from other processes may arrive on different
     * Binder threads, so UploadTaskManager can see them at the same time.
     */
    private final Binder binder = new OrderPhotoUploadManager.OrderPhotoUploadManagerStub() {
        @Override
        public List<OrderPhotoUploadTaskInfo> getTasks() throws RemoteException {
            // Each override looks up the singleton on every call and returns its result unchanged,
            // so handling of null or unknown tasks is whatever UploadTaskManager defines.
            return UploadTaskManager.getInstance().getTasks();
        }

        @Override
        public boolean insertTask(OrderPhotoUploadTaskInfo task) {
            return UploadTaskManager.getInstance().insertTask(task);
        }

        @Override
        public boolean updateTask(OrderPhotoUploadTaskInfo task) throws RemoteException {
            return UploadTaskManager.getInstance().updateTask(task);
        }

        @Override
        public List<OrderPhotoUploadTaskInfo> queryTasksByFilter(String userId , String orderId , String taskId , String status) throws RemoteException {
            return UploadTaskManager.getInstance().queryTasksByFilter(userId ,orderId,taskId ,status);
        }

        @Override
        public boolean deleteTask(OrderPhotoUploadTaskInfo task) throws RemoteException {
            return UploadTaskManager.getInstance().deleteTask(task);
        }

        @Override
        public boolean startTask(OrderPhotoUploadTaskInfo task) throws RemoteException {
            return UploadTaskManager.getInstance().startTask(task);
        }

        @Override
        public boolean deleteAllTasks() throws RemoteException {
            return UploadTaskManager.getInstance().deleteAllTasks();
        }

        @Override
        public List<OrderPhotoUploadTaskInfo> queryTasksByKeys(String  userId, String orderId) throws RemoteException {
            return UploadTaskManager.getInstance().queryTasksByKeys(userId , orderId);
        }

        @Override
        public boolean isRunning() throws RemoteException {
            return UploadTaskManager.getInstance().isRunning();
        }

        @Override
        public boolean start() throws RemoteException {
            return UploadTaskManager.getInstance().start();
        }

        @Override
        public List<OrderPhotoUploadTaskInfo> queryTasksByOrder(String orderId) throws RemoteException {
            return UploadTaskManager.getInstance().queryTasksByOrder(orderId);
        }

        @Override
        public boolean saveTask(OrderPhotoUploadTaskInfo task) throws RemoteException {
            return UploadTaskManager.getInstance().saveTask(task);
        }

        @Override
        public boolean registerListener(com.calneno.order.photo.aidl.OnUploadTaskEventListener listener) throws RemoteException {
            return UploadTaskManager.getInstance().registerListener(listener);
        }

        @Override
        public boolean unregisterListener(com.calneno.order.photo.aidl.OnUploadTaskEventListener listener) throws RemoteException {
            return UploadTaskManager.getInstance().unregisterListener(listener);
        }

        @Override
        public boolean stop() throws RemoteException {
            return UploadTaskManager.getInstance().stop();
        }

        @Override
        public List<OrderPhotoUploadTaskInfo> queryTasksByFields(String arg1, String arg2, String arg3) throws RemoteException {
            return UploadTaskManager.getInstance().queryTasksByFields(arg1 , arg2,arg3);
        }
    };
    /**
     * Created lazily by registerConnectivityReceiver and kept so the same instance can later be
     * unregistered.
     */
    private ConnectivityReceiver2 connectivityReceiver;
    private class ConnectivityReceiver2 extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent2) {
        }
    }
    private void startUploadManager() {
        UploadTaskManager.getInstance().initialize();
    }
    private void registerConnectivityReceiver() {
        // Reuses the existing instance, so repeated registration does not build a second receiver
        // object.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver2();
        }
        IntentFilter filter = new IntentFilter();
        // Listens for the platform's network connectivity change broadcast.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, filter);
    }
    private void resumeUnfinishedTasks() {
        // Without a network nothing is started, and the manager is not touched.
        if (!NetworkUtil.isNetworkAvailable()) {
            return;
        }
        try {
            // Failures from start are printed and swallowed, so the caller continues.
            UploadTaskManager.getInstance().start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void pauseAllTasks() {
        try {
            // The exception is caught here, so onDestroy still reaches super.onDestroy.
            UploadTaskManager.getInstance().stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void unregisterConnectivityReceiver() {
        // Returns when no receiver was ever created, since there is nothing to remove.
        if (connectivityReceiver == null) {
            return;
        }
        unregisterReceiver(connectivityReceiver);
    }
    /**
     * 当服务绑定时会调用
     * 当服务绑定时 如果服务已经存在则会复用已存在的服务,而不会重新创建
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    /**
     * 当服务第一次创建的时候调用
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onBind, so the manager is initialized before the binder is handed
        // out.
        startUploadManager();
    }
    /**
     * 当服务销毁时会调用
     */
    @Override
    public void onDestroy() {
        // Tasks are stopped before the base class tears the service down.
        pauseAllTasks();
        super.onDestroy();
    }
    /**
     * 你可以启动很多次服务,那么onCreate方法只被调用一次
     * 例如:startService()和stopService()
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // With START_STICKY the system recreates the service after its process is killed and calls
        // onStartCommand again, possibly with a null intent. That is harmless here, since the
        // intent is only passed to super.
        return Service.START_STICKY;
    }
}
