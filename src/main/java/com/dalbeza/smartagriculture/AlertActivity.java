/*
 * Lists the alert log entries for one device, whose id arrives in the extra_devid extra and is
 * matched against the logid column. A CursorLoader started shortly after onCreate runs the query;
 * AlertLoaderCallbacks copies each row's content and date into alertRecords, and AlertAdapter
 * binds that shared list to the RecyclerView with the date shown as a formatted timestamp. The
 * delete menu item clears this device's log rows after confirmation and closes the screen.
 */
package com.dalbeza.smartagriculture;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbeza.smartagriculture.database.SmartAgricultureContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AlertActivity extends AppCompatActivity {
    private AlertAdapter adapter = null;
    private RecyclerView recyclerView = null;
    /**
     * Shared state: the loader callbacks rebuild it and the adapter reads it on every bind. Being
     * final, the adapter always reads the same list object.
     */
    private final ArrayList<NamePair> alertRecords = new ArrayList<NamePair>();
    /**
     * Null when the extra is absent; used as the selection argument for both the log query and the
     * delete.
     */
    private String devId;
    private AlertLoaderCallbacks loaderCallbacks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null){
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle("报警数据");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        Intent intent = getIntent();
        if(intent != null) {
            devId = intent.getStringExtra("extra_devid");
        }

        adapter = new AlertAdapter();
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        loaderCallbacks = new AlertLoaderCallbacks();
        final LoaderManager loaderManager = getSupportLoaderManager();
        if (loaderManager != null) {
            // Loader setup runs 300 ms after onCreate. A loader kept across recreation under id 0
            // is reused, and these callbacks replace the old instance's.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loaderManager.initLoader(0, null, loaderCallbacks);
                }
            }, 300);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            closeActivity();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                closeActivity();
                return true;
            // alertRecords stays empty until the delayed loader delivers its first result, so a
            // tap before that, or on a device with no alerts, shows the toast instead of the
            // dialog.
            case R.id.action_delete:
                if(alertRecords.isEmpty()){
                    Toast.makeText(AlertActivity.this, "没有数据", Toast.LENGTH_LONG).show();
                    return false;
                }
                AlertDialog dialog = new AlertDialog.Builder(this).setMessage("是否清空?")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes only the log rows whose logid equals this device's id,
                                // then notifies observers of the log URI before the screen closes.
                                getContentResolver().delete(SmartAgricultureContract.LogEntry.CONTENT_URI, "logid =? ", new String[] {devId});
                                getContentResolver().notifyChange(SmartAgricultureContract.LogEntry.CONTENT_URI, null, false);
                                AlertActivity.this.finish();
                                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            }
                        }).create();
                dialog.setCancelable(true);
                dialog.show();
                return false;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_alert, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Common exit for back and up: reports RESULT_CANCELED, hides the keyboard and finishes with
     * the slide-right animation.
     */
    private void closeActivity(){
        setResult(RESULT_CANCELED);
        hideKeyboard();
        AlertActivity.this.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Does nothing when no view has focus; otherwise closes the soft keyboard for that view's
     * window.
     */
    protected void hideKeyboard(){
        View view = getCurrentFocus();
        if (view != null){
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Connects the loader to alertRecords: onLoadFinished rebuilds the list each time the loader
     * delivers a cursor, and onLoaderReset empties it.
     */
    private class AlertLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Queries all columns of the log rows whose logid equals devId, in the provider's
            // default order; if construction throws, the error is logged and null is returned.
            CursorLoader loader = null;
            try {
                loader = new CursorLoader(AlertActivity.this,
                        SmartAgricultureContract.LogEntry.CONTENT_URI,
                        null,
                        "logid =? ", new String[] {devId},
                        null);
            }
            catch (Exception e){
                Log.e("tempa", "onCreateLoader = " + e.getMessage());
            }
            return loader;
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The loader's cursor is going away, so the rows copied from it are dropped.
            alertRecords.clear();
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Both branches clear the list before notifying the adapter, so rows never pile up
            // across reloads.
            if(cursor.getCount() == 0){
                alertRecords.clear();
                adapter.notifyDataSetChanged();
            }
            else{
                alertRecords.clear();
                // A loader can hand back the same cursor again, already moved by an earlier pass,
                // so it is rewound to before the first row.
                cursor.moveToPosition(-1);
                while(cursor.moveToNext()) {
                    NamePair pair = new NamePair();
                    // content becomes the row's title and date, a string of epoch milliseconds,
                    // becomes its subtitle.
                    pair.first = cursor.getString(cursor.getColumnIndex("content"));
                    pair.second = cursor.getString(cursor.getColumnIndex("date"));
                    alertRecords.add(pair);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * One row per entry of alertRecords, read directly from the list, so notifyDataSetChanged
     * after each rebuild is what refreshes the screen.
     */
    private class AlertAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return alertRecords.size();
        }

        /**
         * Holds the row's views so binding does not search the layout again for each row.
         */
        public class AlertViewHolder extends RecyclerView.ViewHolder {
            final TextView titleView;
            private ImageView iconView;
            final TextView timeView;

            public AlertViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.mainText);
                iconView = (ImageView) itemView.findViewById(R.id.icon);
                timeView = (TextView) itemView.findViewById(R.id.subText);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(AlertActivity.this);
            View view = inflater.inflate(R.layout.layout_item_alert, viewGroup, false);
            return new AlertViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder alertViewHolder, int i) {
            AlertViewHolder holderToUse = (AlertViewHolder) alertViewHolder;
            NamePair pair = alertRecords.get(i);
            holderToUse.titleView.setVisibility(View.VISIBLE);
            holderToUse.titleView.setText(pair.first);

            holderToUse.timeView.setVisibility(View.VISIBLE);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd HH:mm:ss");
            holderToUse.timeView.setText(formatter.format(new Date(Long.parseLong(pair.second))));
        }
    }
}
