/*
 * Shows the version screen. onCreate hides the action bar, init writes "版本号 " followed by
 * Config.version into the version label, and the return button closes the activity.
 */
package com.obmetro.kl.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmetro.kl.R;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.OnMultiClickListener;

/**
 * 版本页面
 */
public class VersionActivity extends BaseActivity {

    RelativeLayout button_return;
    private TextView version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);
        getSupportActionBar().hide();
        init();
    }

    private void init() {
        version = (TextView) findViewById(R.id.version);
        version.setText("版本号 " + Config.version);
        button_return = (RelativeLayout) findViewById(R.id.button_return);
        // Taps go through OnMultiClickListener; finish returns to the previous screen.
        button_return.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                finish();
            }
        });
    }
}
