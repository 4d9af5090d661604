/*
 * Carries upload-task callbacks across a Binder boundary in the standard AIDL shape. A caller
 * holding an IBinder goes through Stub.asInterface, which hands back the local object in the same
 * process or a Proxy2 otherwise. Proxy2 writes the interface token and arguments into a Parcel and
 * transacts with code 1 for task-info changes or code 2 for task events. On the receiving side
 * Stub.onTransact checks the token, reads the arguments back in the same order and calls the
 * matching method on the concrete subclass. A process-wide default implementation, set at most
 * once, takes calls the remote side does not handle.
 */
package com.calneno.order.photo.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.calneno.order.photo.database.OrderPhotoUploadTaskInfo;

/**
 * 上传任务事件监听器
 */
public interface OnUploadTaskEventListener extends IInterface {
    /**
     * Subclasses implement the two callbacks, and each instance acts as the receiving Binder end.
     */
    abstract class Stub extends Binder implements OnUploadTaskEventListener {
        /**
         * The descriptor must match the token Proxy2 writes, or enforceInterface in onTransact
         * rejects the call.
         */
        private static final String DESCRIPTOR = "com.calneno.order.photo.aidl.IOnUploadTaskEventListener";
        /**
         * These transaction codes are shared by Proxy2 and onTransact, so changing one side alone
         * routes calls to the wrong method.
         */
        static final int TRANSACTION_onTaskEvent = 2;
        static final int TRANSACTION_onTaskInfoChanged = 1;
        private static class Proxy2 implements OnUploadTaskEventListener {
            /**
             * Shared by all proxies and set only through setDefaultImpl2.
             */
            public static OnUploadTaskEventListener sDefaultImpl;
            private IBinder mRemote;
            Proxy2(IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.calneno.order.photo.aidl.IOnUploadTaskEventListener";
            }

            @Override
            public void onTaskEvent(String taskId , String event) throws RemoteException {
                // obtain carries the request and obtain2 the reply. Both come from the Parcel pool
                // and go back in the finally block on every path.
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.calneno.order.photo.aidl.IOnUploadTaskEventListener");
                    obtain.writeString(taskId);
                    obtain.writeString(event);
                    // Flags 0 make a blocking call that waits for the reply. When transact reports
                    // the code was not handled and a default implementation exists, the call goes
                    // there instead. Otherwise readException rethrows any exception the receiver
                    // wrote into the reply.
                    if (this.mRemote.transact(2, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();

                      return ;
                    } else {
                        Stub.getDefaultImpl().onTaskEvent(taskId , event);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void onTaskInfoChanged(OrderPhotoUploadTaskInfo taskInfo) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.calneno.order.photo.aidl.IOnUploadTaskEventListener");
                    // A leading int marks presence: 1 followed by the flattened task info, or 0
                    // alone for null, which onTransact mirrors when reading.
                    if (taskInfo != null) {
                        obtain.writeInt(1);
                        taskInfo.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    if (this.mRemote.transact(1, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();

                      return ;
                    } else {
                        Stub.getDefaultImpl().onTaskInfoChanged(taskInfo);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
        public static OnUploadTaskEventListener getDefaultImpl() {
            return Proxy2.sDefaultImpl;
        }
        /**
         * Can be set once per process. Any call made after a value is already set throws, and a
         * null argument is refused with false and leaves the field unset.
         */
        public static boolean setDefaultImpl2(OnUploadTaskEventListener defaultImpl) {
            if (Proxy2.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (defaultImpl == null) {
                return false;
            } else {
                Proxy2.sDefaultImpl = defaultImpl;
                return true;
            }
        }

        public Stub() {
            // Registering this as the local interface lets asInterface in the same process return
            // the object itself instead of a proxy.
            attachInterface(this, "com.calneno.order.photo.aidl.IOnUploadTaskEventListener");
        }

        /**
         * Cast an IBinder object into an com.calneno.order.photo.aidl.IOnUploadTaskEventListener
         * interface, generating a proxy if needed.
         */
        public static OnUploadTaskEventListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds the object only when obj is a Stub in this process; a
            // binder from another process yields null and gets wrapped in a proxy.
            IInterface iin = obj.queryLocalInterface("com.calneno.order.photo.aidl.IOnUploadTaskEventListener");
            if (iin != null && (iin instanceof OnUploadTaskEventListener)) {
                return (OnUploadTaskEventListener) iin;
            }
            return new OnUploadTaskEventListener.Stub.Proxy2(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                switch (code) {
                    case 1: {
                        data.enforceInterface(DESCRIPTOR);
                        // Reads the presence flag written by the proxy: 0 gives null, and any
                        // other value unflattens an OrderPhotoUploadTaskInfo through its CREATOR.
                        OrderPhotoUploadTaskInfo orderPhotoUploadTaskInfoTemp = data.readInt() != 0 ? OrderPhotoUploadTaskInfo.CREATOR.createFromParcel(data) : null;
                        onTaskInfoChanged(orderPhotoUploadTaskInfoTemp);
                        reply.writeNoException();
                        return true;
                    }
                    case 2: {
                        data.enforceInterface(DESCRIPTOR);
                        // The two strings come off in the order the proxy wrote them, so the first
                        // goes to taskId and the second to event.
                        String type = data.readString();
                        String task = data.readString();
                        onTaskEvent(type, task);
                        reply.writeNoException();
                        return true;
                    }
                    // Answers the framework's descriptor query without checking a token.
                    case INTERFACE_TRANSACTION: {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                }
                // Other codes go to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Ignores both callbacks, and asBinder returns null, so it has no Binder to pass to another
     * process.
     */
    class EmptyListener implements OnUploadTaskEventListener {

        @Override
        public void onTaskEvent(String taskId, String event) throws RemoteException {

        }

        @Override
        public void onTaskInfoChanged(OrderPhotoUploadTaskInfo taskInfo) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Receives the current state of a task. taskInfo may be null, since both the proxy and
     * onTransact carry the null case.
     */
    public void onTaskInfoChanged(OrderPhotoUploadTaskInfo taskInfo) throws RemoteException;

    /**
     * Receives a named event for the task with the given id.
     */
    public void onTaskEvent(String taskId , String event) throws RemoteException;
}
