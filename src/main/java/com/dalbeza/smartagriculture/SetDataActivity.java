/*
 * Lets the user choose on, off or auto for each of 12 relay channels of one device, then sends
 * that choice to the device as a text message. Channel names come from the status JSON stored for
 * the device, and initial states come from a status text passed in the launch intent. Both fill
 * the arrays that the channel list binds and that its radio buttons write back to. After a
 * four-digit code is retyped, the states become one command SMS sent to the device id used as a
 * phone number; a spinner is shown and a five-minute timeout is queued. A broadcast receiver
 * registered in onCreate follows the send result, the delivery report and the device's reply, and
 * the timeout, a failed send or a reply ends the wait.
 */
package com.dalbeza.smartagriculture;

import rx.functions.Action1;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.dalbeza.smartagriculture.database.SmartAgricultureContract.DeviceEntry;

public class SetDataActivity extends AppCompatActivity {
    /**
     * Incoming SMS broadcast action. It is added to the same filter as the two send-status
     * actions, so one receiver handles all three.
     */
    private static String smsReceivedAction = "android.provider.Telephony.SMS_RECEIVED";
    private ChannelAdapter adapter = null;
    private RecyclerView recyclerView = null;
    /**
     * Both arrays are indexed by channel number minus one and sized to match the adapter's fixed
     * count of 12. A name slot stays null if the stored JSON could not supply it.
     */
    private String[] channelNames = new String[12];
    /**
     * Every channel starts at 0. parseStatus and the radio buttons overwrite entries, and the
     * command builder groups 2 and 3 together as auto.
     */
    private int[] channelStates = new int[12]; // 0 on, 1 off, 2 auto on, 3 auto off
    private RxPermissions permissions;
    /**
     * Set from the launch intent and used three ways: as the row filter for the device query, as
     * the destination number of the command SMS, and as the substring a reply's sender must
     * contain.
     */
    private String devId;
    /**
     * Status text from the launch intent. parseStatus strips its line breaks before reading
     * channel states from it.
     */
    private String receivedMessage;
    private SmsResultReceiver smsReceiver;
    /**
     * Action names carried by the two pending intents' broadcasts; the receiver's filter and its
     * dispatch compare against these same fields.
     */
    private String sentAction = "SENT_SMS_ACTION";
    private ProgressDialog progressDialog;
    private String deliveredAction = "DELIVERED_SMS_ACTION";
    /**
     * Passed with every send. Their broadcasts report the radio send result and the delivery
     * report of the command.
     */
    private PendingIntent sentIntent;
    private PendingIntent deliveredIntent;
    /**
     * Set once a command is sent. It is cleared by the timeout, a failed send or the first SMS
     * from the device received while waiting.
     */
    private boolean awaitingReply = false;
    /**
     * Built as a field while the activity is constructed on the main thread, so its delayed
     * message is handled there. Its only handled message is what = 1, the timeout.
     */
    private TimeoutHandler timeoutHandler = new TimeoutHandler(SetDataActivity.this);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setdata);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("设置数据");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDiscardDialog();
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The OK button sends nothing by itself; only a correct entry in the code dialog
                // leads to a send.
                showCaptchaDialog();
            }
        });

        adapter = new ChannelAdapter();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        Intent intent = getIntent();
        if (intent != null) {
            receivedMessage = intent.getStringExtra("extra_msg");
            devId = intent.getStringExtra("extra_devid");
        }

        // Looks up the device's stored row by devid. If several rows match, the last one's names
        // win, because each pass overwrites the slots.
        Cursor cursor = getContentResolver().query(DeviceEntry.CONTENT_URI, null,
                "devid =? ", new String[]{devId}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String statusString = cursor.getString(cursor.getColumnIndex("status"));
                // Keys j1_name to j12_name fill slots 0 to 11. A missing key or bad JSON throws;
                // the stack trace is printed, and any slots not yet filled stay null.
                try {
                    JSONObject object = new JSONObject(statusString);
                    channelNames[0] = object.getString("j1_name");
                    channelNames[1] = object.getString("j2_name");
                    channelNames[2] = object.getString("j3_name");
                    channelNames[3] = object.getString("j4_name");
                    channelNames[4] = object.getString("j5_name");
                    channelNames[5] = object.getString("j6_name");
                    channelNames[6] = object.getString("j7_name");
                    channelNames[7] = object.getString("j8_name");
                    channelNames[8] = object.getString("j9_name");
                    channelNames[9] = object.getString("j10_name");
                    channelNames[10] = object.getString("j11_name");
                    channelNames[11] = object.getString("j12_name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
        // Runs after the names are loaded and the adapter is attached, so its notify redraws the
        // rows with both names and states.
        parseStatus();

        // Both use request code 0 but carry different actions, so they are distinct pending
        // intents.
        sentIntent = PendingIntent.getBroadcast(this, 0, new Intent(sentAction), 0);
        deliveredIntent = PendingIntent.getBroadcast(this, 0, new Intent(deliveredAction), 0);

        // Registered here and unregistered in onDestroy, so send results, delivery reports and
        // replies are still handled while another window covers this screen.
        if (smsReceiver == null) {
            smsReceiver = new SmsResultReceiver();
            IntentFilter sendReceiverFilter = new IntentFilter();
            sendReceiverFilter.addAction(sentAction);
            sendReceiverFilter.addAction(deliveredAction);
            sendReceiverFilter.addAction(smsReceivedAction);
            registerReceiver(smsReceiver, sendReceiverFilter);
        }

        permissions = new RxPermissions(SetDataActivity.this);

    }

    /**
     * Sets each listed channel to the given state. The value is either one number or numbers
     * separated by a full-width comma, each from 1 to 12. For example, "2，5" sets channelStates[1]
     * and channelStates[4]. A value containing 无 changes nothing, and a non-numeric part throws
     * NumberFormatException.
     */
    private void applyChannelState(String channelNumberString, int state) {
        if (!channelNumberString.contains("无")) {
            if (channelNumberString.contains("，")) {
                String[] groups = channelNumberString.split("，");
                for (int i = 0; i < groups.length; i++) {
                    int channel = Integer.parseInt(groups[i]);
                    channelStates[channel - 1] = state;
                }
            } else {
                int channel = Integer.parseInt(channelNumberString);
                channelStates[channel - 1] = state;
            }

        } // else default 0
    }


    /**
     * Leaving always needs confirmation. On OK the result is RESULT_CANCELED, the keyboard is
     * hidden while the focused view still exists, and the screen closes with a slide back to the
     * left.
     */
    private void showDiscardDialog() {
        AlertDialog dialog = new AlertDialog.Builder(SetDataActivity.this)
                .setMessage("放弃设置?")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        hideKeyboard();
                        finish();
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    }
                })
                .create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Guards the send behind a retyped code. It then turns the channel states into one command and
     * sends it once the permissions are granted.
     */
    private void showCaptchaDialog() {
        LayoutInflater inflater = LayoutInflater.from(SetDataActivity.this);
        View dialoginput = inflater.inflate(R.layout.layout_item_dialoginput, null, false);

        final TextView vnum = (TextView) dialoginput.findViewById(R.id.vnum);
        // Math.random() returns a value in [0, 1), so the product truncates to 0..8999, and adding
        // 1000 gives a four-digit code from 1000 to 9999.
        int tcode = (int) (Math.random() * 9000) + 1000;
        final String code = "" + tcode;
        vnum.setText(code);
        final EditText input = (EditText) dialoginput.findViewById(R.id.input);

        AlertDialog dialog = new AlertDialog.Builder(SetDataActivity.this)
                .setTitle("输入验证码")
                .setView(dialoginput)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // toggleSoftInput flips the keyboard's visibility rather than always
                        // hiding it.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                        // The trimmed input must equal the code exactly. A mismatch only shows an
                        // error dialog, and no command is sent.
                        String inputStr = input.getText().toString().trim();
                        if (!inputStr.equals(code)) {
                            AlertDialog errorDialog = new AlertDialog.Builder(SetDataActivity.this)
                                    .setMessage("验证码输入错误")
                                    .setPositiveButton(android.R.string.ok, null)
                                    .create();
                            errorDialog.setCancelable(true);
                            errorDialog.show();
                        } else {
                            Log.v("tempa", "dd = " + Arrays.toString(channelStates));
                            String cmdOn = "ON:";
                            String cmdOff = "OFF:";
                            String cmdAuto = "AUTO:";
                            boolean hasOn = false, hasOff = false, hasAuto = false;
                            // Each channel number (index plus one) goes into exactly one of three
                            // lists: state 0 goes to ON, 1 goes to OFF, and anything else,
                            // including both auto states, goes to AUTO.
                            for (int i = 0; i < channelStates.length; i++) {
                                if (channelStates[i] == 0) {
                                    cmdOn = cmdOn + (i + 1) + ",";
                                    hasOn = true;
                                } else if (channelStates[i] == 1) {
                                    cmdOff = cmdOff + (i + 1) + ",";
                                    hasOff = true;
                                } else {
                                    cmdAuto = cmdAuto + (i + 1) + ",";
                                    hasAuto = true;
                                }
                            }

                            // A list that received at least one channel ends in a comma, which is
                            // cut off here. An empty list still ends with its colon and is left
                            // out below through its has flag.
                            if (cmdOn.charAt(cmdOn.length() - 1) == ',')
                                // 删除字符串最后一个字符
                                cmdOn = cmdOn.substring(0, cmdOn.lastIndexOf(','));
                            if (cmdOff.charAt(cmdOff.length() - 1) == ',')
                                cmdOff = cmdOff.substring(0, cmdOff.lastIndexOf(','));
                            if (cmdAuto.charAt(cmdAuto.length() - 1) == ',')
                                cmdAuto = cmdAuto.substring(0, cmdAuto.lastIndexOf(','));

                            // For example, channels 1 and 2 on, 3 off and 4 to 12 auto give
                            // "SOA:ON:1,2;OFF:3;AUTO:4,5,6,7,8,9,10,11,12;". With no channel on,
                            // the text starts with just "SOA:" followed directly by the other
                            // lists, as in "SOA:OFF:3;...".
                            String order = "";
                            if (hasOn) order += "SOA:" + cmdOn + ";";
                            else order += "SOA:";
                            if (hasOff) order += cmdOff + ";";
                            if (hasAuto) order += cmdAuto + ";";
                            final String finalOrder = order;
                            // Requested again here, so the send runs only when all three
                            // permissions are granted at this moment; otherwise a toast is shown
                            // and nothing is sent.
                            permissions.request(Manifest.permission.SEND_SMS,
                                    Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)
                                    .subscribe(new Action1<Boolean>() {
                                        @Override
                                        public void call(Boolean granted) {
                                            if (granted) {
                                                SmsManager smsManager = SmsManager.getDefault();
                                                smsManager.sendTextMessage(devId, null, finalOrder,
                                                        sentIntent, deliveredIntent);
                                                // Set right after the send, so the receiver treats
                                                // the next SMS from the device as the reply.
                                                awaitingReply = true;
                                                // The spinner is built only if none exists. It
                                                // cannot be cancelled by touch or Back, so it stays
                                                // until a reply, a failed send, the timeout or
                                                // onDestroy dismisses it.
                                                if (progressDialog == null) {
                                                    progressDialog = new ProgressDialog(SetDataActivity.this);
                                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                    progressDialog.setMessage("请等待");
                                                    progressDialog.setIndeterminate(true);
                                                    progressDialog.setCanceledOnTouchOutside(false);
                                                    progressDialog.setCancelable(false);
                                                    progressDialog.show();
                                                }

                                                // 5 * 60 * 1000 ms is 300000 ms, or five minutes. A
                                                // successful reply, a failed send or onDestroy
                                                // cancels it with removeMessages(1).
                                                timeoutHandler.sendEmptyMessageDelayed(1, 5 * 60 * 1000);

                                            } else Toast.makeText(SetDataActivity.this,
                                                    "请授予短信权限", Toast.LENGTH_SHORT).show();
                                        }
                                    });

                        }
                    }
                })
                .create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Expects the status text to hold the status marker followed by label：channels segments
     * separated by full-width semicolons. Each segment's label picks state 0, 1, 2 or 3 for
     * applyChannelState; labels that match none are ignored, and empty segments, such as one after
     * a trailing semicolon, are skipped.
     */
    private void parseStatus() {
        if (receivedMessage != null && !receivedMessage.trim().isEmpty()) {
            receivedMessage = receivedMessage.replace("\n", "");
            // The +6 skips the six characters of the marker itself, including its full-width
            // colon, so the split starts at the first segment.
            String sub = receivedMessage.substring(receivedMessage.indexOf("继电器状态：") + 6);
            String[] s = sub.split("；");
            for (int i = 0; i < s.length; i++) {
                Log.v("tempa", "ts = " + s[i]);
                if (s[i] == null || s[i].trim().isEmpty()) {
                    continue;
                }
                String[] nodes = s[i].split("：");
                if (nodes[0].contains("手动开"))
                    applyChannelState(nodes[1], 0);
                else if (nodes[0].contains("手动关"))
                    applyChannelState(nodes[1], 1);
                else if (nodes[0].contains("自动开"))
                    applyChannelState(nodes[1], 2);
                else if (nodes[0].contains("自动关"))
                    applyChannelState(nodes[1], 3);
            }
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Only hides the keyboard when a view has focus, because the window token comes from that
     * view.
     */
    protected void hideKeyboard() {
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing message 1 keeps the timeout from showing a dialog for a destroyed activity. The
        // spinner and the receiver are released and their fields nulled, so a second call does not
        // unregister twice.
        super.onDestroy();
        timeoutHandler.removeMessages(1);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled, and it asks before leaving; other items return false so
        // they keep their default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                showDiscardDialog();
                return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the discard dialog instead of closing the screen; other keys keep their
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            showDiscardDialog();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }


    /**
     * Static and holding only a weak reference, so a queued timeout does not keep a closed
     * activity in memory. If the activity is gone, the message is dropped.
     */
    private static class TimeoutHandler extends Handler {
        private final WeakReference<SetDataActivity> activityRef;

        TimeoutHandler(SetDataActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SetDataActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // Clearing the flag first means a reply that arrives after the timeout dialog
                    // no longer counts as the answer.
                    activity.awaitingReply = false;
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                        activity.progressDialog = null;
                    }
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setMessage("请求超时")
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    dialog.setCancelable(false);
                    dialog.show();

                    break;
            }
        }
    }

    // On Receive
    private class SmsResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action string selects one of three branches: send result, delivery report or
            // incoming SMS.
            String action = intent.getAction();
            // For the sent action, getResultCode carries the radio result. RESULT_OK only updates
            // the spinner text, and the wait goes on.
            if (action.equals(sentAction)) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Log.v("tempa", "RESULT_OK");
                        if (progressDialog != null) {
                            progressDialog.setMessage("短信已成功发出");
                        }
                        break;
                    // The three failure cases fall through into one another, so each one logs its
                    // own name and the names after it, then all share the failure handling below.
                    // Other result codes match no case and change nothing.
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Log.v("tempa", "RESULT_ERROR_GENERIC_FAILURE");
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Log.v("tempa", "RESULT_ERROR_RADIO_OFF");
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Log.v("tempa", "RESULT_ERROR_NULL_PDU");
                        awaitingReply = false;
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        // Cancelling the timeout here keeps a later timeout dialog from following
                        // the failure dialog.
                        timeoutHandler.removeMessages(1);

                        AlertDialog dialog = new AlertDialog.Builder(
                                SetDataActivity.this)
                                .setMessage("短信发送失败,请检查手机信号是否正常")
                                .setPositiveButton(android.R.string.ok, null)
                                .create();
                        dialog.setCancelable(false);
                        dialog.show();
                        break;
                }
            } else if (action.equals(deliveredAction)) {
                Log.v("tempa", "收信人已经成功接收");
                if (progressDialog != null) {
                    progressDialog.setMessage("设备已收到短信,等待回复,请稍候");
                }
            } else if (action.equals(smsReceivedAction)) {
                StringBuffer sb = new StringBuffer();
                // 接收由Intent传来的数据
                Bundle bundle = intent.getExtras();

                // 判断是否有数据
                if (bundle != null) {
                    try {
                        // 通过pdus可以获得接收到的所有短信消息
                        Object[] pdus = (Object[]) bundle.get("pdus");
                        if (pdus != null) {
                            String senderNum = "";// 发送方的手机号
                            // 获取发送方的手机号
                            for (int i = 0; i < pdus.length; i++) {
                                // Each PDU is one part of the incoming message. Bodies whose
                                // sender contains devId are joined in order, so a multi-part reply
                                // is rebuilt and other senders are ignored. senderNum ends up
                                // holding the last part's sender and is only logged.
                                SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdus[i]);
                                senderNum = sms.getDisplayOriginatingAddress();
                                if (senderNum.contains(devId)) {
                                    sb.append(sms.getDisplayMessageBody());
                                }
                            }

                            Log.i("tempa", "senderNum: " + senderNum + "; message: "
                                    + sb);
                            // The first SMS from the device received while waiting ends the wait and
                            // closes the spinner. It counts as success only if it contains the
                            // status marker used by parseStatus and lacks the other marker. Only
                            // then is the timeout cancelled and the user allowed to leave.
                            if (awaitingReply && sb.length() > 0) {
                                awaitingReply = false;
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }

                                String sms = sb.toString();
                                if (!sms.contains("现场结果为") && sms.contains("继电器状态")) {
                                    timeoutHandler.removeMessages(1);
                                    AlertDialog dialog = new AlertDialog.Builder(
                                            SetDataActivity.this)
                                            .setMessage("设置成功!")
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The success dialog cannot be cancelled, so the
                                                    // screen closes only after the user acknowledges it.
                                                    finish();
                                                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                                }
                                            })
                                            .create();
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }

                            }
                        }
                    } catch (Exception e) {
                        // Any exception while reading or handling the PDUs is only logged; the
                        // broadcast is otherwise ignored.
                        Log.e("SmsReceiver", "Exception smsReceiver" + e);

                    }
                }
            }
        }
    }

    private class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Fixed at 12 to match the size of both arrays, which binding reads by position.
         */
        @Override
        public int getItemCount() {
            return 12;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(SetDataActivity.this)
                    .inflate(R.layout.layout_item_icon_title_radio, parent, false);
            return new ChannelViewHolder(v);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final ChannelViewHolder myHolder = (ChannelViewHolder) holder;

            // Refreshed on each bind, so the radio listeners, which are set once in the
            // constructor, write to the channel this row now shows.
            myHolder.channelIndex = myHolder.getLayoutPosition();
            myHolder.titleText.setVisibility(View.VISIBLE);
            myHolder.titleText.setText(channelNames[position]);
            // State 3 has no radio button of its own and shows as auto. A click on auto then
            // stores 2, which the command builder treats the same way.
            if (channelStates[position] == 0)
                myHolder.openRadio.setChecked(true);
            else if (channelStates[position] == 1)
                myHolder.closeRadio.setChecked(true);
            else
                myHolder.autoRadio.setChecked(true);
        }


        /**
         * Holds one channel row. Its three radio listeners only write channelStates, and those
         * values are read when the command is built.
         */
        public class ChannelViewHolder extends RecyclerView.ViewHolder {
            final TextView titleText;
            final TextView subText;
            final AppCompatRadioButton openRadio;
            final AppCompatRadioButton closeRadio;
            final AppCompatRadioButton autoRadio;
            int channelIndex;
            private ImageView iconView;

            public ChannelViewHolder(View itemView) {
                super(itemView);
                titleText = (TextView) itemView.findViewById(R.id.mainText);
                iconView = (ImageView) itemView.findViewById(R.id.icon);
                subText = (TextView) itemView.findViewById(R.id.subText);
                openRadio = (AppCompatRadioButton) itemView.findViewById(R.id.rd_open);
                closeRadio = (AppCompatRadioButton) itemView.findViewById(R.id.rd_close);
                autoRadio = (AppCompatRadioButton) itemView.findViewById(R.id.rd_auto);
                openRadio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        channelStates[channelIndex] = 0;
                    }
                });
                closeRadio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        channelStates[channelIndex] = 1;
                    }
                });
                autoRadio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        channelStates[channelIndex] = 2;
                    }
                });
            }


        }
    }
}
