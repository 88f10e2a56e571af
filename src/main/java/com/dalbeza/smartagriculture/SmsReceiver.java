/*
 * Handles incoming SMS broadcasts by checking them against the stored devices and logging matching
 * messages. It first reads every devid from the device provider. It then joins the body of every
 * PDU into one message. If the sender's address contains a known devid and the text has none of
 * three reply phrases, it inserts the text into the log table under that devid with the current
 * time. Observers of the log URI are then notified.
 */
package com.dalbeza.smartagriculture;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.dalbeza.smartagriculture.database.SmartAgricultureContract;
import com.dalbeza.smartagriculture.database.SmartAgricultureContract.DeviceEntry;

import java.util.ArrayList;
import java.util.List;

public class SmsReceiver extends BroadcastReceiver {

    private static String smsAction = "android.provider.Telephony.SMS_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other broadcast action is ignored.
        if (action.equals(smsAction)) {
            StringBuffer sb = new StringBuffer();
            Bundle bundle = intent.getExtras();

            Cursor cursor = context.getContentResolver().query(DeviceEntry.CONTENT_URI, null, null, null, null);
            List<String> listDevid = new ArrayList<String>();
            if(cursor != null){
                while(cursor.moveToNext()) {
                    listDevid.add(cursor.getString(cursor.getColumnIndex("devid")));
                }
                cursor.close();
            }
            // With no registered devices or no extras, there is nothing to match, so the PDUs are
            // never parsed.
            if(listDevid.isEmpty() || bundle == null) {
                return;
            }
            try {
                Object[] pdus = (Object[]) bundle.get("pdus");
                if(pdus == null) return;
                String senderNum = "";
                // A long SMS arrives as several PDUs; their bodies are appended in order, and the
                // sender is taken from the last one.
                for (int i = 0; i < pdus.length; i++) {
                    SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    senderNum = smsMessage.getDisplayOriginatingAddress();
                    sb.append(smsMessage.getDisplayMessageBody());
                }
                Log.i("tempa","SmsReceiver senderNum: " + senderNum + "; message: " + sb );
                boolean found = false;
                String devid = "";
                for(int i = 0; i < listDevid.size(); i++) {
                    // The check is a substring match, so a sender carrying a country prefix still
                    // matches; the first devid in query order wins.
                    if (senderNum.contains(listDevid.get(i))) {
                        found = true;
                        devid = listDevid.get(i);
                        break;
                    }
                }
                if (found) {
                    String message = sb.toString();
                    // Messages containing any of the three phrases are not stored.
                    if(!message.contains("现场结果为") && !message.contains("继电器状态") && !message.contains("设备重启成功")) {
                        ContentValues values = new ContentValues();
                        values.put("logid", devid);
                        values.put("content", message);
                        values.put("date", System.currentTimeMillis());
                        context.getContentResolver().insert(SmartAgricultureContract.LogEntry.CONTENT_URI, values);
                        // Observers such as log lists see the new row.
                        context.getContentResolver().notifyChange(SmartAgricultureContract.LogEntry.CONTENT_URI, null, false);
                    }
                }
            } catch (Exception e) {
                // Any failure while parsing or storing is logged, and the broadcast still
                // completes.
                Log.e("SmsReceiver", "Exception smsReceiver" + e);
            }
        }
    }
}
