/*
 * Opens one SQLite database through ORMLite and hands out DAOs for the task table and the segment
 * table. The single instance is built lazily from the context held by AppContextHolder. onCreate
 * and onUpgrade do nothing, so tables are created only by initTables or by the DAO getters, and
 * each of these runs createTableIfNotExists. Failures in table creation or DAO lookup are printed
 * and swallowed, so callers of the DAO getters get null on failure and must check for it.
 */
package com.calneno.order.photo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.calneno.common.util.AppContextHolder;

public class OrderPhotoUploadDbHelper extends OrmLiteSqliteOpenHelper {

    private static final String databaseName = "OrderPhotoUpload";

    /**
     * onUpgrade is empty, so raising this number on its own changes no existing table.
     */
    private static final int databaseVersion = 1;

    private OrderPhotoUploadDbHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
    }

    private void createTables() {
        try {
            TableUtils.createTableIfNotExists(getConnectionSource(), OrderPhotoUploadTaskInfo.class);
            TableUtils.createTableIfNotExists(getConnectionSource(), OrderPhotoUploadTaskSegmentInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private volatile static OrderPhotoUploadDbHelper instance = null;

    /**
     * Builds the one instance on the first call and returns it on every later call. Both the
     * method lock and the class lock serialize that first construction.
     */
    public static synchronized OrderPhotoUploadDbHelper getInstance() {
        if (instance == null) {
            synchronized (OrderPhotoUploadDbHelper.class) {
                if (instance == null) {
                    instance = new OrderPhotoUploadDbHelper(AppContextHolder.getContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // 主动创建Table
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // NOT ANY THING
    }

    /**
     * Looks up the DAO first and then makes sure its table exists, so a DAO is never returned for
     * a missing table. Any exception from either step gives null.
     */
    private <T> Dao<T, ?> getDaoAndCreateTable(Class<T> clazz) {
        try {
            Dao<T, ?> dao = getDao(clazz);
            TableUtils.createTableIfNotExists(getConnectionSource(), clazz);
            return dao;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Dao<OrderPhotoUploadTaskInfo, ?> getTaskInfoDao() {
        return getDaoAndCreateTable(OrderPhotoUploadTaskInfo.class);
    }

    public Dao<OrderPhotoUploadTaskSegmentInfo, ?> getTaskSegmentInfoDao() {
        return getDaoAndCreateTable(OrderPhotoUploadTaskSegmentInfo.class);
    }

    /**
     * Creates both tables. Because creation is conditional, later calls leave existing tables and
     * their rows untouched.
     */
    public void initTables() {
        createTables();
    }

}
