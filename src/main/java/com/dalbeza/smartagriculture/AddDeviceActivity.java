/*
 * Edits one device row through the content provider: a device name, the id typed into the tel
 * field, and twelve item names stored together as a JSON status string. The launching intent picks
 * the mode; 0 opens an empty form, while 1 locks the id field and prefills the form through
 * loadDevice. saveDevice requires non-blank text in all fourteen fields, writes the row by update
 * or insert keyed on devid, and then either restarts MainActivity as a fresh task (mode 0) or
 * returns the name as a result. Cancel, back and the up arrow all go through showDiscardDialog.
 */
package com.dalbeza.smartagriculture;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.dalbeza.smartagriculture.database.SmartAgricultureContract;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceActivity extends AppCompatActivity {
    /**
     * Read from the arg_type extra. 0 adds a device and 1 edits the one named by devId; any other
     * value gets the edit title but neither locks the id field nor loads data, and it is saved
     * like mode 1.
     */
    private int mode = 0;
    /**
     * Comes from the arg_devid extra; loadDevice runs only when this is non-null and non-empty.
     */
    private String devId = null;
    private TextView nameView;
    /**
     * Its text is the devid column, the key saveDevice uses to choose between update and insert.
     */
    private TextView telView;
    /**
     * itemView1 to itemView12 map in order to the j1_name to j12_name keys of the status JSON.
     */
    private TextView itemView1;
    private TextView itemView2;
    private TextView itemView3;
    private TextView itemView4;
    private TextView itemView5;
    private TextView itemView6;
    private TextView itemView7;
    private TextView itemView8;
    private TextView itemView9;
    private TextView itemView10;
    private TextView itemView11;
    private TextView itemView12;

    /**
     * Fills the form from every row whose devid equals devId; if several rows match, the last
     * one's values stay shown. All views must already be bound, since it writes into them.
     */
    private void loadDevice(){
        Cursor cursor = getContentResolver().query(SmartAgricultureContract.DeviceEntry.CONTENT_URI, null, "devid =? ", new String[] {devId}, null);
        if(cursor != null) {
            while (cursor.moveToNext()) {
                String nameStr = cursor.getString(cursor.getColumnIndex("Name"));
                String telStr = cursor.getString(cursor.getColumnIndex("devid"));
                String statusStr = cursor.getString(cursor.getColumnIndex("status"));
                nameView.setText(nameStr);
                telView.setText(telStr);
                try {
                    // A status that cannot be parsed, or that lacks one of the jN_name keys,
                    // throws here; the item fields after the failing key keep their earlier text.
                    JSONObject jsonObj = new JSONObject(statusStr);
                    itemView1.setText(jsonObj.getString("j1_name"));
                    itemView2.setText(jsonObj.getString("j2_name"));
                    itemView3.setText(jsonObj.getString("j3_name"));
                    itemView4.setText(jsonObj.getString("j4_name"));
                    itemView5.setText(jsonObj.getString("j5_name"));
                    itemView6.setText(jsonObj.getString("j6_name"));
                    itemView7.setText(jsonObj.getString("j7_name"));
                    itemView8.setText(jsonObj.getString("j8_name"));
                    itemView9.setText(jsonObj.getString("j9_name"));
                    itemView10.setText(jsonObj.getString("j10_name"));
                    itemView11.setText(jsonObj.getString("j11_name"));
                    itemView12.setText(jsonObj.getString("j12_name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addnewdevice);

        // Extras are read before the toolbar is set up because mode picks the action bar title.
        Intent intent = getIntent();
        if(intent != null) {
            mode = intent.getIntExtra("arg_type", 0);
            devId = intent.getStringExtra("arg_devid");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null){
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            if(mode == 0)
                actionBar.setTitle("新增设备");
            else
                actionBar.setTitle("修改设备");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        View cancel = findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener(){
            public void onClick (View view){showDiscardDialog();}
        });

        View ok = findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener(){
            public void onClick (View view){saveDevice();}
        });

        nameView = (TextView)findViewById(R.id.name);
        telView = (TextView)findViewById(R.id.tel);
        // In edit mode the id is read-only because saveDevice looks the row up by this text; a
        // changed id would match no row and insert a second device instead of updating.
        if(mode == 1){
            telView.setEnabled(false);
        }
        itemView1 = (TextView)findViewById(R.id.name1);
        itemView2 = (TextView)findViewById(R.id.name2);
        itemView3 = (TextView)findViewById(R.id.name3);
        itemView4 = (TextView)findViewById(R.id.name4);
        itemView5 = (TextView)findViewById(R.id.name5);
        itemView6 = (TextView)findViewById(R.id.name6);
        itemView7 = (TextView)findViewById(R.id.name7);
        itemView8 = (TextView)findViewById(R.id.name8);
        itemView9 = (TextView)findViewById(R.id.name9);
        itemView10 = (TextView)findViewById(R.id.name10);
        itemView11 = (TextView)findViewById(R.id.name11);
        itemView12 = (TextView)findViewById(R.id.name12);

        // Runs only after all fourteen views are found, since loadDevice writes into them.
        if(mode == 1 && devId != null && !devId.isEmpty()){
            loadDevice();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            showDiscardDialog();
        }
        // Back is consumed on both its down and up events, so only the dialog decides whether the
        // screen closes.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                showDiscardDialog();
                return true;
        }
        return false;
    }

    /**
     * Cancel only dismisses the dialog. OK reports RESULT_CANCELED, hides the keyboard and
     * finishes with the slide-right animation, writing nothing to the provider.
     */
    private void showDiscardDialog(){
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage("放弃保存?")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AddDeviceActivity.this.setResult(RESULT_CANCELED);
                        hideKeyboard();
                        AddDeviceActivity.this.finish();
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    }
                }).create();
        dialog.setCancelable(true);
        dialog.show();
    }
    
    /**
     * Saves only when each field still has text after trimming. Example: a name of three spaces
     * trims to empty, so the warning dialog shows and nothing is written.
     */
    private void saveDevice(){
         String name = nameView.getText().toString();
         String tel = telView.getText().toString();
         String name1 = itemView1.getText().toString();
         String name2 = itemView2.getText().toString();
         String name3 = itemView3.getText().toString();
         String name4 = itemView4.getText().toString();
         String name5 = itemView5.getText().toString();
         String name6 = itemView6.getText().toString();
         String name7 = itemView7.getText().toString();
         String name8 = itemView8.getText().toString();
         String name9 = itemView9.getText().toString();
         String name10 = itemView10.getText().toString();
         String name11 = itemView11.getText().toString();
         String name12 = itemView12.getText().toString();
        if(!name.trim().isEmpty()
        && !tel.trim().isEmpty()
        && !name1.trim().isEmpty()
        && !name2.trim().isEmpty()
        && !name3.trim().isEmpty()
        && !name4.trim().isEmpty()
        && !name5.trim().isEmpty()
        && !name6.trim().isEmpty()
        && !name7.trim().isEmpty()
        && !name8.trim().isEmpty()
        && !name9.trim().isEmpty()
        && !name10.trim().isEmpty()
        && !name11.trim().isEmpty()
        && !name12.trim().isEmpty()) {
            hideKeyboard();

            // Every save, an update included, stores each jN_name with the typed text and resets
            // all twelve jN_value entries to empty strings.
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("j1_name", name1);
                jsonObj.put("j1_value", "");
                jsonObj.put("j2_name", name2);
                jsonObj.put("j2_value", "");
                jsonObj.put("j3_name", name3);
                jsonObj.put("j3_value", "");
                jsonObj.put("j4_name", name4);
                jsonObj.put("j4_value", "");
                jsonObj.put("j5_name", name5);
                jsonObj.put("j5_value", "");
                jsonObj.put("j6_name", name6);
                jsonObj.put("j6_value", "");
                jsonObj.put("j7_name", name7);
                jsonObj.put("j7_value", "");
                jsonObj.put("j8_name", name8);
                jsonObj.put("j8_value", "");
                jsonObj.put("j9_name", name9);
                jsonObj.put("j9_value", "");
                jsonObj.put("j10_name", name10);
                jsonObj.put("j10_value", "");
                jsonObj.put("j11_name", name11);
                jsonObj.put("j11_value", "");
                jsonObj.put("j12_name", name12);
                jsonObj.put("j12_value", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ContentValues values = new ContentValues();
            values.put("Name", name);
            values.put("devid", tel);
            values.put("status", jsonObj.toString());
            // The query only counts rows with this devid: one or more leads to an update of those
            // rows, none to an insert. A null cursor skips both writes.
            Cursor cursor = getContentResolver().query(SmartAgricultureContract.DeviceEntry.CONTENT_URI, null, "devid =? ", new String[] {tel}, null);
            if(cursor != null) {
                if(cursor.getCount() > 0) {
                    getContentResolver().update(SmartAgricultureContract.DeviceEntry.CONTENT_URI, values, "devid =? ", new String[] {tel});
                }
                else {
                    getContentResolver().insert(SmartAgricultureContract.DeviceEntry.CONTENT_URI, values);
                }
                cursor.close();
            }

            // Tells anything observing the device URI that the table changed, so it can reload.
            getContentResolver().notifyChange(SmartAgricultureContract.DeviceEntry.CONTENT_URI, null, false);
            if(mode == 0) {
                Intent intent = new Intent(this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK drops the activities of the current task, so
                // MainActivity becomes the only screen and back cannot return to this form.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
            }
            else {
                // In edit mode the caller receives the possibly renamed device name under
                // extra_devicename along with RESULT_OK.
                Intent intent = new Intent();
                intent.putExtra("extra_devicename", name);
                setResult(Activity.RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        }
        else{
            // Any blank field lands here; the form stays open with its text kept so the user can
            // complete it.
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage("请输入完整信息").setPositiveButton(android.R.string.ok, null).create();
            dialog.setCancelable(true);
            dialog.show();
            hideKeyboard();
        }
    }

    /**
     * Does nothing when no view has focus; otherwise closes the soft keyboard attached to that
     * view's window.
     */
    protected void hideKeyboard(){
        View view = getCurrentFocus();
        if (view != null){
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
