/*
 * SQLite helper over the file task.db with one table, t_record, keyed by (uniqueId, noticeName),
 * that stores for each notice how many runs are wanted (targetTime), how many have been done
 * (execTime) and an expiry string. Each method opens the database, runs one statement and closes
 * it, so no connection stays open between calls. An upgrade drops and rebuilds the table, losing
 * all counts.
 */
package wyd.android.push.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseUtil extends SQLiteOpenHelper
{
    @SuppressWarnings("unused")
    private static final String TAG = "DataBaseUtil";
    private static final void printLog(String strContent){
        if (strContent.length() <= 0){
            return;
        }

        Log.i(TAG, strContent);
    }

    private static final String DB_FILENAME = "task.db";
    private static final int DB_VERSION = 1;

    private static final String DB_TABLENAME = "t_record";

    public DataBaseUtil(Context context)
    {
        // The database file is opened, and created through onCreate if needed, only when a method
        // first asks for a readable or writable database.
        super(context, DB_FILENAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        {
            String strSQL = "CREATE TABLE IF NOT EXISTS " + DB_TABLENAME + " (" +
                            "uniqueId varchar(256) NOT NULL, " +
                            "noticeName varchar(256) NOT NULL, " +
                            "targetTime INTEGER NOT NULL, " +
                            "execTime INTEGER NOT NULL, " +
                            "expiryDate varchar(256) NOT NULL, " +
                            "PRIMARY KEY(uniqueId ASC, noticeName)" +
                            ")";
            printLog(strSQL);
            db.execSQL(strSQL);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        {
            String strSQL = "DROP TABLE IF EXISTS " + DB_TABLENAME;
            db.execSQL(strSQL);
        }

        onCreate(db);
    }

    /**
     * Same name that was passed to the superclass constructor.
     */
    public String getDatabaseName(){
        return DB_FILENAME;
    }

    public String getDatabasePath(){
        String strDBPath = "";
        // Opens the database just to read its file path, then closes it.
        SQLiteDatabase db = getReadableDatabase();
        strDBPath = db.getPath();
        db.close();
        return strDBPath;
    }

    /**
     * 任务是否已执行完成（执行次数达到目标次数）
     */
    public boolean getTaskState(String strUniqueId, String strNoticeName){
        boolean bComplete = false;

        int iTargetTime = 0;
        int iExecTime = 0;

        SQLiteDatabase db = getReadableDatabase();
        {
            try{
                String strSQL = "SELECT targetTime, execTime " +
                              "FROM t_record WHERE uniqueId=? AND noticeName=?";
                Cursor cursor = db.rawQuery(strSQL, new String[]{strUniqueId, strNoticeName});
                // The key allows at most one row; with none, both values stay 0.
                while(cursor.moveToNext()){
                    iTargetTime = cursor.getInt(cursor.getColumnIndex("targetTime"));
                    iExecTime = cursor.getInt(cursor.getColumnIndex("execTime"));
                    printLog("Complete State: " + iExecTime + "/" + iTargetTime);
                }
                cursor.close();
            }
            catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        db.close();

        // A target of 0, which includes a missing row, always counts as not complete; with target
        // 3, exec 3 is complete and exec 2 is not.
        if (iTargetTime == 0){
            bComplete = false;
        }
        else{
            if (iExecTime >= iTargetTime){
                bComplete = true;
            }
        }

        return bComplete;
    }

    /**
     * 保存任务
     */
    public void createRecord(String strUniqueId, String strNoticeName, int iTargetTime, String strExpiryDate){
        SQLiteDatabase db = getWritableDatabase();
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // insert back; the exception is printed, not rethrown.
        db.beginTransaction();
        try {
            {
                String strSQL = "INSERT INTO t_record " +
                              "(uniqueId, noticeName, targetTime, execTime, expiryDate) VALUES(?, ?, ?, ?, ?)";
                // Each new record starts with zero runs.
                db.execSQL(strSQL, new Object[]{strUniqueId, strNoticeName, iTargetTime, 0, strExpiryDate});
            }
            db.setTransactionSuccessful();
        }
        catch (SQLiteException e) {
            e.printStackTrace();
        }
        finally {
            db.endTransaction();
        }

        db.close();
    }

    public void updateRecord(String strUniqueId, String strNoticeName){
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            {
                String strSQL = "UPDATE t_record " +
                              "SET execTime=execTime+1 WHERE uniqueId=? AND noticeName=?";
                // Adds one to the run count; when no row matches, nothing changes and no error is
                // raised.
                db.execSQL(strSQL, new Object[]{strUniqueId, strNoticeName});
            }
            db.setTransactionSuccessful();
        }
        catch (SQLiteException e) {
            e.printStackTrace();
        }
        finally {
            db.endTransaction();
        }

        db.close();
    }

    /**
     * 删除任务记录
     */
    public void deleteRecord(String strUniqueId, String strNoticeName){
        SQLiteDatabase db = getWritableDatabase();

        try {
            {
                // Runs without an explicit transaction, so the single statement commits by itself.
                String strSQL = "DELETE FROM t_record " +
                              "WHERE uniqueId=? AND noticeName=?";
                db.execSQL(strSQL, new Object[]{strUniqueId, strNoticeName});
            }
        }
        catch (SQLiteException e) {
            e.printStackTrace();
        }

        db.close();
    }

    public void clearExpiried(String strExpiryDate){
        SQLiteDatabase db = getWritableDatabase();

        try {
            {
                // Both sides are text here, so the comparison follows string order, which matches
                // numeric order only when both strings have the same number of digits.
                String strSQL = "DELETE FROM t_record " +
                              "WHERE expiryDate < ?";
                db.execSQL(strSQL, new Object[]{strExpiryDate});
            }
        }
        catch (SQLiteException e) {
            e.printStackTrace();
        }

        db.close();
    }
}
