/*
 * Runs the splash screen's startup. onCreate fills the device identifiers in Config, then
 * checkAllPermissions sets up the shared OkGo client with those identifiers as common headers and,
 * on a background thread, either opens NoNetworkActivity or calls web to fetch the base
 * configuration. On success a token is loaded from or saved to the private "user" preferences.
 * Without a token, a clipboard code and checktxt choose between a guest account from GetTourist
 * and LoginActivity; with one, init checks it. Failed calls ask searchUrl for a new Config.url and
 * retry, open an emergency web page, or fall back to LoginActivity.
 */
package com.obmetro.kl.activity;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;

import com.alibaba.security.realidentity.RPVerify;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.https.HttpsUtils;
import com.lzy.okgo.interceptor.HttpLoggingInterceptor;
import com.lzy.okgo.model.HttpHeaders;
import com.obmetro.kl.R;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.inter.OnUrlResponseListener;
import com.obmetro.kl.model.AdsSuperModel;
import com.obmetro.kl.model.TouristModel;
import com.obmetro.kl.model.WebViewModel;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.EquipmentUtil;
import com.obmetro.kl.tools.GetMac;
import com.obmetro.kl.tools.Help;
import com.obmetro.kl.tools.ShowToast;
import com.obmetro.kl.tools.StringNullto;
import com.obmetro.kl.tools.SystemUtil;
import com.obmetro.kl.tools.UniqueDeviceID;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * @Describe:启动页 包含初始化接口请求
 */

public class StartPageActivity extends MainBaseActivity {
    /**
     * Token sent as a request header by other screens such as the withdrawal page; the value "1"
     * marks that no token is known, and puttoken and gettoken skip it.
     */
    public static String token = "1";
    /**
     * Base configuration from the last successful WebViewModel.baseConfig call, kept static so
     * other screens can read it.
     */
    public static WebViewModel webviewmodel;
    /**
     * Invite code taken from the clipboard in web and passed to GetTourist; it stays empty when no
     * code is found.
     */
    String code = "";
    int i = 0;
    private DialogUtils loading;

    /**
     * Empties the clipboard by first writing back its current clip and then a blank plain-text
     * clip; any exception is only printed, so the caller continues either way.
     */
    public static void clear(ClipboardManager clipboard){
        try {
            if (clipboard != null) {
                ClipData clip = clipboard.getPrimaryClip();
                clipboard.setPrimaryClip(clip);
                clipboard.setPrimaryClip(ClipData.newPlainText("", ""));//清空剪切板
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getSupportActionBar().hide();
        RPVerify.init(this);
        sendBroadcast(new Intent("com.vpn.close"));
        Ads();
        // The MAC is read only when Config.Needmac is set; otherwise Config.mac keeps whatever
        // value it already had, and initOkGo still sends that value as a header.
        if (Config.Needmac) {
            Config.mac = StringNullto.nullto(GetMac.getMacFromHardware(StartPageActivity.this));
        }
        Config.UID = StringNullto.nullto(UniqueDeviceID.getUniqueId());
        Config.SSID = StringNullto.nullto(UniqueDeviceID.androidId(getBaseContext()));
        // The device number joins both IDs with "##", so UID "a1" and android ID "b2" give
        // "a1##b2". It must be set before checkAllPermissions, because initOkGo copies it into the
        // common headers.
        Config.device_num = Config.UID + "##" + Config.SSID;
        checkAllPermissions(StartPageActivity.this);
    }


    public void checkAllPermissions(final Context context) {
        // JudgmentSimulator returns true, so the client setup and the network check always run.
        if (JudgmentSimulator()) {
            initOkGo();
            // The network check and the first request start off the main thread; all later
            // navigation comes from the request callbacks.
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Without a connection only NoNetworkActivity is opened and no request is
                        // made.
                        if (!Help.isNetworkConnected(StartPageActivity.this)) {
                            Intent intent = new Intent(StartPageActivity.this, NoNetworkActivity.class);
                            startActivity(intent);
                        } else {
                            initbase();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }

    }


    public void initbase() {
        web();
    }

    /**
     * Saves the static token to the private "user" preferences. The no-token value "1" is skipped,
     * so it never overwrites a stored token.
     */
    public void puttoken() {
        if (token.equals("1")) {
            return;
        }
        SharedPreferences share = getSharedPreferences("user", MODE_PRIVATE);
        SharedPreferences.Editor sharedata = share.edit();//创建Share_Preferences，并设置为私有
        sharedata.putString("token", token);//只对字符型设置数值
        sharedata.commit();//将数据保存在Share_Preferences中
    }

    /**
     * Loads the stored token into the static field; a missing entry defaults to "1" and leaves the
     * field unchanged.
     */
    public void gettoken() {
        //设置share_Preferences属性为私有
        SharedPreferences share = getSharedPreferences("user", MODE_PRIVATE);

        String tokens = share.getString("token", "1");
        if (tokens.equals("1")) {
            return;
        }
        token = tokens;
    }

    public void web() {
        final WebViewModel web = new WebViewModel();
        web.baseConfig(this, new OnNewResponseListener<WebViewModel>() {

            @Override
            public void OnSuccessCallback(WebViewModel obj) {
                webviewmodel = obj;
                // Saving and then loading persists a token already held in memory, while a field
                // still at "1" is replaced by any stored token.
                puttoken();
                gettoken();
                try {
                    // With no token, the plain-text clipboard may hold a "#...#" code to pass as
                    // code to GetTourist. The clipboard is emptied once a code is taken from it.
                    if (token.equals("1")) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard.hasPrimaryClip()) {
                            ClipDescription description = clipboard.getPrimaryClipDescription();
                            if (description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                                ClipData clip = clipboard.getPrimaryClip();
                                ClipData.Item item = clip.getItemAt(0);
                                if (null != item.getText() && !item.getText().toString().equals("")) {
                                    if (Clip(item.getText().toString()) != null) {
                                        code = Clip(item.getText().toString());
                                        clear(clipboard);
                                    }
                                }
                            }
                        }

                        // checktxt decides whether a guest account may be requested; on a Vivo
                        // build the user goes to login instead.
                        if (checktxt()) {
                            if (Config.isVivo) {
                                Intent intent = new Intent(StartPageActivity.this, LoginActivity.class);
                                startActivity(intent);
                            } else {
                                GetTourist();
                            }
                        } else {
                            Intent intent = new Intent(StartPageActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        // A known token is checked by init instead of requesting a guest account.
                        init();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void OnFaildeCallback() {
                // The fallback is tried once. If the request already used the fixed fallback
                // address, the no-network dialog is shown; otherwise Config.url switches to that
                // address and web runs again.
                if (Config.url.equals("https://api.service.example")) {
                    showNoWorkDialog(StartPageActivity.this);
                } else {
                    Config.url = "https://api.service.example";
                    web();
                }
            }
        });
    }

    /**
     * Accepts text of at least four characters that starts and ends with "#", and drops two
     * characters from each end. For example, "##ABCD##" (length 8) gives "ABCD" and "#ab#" gives
     * an empty string. Any other text yields null, so no code is taken.
     */
    private String Clip(String txt) {
        if (txt.length() >= 4 && txt.startsWith("#") && txt.endsWith("#")) {
            return txt.substring(2, txt.length() - 2);
        }
        return null;
    }

    /**
     * Requests a guest account with the clipboard code. A result of "0" means none was issued, and
     * login is shown. Any other result is the new token, which is saved before MainActivity opens
     * with id 0.
     */
    public void GetTourist() {

        final TouristModel touristmodel = new TouristModel();
        touristmodel.GetTourist(StartPageActivity.this, code, new OnUrlResponseListener() {

            @Override
            public void OnSuccessCallback(Object obj) {
                if (obj.toString().equals("0")) {
                    Intent intent = new Intent(StartPageActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    token = obj.toString();
                    puttoken();
                    Intent intent = new Intent(StartPageActivity.this, MainActivity.class);
                    intent.putExtra("id", 0);
                    startActivity(intent);
                }
            }

            @Override
            public void OnFaildeCallback(int code) {
                // On failure, searchUrl picks the next step. "0" waits five seconds and retries. A
                // value containing "exit=" has that marker removed and opens as an emergency page
                // in WebViewActivity with id 100. Any other value becomes Config.url before a
                // retry. Retries continue as long as searchUrl keeps answering this way.
                touristmodel.searchUrl(new OnNewResponseListener() {

                    @Override
                    public void OnSuccessCallback(Object obj) {
                        if (obj.toString().equals("0")) {
                            try {
                                // Thread.sleep blocks whichever thread runs this callback for the
                                // five-second wait.
                                Thread.sleep(5000);
                                GetTourist();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else if (obj.toString().contains("exit=")) {
                            String exit = obj.toString().replace("exit=", "");
                            Intent intent = new Intent();
                            intent.setClass(StartPageActivity.this, WebViewActivity.class);
                            intent.putExtra("url", exit);
                            intent.putExtra("title", getString(R.string.Emergency_access));
                            intent.putExtra("id", 100);
                            startActivity(intent);
                        } else {
                            Config.url = obj.toString();
                            GetTourist();
                        }

                    }

                    @Override
                    public void OnFaildeCallback() {
                        // If searchUrl itself fails, the user is sent to login.
                        Intent intent = new Intent(StartPageActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                });
            }

        });
    }

    /**
     * Checks the stored token. A result of "1002" sends the user to login; any other result is
     * saved as the new token before MainActivity opens with id 0. The failure path follows the
     * same searchUrl rules as GetTourist but retries init.
     */
    public void init() {
        final TouristModel model = new TouristModel();
        model.init(StartPageActivity.this, new OnNewResponseListener() {

            @Override
            public void OnSuccessCallback(Object obj) {
                if (obj.toString().equals("1002")) {
                    Intent intent = new Intent(StartPageActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    token = obj.toString();
                    puttoken();
                    Intent intent = new Intent(StartPageActivity.this, MainActivity.class);
                    intent.putExtra("id", 0);
                    startActivity(intent);
                }
            }

            @Override
            public void OnFaildeCallback() {
                model.searchUrl(new OnNewResponseListener() {

                    @Override
                    public void OnSuccessCallback(Object obj) {
                        if (obj.toString().equals("0")) {
                            try {
                                Thread.sleep(5000);
                                init();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else if (obj.toString().contains("exit=")) {
                            String exit = obj.toString().replace("exit=", "");
                            Intent intent = new Intent();
                            intent.setClass(StartPageActivity.this, WebViewActivity.class);
                            intent.putExtra("url", exit);
                            intent.putExtra("title", getString(R.string.Emergency_access));
                            intent.putExtra("id", 100);
                            startActivity(intent);
                        } else {
                            Config.url = obj.toString();
                            init();
                        }

                    }

                    @Override
                    public void OnFaildeCallback() {
                        Intent intent = new Intent(StartPageActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                });
            }

        });
    }

    public void tipMsg(String msg) {
        ShowToast.ShowShorttoast(this, msg);
    }

    /**
     * Builds the shared OkGo client with a 30-second connect timeout, common headers describing
     * the device, and an SSL socket factory built from the ca.cer asset. It must run after
     * onCreate has filled Config.device_num, SSID and mac, since their values are copied into the
     * headers here.
     */
    private void initOkGo() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // 初始化OkGo
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("OkGo");
        builder.connectTimeout(30000, TimeUnit.MILLISECONDS);//全局的连接超时时间

        try {
            // Brand, model, system version, language and CPU name, joined by single spaces.
            String deviceModel = SystemUtil.getDeviceBrand() + " " + SystemUtil.getSystemModel() + " " + SystemUtil.getSystemVersion() + " " + SystemUtil.getSystemLanguage() + " " + EquipmentUtil.getCpuName();
            HttpHeaders headers = new HttpHeaders();
            headers.put("version-int", "" + Config.version_int);
            headers.put("device-type", "ANDROID");
            headers.put("is-root", "" + EquipmentUtil.isRoot());
            headers.put("device-model", deviceModel);
            headers.put("device_no", Config.device_num);
            headers.put("oaid", Config.OAID);
            headers.put("ssid", Config.SSID);
            headers.put("mac", Config.mac);
            // Opening the asset may throw IOException. The catch below then skips OkGo.init
            // entirely, so neither the headers nor the SSL settings are applied.
            HttpsUtils.SSLParams sslParams = HttpsUtils.getSslSocketFactory(getAssets().open("ca.cer"));
            builder.sslSocketFactory(sslParams.sSLSocketFactory, sslParams.trustManager);
            OkGo.getInstance()
                    .init(getApplication())
                    .setOkHttpClient(builder.build())
                    .addCommonHeaders(headers);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the result of UniqueDeviceID.readFile2Sd: 1 returns false, 2 returns true, 3 first
     * calls saveFile2Sd and then returns true, and any other value returns false. Each branch
     * calls readFile2Sd again.
     */
    private boolean checktxt() {
        if (UniqueDeviceID.readFile2Sd() == 1) {
            return false;
        } else if (UniqueDeviceID.readFile2Sd() == 2) {
            return true;
        } else if (UniqueDeviceID.readFile2Sd() == 3) {
            UniqueDeviceID.saveFile2Sd();
            return true;
        } else return false;
    }

    private boolean JudgmentSimulator() {
        return true;
    }

    private void runCommand() {
        try {
            java.lang.Process process = Runtime.getRuntime().exec("pm list package -3");
            BufferedReader mBufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String packages = "";
            String lineStr;
            while ((lineStr = mBufferedReader.readLine()) != null) {
                lineStr = mBufferedReader.readLine();
                packages = packages + lineStr;
            }
            // Only a hash of the concatenated text is kept, in Config.AppList.
            Config.AppList = "" + packages.hashCode();
        } catch (IOException ex) {
            ;
        }

    }

    /**
     * Asks whether to open the app's settings page. "是" opens it through
     * getAppDetailSettingIntent, and "否" runs checkAllPermissions again.
     */
    private void showNormalDialog(Context context) {
        final AlertDialog.Builder normalDialog =
                new AlertDialog.Builder(context);
        normalDialog.setTitle("去申请权限");
        normalDialog.setMessage("部分权限被你禁止了，可能误操作，可能会影响部分功能，是否去要去重新设置？");
        normalDialog.setPositiveButton("是",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getAppDetailSettingIntent(context);
                    }
                });
        normalDialog.setNegativeButton("否",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkAllPermissions(StartPageActivity.this);
                    }
                });
        // 显示
        normalDialog.show();
    }

    /**
     * Shown when the fallback address has also failed. Its only button finishes the activity and
     * ends the process with System.exit(0).
     */
    private void showNoWorkDialog(Context context) {
        final AlertDialog.Builder normalDialog =
                new AlertDialog.Builder(context);
        normalDialog.setTitle("加载失败");
        normalDialog.setMessage("请检查网络并使APP退出后台重新进入");
        normalDialog.setPositiveButton("退出",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        System.exit(0);
                    }
                });

        // 显示
        normalDialog.show();
    }

    //跳到权限设置界面
    private static void getAppDetailSettingIntent(Context context) {
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the settings screen.
        // From API 9 on, the standard app-details action is used with a package URI; on older
        // versions the settings app's InstalledAppDetails class is targeted directly.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }
        context.startActivity(intent);
    }

    /**
     * Requests ads through AdsSuperModel. Both callbacks are empty, so the result has no effect on
     * startup.
     */
    private void Ads() {
        AdsSuperModel model = new AdsSuperModel();
        model.ads(StartPageActivity.this, new OnNewResponseListener() {
            @Override
            public void OnSuccessCallback(Object obj) {

            }

            @Override
            public void OnFaildeCallback() {

            }
        });
    }
}
