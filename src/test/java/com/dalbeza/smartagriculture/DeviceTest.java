/*
 * Walks the device screens as a user would: the add form and its checks, the main list kept in
 * step with the Device table, the about screen, the details grid and its spacing, editing and
 * deleting. Devices are put in place either through the form or with storeDevice, which writes the
 * same columns, and results are read back through the content resolver. Every step that starts an
 * activity is followed with follow or open, and settle is called after provider changes so that
 * loaders deliver before assertions.
 */
package com.dalbeza.smartagriculture;

import static com.dalbeza.smartagriculture.Drive.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbeza.smartagriculture.database.SmartAgricultureContract.DeviceEntry;
import com.dalbeza.smartagriculture.database.SmartAgricultureContract.LogEntry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Add, list, about, details, edit and delete a device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Order matters: index 1 is the phone number and indices 2 to 13 are relay names 1 to 12, so
     * the fill loop puts DEVID at index 1 and the last relay name can be left blank.
     */
    private static final int[] FIELDS = {R.id.name, R.id.tel, R.id.name1, R.id.name2, R.id.name3, R.id.name4,
            R.id.name5, R.id.name6, R.id.name7, R.id.name8, R.id.name9, R.id.name10, R.id.name11, R.id.name12};

    private static Cursor devices() {
        return app().getContentResolver().query(DeviceEntry.CONTENT_URI, null, null, null, null);
    }

    /**
     * Reads the support action bar, where the details and edit screens put the device name.
     */
    private static String title(Activity activity) {
        return ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
    }

    @Test
    public void addFormAsksForEveryFieldThenStoresTheDeviceAndOpensTheList() throws Exception {
        Activity welcome = launch();
        welcome.findViewById(R.id.btn_add).performClick();
        Activity form = follow(welcome);
        // Fills every field but name12; for example index 2 (name1) gets "名2", which later shows
        // up as j1_name.
        for (int i = 0; i < FIELDS.length - 1; i++) {
            ((TextView) form.findViewById(FIELDS[i])).setText(i == 1 ? DEVID : "名" + i);
        }
        form.findViewById(R.id.btn_ok).performClick();
        // One blank field is enough to block saving, and nothing is written.
        assertEquals("请输入完整信息", dialogText());
        assertEquals(0, devices().getCount());

        ((TextView) form.findViewById(R.id.name12)).setText("名13");
        form.findViewById(R.id.btn_ok).performClick();
        Cursor row = devices();
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getCount());
        assertEquals("名0", row.getString(row.getColumnIndex("Name")));
        assertEquals(DEVID, row.getString(row.getColumnIndex("devid")));
        // Relay names go into one JSON string in the status column, as jN_name keys, each with an
        // empty jN_value.
        JSONObject status = new JSONObject(row.getString(row.getColumnIndex("status")));
        assertEquals("名2", status.getString("j1_name"));
        assertEquals("名13", status.getString("j12_name"));
        assertEquals("", status.getString("j12_value"));
        assertTrue(form.isFinishing());

        Intent next = shadowOf(form).peekNextStartedActivity();
        // New task plus clear task means the list replaces the welcome and form screens instead of
        // stacking on them.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        Activity list = follow(form);
        assertTrue(list instanceof MainActivity);
        assertEquals("名0", text(((RecyclerView) list.findViewById(R.id.recyclerView)).getChildAt(0), R.id.mainText));
    }

    @Test
    public void cancellingTheFormAsksBeforeDiscarding() throws Exception {
        Activity welcome = launch();
        welcome.findViewById(R.id.btn_add).performClick();
        Activity form = follow(welcome);
        form.findViewById(R.id.btn_cancel).performClick();
        assertEquals("放弃保存?", dialogText());
        // The form stays open until the dialog's positive button is pressed.
        assertFalse(form.isFinishing());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
    }

    @Test
    public void deviceListFollowsTheTableAndOpensItsScreens() throws Exception {
        storeDevice("一号棚");
        Activity main = launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(SMS));
        // Denying every requested permission must produce the grant-permission toast.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("请授予短信权限", ShadowToast.getTextOfLatestToast());

        RecyclerView list = main.findViewById(R.id.recyclerView);
        assertEquals("一号棚", text(list.getChildAt(0), R.id.mainText));
        assertEquals(DEVID, text(list.getChildAt(0), R.id.subText));
        ContentValues values = new ContentValues();
        values.put("Name", "二号棚");
        values.put("devid", "13900139000");
        app().getContentResolver().insert(DeviceEntry.CONTENT_URI, values);
        // The list follows the provider, so settle lets its loader reload after the insert before
        // the count is read.
        settle();
        assertEquals(2, list.getAdapter().getItemCount());
        // Removes the first device, leaving the one added through the resolver at position 0.
        app().getContentResolver().delete(DeviceEntry.CONTENT_URI, "devid =? ", new String[] {DEVID});
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("二号棚", text(list.getChildAt(0), R.id.mainText));

        shadowOf(main).clickMenuItem(R.id.action_add);
        assertTrue(follow(main) instanceof AddDeviceActivity);
        shadowOf(main).clickMenuItem(R.id.action_about);
        Activity about = follow(main);
        assertEquals("版本号: 1", text(about.getWindow().getDecorView(), R.id.ver_code));
        assertEquals("版本名称: 20160907", text(about.getWindow().getDecorView(), R.id.ver_name));
        // The back key alone finishes the about screen.
        about.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(about.isFinishing());

        tapRow(main, 0);
        assertEquals("二号棚", title(follow(main)));
    }

    @Test
    public void detailsShowTheFourFunctionsInAGridWithEvenGaps() throws Exception {
        DeviceDetailsActivity details = details();
        assertEquals("一号棚", title(details));
        RecyclerView grid = details.findViewById(R.id.recyclerView);
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        // Three spans with four functions put the fourth cell alone on a second row.
        assertEquals(3, layout.getSpanCount());
        String[] names = {"查询数据", "操作控制", "重启设备", "警报记录"};
        for (int i = 0; i < 4; i++) {
            View cell = grid.getChildAt(i);
            assertEquals(names[i], text(cell, R.id.mainText));
            assertNotNull(((ImageView) cell.findViewById(R.id.icon)).getDrawable());
        }
        // No outer margins, each gap between columns totals the spacing of 5, only later rows get a top gap.
        View left = grid.getChildAt(0), middle = grid.getChildAt(1), right = grid.getChildAt(2);
        // Spacing 5 is split across neighbouring cells, so each pair of facing insets must add up
        // to 5 while the outer edges stay at 0.
        assertEquals(0, layout.getLeftDecorationWidth(left));
        assertEquals(5, layout.getRightDecorationWidth(left) + layout.getLeftDecorationWidth(middle));
        assertEquals(5, layout.getRightDecorationWidth(middle) + layout.getLeftDecorationWidth(right));
        assertEquals(0, layout.getRightDecorationWidth(right));
        assertEquals(0, layout.getTopDecorationHeight(right));
        assertEquals(5, layout.getTopDecorationHeight(grid.getChildAt(3)));
        assertEquals(0, layout.getLeftDecorationWidth(grid.getChildAt(3)));
        // On a 300 px wide grid the cells are 96 px with insets 0/4, 1/1 and 4/0, even when the middle cell comes first.
        RecyclerView wide = new RecyclerView(details);
        wide.layout(0, 0, 300, 300);
        Rect offsets = new Rect();
        // The decoration is called directly with the grid's middle cell but the wider parent, and
        // for a first-row cell the top inset is 0.
        new GridSpacingItemDecoration(5, 3).getItemOffsets(offsets, middle, wide, null);
        assertEquals(new Rect(1, 0, 1, 0), offsets);
    }

    @Test
    public void listsFillAgainWhenTheirScreenIsRecreated() throws Exception {
        // Both lists get one row before their screens are built, so a count of 1 after recreate
        // shows the data reloads into the new instance.
        storeDevice("一号棚");
        ContentValues alarm = new ContentValues();
        alarm.put("logid", DEVID);
        alarm.put("content", "温度过高报警");
        alarm.put("date", "0");
        app().getContentResolver().insert(LogEntry.CONTENT_URI, alarm);
        ActivityController<?>[] screens = {Robolectric.buildActivity(MainActivity.class),
                Robolectric.buildActivity(AlertActivity.class, new Intent(app(), AlertActivity.class).putExtra("extra_devid", DEVID))};
        for (ActivityController<?> screen : screens) {
            screen.setup();
            settle();
            screen.recreate();
            settle();
            assertEquals(1, ((RecyclerView) screen.get().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        }
    }

    @Test
    public void editLoadsTheDeviceLocksItsIdAndRenamesIt() throws Exception {
        DeviceDetailsActivity details = details();
        shadowOf(details).clickMenuItem(R.id.action_edit);
        // The edit form is started for a result, and its intent is kept so the result can be
        // handed back below.
        Intent started = shadowOf(details).getNextStartedActivityForResult().intent;
        Activity form = open(started);
        assertEquals("一号棚", text(form.getWindow().getDecorView(), R.id.name));
        // Relay names come from the stored status JSON, where storeDevice wrote 通道1 to 通道12.
        assertEquals("通道12", text(form.getWindow().getDecorView(), R.id.name12));
        // The phone number is locked, so editing changes the stored row instead of adding one, as
        // the count of 1 below checks.
        assertFalse(form.findViewById(R.id.tel).isEnabled());
        ((TextView) form.findViewById(R.id.name)).setText("新棚");
        form.findViewById(R.id.btn_ok).performClick();

        Cursor rows = devices();
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("新棚", rows.getString(rows.getColumnIndex("Name")));
        // Feeding the form's result back to details is what refreshes its title to the new name.
        shadowOf(details).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals("新棚", title(details));
    }

    @Test
    public void deleteAsksThenRemovesTheDevice() throws Exception {
        DeviceDetailsActivity details = details();
        shadowOf(details).clickMenuItem(R.id.action_delete);
        assertEquals("是否删除?", dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming deletes the row and also closes the details screen.
        assertEquals(0, devices().getCount());
        assertTrue(details.isFinishing());
    }
}
