/*
 * Shows one device's sensor readings and its twelve relay states in a vertical list. Relay names
 * come from the "status" JSON column of the device row whose devid arrives as an intent extra.
 * Sensor names and values, and the relay states, are parsed from the status-message extra. The
 * adapter reads the activity's lists and arrays directly: first the sensors, then one header row,
 * then one row for each relay slot. Back and the toolbar home button both leave through closePage.
 */
package com.dalbeza.smartagriculture;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbeza.smartagriculture.database.SmartAgricultureContract.DeviceEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowGetDateActivity extends android.support.v7.app.AppCompatActivity{
    private DataAdapter adapter = null;
    private RecyclerView recyclerView = null;
    /**
     * One name per relay slot, filled from keys j1_name to j12_name; slots stay null if no row
     * matches or the JSON cannot be read.
     */
    private String[] deviceNames = new String[12];
    private List<String> sensorNames = new ArrayList<>();
    private List<String> sensorValues = new ArrayList<>();
    /**
     * Starts as empty strings, so any relay the message does not mention shows a blank status.
     */
    private String[] relayStatuses  = new String[]{"","","","","","","","","","","",""};
    private String statusMessage;
    private String deviceId;

    /**
     * Finishes with a slide animation.
     */
    private void closePage(){
        finish();
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showgetdate);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null){
            setSupportActionBar(toolbar);
        }
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle("设备数据");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // The adapter has to exist before parseStatus runs, because parseStatus calls
        // notifyDataSetChanged on it.
        adapter = new DataAdapter();
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        Intent intent = getIntent();
        if(intent != null){
            statusMessage = intent.getStringExtra("extra_msg");
            deviceId = intent.getStringExtra("extra_devid");
        }
        // If several rows match, the names from the last row win.
        Cursor cursor = getContentResolver().query(DeviceEntry.CONTENT_URI, null, "devid =? ", new String[]{deviceId}, null);
        if(cursor != null){
            while(cursor.moveToNext()){
                String statusJson = cursor.getString(cursor.getColumnIndex("status"));
                try {
                    // If a key is missing, getString throws and the remaining slots keep their
                    // earlier values.
                    JSONObject jsonObject = new JSONObject(statusJson);
                    deviceNames[0] = jsonObject.getString("j1_name");
                    deviceNames[1] = jsonObject.getString("j2_name");
                    deviceNames[2] = jsonObject.getString("j3_name");
                    deviceNames[3] = jsonObject.getString("j4_name");
                    deviceNames[4] = jsonObject.getString("j5_name");
                    deviceNames[5] = jsonObject.getString("j6_name");
                    deviceNames[6] = jsonObject.getString("j7_name");
                    deviceNames[7] = jsonObject.getString("j8_name");
                    deviceNames[8] = jsonObject.getString("j9_name");
                    deviceNames[9] = jsonObject.getString("j10_name");
                    deviceNames[10] = jsonObject.getString("j11_name");
                    deviceNames[11] = jsonObject.getString("j12_name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            cursor.close();
        }
        // Runs last, after the names are loaded, so the first refresh shows both the names and the
        // states.
        parseStatus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            closePage();
        }
        // Back always goes through closePage and its animation; other keys keep their default
        // handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled, but true is returned for every menu item.
        switch (item.getItemId()){
            case android.R.id.home:
                closePage();
        }
        return true;
    }
    /**
     * Expects text like "传感器：A：25；B：60；继电器状态为：X：on；", which gives names A, B with values 25, 60,
     * and relay slot 0 set to "on". Without both markers, sensors first, nothing is parsed; every
     * entry needs a "：".
     */
    private void parseStatus() {
        if (statusMessage == null || statusMessage.trim().isEmpty()) {
            return;
        }

        // The lists are cleared only after a non-empty message is seen, so a blank message leaves
        // the earlier data in place.
        sensorNames.clear();
        sensorValues.clear();
        // Newlines are removed so that a marker split across lines is still found.
        statusMessage = statusMessage.replace("\n", "");
        int beginIndex = statusMessage.indexOf("传感器：");
        int endIndex = statusMessage.indexOf("继电器状态为：");
        // A missing relay marker gives endIndex -1, which is also below beginIndex.
        if (beginIndex < 0 || endIndex < beginIndex) {
            return;
        }

        // The offset 4 skips the sensor marker itself, which is four characters long.
        String sensors = statusMessage.substring(beginIndex + 4, endIndex);
        String[] sensorsArray = sensors.split("；");
        for (int i = 0; i < sensorsArray.length; i++) {
            if (sensorsArray[i] == null || sensorsArray[i].trim().isEmpty()) {
                continue;
            }
            // The name comes before the full-width colon and the value after it; any further
            // colon-separated parts are ignored.
            String[] strings = sensorsArray[i].split("：");
            sensorNames.add(strings[0]);
            sensorValues.add(strings[1]);
        }

        // The offset 7 skips the relay marker's seven characters.
        String relays = statusMessage.substring(statusMessage.indexOf("继电器状态为：") + 7);
        String[] relaysArray = relays.split("；");
        for (int i = 0; i < relaysArray.length; i++) {
            if (relaysArray[i] == null || relaysArray[i].trim().isEmpty()) {
                continue;
            }
            String[] strings = relaysArray[i].split("：");
            // The slot is the entry's position in the split array, so a blank entry still uses up
            // a slot; for example, the third entry goes to slot 2.
            relayStatuses[i] = strings[1];
        }

        adapter.notifyDataSetChanged();
    }



    /**
     * Lists the sensors, then a header at position sensorNames.size(), then twelve relay rows.
     */
    private class DataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // For example, 2 sensors give 15 rows: positions 0–1 are sensors, 2 is the header and
            // 3–14 are relays.
            return sensorNames.size()+13; //传感器个数+继电器标题+继电器12个
        }

        @Override
        public int getItemViewType(int position) {
            // View type 1 is a sensor row, 2 is the header and 3 is a relay row.
            if(position < sensorNames.size()) {
                return 1;
            } else if(position == sensorNames.size()) {
                return 2;
            } else {
                return 3;
            }
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if(viewType == 1) {
                // Sensor and relay rows share one layout; only the header uses the plain text
                // layout.
                View view = LayoutInflater.from(ShowGetDateActivity.this).inflate(R.layout.layout_item_icon_title_subtitle, parent, false);
                holder = new ItemViewHolder(view);
            } else if(viewType == 2) {
                View view = LayoutInflater.from(ShowGetDateActivity.this).inflate(R.layout.layout_item_textview, parent, false);
                holder = new ItemViewHolder(view);
            }else {
                View view = LayoutInflater.from(ShowGetDateActivity.this).inflate(R.layout.layout_item_icon_title_subtitle, parent, false);
                holder = new ItemViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The header position matches neither branch, so it keeps whatever text its layout
            // defines.
            if(position < sensorNames.size()) {
                ItemViewHolder holder = (ItemViewHolder)viewHolder;
                // Visibility is reset on every bind because holders are reused between positions.
                holder.mainText.setVisibility(View.VISIBLE);
                holder.rightText.setVisibility(View.VISIBLE);

                holder.mainText.setText(sensorNames.get(position));
                holder.rightText.setText(sensorValues.get(position));
            } else if(position > sensorNames.size()) {
                ItemViewHolder holder = (ItemViewHolder)viewHolder;
                holder.mainText.setVisibility(View.VISIBLE);
                holder.rightText.setVisibility(View.VISIBLE);

                // This skips the sensor rows and the header; with 2 sensors, position 3 maps to
                // relay slot 0.
                int index = position - (sensorNames.size() + 1);
                holder.mainText.setText(deviceNames[index]);
                holder.rightText.setText(relayStatuses[index]);
            }
        }

        /**
         * Looks up the views by id, so it works with both inflated layouts.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            final TextView mainText;
            private ImageView icon;
            final TextView subText;
            final TextView rightText;

            public ItemViewHolder( View view) {
                super(view);
                mainText = (TextView)view.findViewById(R.id.mainText);
                icon = (ImageView)view.findViewById(R.id.icon);
                rightText = (TextView)view.findViewById(R.id.rightText);
                subText = (TextView)view.findViewById(R.id.subText);
            }
        }
    }

}
