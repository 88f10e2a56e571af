/*
 * Shows a fixed about screen: onCreate installs the toolbar as the action bar with an up arrow and
 * fills two text views with a constant version number and version name. The back key and the up
 * arrow both lead to closeActivity.
 */
package com.dalbeza.smartagriculture;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {

    private TextView versionNameView;
    private TextView versionCodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null){
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle("关于");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        versionCodeView = (TextView)findViewById(R.id.ver_code);
        versionNameView = (TextView)findViewById(R.id.ver_name);

        versionCodeView.setText("版本号: " + 1);
        versionNameView.setText("版本名称: " + "20160907");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key's down event closes the screen. Other keys keep their default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            closeActivity();
        }
        // Returning true for every back-key event, the key-up included, consumes it, so the
        // default back handling never runs alongside closeActivity; other keys return whatever the
        // superclass reports.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                closeActivity();
                break;
        }
        return false;
    }

    // 关闭Activity
    private void closeActivity() {
        AboutActivity.this.finish();
        // Called right after finish so the slide-right animation replaces the default exit
        // transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
