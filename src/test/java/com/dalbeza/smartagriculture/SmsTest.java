/*
 * Drives the SMS exchanges between the details and relay screens and a device. Commands go out
 * through SmsManager and are read back with lastSent, while sent and delivered reports and
 * incoming replies are played through Drive. The progress dialog text shows each stage of the
 * wait, and a wait ends with a result screen or message on a reply, a failed report, a timeout or
 * leaving the screen. Relay settings and restart are sent only after the code dialog is answered
 * correctly.
 */
package com.dalbeza.smartagriculture;

import static com.dalbeza.smartagriculture.Drive.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Commands sent to a device by SMS and the replies that answer them. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    /**
     * Two sensor readings and states for relays 1 and 2; the readings list shows 2 values, a
     * header and 12 channels, 15 items.
     */
    private static final String READINGS = "现场结果为：传感器：温度：25；湿度：60；继电器状态为：1：开；2：关；";
    /**
     * Relays 1 and 2 open, 3 closed, none auto-open, 4 auto-close; relays 5 to 12 are not named
     * and show as open.
     */
    private static final String RELAYS = "继电器状态：手动开：1，2；手动关：3；自动开：无；自动关：4；";
    /**
     * The order sets the index radio() returns: open 0, close 1, auto 2.
     */
    private static final int[] RADIOS = {R.id.rd_open, R.id.rd_close, R.id.rd_auto};

    @Before
    public void noSmsSentYet() {
        // Clearing lets lastSent() be null until a test sends something.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /**
     * Grid positions: 0 query, 1 control, 2 restart.
     */
    private static void tapFunction(Activity details, int position) {
        ((RecyclerView) details.findViewById(R.id.recyclerView)).getChildAt(position).performClick();
        settle();
    }

    /**
     * Scrolling first makes sure the holder exists, since rows off screen have none.
     */
    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Which radio of a relay row is checked: 0 open, 1 close, 2 auto. */
    private static int radio(Activity setData, int channel) {
        View row = row(setData, channel);
        for (int i = 0; i < 3; i++) {
            if (((CompoundButton) row.findViewById(RADIOS[i])).isChecked()) return i;
        }
        // -1 means no radio in the row is checked.
        return -1;
    }

    private static void assertWaiting(String message) {
        assertTrue(dialog() instanceof ProgressDialog);
        assertEquals(message, dialogText());
    }

    /**
     * Passes the relay report as if the device had answered, so the screen opens without the SOA
     * exchange.
     */
    private static Activity openSetData(String status) throws Exception {
        storeDevice("一号棚");
        grantSms();
        Intent intent = new Intent(app(), SetDataActivity.class);
        intent.putExtra("extra_msg", status);
        intent.putExtra("extra_devid", DEVID);
        return open(intent);
    }

    private static void sendFromSetData(Activity setData) {
        setData.findViewById(R.id.btn_ok).performClick();
        settle();
        answerCode(true);
    }

    @Test
    public void queryOpensTheReadingsOfTheDevice() throws Exception {
        DeviceDetailsActivity details = details();
        tapFunction(details, 0);
        // The command goes to the device's stored number.
        assertEquals(DEVID, lastSent().getDestinationAddress());
        assertEquals("CX", lastSent().getText());
        assertWaiting("请等待");
        // Each radio report advances the wait message: the sent report, then the delivered one.
        report(false, Activity.RESULT_OK);
        assertWaiting("短信已成功发出");
        report(true, Activity.RESULT_OK);
        assertWaiting("设备已收到短信,等待回复,请稍候");

        receive(DEVID, READINGS);
        Activity readings = follow(details);
        assertTrue(readings instanceof ShowGetDateActivity);
        assertEquals(15, ((RecyclerView) readings.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals("温度", text(row(readings, 0), R.id.mainText));
        assertEquals("25", text(row(readings, 0), R.id.rightText));
        assertEquals("60", text(row(readings, 1), R.id.rightText));
        // Position 2 is the relay header, a plain text row without mainText.
        assertEquals("继电器状态", ((TextView) row(readings, 2)).getText().toString());
        assertEquals("通道1", text(row(readings, 3), R.id.mainText));
        assertEquals("开", text(row(readings, 3), R.id.rightText));
        assertEquals("关", text(row(readings, 4), R.id.rightText));
        assertEquals("通道12", text(row(readings, 14), R.id.mainText));
        // The reply names no state for relay 12, so its value is empty.
        assertEquals("", text(row(readings, 14), R.id.rightText));

        Activity odd = open(new Intent(app(), ShowGetDateActivity.class)
                .putExtra("extra_msg", "现场结果为：继电器状态为：1：开；传感器：温度：25；").putExtra("extra_devid", DEVID));
        // With the relay section first and only one reading, the list has 13 items.
        assertEquals(13, ((RecyclerView) odd.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void controlShowsTheRelaysAndSetsThemBehindACode() throws Exception {
        DeviceDetailsActivity details = details();
        tapFunction(details, 1);
        assertEquals("SOA", lastSent().getText());
        receive(DEVID, RELAYS);
        Activity setData = follow(details);
        assertTrue(setData instanceof SetDataActivity);
        // Relay 4 shows auto because an auto-close in the reply checks the auto radio.
        int[] shown = {0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int channel = 0; channel < 12; channel++) {
            assertEquals("relay " + (channel + 1), shown[channel], radio(setData, channel));
        }
        assertEquals("通道3", text(row(setData, 2), R.id.mainText));

        // Relay 1 becomes closed and relays 5 to 12 auto; relay 4 was auto already.
        row(setData, 0).findViewById(R.id.rd_close).performClick();
        for (int channel = 4; channel < 12; channel++) {
            row(setData, channel).findViewById(R.id.rd_auto).performClick();
        }
        setData.findViewById(R.id.btn_ok).performClick();
        settle();
        answerCode(false);
        assertEquals("验证码输入错误", dialogText());
        // A wrong code sends nothing, so the last message is still the earlier SOA.
        assertEquals("SOA", lastSent().getText());

        sendFromSetData(setData);
        // Open is just relay 2, closed 1 and 3, auto 4 to 12; each group lists numbers with commas
        // and ends with ';'.
        assertEquals("SOA:ON:2;OFF:1,3;AUTO:4,5,6,7,8,9,10,11,12;", lastSent().getText());
        assertEquals(DEVID, lastSent().getDestinationAddress());
        assertWaiting("请等待");
        // A reply from the device whose groups match what was sent ends the wait with success.
        receive(DEVID, "继电器状态：手动开：2；手动关：1，3；自动开：4，5，6，7，8，9，10，11，12；");
        assertEquals("设置成功!", dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(setData.isFinishing());
    }

    @Test
    public void setRelaysReadsNoneAndLeavesEmptyGroupsOut() throws Exception {
        // 无 marks an empty group, and a line break after the header is accepted; every relay reads
        // as closed.
        Activity setData = openSetData("继电器状态：\n手动开：无；手动关：1，2，3，4，5，6，7，8，9，10，11，12；自动开：无；自动关：无；");
        assertEquals(1, radio(setData, 0));
        assertEquals(1, radio(setData, 11));
        sendFromSetData(setData);
        // Empty ON and AUTO groups are left out of the command.
        assertEquals("SOA:OFF:1,2,3,4,5,6,7,8,9,10,11,12;", lastSent().getText());

        setData.findViewById(R.id.btn_cancel).performClick();
        assertEquals("放弃设置?", dialogText());
    }

    @Test
    public void restartSendsResetOnlyBehindTheRightCode() throws Exception {
        DeviceDetailsActivity details = details();
        tapFunction(details, 2);
        answerCode(false);
        assertEquals("验证码输入错误", dialogText());
        // Nothing was sent, which the @Before reset makes checkable.
        assertNull(lastSent());

        tapFunction(details, 2);
        answerCode(true);
        assertEquals("RESET", lastSent().getText());
        assertWaiting("请等待");
        receive(DEVID, "设备重启成功");
        assertEquals("设备重启成功!", dialogText());
    }

    @Test
    public void detailsWaitEndsOnFailureOrTimeoutAndComesBack() throws Exception {
        DeviceDetailsActivity details = details();
        tapFunction(details, 0);
        // A reply from another number neither opens a screen nor ends the wait.
        receive("10086", READINGS);
        assertNull(shadowOf(details).getNextStartedActivity());
        assertWaiting("请等待");

        tapFunction(details, 0);
        // A failed sent report ends the wait with the signal message.
        report(false, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals("短信发送失败,请检查手机信号是否正常", dialogText());
        tapFunction(details, 1);
        assertWaiting("请等待");
        // Five idle minutes are enough for the timeout message to replace the spinner.
        pass(Duration.ofMinutes(5));
        assertEquals("请求超时", dialogText());
        // After a timeout a new request starts a fresh wait.
        tapFunction(details, 1);
        assertWaiting("请等待");
    }

    /** Leaves the screen while a reply is awaited: the spinner closes and no timeout comes after. */
    private static void leaveWhileWaiting(ActivityController<?> screen) {
        Dialog spinner = dialog();
        assertTrue(spinner.isShowing());
        screen.pause().stop().destroy();
        assertFalse(spinner.isShowing());
        pass(Duration.ofMinutes(5));
        assertSame(spinner, dialog());
    }

    @Test
    public void leavingWhileWaitingClosesTheSpinnerAndDropsTheTimeout() throws Exception {
        storeDevice("一号棚");
        grantSms();
        // Built directly with extra_deviceid instead of tapping through the list.
        ActivityController<DeviceDetailsActivity> details = Robolectric.buildActivity(DeviceDetailsActivity.class,
                new Intent(app(), DeviceDetailsActivity.class).putExtra("extra_deviceid", DEVID)).setup();
        settle();
        tapFunction(details.get(), 0);
        leaveWhileWaiting(details);

        ActivityController<SetDataActivity> setData = Robolectric.buildActivity(SetDataActivity.class,
                new Intent(app(), SetDataActivity.class).putExtra("extra_msg", RELAYS).putExtra("extra_devid", DEVID)).setup();
        settle();
        sendFromSetData(setData.get());
        leaveWhileWaiting(setData);
    }

    @Test
    public void setRelaysWaitEndsOnFailureOrTimeoutAndComesBack() throws Exception {
        Activity setData = openSetData(RELAYS);
        sendFromSetData(setData);
        // Once the delivered report is in, only a reply from DEVID could end the wait; the other
        // number's message does not.
        report(true, Activity.RESULT_OK);
        assertWaiting("设备已收到短信,等待回复,请稍候");
        receive("10086", RELAYS);
        assertWaiting("设备已收到短信,等待回复,请稍候");
        // A failed sent report still ends the wait even after delivery was reported.
        report(false, SmsManager.RESULT_ERROR_RADIO_OFF);
        assertEquals("短信发送失败,请检查手机信号是否正常", dialogText());
        sendFromSetData(setData);
        assertWaiting("请等待");
        pass(Duration.ofMinutes(5));
        assertEquals("请求超时", dialogText());
        sendFromSetData(setData);
        assertWaiting("请等待");
    }
}
