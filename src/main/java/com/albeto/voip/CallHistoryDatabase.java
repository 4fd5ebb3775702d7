/*
 * Keeps one SQLiteOpenHelper for the call-history database, whose file sits in the app's files
 * directory rather than the default database folder. getInstance builds it lazily, the constructor
 * probes the file once, and onCreate lays out the call_history table the first time the helper
 * opens a database that has none.
 */
package com.albeto.voip;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * Cơ sở dữ liệu lịch sử cuộc gọi
 */
public final class CallHistoryDatabase extends SQLiteOpenHelper {

    static String databaseName = "qtm-log-history.db";
    private static CallHistoryDatabase instance = null;
    public static String tableName = "call_history";
    public static String columnId = "call_id";
    private static String columnCaller = "caller";
    private static String columnCallee = "callee";
    private static String columnDirection = "direction";
    private static String columnDuration = "duration";
    private static String columnStartTime = "start_time";
    private static String columnConnectedTime = "connected_time";
    private static String columnStatus = "status";
    private static String columnVideoEnabled = "videoEnabled";
    private static String columnQuality = "quality";
    private static String columnRefKey = "refkey";
    private static ContentValues values = new ContentValues();

    private CallHistoryDatabase(Context context) {
        // Passing an absolute path makes the helper use this exact file, the same one probed
        // below; the schema version is fixed at 1.
        super(context, context.getFilesDir().getPath() + File.separator + databaseName, null, 1);

        String historyPath = context.getFilesDir().getPath() + File.separator + databaseName;
        // Opening read-write fails if the file does not exist yet; the exception is only printed,
        // so construction still succeeds. A handle that opens is closed again at once.
        try {
            SQLiteDatabase.openDatabase(historyPath, null, SQLiteDatabase.OPEN_READWRITE).close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that concurrent first calls still build a single instance; only the first
     * caller's context is used, and later context arguments are ignored.
     */
    public static synchronized CallHistoryDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new CallHistoryDatabase(context);
        }
        return instance;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Columns follow the static names above; call_id is a TEXT primary key, so a second row
        // with the same id is rejected, quality is REAL and the other numeric fields are INTEGER.
        db.execSQL("CREATE TABLE " + tableName + " (" + columnId + " TEXT PRIMARY KEY, " + columnCaller + " TEXT, "
                + columnCallee + " TEXT, " + columnDirection + " INTEGER, " + columnDuration + " INTEGER, "
                + columnStartTime + " INTEGER, " + columnConnectedTime + " INTEGER, " + columnStatus + " INTEGER, "
                + columnVideoEnabled + " INTEGER, " + columnQuality + " REAL, " + columnRefKey + " TEXT)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
