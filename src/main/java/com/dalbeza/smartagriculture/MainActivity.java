/*
 * Shows the stored devices as a scrolling list and opens other screens from the toolbar menu or
 * from a tapped row. A cursor loader, started shortly after creation, queries the device content
 * URI. Its callbacks rebuild the shared devices list from the cursor and notify the adapter, which
 * reads that same list for every row. Each row's holder keeps the device it was last bound to, so
 * a tap opens the details screen with that device's name and id. On every start the three SMS
 * permissions are requested, and a toast appears if they are refused.
 */
package com.dalbeza.smartagriculture;

import rx.functions.Action1;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.dalbeza.smartagriculture.database.SmartAgricultureContract.DeviceEntry;

public class MainActivity extends AppCompatActivity {
    /**
     * Owned by this activity and filled only by the loader callbacks. The adapter reads it by
     * index, so every change must be followed by a notify call on the adapter.
     */
    private final ArrayList<DeviceInfo> devices = new ArrayList<>();
    private DeviceAdapter adapter = null;
    private RecyclerView recyclerView = null;

    private DeviceLoaderCallbacks loaderCallbacks;
    private RxPermissions permissions;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("设备列表");
            actionBar.setDisplayHomeAsUpEnabled(false);
        }


        // Created before the RecyclerView is wired up, so the loader callbacks, which call
        // notifyDataSetChanged on it, never find it null.
        adapter = new DeviceAdapter();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Initialize the loader for device list
        loaderCallbacks = new DeviceLoaderCallbacks();
        LoaderManager loaderManager = getSupportLoaderManager();
        if (loaderManager != null) {
            // The loader is started 300 ms after onCreate rather than inside it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // An existing loader with id 0 is reused, and this activity's callbacks replace
                    // those of an earlier instance.
                    loaderManager.initLoader(0, null, loaderCallbacks);
                }
            }, 300);
        }

        // Created once here and reused by onStart, which runs after onCreate, so the field is set
        // before its first use.
        permissions = new RxPermissions(MainActivity.this);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu choice starts its activity and then replaces the default transition with a
        // slide in from the right.
        switch (item.getItemId()) {
            case R.id.action_add:
                startActivity(new Intent(MainActivity.this, AddDeviceActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left2);
                break;
            case R.id.action_about:
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left2);
                break;
        }
        // True is returned for every item, including ids not listed, so no selection reaches the
        // superclass.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen asks again while any of the three
        // permissions is missing. The library emits one Boolean that is true only when all three
        // are granted.
        permissions.request(Manifest.permission.SEND_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        Log.v("tempa", "granted = " + granted);
                        if (!granted) {
                            Toast.makeText(MainActivity.this, "请授予短信权限", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Links the loader manager to the list: it creates the query, copies each result into the
     * devices list and empties the list on reset.
     */
    private class DeviceLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // Asks for all columns, no selection and the provider's default order, so every stored
            // device is listed. If construction throws, the error is logged and null is returned.
            CursorLoader cursorLoader = null;
            try {
                cursorLoader = new CursorLoader(MainActivity.this, DeviceEntry.CONTENT_URI,
                        null, null, null, null);
            } catch (Exception e) {
                Log.e("tempa", "onCreateLoader = " + e.getMessage());
            }

            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // An empty cursor and a non-empty one both end with a cleared list and a notify; only
            // the second refills the list first.
            if (data.getCount() == 0) {
                devices.clear();
                adapter.notifyDataSetChanged();
            } else {
                devices.clear();
                // The loader may deliver a cursor that was already walked. Moving to -1 puts it
                // before the first row, so the loop below, which advances before each read, starts
                // at row 0.
                data.moveToPosition(-1);
                while (data.moveToNext()) {
                    DeviceInfo device = new DeviceInfo();
                    // These column names must match the table. status holds the status JSON.
                    device.name = data.getString(data.getColumnIndex("Name"));
                    device.devId = data.getString(data.getColumnIndex("devid"));
                    device.status = data.getString(data.getColumnIndex("status"));
                    devices.add(device);
                }
                adapter.notifyDataSetChanged();
            }


        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The list holds strings copied out of the cursor, so nothing here refers to the
            // released data after this; the adapter is not notified at this point.
            devices.clear();
        }


    }


    /**
     * Row count and content come straight from the devices list, so the adapter keeps no copy of
     * its own.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return devices.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(
                    MainActivity.this).inflate(R.layout.layout_item_main, parent, false);
            return new DeviceViewHolder(v);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final DeviceInfo device = devices.get(position);
            final DeviceViewHolder myHolder = (DeviceViewHolder) holder;

            myHolder.titleText.setVisibility(View.VISIBLE);
            myHolder.subText.setVisibility(View.VISIBLE);
            myHolder.titleText.setText(device.name);
            myHolder.subText.setText(device.devId);
            // The click listener is installed once in the holder's constructor and reads this
            // field at tap time, so a recycled row opens the device it currently shows.
            myHolder.device = device;
        }


        /**
         * Holds the row's views and the device last bound to it; that device is null until the
         * first bind.
         */
        public class DeviceViewHolder extends RecyclerView.ViewHolder {
            final TextView titleText;
            final TextView subText;
            final TextView rightText;
            private ImageView iconView;
            private DeviceInfo device;

            public DeviceViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent toDetails = new Intent(MainActivity.this,
                                DeviceDetailsActivity.class);
                        // The name and id travel as string extras under these keys, so the details
                        // activity has to read the same keys.
                        toDetails.putExtra("extra_devicename", device.name);
                        toDetails.putExtra("extra_deviceid", device.devId);
                        startActivity(toDetails);
                        overridePendingTransition(R.anim.slide_in_right,
                                R.anim.slide_out_left2);
                    }
                });
                titleText = (TextView) itemView.findViewById(R.id.mainText);
                iconView = (ImageView) itemView.findViewById(R.id.icon);
                rightText = (TextView) itemView.findViewById(R.id.rightText);
                subText = (TextView) itemView.findViewById(R.id.subText);
            }


        }


    }
}
