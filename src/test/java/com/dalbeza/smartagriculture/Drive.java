package com.dalbeza.smartagriculture;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import com.dalbeza.smartagriculture.database.SmartAgricultureContract.DeviceEntry;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Plays the user, the phone network and the field device around the app under Robolectric. */
final class Drive {
    static final String DEVID = "13800138000";
    static final String SMS = Manifest.permission.SEND_SMS;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void pass(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Lets delayed posts, loaders, layout passes and image loads run to their end. */
    static void settle() {
        for (int i = 0; i < 25; i++) {
            pass(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void grantSms() {
        shadowOf(app()).grantPermissions(SMS, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
    }

    /** Stores one device as the add form does, with relays named 通道1..通道12. */
    static void storeDevice(String name) throws Exception {
        JSONObject status = new JSONObject();
        for (int i = 1; i <= 12; i++) {
            status.put("j" + i + "_name", "通道" + i).put("j" + i + "_value", "");
        }
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("devid", DEVID);
        values.put("status", status.toString());
        app().getContentResolver().insert(DeviceEntry.CONTENT_URI, values);
    }

    /** Starts the launcher activity of the manifest and waits out its two seconds. */
    static Activity launch() throws Exception {
        Intent main = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = open(main);
        pass(Duration.ofMillis(2000));
        return follow(splash);
    }

    /** Opens the activity that an intent names, as the system would. */
    static <T extends Activity> T open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Opens the activity that the given one started last. */
    static <T extends Activity> T follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        return open(next);
    }

    /** From the start to the details of a stored device, as a user taps through. */
    static DeviceDetailsActivity details() throws Exception {
        storeDevice("一号棚");
        grantSms();
        Activity main = launch();
        tapRow(main, 0);
        return follow(main);
    }

    static void tapRow(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        Dialog dialog = dialog();
        if (!dialog.isShowing()) return null;
        return dialog instanceof ProgressDialog ? shadowOf((ProgressDialog) dialog).getMessage().toString()
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        settle();
    }

    /** Types into the code dialog the shown code, or a wrong one, and presses OK. */
    static void answerCode(boolean right) {
        Dialog dialog = dialog();
        String code = ((TextView) dialog.findViewById(R.id.vnum)).getText().toString();
        ((TextView) dialog.findViewById(R.id.input)).setText(right ? code : "0" + code);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    static ShadowSmsManager.TextSmsParams lastSent() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** The radio's report on the last SMS sent: sent or delivered, with its result code. */
    static void report(boolean delivered, int resultCode) throws Exception {
        ShadowSmsManager.TextSmsParams sent = lastSent();
        (delivered ? sent.getDeliveryIntent() : sent.getSentIntent()).send(app(), resultCode, null);
        settle();
    }

    /** An SMS from the given number arrives, as the system broadcasts it. */
    static void receive(String from, String body) {
        shadowOf(app()).grantPermissions(Manifest.permission.BROADCAST_SMS);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {pdu(from, body)});
        intent.putExtra("format", "3gpp");
        app().sendBroadcast(intent);
        settle();
    }

    /** One SMS-DELIVER PDU (3GPP TS 23.040) with a UCS2 body. */
    static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // no service centre address
        out.write(0x04); // SMS-DELIVER, no more messages
        out.write(from.length());
        out.write(0x81); // unknown numbering type
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        out.write(0x00); // protocol identifier
        out.write(0x08); // UCS2
        out.write(new byte[] {0x62, 0x21, 0x61, 0x21, 0x43, 0x00, 0x23}, 0, 7); // service centre time stamp
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }
}
