/*
 * Shows the welcome screen, whose add button opens AddDeviceActivity with a slide-in animation.
 * This screen is not finished, so pressing Back from the add screen returns to it.
 */
package com.dalbeza.smartagriculture;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class WelcomeActivity extends  android.support.v7.app.AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeActivity.this, AddDeviceActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

}
