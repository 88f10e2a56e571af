/*
 * Checks that an alarm SMS from a stored device's number is written to the Log table and listed
 * only on that device's alerts screen. It also checks that clearing the list asks first and keeps
 * other devices' rows, and that replies and unknown senders are never stored. The alerts screen is
 * reached through the fourth cell of the device details grid, and each step waits on the Drive
 * helpers so that broadcasts and loaders finish.
 */
package com.dalbeza.smartagriculture;

import static com.dalbeza.smartagriculture.Drive.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalbeza.smartagriculture.database.SmartAgricultureContract.LogEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Alarms that a device sends are stored by SmsReceiver and listed per device. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

    /**
     * Has no selection, so counts include rows of every device, not only DEVID.
     */
    private static Cursor logs() {
        return app().getContentResolver().query(LogEntry.CONTENT_URI, null, null, null, null);
    }

    /**
     * Cell 3 of the details grid is the alarm-records function, and follow opens whatever activity
     * that click started.
     */
    private static Activity openAlerts(Activity details) throws Exception {
        ((RecyclerView) details.findViewById(R.id.recyclerView)).getChildAt(3).performClick();
        return follow(details);
    }

    @Test
    public void alarmsAreStoredListedForTheirDeviceAndCleared() throws Exception {
        DeviceDetailsActivity details = details();
        // details() has already stored a device with DEVID, so this alarm is kept; the second test
        // shows it is dropped otherwise.
        receive(DEVID, "温度过高报警");
        Cursor stored = logs();
        assertTrue(stored.moveToFirst());
        assertEquals(DEVID, stored.getString(stored.getColumnIndex("logid")));
        // The date column holds epoch milliseconds as a string, which is reused to build the
        // expected subtitle.
        long time = Long.parseLong(stored.getString(stored.getColumnIndex("date")));
        // A row for another number must stay out of this device's list and survive the clearing
        // below.
        ContentValues other = new ContentValues();
        other.put("logid", "13900139000");
        other.put("content", "别的设备");
        other.put("date", "0");
        app().getContentResolver().insert(LogEntry.CONTENT_URI, other);

        Activity alerts = openAlerts(details);
        RecyclerView list = alerts.findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("温度过高报警", text(row, R.id.mainText));
        assertEquals(new SimpleDateFormat("yyyy年MM月dd HH:mm:ss").format(new Date(time)),
                text(row, R.id.subText));

        shadowOf(alerts).clickMenuItem(R.id.action_delete);
        assertEquals("是否清空?", dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(alerts.isFinishing());
        // Clearing removed only DEVID's alarm; the other number's row is the one left.
        assertEquals(1, logs().getCount());

        // With nothing left for this device, delete shows a toast instead of the confirm dialog.
        shadowOf(openAlerts(details)).clickMenuItem(R.id.action_delete);
        assertEquals("没有数据", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repliesAndUnknownSendersAreNotStored() throws Exception {
        // No device is stored yet, so even an alarm from DEVID is dropped.
        receive(DEVID, "温度过高报警");
        assertEquals(0, logs().getCount());
        storeDevice("一号棚");
        for (String reply : new String[] {"现场结果为：传感器：", "继电器状态：手动开：无；", "设备重启成功"}) {
            receive(DEVID, reply);
        }
        // This number matches no stored device.
        receive("10086", "温度过高报警");
        assertEquals(0, logs().getCount());
    }
}
