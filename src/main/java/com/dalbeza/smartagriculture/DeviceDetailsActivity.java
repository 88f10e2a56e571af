/*
 * Shows the detail screen for one device that is controlled by SMS: a three-column grid of four
 * actions, each of which either texts a short command to the device or opens another screen. The
 * device id from the launching intent is used three ways: as the database key, as the number
 * commands are sent to, and as the number replies must come from. A send sets waitingForSms, shows
 * a blocking progress dialog and posts a five-minute timeout to TimeoutHandler. SmsResultReceiver
 * then updates the dialog on sent and delivered reports, and ends the wait on a send failure or on
 * a device reply, which it routes by the reply's text. The toolbar menu edits or deletes the
 * device record through the content provider.
 */
package com.dalbeza.smartagriculture;

import rx.functions.Action1;

import android.Manifest;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dalbeza.smartagriculture.database.SmartAgricultureContract;

import java.lang.ref.WeakReference;

public class DeviceDetailsActivity extends android.support.v7.app.AppCompatActivity {
    private FunctionAdapter mAdapter = null;
    private RecyclerView mRecyclerView = null;
    /**
     * Initial title text. onCreate overwrites it with the intent extra, which is null when that
     * extra is missing, and onActivityResult overwrites it with the edited name.
     */
    private String deviceName = "设备详情";
    /**
     * Serves as the devid value for database deletes, as the SMS destination, and as the number
     * incoming messages are compared against.
     */
    private String deviceId;

    /**
     * System action for incoming SMS. It is registered with the BROADCAST_SMS permission, so only
     * broadcasters holding that permission reach the receiver.
     */
    private static String smsReceivedAction = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Custom actions for the sent and delivered reports. Both PendingIntents use request code 0,
     * and the differing actions are what keep them distinct.
     */
    private String sentAction = "SENT_SMS_ACTION";
    private Intent sentIntent;
    private PendingIntent sentPendingIntent;
    private String deliveredAction = "DELIVERED_SMS_ACTION";
    private Intent deliveredIntent;
    private PendingIntent deliveredPendingIntent;
    /**
     * One receiver object handles all three actions, so the single unregisterReceiver call in
     * onDestroy removes both of its registrations.
     */
    private SmsResultReceiver smsReceiver;

    /**
     * Created in onCreate. Every SMS action asks for the same three SMS permissions through it
     * before sending.
     */
    private com.tbruyelle.rxpermissions.RxPermissions permissions;

    /**
     * Shared by all three send paths. It is created only when null, so a second send while waiting
     * reuses the open dialog. Each path that ends a wait dismisses it and sets it back to null.
     */
    private ProgressDialog progressDialog;
    /**
     * True from the moment a command is sent until a reply is handled, the send fails or the
     * timeout fires. A matching reply that arrives while this is false is logged only.
     */
    private boolean waitingForSms = false;
    /**
     * Built during field initialisation, so the no-argument Handler binds to the looper of the
     * thread that constructs the activity, the main thread.
     */
    private TimeoutHandler timeoutHandler = new TimeoutHandler(this);


    /**
     * Handles message what=1, the reply timeout. It is static and holds the activity weakly so a
     * pending five-minute message does not keep a finished activity reachable. If the activity has
     * already been collected, the message is dropped.
     */
    private static class TimeoutHandler extends Handler {
        private final WeakReference<DeviceDetailsActivity> activityRef;

        TimeoutHandler(DeviceDetailsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DeviceDetailsActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            // Only what=1 is ever posted to this handler, and any other code is ignored.
            switch (msg.what) {
                case 1:
                    //请求超时
                    activity.waitingForSms = false;
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                        activity.progressDialog = null;
                    }

                    android.support.v7.app.AlertDialog alertDialog =
                            new android.support.v7.app.AlertDialog.Builder(activity)
                                    .setMessage("请求超时")
                                    .setPositiveButton(android.R.string.ok, null)
                                    .create();
                    // Not cancelable, so the user must press OK to acknowledge the timeout.
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                    break;
            }
        }
    }

    /**
     * Used by the Up button, the back key and the delete confirmation, so all three exits share
     * the same slide animation. The transition is set after finish so it applies to this exit.
     */
    private void exitActivity() {
        DeviceDetailsActivity.this.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the edit launch from onOptionsItemSelected. Only a successful edit
        // brings back a new name for the title.
        if (resultCode == RESULT_OK && requestCode == 1) {
            deviceName = data.getStringExtra("extra_devicename");
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(deviceName);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devicedetail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The layout may not hold a toolbar. In that case no support action bar is set, and the
        // title code below is skipped by its own null check.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        Intent intent = getIntent();
        // getStringExtra returns null for a missing extra, so both fields are null unless the
        // caller supplies them.
        if (intent != null) {
            deviceId = intent.getStringExtra("extra_deviceid");
            deviceName = intent.getStringExtra("extra_devicename");
        }

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(deviceName);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }


        // These must exist before any grid click, because every send passes them to
        // sendTextMessage as the sent and delivered callbacks.
        sentIntent = new Intent(sentAction);
        // Flag 0 means an already existing matching PendingIntent is returned rather than
        // replaced.
        sentPendingIntent = PendingIntent.getBroadcast(this, 0, sentIntent, 0);
        deliveredIntent = new Intent(deliveredAction);
        deliveredPendingIntent = PendingIntent.getBroadcast(this, 0, deliveredIntent, 0);

        // The guard keeps registration to once per instance. Two registrations are needed because
        // only the incoming-SMS filter carries a permission requirement.
        if (smsReceiver == null) {
            smsReceiver = new SmsResultReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(sentAction);
            filter.addAction(deliveredAction);
            registerReceiver(smsReceiver, filter);
            IntentFilter smsFilter = new IntentFilter();
            smsFilter.addAction(smsReceivedAction);
            registerReceiver(smsReceiver, smsFilter, Manifest.permission.BROADCAST_SMS, null);
        }


        mAdapter = new FunctionAdapter();
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Three spans with four items give two rows: positions 0 to 2 on the first row and
        // position 3 alone on the second.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // getItemCount is the constant 4, so the grid's size never depends on content.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());    // 添加动画(可删掉)
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(5, 3)); // 添加分隔线

        // Grid clicks are only delivered once the screen is shown, after onCreate has finished, so
        // this is set before any click reads it.
        permissions = new com.tbruyelle.rxpermissions.RxPermissions(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_device_details, menu);
        // Returning the superclass result keeps the menu shown, with its edit and delete items
        // handled in onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending timeout is removed so TimeoutHandler cannot show a dialog for a destroyed
        // activity. The progress dialog is dismissed so its window does not outlive the activity.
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is acted on only at key down, through exitActivity. Returning true for every back
        // event, down or up, consumes it so the default handling does not finish the activity a
        // second time.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            exitActivity();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The Up arrow enabled in onCreate arrives here as android.R.id.home and leaves with
            // the same animation as the back key.
            case android.R.id.home:
                exitActivity();
                break;
            case R.id.action_delete:
                // Cancelable confirmation. Only OK deletes, and Cancel or a tap outside leaves the
                // record untouched.
                android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage("是否删除?")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes every device row whose devid equals deviceId. It then
                                // notifies observers of the device URI, with syncToNetwork false,
                                // so watching lists refresh. Finally it leaves this screen, since
                                // the device is gone.
                                DeviceDetailsActivity.this.getContentResolver().delete(
                                        SmartAgricultureContract.DeviceEntry.CONTENT_URI,
                                        "devid =? ", new String[]{deviceId});
                                getContentResolver().notifyChange(SmartAgricultureContract.DeviceEntry.CONTENT_URI, null, false);
                                exitActivity();
                            }
                        })
                        .create();
                dialog.setCancelable(true);
                dialog.show();
                break;
            case R.id.action_edit:
                // Opens AddDeviceActivity with arg_type 1 and this device id under request code 1,
                // which onActivityResult matches to pick up the edited name.
                Intent intent = new Intent(this, AddDeviceActivity.class);
                intent.putExtra("arg_type", 1);
                intent.putExtra("arg_devid", deviceId);
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left2);
                break;
            default:
                break;
        }
        // Returns true for every item, including unknown ids, so no selection is passed on to the
        // superclass.
        return true;
    }

    /**
     * Routes each broadcast by its action. A sent report updates or ends the wait, a delivered
     * report changes the dialog text, and an incoming SMS is filtered by sender and, while a wait
     * is open, routed by its content.
     */
    private class SmsResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(sentAction)) {
                //判断短信是否发送成功
                switch (getResultCode()) {
                    case android.app.Activity.RESULT_OK:
                        Log.v("tempa", "RESULT_OK");
                        // On success the wait continues, and only the dialog text changes until a
                        // delivery report or reply arrives.
                        if (progressDialog != null)
                            progressDialog.setMessage("短信已成功发出");
                        break;
                    // The three error cases fall through. Each logs its own name and the names
                    // below it, and all end in the shared failure handling, which clears the wait,
                    // the dialog and the timeout together before showing the error dialog.
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Log.v("tempa", "RESULT_ERROR_GENERIC_FAILURE");
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Log.v("tempa", "RESULT_ERROR_RADIO_OFF");
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Log.v("tempa", "RESULT_ERROR_NULL_PDU");
                        waitingForSms = false;
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        timeoutHandler.removeMessages(1);
                        android.support.v7.app.AlertDialog error = new android.support.v7.app.AlertDialog.Builder(DeviceDetailsActivity.this)
                                .setMessage("短信发送失败,请检查手机信号是否正常")
                                .setPositiveButton(android.R.string.ok, null)
                                .create();
                        error.setCancelable(false);
                        error.show();
                        break;
                }
            } else if (action.equals(deliveredAction)) {
                Log.v("tempa", "收信人已经成功接收");
                // A delivery report changes only the dialog text. The wait and the timeout stay
                // until a reply or the timeout ends them.
                if (progressDialog != null)
                    progressDialog.setMessage("设备已收到短信,等待回复,请稍候");
            } else if (action.equals(smsReceivedAction)) {
                SmsMessage msg;
                // Collects the text of every PDU from the device in arrival order, so a long
                // message split across several PDUs is joined into one string.
                StringBuffer messageBody = new StringBuffer();
                //接收由SMS传过来的数据
                Bundle bundle = intent.getExtras();
                // Without extras there are no PDUs to read, and the broadcast is ignored.
                if (bundle != null) {
                    //判断是否有信息
                    try {
                        //通过pdus可以得到接收到的短信内容
                        Object[] pdus = (Object[]) bundle.get("pdus");

                        //短信内容  可能有多条
                        if (pdus != null) {
                            String senderNum = "";
                            // Each PDU is converted separately because one broadcast can carry
                            // parts of a long message.
                            for (Object pdu : pdus) {
                                //将pdu格式转换为Sms格式
                                msg = SmsMessage.createFromPdu((byte[]) pdu);
                                // senderNum ends up holding the address of the last PDU and is
                                // used only in the log line below.
                                senderNum = msg.getDisplayOriginatingAddress();
                                // PhoneNumberUtils.compare tolerates formatting differences
                                // between the sender address and deviceId. PDUs from any other
                                // number are skipped, so messageBody holds only the device's text.
                                if (!PhoneNumberUtils.compare(senderNum, deviceId)) {
                                    continue;
                                }
                                messageBody.append(msg.getDisplayMessageBody());
                            }

                            Log.i("tempa", "senderNum: " + senderNum + "; message: " + messageBody);

                            // The flag is cleared before parsing so that a second broadcast for
                            // the same wait is not handled again. An SMS with nothing from the
                            // device leaves the wait as it is.
                            if (waitingForSms && messageBody.length() > 0) {
                                waitingForSms = false;
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                String bodyString = messageBody.toString();
                                // Routing is by substring, in this order: a field-result reply
                                // opens ShowGetDateActivity, a relay-status reply opens
                                // SetDataActivity, and a reboot confirmation shows a dialog. The
                                // first phrase found wins, and each matched branch also removes
                                // the pending timeout.
                                if (bodyString.contains("现场结果为")) {
                                    timeoutHandler.removeMessages(1);
                                    Intent iget = new Intent(DeviceDetailsActivity.this, ShowGetDateActivity.class);
                                    // The whole joined reply and the device id are passed on as
                                    // extras.
                                    iget.putExtra("extra_msg", bodyString);
                                    iget.putExtra("extra_devid", deviceId);
                                    startActivity(iget);
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left2);
                                } else if (bodyString.contains("继电器状态")) {
                                    timeoutHandler.removeMessages(1);
                                    Intent iget = new Intent(DeviceDetailsActivity.this, SetDataActivity.class);
                                    iget.putExtra("extra_msg", bodyString);
                                    iget.putExtra("extra_devid", deviceId);
                                    startActivity(iget);
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left2);
                                } else if (bodyString.contains("设备重启成功")) {
                                    timeoutHandler.removeMessages(1);
                                    android.support.v7.app.AlertDialog alertDialog =
                                            new android.support.v7.app.AlertDialog.Builder(DeviceDetailsActivity.this)
                                                    .setMessage("设备重启成功!")
                                                    .setPositiveButton(android.R.string.ok, null)
                                                    .create();
                                    // Not cancelable, so the reboot result must be acknowledged
                                    // with OK.
                                    alertDialog.setCancelable(false);
                                    alertDialog.show();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while reading or converting the PDUs, such as an extra of an
                        // unexpected type, is logged, and the broadcast is otherwise ignored.
                        Log.e("SmsReceiver", "Exception smsReceiver" + e);
                    }
                }
            }
        }
    }


    /**
     * Fixed four-item adapter. The position decides each tile's icon and label here, and its click
     * action in FunctionViewHolder.
     */
    private class FunctionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(DeviceDetailsActivity.this).inflate(R.layout.layout_item_detail, parent, false);
            return new FunctionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FunctionViewHolder viewHolder = (FunctionViewHolder) holder;
            // The holder records its position here because the click listener set in its
            // constructor reads this field to choose an action.
            viewHolder.position = viewHolder.getLayoutPosition();
            switch (position) {
                case 0:
                    // Glide loads each tile's drawable into the icon view, and the label is set
                    // alongside it.
                    Glide.with(DeviceDetailsActivity.this)
                            .load(R.drawable.cxsj)
                            .into(viewHolder.iconView);
                    viewHolder.titleText.setText("查询数据");
                    break;
                case 1:
                    Glide.with(DeviceDetailsActivity.this)
                            .load(R.drawable.sbkg)
                            .into(viewHolder.iconView);
                    viewHolder.titleText.setText("操作控制");
                    break;
                case 2:
                    Glide.with(DeviceDetailsActivity.this)
                            .load(R.drawable.cqsb)
                            .into(viewHolder.iconView);
                    viewHolder.titleText.setText("重启设备");
                    break;
                case 3:
                    Glide.with(DeviceDetailsActivity.this)
                            .load(R.drawable.lsbj)
                            .into(viewHolder.iconView);
                    viewHolder.titleText.setText("警报记录");
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Kept in step with the cases in onBindViewHolder and in the click switch, which
            // handle positions 0 to 3.
            return 4;
        }


        public class FunctionViewHolder extends RecyclerView.ViewHolder {
            final TextView titleText;

            /**
             * Written by onBindViewHolder and read by the click listener. A holder clicked before
             * its first bind would see 0.
             */
            private int position;
            private ImageView iconView;

            public FunctionViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Case 0 sends CX, case 1 sends SOA, case 2 sends RESET after a code
                        // check, and case 3 opens the alert history. The three sends share the
                        // same wait setup.
                        switch (position) {
                            case 0:
                                // The callback receives one Boolean for the combined request. The
                                // command is sent only when it is true; otherwise a toast asks for
                                // SMS permission and no wait starts.
                                permissions.request(Manifest.permission.SEND_SMS,
                                        Manifest.permission.READ_SMS,
                                        Manifest.permission.RECEIVE_SMS)
                                        .subscribe(new Action1<Boolean>() {
                                            @Override
                                            public void call(Boolean granted) {
                                                if (granted) {
                                                    //发送短信
                                                    SmsManager.getDefault().sendTextMessage(deviceId, null, "CX", sentPendingIntent, deliveredPendingIntent);
                                                    //超时提示
                                                    waitingForSms = true;
                                                    // The dialog is created only when none is open. It
                                                    // cannot be cancelled, so it stays until a reply, a
                                                    // send failure or the timeout closes it.
                                                    if (progressDialog == null) {
                                                        progressDialog = new ProgressDialog(DeviceDetailsActivity.this);
                                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                        progressDialog.setMessage("请等待");
                                                        progressDialog.setIndeterminate(true);//设置进度条是否为不明确
                                                        progressDialog.setCanceledOnTouchOutside(false);
                                                        progressDialog.setCancelable(false);
                                                        progressDialog.show();
                                                    }
                                                    // 5 * 60 * 1000 is 300000 ms, five minutes, after
                                                    // which TimeoutHandler ends the wait unless a routed
                                                    // reply or a send failure removed the message first.
                                                    timeoutHandler.sendEmptyMessageDelayed(1, 5 * 60 * 1000);
                                                } else {
                                                    Toast.makeText(DeviceDetailsActivity.this, "请授予短信权限", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                break;

                            case 1:
                                // Same flow as case 0, but the command text is SOA.
                                permissions.request(Manifest.permission.SEND_SMS,
                                        Manifest.permission.READ_SMS,
                                        Manifest.permission.RECEIVE_SMS)
                                        .subscribe(new Action1<Boolean>() {
                                            @Override
                                            public void call(Boolean granted) {
                                                if (granted) {
                                                    //发送短信
                                                    SmsManager.getDefault().sendTextMessage(deviceId, null, "SOA", sentPendingIntent, deliveredPendingIntent);
                                                    //超时提示
                                                    waitingForSms = true;
                                                    if (progressDialog == null) {
                                                        progressDialog = new ProgressDialog(DeviceDetailsActivity.this);
                                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                        progressDialog.setMessage("请等待");
                                                        progressDialog.setIndeterminate(true);//设置进度条是否为不明确
                                                        progressDialog.setCanceledOnTouchOutside(false);
                                                        progressDialog.setCancelable(false);
                                                        progressDialog.show();
                                                    }
                                                    timeoutHandler.sendEmptyMessageDelayed(1, 5 * 60 * 1000);
                                                } else {
                                                    Toast.makeText(DeviceDetailsActivity.this, "请授予短信权限", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                break;

                            case 2://重启设备
                                // Inflated without a parent because it becomes the content view of
                                // the AlertDialog built below.
                                View view = LayoutInflater.from(DeviceDetailsActivity.this).inflate(R.layout.layout_item_dialoginput, null, false);
                                TextView vNum = (TextView) view.findViewById(R.id.vnum);
                                // Math.random() is in [0,1), so the code is an integer from 1000
                                // to 9999 and always has four digits. For example, 0.5 gives
                                // 0.5*9000+1000 = 5500.
                                final String rndNum = (int) (Math.random() * 9000 + 1000) + "";
                                vNum.setText(rndNum);
                                // Declared final so the OK listener can compare what was typed
                                // with rndNum once the dialog is confirmed.
                                final EditText input = (EditText) view.findViewById(R.id.input);
                                android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(DeviceDetailsActivity.this)
                                        .setTitle("输入验证码")
                                        .setView(view)
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                                        .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                                                // The input is trimmed and then compared exactly, so
                                                // surrounding spaces pass but any other difference
                                                // shows the error and sends nothing. Tapping the
                                                // tile again creates a new code.
                                                if (!input.getText().toString().trim().equals(rndNum)) {
                                                    android.support.v7.app.AlertDialog dialog1 = new android.support.v7.app.AlertDialog.Builder(DeviceDetailsActivity.this)
                                                            .setMessage("验证码输入错误")
                                                            .setPositiveButton(android.R.string.ok, null)
                                                            .create();
                                                    dialog1.setCancelable(true);
                                                    dialog1.show();
                                                } else {
                                                    //发送重启信息
                                                    permissions.request(Manifest.permission.SEND_SMS,
                                                            Manifest.permission.READ_SMS,
                                                            Manifest.permission.RECEIVE_SMS)
                                                            .subscribe(new Action1<Boolean>() {
                                                                @Override
                                                                public void call(Boolean granted) {
                                                                    if (granted) {
                                                                        // Same wait setup as cases 0 and 1, reached only
                                                                        // after a correct code and granted permissions.
                                                                        SmsManager.getDefault().sendTextMessage(deviceId, null, "RESET", sentPendingIntent, deliveredPendingIntent);
                                                                        waitingForSms = true;
                                                                        if (progressDialog == null) {
                                                                            progressDialog = new ProgressDialog(DeviceDetailsActivity.this);
                                                                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                                            progressDialog.setMessage("请等待");
                                                                            progressDialog.setIndeterminate(true);//设置进度条是否为不明确
                                                                            progressDialog.setCanceledOnTouchOutside(false);
                                                                            progressDialog.setCancelable(false);
                                                                            progressDialog.show();
                                                                        }
                                                                        timeoutHandler.sendEmptyMessageDelayed(1, 5 * 60 * 1000);
                                                                    } else {
                                                                        Toast.makeText(DeviceDetailsActivity.this, "请授予短信权限", Toast.LENGTH_SHORT).show();
                                                                    }
                                                                }
                                                            });
                                                }
                                            }
                                        })
                                        .create();
                                // Cancelable, so backing out of the code dialog sends nothing.
                                dialog.setCancelable(true);
                                dialog.show();
                                break;

                            case 3:
                                // The alert history needs no SMS and only opens AlertActivity for
                                // this device id.
                                Intent intent = new Intent(DeviceDetailsActivity.this, AlertActivity.class);
                                intent.putExtra("extra_devid", deviceId);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left2);
                                break;
                        }
                    }
                });

                // The listener above reads no views, so looking up the label and icon after it has
                // no effect on clicks. onBindViewHolder fills both views.
                titleText = (TextView) itemView.findViewById(R.id.mainText);
                iconView = (ImageView) itemView.findViewById(R.id.icon);
            }
        }
    }
}
