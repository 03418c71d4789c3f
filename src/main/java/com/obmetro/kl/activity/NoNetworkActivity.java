/*
 * Shows a retry screen for when there is no network and, once a connection exists, rebuilds
 * startup state before moving to the main or login screen. A retry tap starts the remote
 * configuration load, then on a background thread syncs the session token between
 * StartPageActivity.token and the "user" preferences, where "1" stands for no token. With no token
 * it takes a code wrapped in "#" from the clipboard and requests a tourist session; with a token
 * it calls init. Each request falls back through searchUrl, which may give a new base URL, an
 * emergency page or a signal to wait and retry.
 */
package com.obmetro.kl.activity;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.obmetro.kl.R;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.inter.OnUrlResponseListener;
import com.obmetro.kl.model.TouristModel;
import com.obmetro.kl.model.WebViewModel;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.Help;
import com.obmetro.kl.tools.OnMultiClickListener;
import com.obmetro.kl.tools.ShowToast;

public class NoNetworkActivity extends BaseActivity {
    private DialogUtils loading;

    private static final String TAG = "SetterActivity";

    private Button refresh;
    /**
     * Clipboard code sent with the tourist request; stays empty when the clipboard supplied none.
     */
    String code = "";
    int i = 0;

    /**
     * Sets the current clip again and then replaces it with an empty plain-text clip; a null
     * manager is skipped, and any exception is printed and ignored.
     */
    public static void clear(ClipboardManager clipboard) {
        if (clipboard != null) {
            try {
                ClipData clip = clipboard.getPrimaryClip();
                clipboard.setPrimaryClip(clip);
                clipboard.setPrimaryClip(ClipData.newPlainText("", ""));  // 最新剪切板设置为空
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nonetwork);
        getSupportActionBar().hide();
        initview();
        event();
    }

    private void initview() {
        refresh = findViewById(R.id.refresh);
    }

    private void event() {
        refresh.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                if (!Help.isNetworkConnected(NoNetworkActivity.this)) {
                    tipMsg(getString(R.string.Network_Error));
                } else {
                    // Disabling the button before the work starts keeps repeated taps from
                    // starting a second round.
                    refresh.setEnabled(false);
                    initbase();
                }
            }
        });
    }

    /**
     * The configuration request in web() starts first, but the token and session steps on the new
     * thread do not wait for its result.
     */
    public void initbase() {
        web();
        new Thread() {
            public void run() {
                // Order matters: puttoken saves an in-memory token first, then gettoken restores a
                // saved one only if memory still holds "1". Example: memory "1" with saved "abc"
                // leaves token "abc" and takes the init branch; memory "1" with nothing saved
                // stays "1" and takes the tourist branch.
                puttoken();
                gettoken();
                try {
                    if (StartPageActivity.token.equals("1")) {
                        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        // 剪切板有内容时，检查是否为纯文本
                        if (cm.hasPrimaryClip()) {
                            // Only plain text in the first clip item is read; text not in Clip's
                            // "#" format leaves code empty and the clipboard untouched.
                            boolean isPlainText = cm.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
                            if (isPlainText) {
                                ClipData.Item item = cm.getPrimaryClip().getItemAt(0);
                                if (item.getText() != null && !item.getText().toString().equals("")) {
                                    String clipCode = Clip(item.getText().toString());
                                    if (clipCode != null) {
                                        code = Clip(item.getText().toString());
                                        // The clipboard is cleared once a code is taken from it.
                                        clear(cm);
                                    }

                                }

                            }
                        }
                        GetTourist();
                    } else {
                        init();
                    }
                } catch (Exception e) {
                    // Exceptions from the clipboard reads or the requests started in this thread
                    // are only printed.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Writes the token under "token" in the "user" preferences unless it is the "1" placeholder,
     * so a saved real token is never replaced by the placeholder.
     */
    public void puttoken() {
        if (StartPageActivity.token.equals("1")) {
            return;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("token", StartPageActivity.token);
        editor.commit();
    }

    /**
     * Reverse of puttoken: a saved value other than "1" replaces the in-memory token, while a
     * missing key reads as "1" and changes nothing.
     */
    public void gettoken() {
        SharedPreferences sp = getSharedPreferences("user", Context.MODE_PRIVATE);
        String savedToken = sp.getString("token", "1");
        if (savedToken.equals("1")) {
            return;
        }
        StartPageActivity.token = savedToken;
    }

    /**
     * Fetches the base configuration into StartPageActivity.webviewmodel, the object the login
     * screen's Contact us button reads.
     */
    public void web() {
        loading = new DialogUtils(NoNetworkActivity.this, R.style.CustomDialog);
        loading.setText(getString(R.string.Loading));
        new WebViewModel().baseConfig(NoNetworkActivity.this, new OnNewResponseListener<WebViewModel>() {
            @Override
            public void OnSuccessCallback(WebViewModel obj) {
                StartPageActivity.webviewmodel = obj;
            }

            @Override
            public void OnFaildeCallback() {
                // On failure the request is repeated against the fixed fallback base URL; once
                // Config.url already equals it, searchUrl decides the next step. Config.url is a
                // shared static, so later reads such as the login screen's privacy link see the
                // new value.
                if (!Config.url.equals("https://api.service.example")) {
                    Config.url = "https://api.service.example";
                    web();
                } else {
                    new TouristModel().searchUrl(new OnNewResponseListener() {
                        @Override
                        public void OnSuccessCallback(Object obj) {
                            // A reply of "0" means wait 5 seconds and call web() again; the sleep
                            // blocks whatever thread delivers this callback. A reply containing
                            // "exit=" has every "exit=" removed and opens as an emergency page in
                            // WebViewActivity with id 100, so "exit=abc" opens "abc". Any other
                            // reply becomes the new Config.url and web() runs again.
                            if (obj.toString().equals("0")) {
                                try {
                                    Thread.sleep(5000L);
                                    web();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (obj.toString().contains("exit=")) {
                                    String url = obj.toString().replace("exit=",  "");
                                    Intent intent = new Intent();
                                    intent.setClass(NoNetworkActivity.this, WebViewActivity.class);
                                    intent.putExtra("url", url);
                                    intent.putExtra("title", getString(R.string.Emergency_access));
                                    intent.putExtra("id", 100);
                                    startActivity(intent);
                                } else {
                                    Config.url = obj.toString();
                                    web();

                                }
                            }
                        }
                        @Override
                        public void OnFaildeCallback() {
                            Intent intent = new Intent(NoNetworkActivity.this, LoginActivity.class);
                            startActivity(intent);
                            NoNetworkActivity.this.finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns the text with two characters removed from each end when it starts and ends with "#",
     * otherwise null. For example, "##AB12##" becomes "AB12". Input shorter than 4 characters
     * gives null.
     */
    private String Clip(String text) {
        if (text.length() >= 4 && text.startsWith("#") && text.endsWith("#")) {
            return text.substring(2, text.length() - 2);
        }
        return null;
    }

    /**
     * Requests a tourist session with the clipboard code, which is empty if none was found. A
     * reply of "0" sends the user to login; any other reply is the new token, saved through
     * puttoken before MainActivity opens with id 0 and this screen finishes.
     */
    public void GetTourist() {
        TouristModel touristModel =new TouristModel();
        touristModel.GetTourist(this,code, new OnUrlResponseListener() {
            @Override
            public void OnSuccessCallback(Object obj) {
                if (obj.toString().equals("0")) {
                    Intent intent = new Intent(NoNetworkActivity.this, LoginActivity.class);
                    startActivity(intent);
                    NoNetworkActivity.this.finish();
                } else {
                    StartPageActivity.token = obj.toString();
                    puttoken();
                    Intent intent = new Intent(NoNetworkActivity.this, MainActivity.class);
                    intent.putExtra("id",0);
                    startActivity(intent);
                    NoNetworkActivity.this.finish();
                }
            }

            @Override
            public void OnFaildeCallback(int code) {
                // Same searchUrl fallback as in web(), but each retry calls GetTourist again with
                // the code already taken from the clipboard; the emergency branch opens its page
                // without finishing this screen.
                touristModel.searchUrl(new OnNewResponseListener() {
                    @Override
                    public void OnSuccessCallback(Object obj) {
                        if (obj.toString().equals("0")) {
                            try {
                                Thread.sleep(5000L);
                                GetTourist();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (obj.toString().contains("exit=")) {
                                String url = obj.toString().replace("exit=",  "");
                                Intent intent = new Intent();
                                intent.setClass(NoNetworkActivity.this, WebViewActivity.class);
                                intent.putExtra("url", url);
                                intent.putExtra("title", getString(R.string.Emergency_access));
                                intent.putExtra("id", 100);
                                startActivity(intent);
                            } else {
                                Config.url = obj.toString();
                                GetTourist();

                            }
                        }
                    }

                    @Override
                    public void OnFaildeCallback() {
                        Intent intent = new Intent(NoNetworkActivity.this, LoginActivity.class);
                        startActivity(intent);
                        NoNetworkActivity.this.finish();
                    }
                });
            }
        });
    }

    /**
     * Runs on the branch where a token is already present. A reply of "1002" opens the login
     * screen but leaves this screen unfinished; any other reply replaces the token, is saved, and
     * opens MainActivity with id 0.
     */
    public void init() {
        TouristModel touristModel =new TouristModel();
        touristModel.init(this, new OnNewResponseListener() {
            @Override
            public void OnSuccessCallback(Object obj) {
                if (obj.toString().equals("1002")) {
                    Intent intent = new Intent(NoNetworkActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    StartPageActivity.token = obj.toString();
                    puttoken();
                    Intent intent = new Intent(NoNetworkActivity.this, MainActivity.class);
                    intent.putExtra("id",0);
                    startActivity(intent);
                    NoNetworkActivity.this.finish();
                }
            }

            @Override
            public void OnFaildeCallback() {
                // Mirrors GetTourist's fallback: searchUrl may cause a wait and another init, an
                // emergency page, a new base URL with another init, or the login screen if it
                // fails too.
                touristModel.searchUrl(new OnNewResponseListener() {
                    @Override
                    public void OnSuccessCallback(Object obj) {
                        if (obj.toString().equals("0")) {
                            try {
                                Thread.sleep(5000L);
                                init();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (obj.toString().contains("exit=")) {
                                String url = obj.toString().replace("exit=",  "");
                                Intent intent = new Intent();
                                intent.setClass(NoNetworkActivity.this, WebViewActivity.class);
                                intent.putExtra("url", url);
                                intent.putExtra("title", getString(R.string.Emergency_access));
                                intent.putExtra("id", 100);
                                startActivity(intent);
                            } else {
                                Config.url = obj.toString();
                                init();

                            }
                        }
                    }

                    @Override
                    public void OnFaildeCallback() {
                        Intent intent = new Intent(NoNetworkActivity.this, LoginActivity.class);
                        startActivity(intent);
                        NoNetworkActivity.this.finish();

                    }
                });
            }
        });
    }
    public void tipMsg(String message) {
        ShowToast.ShowShorttoast(this, message);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, so the screen is left only through the navigation paths above.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
