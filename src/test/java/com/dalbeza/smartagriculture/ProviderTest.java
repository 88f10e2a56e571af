/*
 * Checks the app's content provider through the resolver: the Device and Log tables each answer
 * query, insert, update and delete, return counts and item URIs, and report MIME types. Item URIs
 * and unknown paths are refused with UnsupportedOperationException. A small builder makes Log rows
 * and a reader joins their content values in id order, so each check compares a single string.
 */
package com.dalbeza.smartagriculture;

import static com.dalbeza.smartagriculture.Drive.app;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dalbeza.smartagriculture.database.SmartAgricultureContract.DeviceEntry;
import com.dalbeza.smartagriculture.database.SmartAgricultureContract.LogEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The content provider as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    /**
     * The application's resolver reaches the provider registered from the manifest.
     */
    private final ContentResolver resolver = app().getContentResolver();

    /**
     * Every row gets the same date "1"; only logid and content vary.
     */
    private static ContentValues log(String logid, String content) {
        ContentValues values = new ContentValues();
        values.put("logid", logid);
        values.put("content", content);
        values.put("date", "1");
        return values;
    }

    /**
     * Sorts by _id so rows come out in insert order, each followed by ';'; no match gives "".
     */
    private String contents(String selection, String... args) {
        StringBuilder out = new StringBuilder();
        Cursor cursor = resolver.query(LogEntry.CONTENT_URI, null, selection, args, "_id");
        while (cursor.moveToNext()) {
            out.append(cursor.getString(cursor.getColumnIndex("content"))).append(';');
        }
        cursor.close();
        return out.toString();
    }

    @Test
    public void queryInsertUpdateAndDeleteWorkOnBothTables() {
        // Insert returns the table URI with the new row id appended, 1 for the first row.
        Uri first = resolver.insert(LogEntry.CONTENT_URI, log("1", "a"));
        assertEquals(Uri.parse("content://com.dalbeza.smartagriculture/Log/1"), first);
        resolver.insert(LogEntry.CONTENT_URI, log("2", "b"));
        resolver.insert(LogEntry.CONTENT_URI, log("1", "c"));
        // Only rows with logid 1 match, in the order a then c.
        assertEquals("a;c;", contents("logid =? ", "1"));
        // Update and delete return the number of rows changed: both logid 1 rows become d, then
        // both are removed, leaving b.
        assertEquals(2, resolver.update(LogEntry.CONTENT_URI, log("1", "d"), "logid =? ", new String[] {"1"}));
        assertEquals(2, resolver.delete(LogEntry.CONTENT_URI, "content =? ", new String[] {"d"}));
        assertEquals("b;", contents(null));

        ContentValues device = new ContentValues();
        device.put("Name", "一号棚");
        assertEquals("content://com.dalbeza.smartagriculture/Device/1",
                resolver.insert(DeviceEntry.CONTENT_URI, device).toString());
        device.put("Name", "二号棚");
        // A null selection updates every row, here the single device.
        assertEquals(1, resolver.update(DeviceEntry.CONTENT_URI, device, null, null));
        Cursor cursor = resolver.query(DeviceEntry.CONTENT_URI, new String[] {"Name"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("二号棚", cursor.getString(0));
        assertEquals(1, resolver.delete(DeviceEntry.CONTENT_URI, "Name =? ", new String[] {"二号棚"}));
    }

    @Test
    public void deleteWithNoSelectionEmptiesTheTableAndRestartsItsIds() {
        for (Uri table : new Uri[] {DeviceEntry.CONTENT_URI, LogEntry.CONTENT_URI}) {
            ContentValues row = new ContentValues();
            // Each table gets a value in its own id column: logid for Log, devid for Device.
            row.put(table == LogEntry.CONTENT_URI ? "logid" : "devid", "1");
            resolver.insert(table, row);
            resolver.insert(table, row);
            assertEquals(0, resolver.delete(table, null, null));
            assertEquals(0, resolver.query(table, null, null, null, null).getCount());
            assertEquals(table + "/1", resolver.insert(table, row).toString());
        }
    }

    @Test
    public void typesNameTablesAndItems() {
        assertEquals("vnd.android.cursor.dir/vnd.smartagriculture.Devices", resolver.getType(DeviceEntry.CONTENT_URI));
        // A numeric suffix switches the type from the dir form to the item form, even though such
        // URIs are refused for data calls.
        assertEquals("vnd.android.cursor.item/vnd.smartagriculture.Device",
                resolver.getType(Uri.withAppendedPath(DeviceEntry.CONTENT_URI, "3")));
        assertEquals("vnd.android.cursor.dir/vnd.smartagriculture.Logs", resolver.getType(LogEntry.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/vnd.smartagriculture.Log",
                resolver.getType(Uri.withAppendedPath(LogEntry.CONTENT_URI, "3")));
    }

    @Test
    public void itemAndUnknownUrisAreRefused() {
        // Item URIs are refused for all four data calls, and the unknown path is refused for
        // getType as well.
        Uri[] refused = {Uri.withAppendedPath(DeviceEntry.CONTENT_URI, "1"), Uri.withAppendedPath(LogEntry.CONTENT_URI, "1"),
                Uri.parse("content://com.dalbeza.smartagriculture/Other")};
        for (Uri uri : refused) {
            assertRefused(() -> resolver.query(uri, null, null, null, null));
            assertRefused(() -> resolver.insert(uri, new ContentValues()));
            assertRefused(() -> resolver.update(uri, new ContentValues(), null, null));
            assertRefused(() -> resolver.delete(uri, null, null));
        }
        assertRefused(() -> resolver.getType(refused[2]));
    }

    /**
     * Any other exception type is not caught and fails the test on its own.
     */
    private static void assertRefused(Runnable call) {
        try {
            call.run();
            fail("not refused");
        } catch (UnsupportedOperationException expected) {
            // refused
        }
    }
}
