package com.obmetro.kl.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the start page and the main screen. Like BaseActivity, it leaves the action bar to them.
 */
public class MainBaseActivity extends AppCompatActivity {
}
