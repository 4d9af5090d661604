/*
 * Carries the photo upload service's calls across a Binder. A client-side Proxy writes each call's
 * arguments into a Parcel under a transaction code. The stub's onTransact reads them back in the
 * same order, calls the service's implementation and writes the result. Both sides share
 * DESCRIPTOR and the TRANSACTION_ constants, so the token, the codes and the field order of every
 * call must change together on both ends. Task objects travel as a presence int followed by their
 * Parcelable fields, lists as typed lists, and listeners as Binder objects. Every call is
 * synchronous, so the caller's thread waits until the service returns.
 */
package com.calneno.order.photo.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.calneno.order.photo.database.OrderPhotoUploadTaskInfo;

import java.util.List;

/**
 * Interface of OrderPhotoUploadService, written the way the AIDL tool generates it: a client binds
 * the service and gets the interface with OrderPhotoUploadManagerStub.asInterface(binder). In the
 * service's own process that is the service's stub itself; elsewhere a Proxy that parcels each call.
 */
public interface OrderPhotoUploadManager extends IInterface {
    /**
     * Every task the service holds, or null when it holds none.
     */
    List<OrderPhotoUploadTaskInfo> getTasks() throws RemoteException;

    /**
     * Stores a task (row and in memory) without running it, e.g. a draft. False if it is already
     * known.
     */
    boolean insertTask(OrderPhotoUploadTaskInfo info) throws RemoteException;

    /**
     * Writes the task's fields to its row and, unless it is running, to the task the service holds.
     */
    boolean updateTask(OrderPhotoUploadTaskInfo info) throws RemoteException;

    /**
     * Stops a task and removes it with its row.
     */
    boolean deleteTask(OrderPhotoUploadTaskInfo info) throws RemoteException;

    /**
     * Stops a running task and saves its state (5, paused).
     */
    boolean saveTask(OrderPhotoUploadTaskInfo info) throws RemoteException;

    /**
     * Adds the task if it is new and runs it; a known task is restarted with the token and upload
     * id given.
     */
    boolean startTask(OrderPhotoUploadTaskInfo info) throws RemoteException;

    /**
     * deleteTask for every task.
     */
    boolean deleteAllTasks() throws RemoteException;

    /**
     * Tasks of one label.
     */
    List<OrderPhotoUploadTaskInfo> queryTasksByFilter(String orderId, String categoryId, String actionId, String labelId) throws RemoteException;

    /**
     * Tasks of one category.
     */
    List<OrderPhotoUploadTaskInfo> queryTasksByKeys(String orderId, String categoryId) throws RemoteException;

    /**
     * Tasks of one order.
     */
    List<OrderPhotoUploadTaskInfo> queryTasksByOrder(String orderId) throws RemoteException;

    /**
     * Tasks of one action.
     */
    List<OrderPhotoUploadTaskInfo> queryTasksByFields(String orderId, String categoryId, String actionId) throws RemoteException;

    /**
     * True while any task is waiting or uploading.
     */
    boolean isRunning() throws RemoteException;

    /**
     * startTask for every task.
     */
    boolean start() throws RemoteException;

    /**
     * saveTask for every task.
     */
    boolean stop() throws RemoteException;

    /**
     * The listener is told of every task change and analytics event.
     */
    boolean registerListener(OnUploadTaskEventListener listener) throws RemoteException;

    /**
     * Counterpart of registerListener, and the listener is sent the same way, as its Binder.
     */
    boolean unregisterListener(OnUploadTaskEventListener listener) throws RemoteException;

    /**
     * Receiving side, extended by the service. Transaction codes follow the declaration order above.
     */
    abstract class OrderPhotoUploadManagerStub extends Binder implements OrderPhotoUploadManager {
        /**
         * Interface token written first into every request and checked by enforceInterface; a peer
         * that sends a different string fails that check with SecurityException, so both ends must
         * be built with this exact value.
         */
        private static final String DESCRIPTOR = "com.calneno.order.photo.aidl.IOrderPhotoUploadManager";
        /**
         * FIRST_CALL_TRANSACTION is 1, so the codes run from 1 for getTasks to 16 for
         * unregisterListener; adding a method anywhere but the end shifts every later code and
         * breaks a peer built with a different order.
         */
        static final int TRANSACTION_getTasks = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_insertTask = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_updateTask = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_deleteTask = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_saveTask = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_startTask = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_deleteAllTasks = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_queryTasksByFilter = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_queryTasksByKeys = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_queryTasksByOrder = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_queryTasksByFields = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_isRunning = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_unregisterListener = IBinder.FIRST_CALL_TRANSACTION + 15;

        /**
         * Registers this object as the local interface for DESCRIPTOR, which is what lets
         * asInterface return the stub itself instead of a Proxy when client and service share a
         * process.
         */
        public OrderPhotoUploadManagerStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an OrderPhotoUploadManager interface, generating a proxy if
         * needed.
         */
        public static OrderPhotoUploadManager asInterface(IBinder obj) {
            // A null binder gives null, so callers must check the result before calling through
            // it.
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds the object attached in the constructor only when the
            // binder lives in this process; for a remote binder it returns null.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local match is returned as is, so calls go straight to the service's methods with
            // no parcelling, and the caller's task objects reach the implementation as the same
            // instances rather than rebuilt copies.
            if (iin != null && (iin instanceof OrderPhotoUploadManager)) {
                return (OrderPhotoUploadManager) iin;
            }
            // Any other binder is wrapped in a new Proxy, so each call here yields a distinct
            // Proxy object even for the same binder.
            return new Proxy(obj);
        }

        /**
         * The stub is itself the Binder; Proxy instead returns the remote binder it wraps.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on a Binder thread for calls from other processes, so implementations must tolerate
         * concurrent calls. Each case checks the token, reads arguments in the exact order the
         * Proxy wrote them, calls the implementation, then writes a no-exception header before the
         * result.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Platform query for the interface name, answered with DESCRIPTOR and no token
                // check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getTasks: {
                    // Throws SecurityException when the request's token is not DESCRIPTOR, before
                    // any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    List<OrderPhotoUploadTaskInfo> result = this.getTasks();
                    // Must come before the result, because the Proxy's readException consumes this
                    // header first; if the implementation throws, this line is skipped and the
                    // platform writes the exception in its place for readException to rethrow.
                    reply.writeNoException();
                    // A null result is written as a length of -1, which the Proxy's
                    // createTypedArrayList turns back into null, while an empty list stays empty,
                    // so null and empty remain distinct across the call.
                    reply.writeTypedList(result);
                    // Returning true only says the code was handled; the call's own outcome
                    // travels in the reply.
                    return true;
                }
                case TRANSACTION_insertTask: {
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int says whether a task follows: 0 means the caller passed null
                    // and the implementation receives null, any other value means the task's
                    // fields come next and CREATOR rebuilds a new instance from them.
                    OrderPhotoUploadTaskInfo info = data.readInt() != 0 ? OrderPhotoUploadTaskInfo.CREATOR.createFromParcel(data) : null;
                    boolean result = this.insertTask(info);
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false; the Proxy reads any
                    // non-zero value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_updateTask: {
                    data.enforceInterface(DESCRIPTOR);
                    OrderPhotoUploadTaskInfo info = data.readInt() != 0 ? OrderPhotoUploadTaskInfo.CREATOR.createFromParcel(data) : null;
                    boolean result = this.updateTask(info);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_deleteTask: {
                    data.enforceInterface(DESCRIPTOR);
                    OrderPhotoUploadTaskInfo info = data.readInt() != 0 ? OrderPhotoUploadTaskInfo.CREATOR.createFromParcel(data) : null;
                    boolean result = this.deleteTask(info);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_saveTask: {
                    data.enforceInterface(DESCRIPTOR);
                    OrderPhotoUploadTaskInfo info = data.readInt() != 0 ? OrderPhotoUploadTaskInfo.CREATOR.createFromParcel(data) : null;
                    boolean result = this.saveTask(info);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_startTask: {
                    data.enforceInterface(DESCRIPTOR);
                    OrderPhotoUploadTaskInfo info = data.readInt() != 0 ? OrderPhotoUploadTaskInfo.CREATOR.createFromParcel(data) : null;
                    boolean result = this.startTask(info);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_deleteAllTasks: {
                    data.enforceInterface(DESCRIPTOR);
                    // deleteAllTasks takes no arguments, so nothing is read after the token.
                    boolean result = this.deleteAllTasks();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_queryTasksByFilter: {
                    data.enforceInterface(DESCRIPTOR);
                    // The four strings are read in the Proxy's write order; swapping two reads
                    // would still run and silently pass, for example, a category id as the order
                    // id, since all are plain strings. A null written by the Proxy reads back as
                    // null.
                    String orderId = data.readString();
                    String categoryId = data.readString();
                    String actionId = data.readString();
                    String labelId = data.readString();
                    List<OrderPhotoUploadTaskInfo> result = this.queryTasksByFilter(orderId, categoryId, actionId, labelId);
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_queryTasksByKeys: {
                    data.enforceInterface(DESCRIPTOR);
                    String orderId = data.readString();
                    String categoryId = data.readString();
                    List<OrderPhotoUploadTaskInfo> result = this.queryTasksByKeys(orderId, categoryId);
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_queryTasksByOrder: {
                    data.enforceInterface(DESCRIPTOR);
                    String orderId = data.readString();
                    List<OrderPhotoUploadTaskInfo> result = this.queryTasksByOrder(orderId);
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_queryTasksByFields: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read as order, category, action, the same order the Proxy's
                    // queryTasksByFields writes them.
                    String orderId = data.readString();
                    String categoryId = data.readString();
                    String actionId = data.readString();
                    List<OrderPhotoUploadTaskInfo> result = this.queryTasksByFields(orderId, categoryId, actionId);
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_isRunning: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isRunning();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                // start and stop carry no arguments and return one boolean each, encoded like the
                // others.
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.start();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.stop();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registerListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // The listener arrives as a Binder and is turned into a callable listener by
                    // OnUploadTaskEventListener.Stub.asInterface; calls the service makes on it go
                    // back to the client's process.
                    OnUploadTaskEventListener listener = OnUploadTaskEventListener.Stub.asInterface(data.readStrongBinder());
                    boolean result = this.registerListener(listener);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_unregisterListener: {
                    data.enforceInterface(DESCRIPTOR);
                    OnUploadTaskEventListener listener = OnUploadTaskEventListener.Stub.asInterface(data.readStrongBinder());
                    boolean result = this.unregisterListener(listener);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling, which answers the platform's own
            // transactions and returns false for the rest, telling the sender the code was not
            // understood.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Sending side, used when the service lives in another process.
         */
        private static class Proxy implements OrderPhotoUploadManager {
            /**
             * The remote service's binder; every call is sent through it.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            /**
             * Returns the wrapped remote binder, not this Proxy, so handing the result to
             * asInterface again gives another Proxy for the same service.
             */
            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of the interface; gives the token this Proxy writes at the head of every
             * request.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public List<OrderPhotoUploadTaskInfo> getTasks() throws RemoteException {
                // Both parcels come from the platform's pool and go back in the finally block even
                // when transact or readException throws, which is why they are obtained before the
                // try.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous: this thread blocks until the service's
                    // onTransact has filled _reply, so a call from the main thread waits on the
                    // service's work.
                    mRemote.transact(TRANSACTION_getTasks, _data, _reply, 0);
                    // Rethrows any exception the service side wrote in place of the no-exception
                    // header, before the result is read.
                    _reply.readException();
                    // Builds a new list of new task objects with CREATOR, or gives null if the
                    // service wrote a null list.
                    return _reply.createTypedArrayList(OrderPhotoUploadTaskInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    // After this, neither parcel may be read or written; the returned list was
                    // already copied out of _reply.
                    _data.recycle();
                }
            }

            @Override
            public boolean insertTask(OrderPhotoUploadTaskInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the presence marker the stub reads first: 1 followed by the task's
                    // fields, or 0 alone for null.
                    if (info != null) {
                        _data.writeInt(1);
                        // Flags 0 mark the task as call data rather than a return value.
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_insertTask, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int is true, matching the stub's 1 or 0 encoding.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean updateTask(OrderPhotoUploadTaskInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_updateTask, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean deleteTask(OrderPhotoUploadTaskInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_deleteTask, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean saveTask(OrderPhotoUploadTaskInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_saveTask, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean startTask(OrderPhotoUploadTaskInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Only the boolean comes back; changes the service makes to its rebuilt copy
                    // of the task are not written into info.
                    mRemote.transact(TRANSACTION_startTask, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean deleteAllTasks() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends only the token, since deleteAllTasks takes no arguments.
                    mRemote.transact(TRANSACTION_deleteAllTasks, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<OrderPhotoUploadTaskInfo> queryTasksByFilter(String orderId, String categoryId, String actionId, String labelId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // These writes must match the reads in onTransact: order, category, action,
                    // then label.
                    _data.writeString(orderId);
                    _data.writeString(categoryId);
                    _data.writeString(actionId);
                    _data.writeString(labelId);
                    mRemote.transact(TRANSACTION_queryTasksByFilter, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(OrderPhotoUploadTaskInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<OrderPhotoUploadTaskInfo> queryTasksByKeys(String orderId, String categoryId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(orderId);
                    _data.writeString(categoryId);
                    mRemote.transact(TRANSACTION_queryTasksByKeys, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(OrderPhotoUploadTaskInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<OrderPhotoUploadTaskInfo> queryTasksByOrder(String orderId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(orderId);
                    mRemote.transact(TRANSACTION_queryTasksByOrder, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(OrderPhotoUploadTaskInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<OrderPhotoUploadTaskInfo> queryTasksByFields(String orderId, String categoryId, String actionId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(orderId);
                    _data.writeString(categoryId);
                    _data.writeString(actionId);
                    mRemote.transact(TRANSACTION_queryTasksByFields, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(OrderPhotoUploadTaskInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isRunning() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The answer reflects the service's state when it handled the call; tasks may
                    // change state before the caller acts on it.
                    mRemote.transact(TRANSACTION_isRunning, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean start() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_start, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean registerListener(OnUploadTaskEventListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder; otherwise its Binder goes across,
                    // and calls the service makes on it come back into this process.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerListener, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean unregisterListener(OnUploadTaskEventListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Passing the same listener object that was registered sends the same Binder
                    // as at registration.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_unregisterListener, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
