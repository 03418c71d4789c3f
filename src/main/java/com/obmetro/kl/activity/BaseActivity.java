package com.obmetro.kl.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens. The theme has an action bar; each screen hides it itself.
 */
public class BaseActivity extends AppCompatActivity {
}
