/*
 * Shows a splash screen and, two seconds after each resume, moves on to MainActivity if any device
 * is stored, or to WelcomeActivity if none is. onResume counts the device rows and posts message 0
 * with a delay. The handler then starts the next screen and finishes the splash. onPause cancels
 * the pending message, so leaving early never triggers a navigation.
 */
package com.dalbeza.smartagriculture;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalbeza.smartagriculture.database.SmartAgricultureContract.DeviceEntry;

import java.lang.ref.WeakReference;

public class SplashScreenActivity extends Activity {
    private boolean hasDevices = false;

    /**
     * Holds the activity only through a weak reference, so a pending delayed message does not keep
     * it alive.
     */
    private static class SplashHandler extends Handler {
        private final WeakReference<SplashScreenActivity> activityRef;
        SplashHandler(SplashScreenActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SplashScreenActivity activity = activityRef.get();
            switch (msg.what) {
                // Message 0 is the one posted by onResume.
                case 0:
                    Intent intent;
                    if(activity.hasDevices) {
                        intent = new Intent(activity, MainActivity.class);
                    } else {
                        intent = new Intent(activity, WelcomeActivity.class);
                    }
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    activity.finish();
                    break;
                default:
                    break;
            }
        }
    }

    private final SplashHandler handler = new SplashHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen_new);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeMessages(0);
        // Cleared here so the next onResume works it out again from the provider.
        hasDevices = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Cursor cursor = getContentResolver().query(DeviceEntry.CONTENT_URI, null, null, null, null);
        // A null cursor leaves hasDevices false, which leads to WelcomeActivity.
        if (cursor != null) { hasDevices = cursor.getCount() > 0;  cursor.close(); }
        handler.sendEmptyMessageDelayed(0, 2000);
    }

}
