/*
 * Hosts the app's four-tab main screen and runs the background upkeep around its VPN connection.
 * onCreate starts periodic jobs on single-thread scheduled executors held in static fields: a
 * twelve-hour node sync (DbTask) that schedules two-hourly node pings (PingTask), and a
 * five-minute account heartbeat (Task2) that can close the VPN, show a daily warning or demand
 * identity verification. Once the user profile has loaded, it also starts a 50-second expiry check
 * (Task1). Results are shared through public static fields such as the cached profile and the
 * recommended node list. The VPN is stopped by broadcasting the com.vpn.close intent, and fin()
 * shuts the executors down.
 */
package com.obmetro.kl.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.security.realidentity.RPEventListener;
import com.alibaba.security.realidentity.RPResult;
import com.alibaba.security.realidentity.RPVerify;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.obmetro.kl.Adapter.ViewPagerAdapter;
import com.obmetro.kl.R;
import com.obmetro.kl.activity.fragment.BuyFragment;
import com.obmetro.kl.activity.fragment.HomeFragment;
import com.obmetro.kl.activity.fragment.MakeMoneyFragment;
import com.obmetro.kl.activity.fragment.MyFragment;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.model.AdsSuperModel;
import com.obmetro.kl.model.AppAll;
import com.obmetro.kl.model.GetNodeModel;
import com.obmetro.kl.model.GetSecondNodeModel;
import com.obmetro.kl.model.GetUserInfoModel;
import com.obmetro.kl.model.JsonCallback;
import com.obmetro.kl.model.TouristModel;
import com.obmetro.kl.model.UploadAdInfoModel;
import com.obmetro.kl.model.WelfareModel;
import com.obmetro.kl.tools.AESUtils;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.Help;
import com.obmetro.kl.tools.OnMultiClickListener;
import com.obmetro.kl.tools.PingNet;
import com.obmetro.kl.tools.PingNetEntity;
import com.obmetro.kl.tools.ShowToast;
import com.obmetro.kl.tools.vpn.IOUtils;
import com.orm.SugarContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import listener.Md5CheckResultListener;
import listener.UpdateDownloadListener;

import model.UiConfig;
import model.UpdateConfig;

import org.json.JSONObject;

import update.UpdateAppUtils;

public class MainActivity extends MainBaseActivity {
    ViewPagerAdapter mViewPagerAdapter;
    /**
     * Set to the live instance in init(), so it points at the most recently created MainActivity.
     */
    public static MainActivity app;
    /**
     * Hidden WebView used only to load the registration redirect for new users; it is assigned in
     * setWebViewSettings(), which must run before statistics().
     */
    public static WebView register;
    public static List<AdsSuperModel> connect;
    /**
     * Executor for Task1; a new one is created on each successful getUserInfo() response.
     */
    public static ScheduledExecutorService pool;
    /**
     * Executor for the Task2 heartbeat, created in event().
     */
    public static ScheduledExecutorService ban;
    public static List<String> speed;
    /**
     * Filled by the background scan in getAppAllInfo() with every installed non-system app except
     * this one.
     */
    public static List<AppAll> appalllist =new ArrayList<>();
    /**
     * Flipped to true once getAppAllInfo() has finished appending to appalllist, so readers can
     * tell the list is complete.
     */
    public static boolean mutex=false;
    /**
     * Latest user profile, with its class_expire shifted by the server/device clock gap each time
     * it is stored.
     */
    public static GetUserInfoModel getUserInfoModel=null;
    /**
     * When this node reports getFree()==1, Task1 skips its expiry check.
     */
    public static GetSecondNodeModel DefaultNodeModel=null;
    /**
     * Epoch seconds of the last successful recommended-node fetch; 0 means never fetched, so the
     * first check always passes.
     */
    public static long timeMark=0;
    /**
     * Replaced by upgateDbnodesRecommendedFree() on success.
     */
    public static List<GetSecondNodeModel> recommendeds=null;
    public static List<GetSecondNodeModel> free =null;
    public static List<GetSecondNodeModel> not_recommended_nodes=null;
    BottomNavigationView navView;
    /**
     * Executor for DbTask, created in initDB().
     */
    public static ScheduledExecutorService db;
    /**
     * Executor for PingTask; DbTask shuts it down and replaces it after each successful sync.
     */
    public static ScheduledExecutorService ping;

    public static ViewPager viewPager;
    private DialogUtils loading;
    private String[] permissionStrs = new String[]{
            "android.permission.WRITE_APN_SETTINGS",
            "android.permission.WRITE_SETTINGS",
            "android.permission.MOUNT_UNMOUNT_FILESYSTEMS",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.CHANGE_WIFI_STATE",
            "android.permission.VIBRATE",
            "android.permission.INTERNET",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.MOUNT_UNMOUNT_FILESYSTEMS",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.CAMERA",
    };
    AlertDialog realtip;
    /**
     * Stays false until the first heartbeat response has been handled, so the verification dialog
     * can only appear from the second response on.
     */
    boolean needreal =false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters below: UpdateAppUtils must be initialised before update() uses it, and
        // SugarContext before initDB() and reportAdInfo() touch the Sugar tables.
        setContentView(R.layout.activity_main);
        UpdateAppUtils.init(MainActivity.this);
        SugarContext.init(this);
       initDB();
       update();
       // puttoken then gettoken: a real in-memory token is saved first, and if memory only holds
       // the sentinel "1" the saved one is restored, before saveLoginInfo sends it as a header.
       puttoken();
       gettoken();
        saveLoginInfo();

         getSupportActionBar().hide();
        // init() creates the loading dialog and the WebView reference that later steps and
        // callbacks depend on.
        init();
        getUserInfo();
        initListener();
        event();
        GetWelFare();
        upgateDbnodesRecommendedFree();
        reportAdInfo();
    }



    //原生人脸追调用
    private void realPeople(String verifyToken) {
    // The SDK reports one of three results; only AUDIT_PASS closes the blocking dialog, so after a
    // failure the user can press the button again to retry.
    RPVerify.start(MainActivity.this, verifyToken, new RPEventListener() {
        @Override
        public void onFinish(RPResult auditResult, String code, String message) {
            if (auditResult == RPResult.AUDIT_PASS) {
                realtip.dismiss();
                ShowToast.ShowShorttoast(MainActivity.this, getResources().getString(R.string.Authentication_successful));
                //认证通过
                Map<String, Object>  rpmap=new HashMap<>();
                // Tells the server the check passed; the response is ignored.
                rpmap.put("user_auth_result",1);
                final JSONObject params = new JSONObject(rpmap);
                OkGo.<JSON>post(Config.url+"/api/userAuth/notify").tag(this)
                        .headers("token", StartPageActivity.token)
                        .upJson(params)
                        .execute(new JsonCallback() {
                            @Override
                            public void onSuccess(Response<JSON> response) {

                            }
                        });
            } else if (auditResult == RPResult.AUDIT_FAIL) {
                //认证不通过
                ShowToast.ShowShorttoast(MainActivity.this, getResources().getString(R.string.Authentication_failed));
            } else if (auditResult == RPResult.AUDIT_NOT) {
                ShowToast.ShowShorttoast(MainActivity.this, getResources().getString(R.string.Authentication_failed));
                //未认证，通常是用户遇到异常或者用户主动退出
            }
            // Runs for every result, closing the spinner shown when the verify button was pressed.
            loading.dismiss();
        }
    });
}

    private void initListener(){
        //底部栏
        navView =  findViewById(R.id.nav_view);
        // A null tint list makes the menu show its icons in their own colours rather than tinted.
        navView.setItemIconTintList(null);
        viewPager=findViewById(R.id.viewpager);
        List<Fragment> fragmentList=new ArrayList<>();
        //每个页面的view数据
        fragmentList.add(new HomeFragment());
        fragmentList.add(new BuyFragment());
        fragmentList.add(new MakeMoneyFragment());
        fragmentList.add(new MyFragment());
        mViewPagerAdapter=new ViewPagerAdapter(fragmentList,getSupportFragmentManager());
        viewPager.setAdapter(mViewPagerAdapter);
        //设置缓存页面
        viewPager.setOffscreenPageLimit(5);
        //监听bnv来切换view
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.home:
                        viewPager.setCurrentItem(0);
                        break;
                    case R.id.buy:
                        viewPager.setCurrentItem(1);
                        break;
                    case R.id.money:
                        viewPager.setCurrentItem(2);
                        break;
                    case R.id.my:
                        viewPager.setCurrentItem(3);
                        break;
                }
                // Returning false keeps the tapped item from being marked checked here; the
                // checked state is set only by onPageSelected once the pager moves.
                return false;
            }
        });
        //监听view来设置bnv状态
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }
            @Override
            public void onPageSelected(int i) {
                navView.getMenu().getItem(i).setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Applies the tab requested by the launching intent after listeners are attached, so the
        // bottom bar follows the page.
        activitysetTabSelection();
    }

    @Override
    protected void onResume() {
        puttoken();
        gettoken();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the VPN service when this screen is destroyed; the scheduled executors keep
        // running until fin() is called.
        this.sendBroadcast(new Intent("com.vpn.close"));
         super.onDestroy();
    }

    void init(){
        app=this;
        setWebViewSettings();
        statistics();
        loading = new DialogUtils(this, R.style.CustomDialog);
        // Copies the bundled acl asset files into the app's data directory before any code needs
        // them on disk.
        copyAssets("acl");
    }

    //初始化有关心跳闪退的执行程序
    void event(){
        //获取所有应用信息//
        if(MainActivity.appalllist.size()<=1){
           getAppAllInfo();
        }
        ban = Executors.newScheduledThreadPool(1);
        Task2 connect=new Task2();
        //用户账号封禁检测/闪退检测心跳事件
        ban .scheduleAtFixedRate (connect, 1, 300, TimeUnit.SECONDS);

    }


    /**
     * Reads a declared field, including a private one, of class c from instance by reflection;
     * returns null when the field is not found or cannot be read, and the unchecked cast fails
     * only where the caller assigns the result.
     */
    private <T> T getField(Class c, Object instance, String field) {
        T t = null;
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            t = (T) f.get(instance);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return t;
    }


    public void puttoken() {
        // "1" is the sentinel for no token, so it is never written over a stored value.
        if(StartPageActivity.token.equals("1"))
        {
            return;
        }else
        {
            //存入数据
            SharedPreferences.Editor editor = getSharedPreferences("user", MODE_PRIVATE).edit();
            editor.putString("token", StartPageActivity.token);
            editor.commit();
        }

    }


    public void gettoken() {
        //读取数据
        SharedPreferences read = getSharedPreferences("user", MODE_PRIVATE);
        // A missing key yields "1", which leaves the in-memory token untouched.
        String token = read.getString("token", "1");
        if(token.equals("1"))
        {
            return;
        }else{
            StartPageActivity.token = token;

        }
    }

    /**
     * 从assets目录中复制整个文件夹内容
     */
    private void copyAssets(String path) {
        AssetManager assets = getAssets();
        String[] files = null;
        try {

            // Lists only direct children of the asset folder; a failure leaves files null and
            // nothing is copied.
            files = assets.list(path);
        } catch (Exception e) {
        }
        if (files != null) {
            for (String file : files) {
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    if (!TextUtils.isEmpty(path)) {
                        in = assets.open(path + File.separator + file);
                    } else {
                        in = assets.open(file);
                    }
                    // Every entry lands flat in the data directory root under its own name,
                    // replacing any file already there.
                    File outFile = new File(getApplicationInfo().dataDir + "/" + file);
                    out = new FileOutputStream(outFile);
                    // An IOException on one entry skips it and the loop continues with the next;
                    // both streams are closed in finally either way.
                    IOUtils.copy(in, out);
                } catch (IOException e) {
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e1) {

                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception ex) {

                        }
                    }
                }
            }
        }
    }

    //获取用户信息
    public void getUserInfo(){
        GetUserInfoModel  getUserInfoModel=new GetUserInfoModel();
        getUserInfoModel.getUserInfo(this, new OnNewResponseListener<GetUserInfoModel>() {
            @Override
            public void OnSuccessCallback(GetUserInfoModel model) {
                MainActivity.getUserInfoModel=model;
                // Adds the server timestamp and subtracts device time: e.g. class_expire 1000,
                // timestamp 500 and local now 400 give 1100.
                MainActivity.getUserInfoModel.setClass_expire(
                        MainActivity.getUserInfoModel.getClass_expire()+MainActivity.getUserInfoModel.getTimestamp()-(System.currentTimeMillis()/1000));
                pool = Executors.newScheduledThreadPool(1);
                Task1 task=new Task1();
                // Runs Task1 immediately and then every 50 seconds, only after a profile exists
                // for it to read.
                pool.scheduleAtFixedRate(task,0, 50, TimeUnit.SECONDS);

            }
            @Override
            public void OnFaildeCallback() {

            }
        });
    }


    public void activitysetTabSelection(){
        // The "id" extra picks the tab, defaulting to 0; values outside 0 to 3 leave the pager
        // where it is.
        int position=getIntent().getIntExtra("id",0);
        switch (position) {
            case 0:
               viewPager.setCurrentItem(0);
                int page =getIntent().getIntExtra("page",0);
                // A "page" extra of 1 alongside tab 0 confirms that a route was just chosen.
                if(page==1){
                    ShowToast.ShowShorttoast(this, getString(R.string.Selected_route_successful));
                }
                break;
            case 1:
                viewPager.setCurrentItem(1);
                break;
            case 2:
                viewPager.setCurrentItem(2);
                break;
            case 3:
                viewPager.setCurrentItem(3);
                break;
        }
    }

    /**
     * Values outside 0 to 3 leave the current page unchanged.
     */
    public void setTabSelection(int position) {
        switch (position) {
            case 0:
               viewPager.setCurrentItem(0);
                break;
            case 1:
                viewPager.setCurrentItem(1);
                break;
            case 2:
                viewPager.setCurrentItem(2);
                break;
            case 3:
                viewPager.setCurrentItem(3);
                break;
        }
    }


    public void getAppAllInfo(){
        // The package scan loads a label and icon per app, so it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PackageManager packageManager = getPackageManager();
                List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
                for (PackageInfo info : packageInfos) {
                    String packageName = info.packageName;
                    // Excludes this app itself from the list.
                    if(packageName.equalsIgnoreCase("com.obmetro.kl"))continue;
                    ApplicationInfo applicationInfo = info.applicationInfo;
                    String name = applicationInfo.loadLabel(packageManager).toString();
                    Drawable icon = applicationInfo.loadIcon(packageManager);
                    // System apps are dropped, so the list holds only user-installed apps.
                    if((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM){
                        //系统应用
                        continue;
                    }
                    appalllist.add(new AppAll(packageName,name,icon,applicationInfo));
                }
                mutex =true;
            }
        }).start();
    }

    //检查更新
    public void update(){
        // 开启线程
        new Thread(new Runnable() {
            // 重写run()方法执行更新任务
            @Override
            public void run() {
                // Without the startup config there is nothing to compare, so no update is offered.
                if(StartPageActivity.webviewmodel==null)return;
                String apkUrl = StartPageActivity.webviewmodel.getAndroid_addr();
                String updateTitle = getString(R.string.Discover_new_version) + StartPageActivity.webviewmodel.getVersion();
                String updateContent = StartPageActivity.webviewmodel.getVersion_info();
                // Offers an update only when the remote version number is strictly greater than
                // the built-in one.
                if(StartPageActivity.webviewmodel.getVersion_int()<=Config.version_int) return;
                // Store builds cannot install APKs themselves, so they only show a dialog pointing
                // to the store; the dialog must be shown on the UI thread.
                if(Config.googlePlay) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUpdateDialog(MainActivity.this ,updateTitle, updateContent);
                        }
                    });
                    return;
                }
                UpdateConfig updateConfig = new UpdateConfig();
                updateConfig.setCheckWifi(true);    // 是否检查 wifi 网络环境
                updateConfig.setNeedCheckMd5(true);    // 安装前是否校验 md5 （与后台的是一致的，才进行安装操作）
                updateConfig.setNotifyImgRes(R.drawable.my_on);
                // The random suffix from 0 to 199 gives each download a varying file name.
                updateConfig.setApkSaveName("okcn"+Config.version+new Random().nextInt(200)); // 下载保存的文件名称，非必填

                // 是否强制更新： 添加跳过按钮
                if(StartPageActivity.webviewmodel.getVersion_force().equals("1"))updateConfig.setForce(true);
                UiConfig uiConfig = new UiConfig();
                uiConfig.setUiType("PLENTIFUL");
                UpdateAppUtils.getInstance()
                        .apkUrl(apkUrl)
                        .updateTitle(updateTitle)
                        .updateContent(updateContent)
                        .uiConfig(uiConfig)
                        .updateConfig(updateConfig)
                        .setMd5CheckResultListener(new Md5CheckResultListener() {
                            @Override
                            public void onResult(boolean result) {
                                // 下载检查md5结果监听
                            }
                        })
                        .setUpdateDownloadListener(new UpdateDownloadListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onDownload(int progress) {

                            }

                            @Override
                            public void onFinish() {
                            }

                            @Override
                            public void onError(Throwable exception) {
                            }
                        })
                        .update();
            }

        }).start();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //实名认证的时候禁用返回键
        if(realtip!=null&&realtip.isShowing()){
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.Reminder)).setMessage(getString(R.string.Sure_quit));
            builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming hands control to the normal back behaviour, which closes the
                    // activity.
                    MainActivity.this.onBackPressed();
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), null).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 显示更新的 dialog
     *
     * @param context
     * @param title
     * @param content
     */
    public void showUpdateDialog(Context context,String title, String content) {
        //builder，传入上下文对象
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        //设置标题和内容信息
        builder.setTitle(title+"\n请去应用商店升级");
        builder.setMessage(content);
        //设置“是”的按钮
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }


    /**
     * Refreshes the cached profile the same way getUserInfo() does but without starting another
     * Task1 executor, so the heartbeat can call it repeatedly.
     */
    void GetUserInfoModel() {
        GetUserInfoModel  getUserInfoModel=new GetUserInfoModel();
        getUserInfoModel.getUserInfo(this, new OnNewResponseListener<GetUserInfoModel>() {
            @Override
            public void OnSuccessCallback(GetUserInfoModel model) {
                MainActivity.getUserInfoModel=model;
                MainActivity.getUserInfoModel.setClass_expire(
                        MainActivity.getUserInfoModel.getClass_expire()+MainActivity.getUserInfoModel.getTimestamp()-(System.currentTimeMillis()/1000));

            }

            @Override
            public void OnFaildeCallback() {

            }
        });
    }

     void initDB(){
         db = Executors.newScheduledThreadPool(1);
            DbTask dbt = new DbTask();
             // First sync 1 second after start, then every 43200 seconds (twelve hours).
             db.scheduleAtFixedRate(dbt,1, 43200, TimeUnit.SECONDS);
    }


    private void GetWelFare(){
        WelfareModel welfareModel = new WelfareModel();
        welfareModel.GetWelfareModel(this, new OnNewResponseListener() {
            @Override
            public void OnSuccessCallback(Object response) {
                // Shows the popup when the response's text form contains the character "1"
                // anywhere.
                if (response.toString().contains("1")){//可领取
                    showWelfarePop();
                }
            }

            @Override
            public void OnFaildeCallback() {

            }
        });
    }

    private void showWelfarePop() {
        View view = View.inflate(this, R.layout.layout_welfare, null);
        PopupWindow popupWindow = new PopupWindow(view,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //需要设置一下此参数，点击外边可消失
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //设置点击窗口外边窗口消失
        popupWindow.setOutsideTouchable(true);
        // 设置此参数获得焦点，否则无法点击
        popupWindow.setFocusable(true);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the activity window to half opacity while the popup is up; the dismiss listener
        // restores full opacity.
        lp.alpha = 0.5f;
        getWindow().setAttributes(lp);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });

        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);

    }

    private void setWebViewSettings() {
        register=findViewById(R.id.register);
        WebSettings settings = register.getSettings();

        // Enable Javascript
        settings.setJavaScriptEnabled(true);

         //是否显示缩放按钮，默认false
        settings.setDisplayZoomControls(true);
        //设置是否支持缩放
        settings.setSupportZoom(true);
        //是否使用内置缩放机制
        settings.setBuiltInZoomControls(true);
        //设置此属性，可任意比例缩放。大视图模式
        settings.setUseWideViewPort(true);
        // 启用localStorage 和 sessionStorage
        settings.setDomStorageEnabled(true);
        //缩放至屏幕大小
        settings.setLoadWithOverviewMode(true);

        // Applies from API 22 up, letting HTTPS pages in the WebView load HTTP resources.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            register.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        settings.setBlockNetworkImage(false);
    }

    public void statistics(){
        // Only runs when the new-user flag is exactly "1".
        if(Config.is_new.equals("1"))register.loadUrl(Config.url+"/redirect/register");
    }

    public void saveLoginInfo(){
        // Reports the login with the token header; the response is ignored.
        OkGo.<JSON>post(Config.url+"/api/user/saveLoginInfo").tag(this)
                .headers("token", StartPageActivity.token)
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(Response<JSON> response) {

                    }
                });
    }

    public void showPop() {
         View view = View.inflate(this, R.layout.layout_data, null);
        Button know=view.findViewById(R.id.know);
         PopupWindow pop = new PopupWindow(view,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置透明背景
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //点击窗口外边窗口不消失
        pop.setOutsideTouchable(false);
        //不获取焦点
        pop.setFocusable(false);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.5f;
        getWindow().setAttributes(lp);

        pop.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        know.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v)
            {
                //存数据
                SharedPreferences.Editor editor = getSharedPreferences("user", MODE_PRIVATE).edit();
                // Stores the current epoch seconds under the user id as key; Task2 reads this to
                // show the warning at most once per calendar day.
                editor.putString(getUserInfoModel.getId()+"",System.currentTimeMillis()/1000+"");
                editor.commit();
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
                pop.dismiss();
            }
        });

    }

    //销毁线程
    public static void fin(){
        if(db!=null){
            db.shutdown();
        }

        if(ban!=null){
            ban.shutdown();
        }

        if(pool!=null){
            pool.shutdown();
        }

        if(ping!=null){
            ping.shutdown();
        }

    }

    public void reportAdInfo() {
       try{
           // Sends every stored ad record in one call; any exception, including from the table
           // read, is swallowed, and the rows are not removed here.
           List<UploadAdInfoModel> adlist=  UploadAdInfoModel.listAll(UploadAdInfoModel.class);
           new AdsSuperModel().uploadAdInfo(adlist, new OnNewResponseListener() {
               @Override
               public void OnSuccessCallback(Object user_info) {

               }

               @Override
               public void OnFaildeCallback() {

               }
           });
       }catch (Exception e){}
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the home screen's ad popup is showing, all touches to this window are dropped.
        if(HomeFragment.adsPop!=null&&HomeFragment.adsPop.isShowing())return false;
        return super.dispatchTouchEvent(ev);
    }

    private void upgateDbnodesRecommendedFree(){
       // Throttles the fetch to once per 600 seconds; e.g. a timeMark 300 seconds old skips it,
       // while the initial 0 always fetches.
       if(System.currentTimeMillis()/1000-timeMark>10*60){
        GetSecondNodeModel getSecondNodeModel=new GetSecondNodeModel();
        getSecondNodeModel.upgateDbnodesRecommendedFree(this, new OnNewResponseListener<List<GetSecondNodeModel>>() {
            @Override
            public void OnSuccessCallback(List<GetSecondNodeModel> user_info) {
                recommendeds=user_info;
                // The mark is set only on success, so a failed fetch is retried on the next call.
                timeMark=System.currentTimeMillis()/1000;
            }
            @Override
            public void OnFaildeCallback() {

            }
        });
    }
    }

    /**
     * Periodic expiry check: if the later of the paid expiry times has passed, the VPN is closed
     * and the profile refetched.
     */
    class Task1 implements Runnable {
        @Override
        public void run() {
            // A free default node never expires, so nothing is checked.
            if(DefaultNodeModel!=null&&DefaultNodeModel.getFree()==1){return;}
            // Compares the value Help.longMax gives for the two expiry times against device time
            // in seconds.
            if (Help.longMax(getUserInfoModel.getClass_expire(),getUserInfoModel.getE_class_expire())< (System.currentTimeMillis()/ 1000)) {
                //时长不够断开vpn
                MainActivity.this.sendBroadcast(new Intent("com.vpn.close"));
                GetUserInfoModel  getUserInfoModel=new GetUserInfoModel();
                getUserInfoModel.getUserInfo(MainActivity.this, new OnNewResponseListener<GetUserInfoModel>() {
                    @Override
                    public void OnSuccessCallback(GetUserInfoModel model) {
                        MainActivity.getUserInfoModel=model;
                        MainActivity.getUserInfoModel.setClass_expire(
                                MainActivity.getUserInfoModel.getClass_expire()+MainActivity.getUserInfoModel.getTimestamp()-(System.currentTimeMillis()/1000));


                    }

                    @Override
                    public void OnFaildeCallback() {

                    }
                });
            }
        }
    }

    /**
     * Heartbeat: records the session with the server and acts on the reply's ban, warning and
     * verifyToken fields.
     */
    class Task2 implements Runnable{
        @Override
        public void run() {
            new TouristModel().record(MainActivity.this, new OnNewResponseListener() {
                @Override
                public void OnSuccessCallback(Object user_info) {
                    try{
                        // A missing key or non-numeric value throws into the empty catch, skipping
                        // the remaining steps for this beat.
                        HashMap  map = JSON.parseObject(user_info.toString(), HashMap.class);
                        long timestampnow = Long.valueOf(map.get("timestamp")
                                .toString());
                        int banhit =Integer.parseInt(map.get("ban").toString());
                        int warning=Integer.parseInt(map.get("warning").toString());
                        String verifyToken=map.get("verifyToken").toString();

                        // The profile is refetched only when the ban flag and cached status
                        // disagree: ban 1 with status 1, or ban 0 with any status other than 1.
                        if(banhit==1) {
                            MainActivity.this.sendBroadcast(new Intent("com.vpn.close"));
                            if(getUserInfoModel.getStatus()==1){
                                GetUserInfoModel();
                            }
                        }
                        else{
                            if(getUserInfoModel.getStatus()!=1){
                                GetUserInfoModel();
                            }
                        }


                        if(warning==1){//需要弹框警告
                            long lastshowtime=Long.parseLong(getSharedPreferences("user", MODE_PRIVATE).getString(getUserInfoModel.getId()+"","0"));
                            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
                            // Both times are formatted as yyyy-MM-dd in the device's time zone; a
                            // stored 0 (never shown) gives the epoch's day, which differs from
                            // today, so the popup shows.
                            String lastdate=simpleDateFormat.format(lastshowtime*1000);
                            String lastnow=simpleDateFormat.format(timestampnow*1000);
                            if(!lastdate.equals(lastnow))
                            {
                                showPop();
                            }
                        }

                        if(getUserInfoModel!=null) {
                            // Shifts the cached expiry by the gap between the server timestamp and
                            // device time, as in getUserInfo().
                            MainActivity.getUserInfoModel.setClass_expire(
                                    MainActivity.getUserInfoModel.getClass_expire() + timestampnow - (System.currentTimeMillis() / 1000));
                        }

                      // An empty token means no verification is needed; the first beat never gets
                      // here because needreal is still false.
                      if(needreal&&!verifyToken.equals("")){
                            //需要实名认证时断开vpn并弹出dialog
                            MainActivity.this.sendBroadcast(new Intent("com.vpn.close"));
                            showNoWorkDialog(MainActivity.this,verifyToken);
                        }

                    }catch (Exception e){ }
                    // Set after the try, so it becomes true even when parsing failed.
                    needreal=true;
                }

                @Override
                public void OnFaildeCallback() {

                }
            });
        }
    }

    private void showNoWorkDialog(Context context,String verifyToken) {
        // One verification dialog at a time: a later beat leaves the open one in place.
        if(realtip!=null&&realtip.isShowing()){
            return;
        }
        //builder，传入上下文对象
        realtip = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.Reminder))
                .setMessage(this.getResources().getString(R.string.law))
                .setPositiveButton(getString(R.string.sure), null)
                .create();
        realtip.setCanceledOnTouchOutside(false);
        realtip.setCancelable(false);
        realtip.show();
        Button positiveButton = realtip.getButton(AlertDialog.BUTTON_POSITIVE);
        // A listener set on the button after show() replaces the default one, so pressing it no
        // longer closes the dialog; only a passed check in realPeople() closes it.
        positiveButton.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                loading.show();
                realPeople(verifyToken);
            }
        });
    }
    /**
     * Node sync: seeds the node tables from the built-in encrypted data on first use, then asks
     * the server for node data and refreshes the tables.
     */
    class DbTask implements Runnable {
        @Override
        public void run() {
            try {
                final GetSecondNodeModel getSecondNodeModel = new GetSecondNodeModel();
                final GetNodeModel getNodeModel=new GetNodeModel();
                // The saved timestamp key includes the version number, so a new build starts from
                // 0 and seeds again from its built-in data.
                long ts=Long.parseLong(getSharedPreferences("user", MODE_PRIVATE).getString("ts"+Config.version_int, "0"));
                if(ts!=0){//使用已保存的时间戳
                    Config.ts=ts;
                }else{//解密内置节点数据
                    //解密后的sugar 存入配置表
                    Config.Node = AESUtils.getInstance(Config.key).decrypt(Config.Node);
                    HashMap  map = JSON.parseObject(Config.Node, HashMap.class);
                    getNodeModel.saveDbState(Config.Node);
                    getSecondNodeModel.saveDbNode(Config.Node);
                    Config.ts=Long.parseLong(map.get("timestamp").toString());
                }

                String url2 = Config.url + "/api/node/modifyNodeData";
                Map<String, Object> nodemap = new HashMap<>();
                // Always requests with timestamp 0, whatever Config.ts holds.
                nodemap.put("timestamp", 0);
                final JSONObject nodeparams = new JSONObject(nodemap);
                OkGo.<JSON>post(url2).headers("token", StartPageActivity.token).upJson(nodeparams).tag(this)
                        .execute(new JsonCallback() {
                            @Override
                            public void onSuccess(Response<JSON> response) {
                                Map<String, Object> statusCode = (Map<String, Object>) response.body();
                                String code = statusCode.get("errorCode").toString();
                                // Only errorCode "0" updates the tables; other codes leave them as
                                // they are.
                                if (code.equals("0")) {
                                    String nodeall = statusCode.get("data").toString();
                                    HashMap  map = JSON.parseObject(nodeall, HashMap.class);
                                     //存入数据
                                    SharedPreferences.Editor editor = getSharedPreferences("user", MODE_PRIVATE).edit();
                                    // Saving the server timestamp marks the seed as done for this
                                    // version, so later runs skip decrypting.
                                    editor.putString("ts"+Config.version_int, map.get("timestamp").toString());
                                    editor.commit();
                                     getNodeModel.upgateDbState(nodeall);
                                    getSecondNodeModel.upgateDbState(nodeall);
                                    // each sync's pings take the place of the last sync's
                                    if(ping!=null){
                                        ping.shutdown();
                                    }
                                    ping = Executors.newScheduledThreadPool(1);
                                    // The first ping pass runs 1 second after a sync, then every
                                    // 7200 seconds (two hours).
                                    ping.scheduleAtFixedRate(new PingTask(),1, 7200, TimeUnit.SECONDS);
                                }

                            }
                        });

            }catch (Exception e){
                e.printStackTrace();
            }


        }
    }

    class PingTask implements Runnable {
        @Override
        public void run() {
            // Reads every stored node; an empty table ends the pass at once.
            final List<GetSecondNodeModel> nodes = GetSecondNodeModel.listAll(GetSecondNodeModel.class);
            if(nodes.size()==0)return;
             for (int index=0;index<nodes.size();index++) {
                   // Pings are run one node after another on this executor's single thread.
                   PingNetEntity pingNetEntity = new PingNetEntity(nodes.get(index).getIp(), 1, 2, new StringBuffer());
                   PingNetEntity result = PingNet.ping(pingNetEntity);
                   double pingTime = Double.parseDouble(result.getPingTime());
                   // The parsed time is truncated toward zero: e.g. "23.7" becomes 23.
                   Integer pingMs = new Double(pingTime).intValue();
                   nodes.get(index).setPing(pingMs);
                   // The collect field is set from collectOf applied to the node's getIt() value,
                   // and each node is saved right after being updated.
                   nodes.get(index).setCollect(GetSecondNodeModel.collectOf(nodes.get(index).getIt()));
                   nodes.get(index).save();
             }
           }
    }




}
