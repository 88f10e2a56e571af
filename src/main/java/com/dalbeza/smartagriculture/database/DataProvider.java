/*
 * Serves the Device and Log SQLite tables through Android's content provider interface, mapping
 * each URI to a table by a matcher code. onCreate only builds the helper; each operation then
 * fetches the writable database, resolves the table and runs the SQL. Insert, update and delete
 * notify the content resolver, and each query cursor registers its URI so it learns of those
 * changes. The nested helper creates both tables on first open and rebuilds them when the version
 * changes.
 */
package com.dalbeza.smartagriculture.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

public class DataProvider extends ContentProvider {

    /**
     * Maps paths under the authority to the integer codes that every method switches on; an
     * unmatched URI yields NO_MATCH and reaches the default branch.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Reassigned from the helper at the start of each operation, so no method depends on a value
     * left by another.
     */
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;

    // 1 = Device, 2 = Device/*, 3 = Log, 4 = Log/*
    static {
        sUriMatcher.addURI("com.dalbeza.smartagriculture", "Device", 1);
        sUriMatcher.addURI("com.dalbeza.smartagriculture", "Device/*", 2);
        sUriMatcher.addURI("com.dalbeza.smartagriculture", "Log", 3);
        sUriMatcher.addURI("com.dalbeza.smartagriculture", "Log/*", 4);
    }

    /**
     * Each statement gets its own transaction: if execSQL throws, setTransactionSuccessful is
     * skipped, endTransaction rolls back and the exception propagates.
     */
    private void executeSql(final String sql) {
        database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            database.execSQL(sql);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes every row, then sets the AUTOINCREMENT counter in sqlite_sequence to 0 so the next
     * insert gets _id 1; the two statements commit separately.
     */
    private void clearTable(String tableName) {
        executeSql("delete from " + tableName);
        executeSql("update sqlite_sequence set seq=0 where name='" + tableName + "';");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        database = dbHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case 1:
                // A null selection empties the whole table via clearTable, then leaves the switch,
                // notifies and returns 0 rather than a row count.
                if (selection == null) {
                    clearTable("Device");
                } else {
                    // With a selection, SQLite supplies the deleted row count, which is returned
                    // after observers of the URI are notified.
                    int rowCount = database.delete("Device",selection,selectionArgs);
                    Context context = getContext();
                    assert context != null;
                    context.getContentResolver().notifyChange(uri, null, false);
                    return rowCount;
                }
                break;
            case 2:
            case 4:
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            case 3:
                if (selection == null) {
                    clearTable("Log");
                } else {
                    int rowCount = database.delete("Log",selection,selectionArgs);
                    Context context = getContext();
                    assert context != null;
                    context.getContentResolver().notifyChange(uri, null, false);
                    return rowCount;
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Reached only after a whole-table clear.
        Context context = getContext();
        assert context != null;
        context.getContentResolver().notifyChange(uri, null, false);
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Table URIs (codes 1 and 3) get dir MIME types, and single-row URIs (2 and 4) get item
        // types.
        switch (sUriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.smartagriculture.Devices";
            case 2:
                return "vnd.android.cursor.item/vnd.smartagriculture.Device";
            case 3:
                return "vnd.android.cursor.dir/vnd.smartagriculture.Logs";
            case 4:
                return "vnd.android.cursor.item/vnd.smartagriculture.Log";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        database = dbHelper.getWritableDatabase();
        long id;
        String table;
        Uri tableUri;
        // Only the table URIs accept inserts; the chosen table and its contract URI are used
        // together below.
        switch (sUriMatcher.match(uri)) {
            case 1:
                table = "Device";
                tableUri = SmartAgricultureContract.DeviceEntry.CONTENT_URI;
                break;
            case 3:
                table = "Log";
                tableUri = SmartAgricultureContract.LogEntry.CONTENT_URI;
                break;
            case 2:
            case 4:
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        id = database.insertOrThrow(table, null, values);
        Uri insertUri = Uri.parse(tableUri + "/" + id);
        Context context = getContext();
        assert context != null;
        // Observers of the request URI are notified, not of the returned item URI.
        context.getContentResolver().notifyChange(uri, null, false);
        return insertUri;
    }

    @Override
    public boolean onCreate() {
        // The database file is opened lazily by the first getWritableDatabase call, not here.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        database = dbHelper.getWritableDatabase();
        String table;
        // Only table URIs can be queried; an item URI such as Device/5 falls to default and
        // throws.
        switch (sUriMatcher.match(uri)) {
            case 3:
                table = "Log";
                break;
            case 1:
                table = "Device";
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        Cursor cursor = database.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        Context context = getContext();
        assert context != null;
        // Registering the request URI lets this cursor's observers react to the notifyChange calls
        // in insert, update and delete.
        cursor.setNotificationUri(context.getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        database = dbHelper.getWritableDatabase();
        String table;
        switch (sUriMatcher.match(uri)) {
            case 1:
                table = "Device";
                break;
            case 3:
                table = "Log";
                break;
            case 2:
            case 4:
                throw new UnsupportedOperationException("update not supported on URI: " + uri);
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // A null selection updates every row; the returned count is how many rows changed.
        int rowCount = database.update(table,values,selection,selectionArgs);
        Context context = getContext();
        assert context != null;
        context.getContentResolver().notifyChange(uri, null, false);
        return rowCount;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // Database file name and schema version 1; raising the version makes SQLiteOpenHelper
            // call onUpgrade.
            super(context, "smartagriculture.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            try {
                // _id matches BaseColumns._ID used by the contract, and AUTOINCREMENT is what
                // creates the sqlite_sequence entries that clearTable resets.
                final String CREATE_DEVICE_TABLE = "CREATE TABLE Device (_id INTEGER PRIMARY KEY AUTOINCREMENT,devid TEXT DEFAULT null,Name TEXT DEFAULT null,status TEXT DEFAULT null,updatedate TEXT DEFAULT null);";
                final String CREATE_LOG_TABLE = "CREATE TABLE Log (_id INTEGER PRIMARY KEY AUTOINCREMENT,logid TEXT DEFAULT null,content TEXT DEFAULT null,date TEXT DEFAULT null);";

                Log.e("tempa",CREATE_DEVICE_TABLE);
                Log.e("tempa",CREATE_LOG_TABLE);

                database.execSQL(CREATE_DEVICE_TABLE);
                database.execSQL(CREATE_LOG_TABLE);
            } catch (Exception e) {
                // Errors are logged, not rethrown, so the helper still returns a database that may
                // lack the tables.
                Log.d("tempa", "Create DB error = " + e.getMessage());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            Log.d("tempa", "DatabaseHelper onUpgrade oldVersion = "
                    + oldVersion + " , newVersion = " + newVersion);
            try {
                Log.e("tempa", "DROP TABLE IF EXISTS Device");
                Log.e("tempa", "DROP TABLE IF EXISTS Log");

                // An upgrade discards all stored rows and rebuilds both tables through onCreate.
                database.execSQL("DROP TABLE IF EXISTS Device");
                database.execSQL("DROP TABLE IF EXISTS Log");

                onCreate(database);
            } catch (Exception e) {
                Log.d("tempa", "Upgrade DB error = " + e.getMessage());
            }
        }
    }
}
