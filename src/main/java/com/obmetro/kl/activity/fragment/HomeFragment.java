/*
 * Runs the home screen of a VPN client. It restores the last chosen node and speed mode, starts or
 * stops the VPN service from one large button, and shows a banner, web and popup ads, and a
 * renewal prompt. onActivityCreated calls initview, getExNodeList, event, ads, Charge and banner
 * in that order, and initview must come first because the other methods use the views it looks up.
 * The chosen node, user info, the mode in type and the kill flag are static fields here and on
 * MainActivity, so other screens read and change them too. The VPN service reports its state
 * through a "com.vpn.connect" broadcast, which vpnStateReceiver turns into button text, button
 * enabled state and a spinning background, and a stop request goes out as a "com.vpn.close"
 * broadcast.
 */
package com.obmetro.kl.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.codingending.popuplayout.PopupLayout;
import com.lzy.okgo.utils.HttpUtils;
import com.obmetro.kl.R;
import com.obmetro.kl.activity.AppListActivity;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.PosterActivity;
import com.obmetro.kl.activity.SelectLineActivity;
import com.obmetro.kl.activity.StartPageActivity;
import com.obmetro.kl.activity.WebViewActivity;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.inter.OnReturnResponseListener;
import com.obmetro.kl.model.AdsModel;
import com.obmetro.kl.model.AdsSuperModel;
import com.obmetro.kl.model.AppAll;
import com.obmetro.kl.model.ExclusiveNodeListModel;
import com.obmetro.kl.model.ExclusiveNodeModel;
import com.obmetro.kl.model.GetSecondNodeModel;
import com.obmetro.kl.model.ShareModel;
import com.obmetro.kl.model.UploadAdInfoModel;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.Help;
import com.obmetro.kl.tools.OnMultiClickListener;
import com.obmetro.kl.tools.ShowToast;
import com.obmetro.kl.tools.WebUrlIntercept;
import com.obmetro.kl.tools.vpn.MyKillService;
import com.obmetro.kl.tools.vpn.MyVPNService;
import com.orm.query.Select;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.holder.BannerImageHolder;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnBannerListener;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 主页
 */
public class HomeFragment extends Fragment {
    //主页面
    RelativeLayout selecttype;      //加速类型
    /**
     * Opens SelectLineActivity, but only after user info and the exclusive node list have both
     * loaded.
     */
    RelativeLayout selectline;      //选择线路
    /**
     * Shows the current node name. onResume sets it again because SelectLineActivity can replace
     * MainActivity.DefaultNodeModel while this screen is hidden.
     */
    public TextView line;                 //主页线路显示的条目
    /**
     * Disabled while a connect or disconnect step is pending, so a second tap cannot start another
     * step before isStart changes.
     */
    public static LinearLayout button_start;     //主页启动的大按钮
    ImageView share;                //分享按钮
    private ImageView bg;
    /**
     * Spins without end while connected, and clearAnimation stops it on disconnect.
     */
    private ImageView bgg;          //背景

    //保存状态
    SharedPreferences sharedPreferences;
    //分享所需要的参数
    public static ShareModel sharemodel;
    //启动部分
    public static boolean isStart = false;       //启动VPN服务需要
    /**
     * 1 is global mode, 2 is smart mode, which needs at least one app in MainActivity.speed, and 3
     * is the mode chosen through shalu. getType loads it from the "user" preferences and saveType
     * writes it back.
     */
    public static int type = 1;                  //启动VPN服务需要（全局和智能）
    /**
     * Set to true once the VPN consent that startkill asks for is given. Cleared by stopkill, which
     * also sends "com.vpn.stop".
     */
    public static boolean kill = false;          //启动KILL进程需要
    /**
     * Read as a string from the "lastNode" preference and parsed; 0 means no node was saved.
     */
    public int lastnode = 0;                //保存上次连接的节点
    /**
     * 2 marks an exclusive node looked up on the server; any other value means a shared node found
     * in the local table.
     */
    public int lastNodeType = 0;            //保存上次连接的节点加速类型

    private PopupWindow pop = null;

    /**
     * Holds the newest renewal popup so the shared click listener can dismiss it.
     */
    private PopupWindow pop1;


    /**
     * images and urls are filled in the same loop, so a banner position points to the matching
     * link at the same index in urls.
     */
    private List<String> images = new ArrayList<>();        //轮播图图片
    private List<String> urls = new ArrayList<>();        //轮播图url
    /**
     * Built by GetNodeLists with a made-up "Mine" group first. It stays null until the request
     * succeeds, and selectline refuses to open while it is null.
     */
    public static List<ExclusiveNodeListModel> exclusiveNodeListModels;
    private DialogUtils loading;
    PopupLayout popupLayout;
    /**
     * Shows the ad page. It is hidden when the page fails to load or when it navigates to a
     * remove: URL.
     */
    public static WebView banner1;
    View view;

    /**
     * The callback returns false, so messages get default handling. The code here uses this
     * handler only for postDelayed runnables and removeCallbacks.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });
    /**
     * Stops MyVPNService. It is posted 200 ms after the disconnect UI update, and onDestroy
     * removes it so a pending stop does not run after the fragment is gone.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // 停止service
            getContext().stopService(new Intent(getContext(), MyVPNService.class));
        }
    };
    /**
     * Request codes passed to startActivityForResult for the system VPN consent screen.
     * onActivityResult uses them to decide whether to start MyVPNService or MyKillService.
     */
    private static final int VPN_REQUEST_CODE = 0x0F;
    private static final int VPN_Kill_CODE = 0x0E;


    /**
     * Label inside the large button. It moves through start, connecting, STOP and disconnecting as
     * the receiver handles state changes.
     */
    TextView text_start;


    /**
     * VPN状态的监听广播
     */
    private BroadcastReceiver vpnStateReceiver = new BroadcastReceiver() {
        // Turns the service's running flag into UI state. Before showing a connected state it
        // checks entitlement again, for a plan node or for an exclusive node.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.vpn.connect".equals(action)) {
                // A missing extra counts as false, which takes the disconnect branch.
                boolean running = intent.getBooleanExtra("running", false);     //true:链接  false:未链接
                if (running) {
                    // A ping of 10000 sends the flow to the exclusive-node branch below, which
                    // checks enterprise membership instead of the normal plan.
                    if (MainActivity.DefaultNodeModel.getPing() != 10000) {
                        // A node with getFree() != 0 always passes. A paid node needs at least one
                        // of the two expiry times, in Unix seconds, still in the future. Example:
                        // now 1000, class_expire 900 and e_class_expire 1200 make the last
                        // comparison false, so connecting goes ahead.
                        if (MainActivity.DefaultNodeModel.getFree() == 0 && System.currentTimeMillis() / 1000 > MainActivity.getUserInfoModel.getClass_expire() && System.currentTimeMillis() / 1000 > MainActivity.getUserInfoModel.getE_class_expire()) {
                            // Only a toast is shown here. isStart and the button keep their
                            // current state.
                            tipMsg(getString(R.string.time_is_not_enough));

                        } else {
                            // The button stays disabled until the delayed step below turns it back
                            // on.
                            button_start.setEnabled(false);     //button不能执行点击事件等待启动成功
                            text_start.setText("连接中...");
                            // isStart becomes true only when this 500 ms runnable fires. A tap
                            // during that time reaches a disabled button.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    text_start.setText(getString(R.string.STOP));
                                    isStart = true;     //链接成功
                                    button_start.setEnabled(true);           //button执行点击事件


                                    // A full turn around the view's centre takes 2000 ms with a
                                    // linear speed. A repeat count of -1 means infinite, so the
                                    // spin continues until bgg.clearAnimation runs.
                                    RotateAnimation rotateAnimation2 = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                                    rotateAnimation2.setFillAfter(false);
                                    rotateAnimation2.setInterpolator(new LinearInterpolator());
                                    rotateAnimation2.setDuration(2000);
                                    rotateAnimation2.setRepeatCount(-1);
                                    rotateAnimation2.setRepeatMode(RotateAnimation.RESTART);
                                    bgg.startAnimation(rotateAnimation2);

                                }
                            }, 500);

                        }

                    } else {
                        // Exclusive nodes check only the enterprise expiry; the normal plan expiry
                        // does not count here.
                        if (System.currentTimeMillis() / 1000 > MainActivity.getUserInfoModel.getE_class_expire()) {
                            tipMsg(getString(R.string.time_is_not_enough));
                        } else {
                            // A user below enterprise class 1 gets no message; the receiver simply
                            // returns and the UI stays as it was.
                            if (MainActivity.getUserInfoModel.getE_class() < 1)
                                return;
                            // Asks the server whether this node id is still available to the user,
                            // and moves the UI to connected only on success. The success path
                            // switches to the UI thread before it touches any view.
                            new ExclusiveNodeListModel().checkExclusiveNode(getActivity(), MainActivity.DefaultNodeModel.getIt(), new OnReturnResponseListener<ExclusiveNodeModel>() {
                                @Override
                                public void OnSuccessCallback(ExclusiveNodeModel responseModel) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            button_start.setEnabled(false);     //button不能执行点击事件等待启动成功
                                            text_start.setText("连接中...");
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    text_start.setText(getString(R.string.STOP));
                                                    isStart = true;     //链接成功
                                                    button_start.setEnabled(true);           //button执行点击事件


                                                    RotateAnimation rotateAnimation2 = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                                                    rotateAnimation2.setFillAfter(false);
                                                    rotateAnimation2.setInterpolator(new LinearInterpolator());
                                                    rotateAnimation2.setDuration(2000);
                                                    rotateAnimation2.setRepeatCount(-1);
                                                    rotateAnimation2.setRepeatMode(RotateAnimation.RESTART);
                                                    bgg.startAnimation(rotateAnimation2);

                                                }
                                            }, 500);
                                        }
                                    });


                                }


                                // On failure the button keeps its previous label and no message
                                // appears.
                                @Override
                                public void OnFaildeCallback(String msg) {

                                }
                            });


                        }


                    }

                } else {
                    // The disconnect path matches the connect path but uses a 200 ms delay. It
                    // also queues the service stop a further 200 ms after the UI update.
                    button_start.setEnabled(false);     //button不能执行点击事件等待停止成功
                    text_start.setText("断开中...");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // isStart changes only inside this runnable, so a tap during the delay
                            // reaches a disabled button.
                            isStart = false;     //停止成功
                            text_start.setText(getString(R.string.start));
                            button_start.setEnabled(true);       //button执行点击事件
                            bgg.clearAnimation();
                            //当关闭VPN连接的时候，让 MyVPNService 延迟200毫秒后再停止
                            handler.postDelayed(runnable, 200);

                        }
                    }, 200);


                }
            }
        }
    };


    /**
     * Only inflates the layout. View lookups wait for onActivityCreated because getView() returns
     * null until this method has returned.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    //主页直接点击线路那条目，然后返回时候需要刷新数据
    @Override
    public void onResume() {
        // Also runs after SelectLineActivity closes. It shows the name of whatever node that
        // screen stored in MainActivity.DefaultNodeModel.
        super.onResume();

        if (MainActivity.DefaultNodeModel != null)
            line.setText(MainActivity.DefaultNodeModel.getName());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The calls below depend on their order: initview finds the views and sets up the loading
        // dialog, and event, ads and banner then use those fields.
        super.onActivityCreated(savedInstanceState);
        //操作应该写在这里
        initview();
        // Asynchronous. Until it succeeds, exclusiveNodeListModels stays null and the line picker
        // is blocked.
        getExNodeList();
        event();
        ads();
        // Charge waits 2 seconds before it reads user info, so the renewal prompt appears after
        // the screen is shown.
        Charge();
        banner();


    }


    /**
     * fragment一进来进行一些view的更改操作
     */
    public void initview() {
        // Must run before the label is set, so the label matches the mode saved in preferences.
        getType();
        selecttype_text = (TextView) getView().findViewById(R.id.selecttype_text);
        if (type == 1) {
            selecttype_text.setText(getString(R.string.Global_Schema));
        } else if (type == 3) {
            selecttype_text.setText(getString(R.string.slayer));
        } else {
            selecttype_text.setText(getString(R.string.Intelligent));
        }
        loading = new DialogUtils(getContext(), R.style.CustomDialog);
        selecttype = (RelativeLayout) getView().findViewById(R.id.selecttype);
        selectline = (RelativeLayout) getView().findViewById(R.id.selectline);
        button_start = (LinearLayout) getView().findViewById(R.id.button_start);
        share = getView().findViewById(R.id.share);
        bgg = (ImageView) getView().findViewById(R.id.bgg);
        banner1 = (WebView) getView().findViewById(R.id.banner1);

        text_start = (TextView) getView().findViewById(R.id.text_start);

        line = (TextView) getView().findViewById(R.id.line);
        // Registered here and unregistered in onDestroy, which keeps one registration for the
        // lifetime of this fragment's view.
        getContext().registerReceiver(vpnStateReceiver, new IntentFilter("com.vpn.connect"));
        sharedPreferences = getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        // The node id and type are stored as strings, so they are parsed here. A stored value that
        // is not a number would make parseInt throw.
        lastnode = Integer.parseInt(sharedPreferences.getString("lastNode", "0"));
        lastNodeType = Integer.parseInt(sharedPreferences.getString("lastNodeType", "0"));

        //获取之前设置的过的节点，如果没有的话随机获取一个可以上的网的节点，如果有的话根据节点ID和节点类型在本地相对应的查找到节点
        if (lastnode != 0 && lastNodeType != 2) {    //全局和智能节点
            // Local database lookup of the shared node by its "it" column.
            List<GetSecondNodeModel> getSecondNodeModel = GetSecondNodeModel.find(GetSecondNodeModel.class, "it = ?", String.valueOf(lastnode));
            if (getSecondNodeModel.size() > 0 && getSecondNodeModel != null) {
                // Passes 0 for the exclusive id, because a shared node travels in the model
                // instead.
                isconnectNode(lastNodeType, getSecondNodeModel.get(0), 0);

            }
        } else if (lastnode != 0 && lastNodeType == 2) {          //专用节点
            // Passes only the id; the model is built later from the server's answer.
            isconnectNode(lastNodeType, null, lastnode);


        } else {            //没有设置节点，则取一个可以上的共子节点
            // With no saved node, any free node is picked at random. Example: four matches give
            // nextInt(4), an index from 0 to 3.
            List<GetSecondNodeModel> getSecondNodeModel = GetSecondNodeModel.find(GetSecondNodeModel.class, "free = ?", "1");
            if (getSecondNodeModel.size() > 0 && getSecondNodeModel != null) {
                // One match is taken directly; a longer list goes through Random.
                if (getSecondNodeModel.size() == 1) {
                    MainActivity.DefaultNodeModel = getSecondNodeModel.get(0);
                } else {
                    MainActivity.DefaultNodeModel = getSecondNodeModel.get(new Random().nextInt(getSecondNodeModel.size()));
                }

            }
        }


        // May still be null here. isconnectNode runs on its own thread and sets the name later
        // through runOnUiThread, and the fallback leaves it null when no free node exists.
        if (MainActivity.DefaultNodeModel != null)
            line.setText(MainActivity.DefaultNodeModel.getName());

        // Loads the invite data that the share button needs.
        popinit();

    }


    //判断返回的节点是否满足连接

    /**
     * @param lastNodeType  上一次连接的节点类型
     * @param nodeModel     上一次连接的节点模型
     * @param lastnode2     上一次连接的节点ID
     */
    public void isconnectNode(int lastNodeType, GetSecondNodeModel nodeModel, int lastnode2) {
        // Runs on a new thread because it polls every 50 ms until MainActivity.getUserInfoModel is
        // set, with no time limit.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //判断用户信息是否获取此时用户是否可以打开该节点
                while (MainActivity.getUserInfoModel == null) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                //不为2，说明不是专用节点
                if (lastNodeType != 2) {

                    //不是专用节点，先判断会员等级是否可以用该节点
                    if (MainActivity.getUserInfoModel.getClass_() < nodeModel.getNlass() && MainActivity.getUserInfoModel.getE_class() <= 0) {
                        // The node needs a higher class than the user has, and the user has no
                        // enterprise class, so the VPN is closed and the saved choice is dropped.
                        getContext().sendBroadcast(new Intent("com.vpn.close"));
                        MainActivity.DefaultNodeModel = null;
                    } else {
                        // Set from the worker thread; the label update below moves to the UI
                        // thread.
                        MainActivity.DefaultNodeModel = nodeModel;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                line.setText(MainActivity.DefaultNodeModel.getName());
                            }
                        });

                    }
                } else {
                    //专用节点，判断用户是否满足企业版的需求
                    if (MainActivity.getUserInfoModel.getE_class() < 1) {
                        // A user without enterprise class cannot keep a saved exclusive node, so
                        // the same reset as above applies.
                        getContext().sendBroadcast(new Intent("com.vpn.close"));
                        MainActivity.DefaultNodeModel = null;
                    } else {
                        // lastnode2 is the exclusive id read from preferences; the server decides
                        // whether it is still usable.
                        new ExclusiveNodeListModel().checkExclusiveNode(getActivity(), lastnode2, new OnReturnResponseListener<ExclusiveNodeModel>() {
                            @Override
                            public void OnSuccessCallback(ExclusiveNodeModel responseModel) {
                                // Wraps the exclusive node in a GetSecondNodeModel so the rest of
                                // the screen handles both kinds the same way. Empty strings and
                                // zeros fill the fields that the exclusive response does not
                                // supply.
                                MainActivity.DefaultNodeModel = new GetSecondNodeModel(responseModel.getId(), responseModel.getPort(), responseModel.getName(), responseModel.getNode_ip(), "", "", 0, 0, 0, 10000, responseModel.getInfo(), 0, 0);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        line.setText(MainActivity.DefaultNodeModel.getName());
                                    }
                                });


                            }

                            @Override
                            public void OnFaildeCallback(String msg) {

                                // A failed check causes the same reset as a user without
                                // enterprise class.
                                getContext().sendBroadcast(new Intent("com.vpn.close"));
                                MainActivity.DefaultNodeModel = null;
                            }
                        });

                    }

                }
            }
        }).start();

    }


    /**
     * Attaches the four click handlers. It must run after initview, since every view it uses is
     * looked up there.
     */
    public void event() {
        //选择加速类型点击事件
        selecttype.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // pop builds the popup again on every click, so the ticks always match the current
                // type.
                pop();
                popupLayout.show(PopupLayout.POSITION_CENTER);
            }
        });

        //选择线路点击事件
        selectline.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // Both the user info and the exclusive list are loaded asynchronously; the picker
                // needs both.
                if (MainActivity.getUserInfoModel == null || exclusiveNodeListModels == null) {
                    tipMsg("正在努力加载中，请稍等片刻");
                    return;
                }
                Intent intent = new Intent(getContext(), SelectLineActivity.class);
                startActivity(intent);
            }
        });

        //分享按钮点击事件
        share.setOnClickListener(new OnMultiClickListener() {
                                     @Override
                                     public void onMultiClick(View v) {
                                         // Before user info arrives, the tap is ignored without a
                                         // message.
                                         if (MainActivity.getUserInfoModel == null) {
                                             return;
                                         }
                                         // sharemodel comes from popinit. Until that request
                                         // succeeds, a tap does nothing.
                                         if (sharemodel != null) {
                                             Intent intent = new Intent();
                                             intent.setClass(getContext(), PosterActivity.class);
                                             startActivity(intent);
                                         }


                                     }
                                 }

        );

        //点击开关，执行链接或者断开服务的逻辑，包含KILL操作
        button_start.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Ban checks run only once user info has loaded. Without it, the tap reaches the
                // null check below, which shows a toast.
                if (MainActivity.getUserInfoModel != null) {
                    // Status -1 blocks connecting permanently.
                    if (MainActivity.getUserInfoModel.getStatus() == -1) {
                        showDialog("您的账号已被永久封禁");
                        return;
                    }

                    // Status 2 blocks only while ban_expire, in seconds, is still ahead.
                    // Multiplying by 1000L gives milliseconds in long arithmetic for the
                    // formatter. After expiry the user continues as normal.
                    if (MainActivity.getUserInfoModel.getStatus() == 2 && MainActivity.getUserInfoModel.getBan_expire() > System.currentTimeMillis() / 1000) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                        showDialog("您的账号已被封禁，解封时间为" + simpleDateFormat.format(MainActivity.getUserInfoModel.getBan_expire() * 1000L));
                        return;
                    }

                }

                //点击开关，启动VPN
                if (!isStart) {

                    // Both a node and user info are required before connecting.
                    if (MainActivity.DefaultNodeModel == null || MainActivity.getUserInfoModel == null) {
                        tipMsg(getString(R.string.plz_Select_load));
                        return;
                    }
                    // Smart mode restored after a restart has no app list yet: it is built from the
                    // saved app names, unless the apps are still loading (huoquspeed says so).
                    if (type == 2 && MainActivity.speed == null) {
                        huoquspeed();
                        if (MainActivity.speed == null) return;
                    }

                    // Turning on the VPN first stops a running kill service.
                    if (kill) {
                        stopkill();
                    }

                    // If checkIp fails, the node address is resolved through DNS on a worker
                    // thread, since Android does not allow network access on the main thread.
                    boolean validIp = Help.checkIp(MainActivity.DefaultNodeModel.getIp());

                    // Smart mode needs at least one selected app, on both paths below.
                    if (type == 2 && MainActivity.speed != null && MainActivity.speed.size() < 1) {
                        tipMsg("智能模式,请添加您所需代理的APP");
                        return;
                    }

                    if (validIp) {
                        startVPN();
                    } else {   //        切换节点IP
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String hostAddress = null;
                                try {
                                    // Replaces the stored host name with the resolved address, so
                                    // later taps pass checkIp without another lookup.
                                    hostAddress = InetAddress.getByName(MainActivity.DefaultNodeModel.getIp()).getHostAddress();
                                    MainActivity.DefaultNodeModel.setIp(hostAddress);
                                    // Moves back to the main thread before it starts the VPN or
                                    // shows a toast.
                                    HttpUtils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean validIp = Help.checkIp(MainActivity.DefaultNodeModel.getIp());
                                            if (validIp) {
                                                startVPN();
                                            } else {

                                                tipMsg(getResources().getString(R.string.Please_replace_the_node));
                                            }
                                        }
                                    });
                                } catch (UnknownHostException e) {
                                    // A failed lookup asks the user to change the node, as an
                                    // address that does not check does.
                                    e.printStackTrace();
                                    HttpUtils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tipMsg(getResources().getString(R.string.Please_replace_the_node));
                                        }
                                    });
                                }


                            }
                        }).start();
                    }

                } else {

                    //停止VPN
                    getContext().sendBroadcast(new Intent("com.vpn.close"));
                    // In mode 3, closing the VPN is followed by starting the kill service, unless
                    // it is already running.
                    if (type == 3 && !kill) {
                        startkill();
                    }


                }

            }
        });


    }


    /**
     * startVPN and startkill also call this directly, with null data, when VPN consent was already
     * granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // A declined consent gives a result other than RESULT_OK, so no service starts.
        if (requestCode == VPN_Kill_CODE && resultCode == Activity.RESULT_OK) {      //开启killvpn 服务
            kill = true;
            Intent intent = new Intent(getContext(), MyKillService.class);
            getActivity().startService(intent);
        }

        // The service then reports its state through the "com.vpn.connect" broadcast that
        // vpnStateReceiver handles.
        if (requestCode == VPN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {   //开启vpn服务
            getContext().startService(new Intent(getContext(), MyVPNService.class));
        }

    }

    /**
     * 开启VPN服务
     */
    private void startVPN() {
        // A user with neither class gets the renewal popup, but the popup does not block: VPN
        // preparation continues below.
        if (MainActivity.getUserInfoModel.getClass_() < 1 && MainActivity.getUserInfoModel.getE_class() < 1) {
            showChargePop(MainActivity.connect);
        }


        // VpnService.prepare returns null when consent is already granted, and otherwise returns
        // the intent for the system consent screen.
        Intent intent = VpnService.prepare(getContext());
        if (intent != null) {
            startActivityForResult(intent, VPN_REQUEST_CODE);
        } else {
            // Consent is already granted, so the result callback runs at once without the consent
            // screen.
            onActivityResult(VPN_REQUEST_CODE, Activity.RESULT_OK, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending service-stop runnable and ends the registration made in initview.
        handler.removeCallbacks(runnable);

        getContext().unregisterReceiver(vpnStateReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the loading dialog when the screen is no longer visible.
        loading.dismiss();
    }

    public void showLoading() {
        loading.setText(getString(R.string.Loading));
        loading.show();
    }

    /**
     * Short toast used for every user message on this screen.
     */
    public void tipMsg(String str) {
        ShowToast.ShowShorttoast(getContext(), str);

    }

    /**
     * 显示加速类型的PUP弹出框
     */
    TextView selecttype_text;

    /**
     * Builds a new layout and PopupLayout on each call, replacing the view and popupLayout fields.
     * The ticks shown come from the current type.
     */
    private void pop() {
        //初始化布局内容
        view = View.inflate(getContext(), R.layout.layout_speed_type, null);
        popupLayout = PopupLayout.init(getContext(), view);

        //设置弹出框宽度
        popupLayout.setWidth(300, true);

        //初始化控件
        TextView whole_type;
        TextView whole_mess;
        TextView capacity_type;
        TextView capacity_mess;
        TextView list;
        TextView shalu_type;
        TextView shalu_mess;
        LinearLayout shalu;
        LinearLayout whole;
        LinearLayout capacity;
        ImageView whole_image;
        ImageView capacity_image;
        ImageView shalu_image;
        whole_type = view.findViewById(R.id.whole_type);
        whole_mess = view.findViewById(R.id.whole_mess);
        whole = view.findViewById(R.id.whole);
        capacity_type = view.findViewById(R.id.capacity_type);
        capacity_mess = view.findViewById(R.id.capacity_mess);
        capacity = view.findViewById(R.id.capacity);
        shalu_type = view.findViewById(R.id.shalu_type);
        shalu_mess = view.findViewById(R.id.shalu_mess);
        shalu = view.findViewById(R.id.shalu);
        list = view.findViewById(R.id.list);
        whole_image = view.findViewById(R.id.whole_image);
        capacity_image = view.findViewById(R.id.capacity_image);
        shalu_image = view.findViewById(R.id.shalu_image);

        //判断当前选择的是哪一个设置类型是选中状态，其他设置成普通状态
        if (type == 1) {
            // Works like radio buttons: type 1 ticks global, 2 ticks smart, and any other value
            // ticks shalu.
            whole_image.setBackgroundResource(R.drawable.select);
            capacity_image.setBackgroundResource(R.drawable.unchecked);
            shalu_image.setBackgroundResource(R.drawable.unchecked);
        } else if (type == 2) {
            whole_image.setBackgroundResource(R.drawable.unchecked);
            capacity_image.setBackgroundResource(R.drawable.select);
            shalu_image.setBackgroundResource(R.drawable.unchecked);
        } else {
            whole_image.setBackgroundResource(R.drawable.unchecked);
            capacity_image.setBackgroundResource(R.drawable.unchecked);
            shalu_image.setBackgroundResource(R.drawable.select);
        }


        //全局加速点击事件
        whole.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the current mode again does nothing.
                if (type == 1) {
                    return;
                }
                tipMsg(getString(R.string.information_update));
                // Switching to global stops the kill service if it runs, closes the VPN and saves
                // the new mode.
                type = 1;
                selecttype_text.setText(getString(R.string.Global_Schema));
                whole_image.setBackgroundResource(R.drawable.select);
                capacity_image.setBackgroundResource(R.drawable.unchecked);
                shalu_image.setBackgroundResource(R.drawable.unchecked);
                if (kill) {
                    stopkill();
                }
                // A running VPN is closed, so the new mode applies on the next connect.
                getActivity().sendBroadcast(new Intent("com.vpn.close"));
                saveType(type);


            }
        });


        //智能加速点击事件
        capacity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type == 2) {
                    return;
                }
                // Rebuilds MainActivity.speed before the switch. If the app list is not loaded
                // yet, only a toast appears, but the mode still changes to smart.
                huoquspeed();     //获得 智能加速 列表
                type = 2;
                selecttype_text.setText(getString(R.string.Intelligent));
                tipMsg(getString(R.string.information_update));
                whole_image.setBackgroundResource(R.drawable.unchecked);
                capacity_image.setBackgroundResource(R.drawable.select);
                shalu_image.setBackgroundResource(R.drawable.unchecked);
                if (kill) {
                    stopkill();
                }
                saveType(type);
                // Like global mode, switching closes the VPN so the next connect uses the new app
                // list.
                getActivity().sendBroadcast(new Intent("com.vpn.close"));


            }
        });


        //点击进入App列表
        list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startActivity returns at once, so the loading dialog closes right after it is
                // shown.
                loading.show();
                Intent intent = new Intent(getContext(), AppListActivity.class);
                startActivity(intent);
                loading.dismiss();
            }
        });


        //杀路客的点击事件
        shalu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type == 3) {
                    return;
                }
                // Switching to mode 3 closes the VPN and starts the kill service through the
                // consent flow in startkill.
                type = 3;
                selecttype_text.setText(getString(R.string.slayer));
                tipMsg(getString(R.string.information_update));
                whole_image.setBackgroundResource(R.drawable.unchecked);
                capacity_image.setBackgroundResource(R.drawable.unchecked);
                shalu_image.setBackgroundResource(R.drawable.select);
                getActivity().sendBroadcast(new Intent("com.vpn.close"));
                saveType(type);
                if (!kill) {
                    startkill();
                }

            }
        });

    }


    /**
     * 获取分享所需的邀请信息
     */
    void popinit() {

        // Stores the invite data in the static sharemodel; a failure leaves the previous value.
        new ShareModel().inviteInfo(new OnNewResponseListener<ShareModel>() {
            @Override
            public void OnSuccessCallback(ShareModel responseModel) {
                sharemodel = responseModel;

            }

            @Override
            public void OnFaildeCallback() {

            }
        });


    }


    /**
     * 隐藏Dialog动画
     */
    public void hideLoading() {
        loading.dismiss();
    }


    /**
     * 设置智能加速的APP数据列表
     */
    public void huoquspeed() {
        // Reads MainActivity.appalllist only while MainActivity.mutex is true; otherwise it shows
        // a loading toast.
        if (MainActivity.mutex) {
            System.out.println("----------------------------------");
            // A new list replaces the old one, so earlier selections do not pile up.
            MainActivity.speed = new ArrayList<>();
            for (AppAll appAll : MainActivity.appalllist) {
                // Matches by substring: an app is added when its name appears anywhere in the
                // saved string. Example: a saved value of "微信QQ" includes an app named "QQ".
                if (getAppname().contains(appAll.getName())) {
                    MainActivity.speed.add(appAll.getPackageName());
                }
            }
            loading.dismiss();
        } else {
            tipMsg(getString(R.string.APP_is_loading));
        }

    }

    /**
     * 读取保存的智能加速APP名称，没有时返回"1"
     */
    public String getAppname() {

        //从本地文件appname中读取名字为appnme的String值
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("appname",
                Context.MODE_PRIVATE);

        // "1" is the default when nothing is saved.
        return sharedPreferences.getString("appnme", "1");

    }


    /**
     * Keeps the last ad list received by ads().
     */
    List<AdsModel> listads;
    /**
     * The popup for full-screen ads. Its dismiss listener restores the window dimming and cancels
     * timerfinish.
     */
    public static PopupWindow adsPop;
    /**
     * Inflated by showChargePop(List) before loadurl runs, because loadurl looks up its views.
     */
    View bottomView;

    /**
     * 此方法含有广告的显示
     *
     */
    private void ads() {
        // Fetches the banner ads, then sets up the Banner with their images and click targets.
        new AdsModel().ads(getActivity(), new OnNewResponseListener<List<AdsModel>>() {
            @Override
            public void OnSuccessCallback(List<AdsModel> listAdsModels) {
                listads = listAdsModels;


                for (int i = 0; i < listAdsModels.size(); i++) {
                    //将图片 和url 装进list里面
                    urls.add(listAdsModels.get(i).getUrl());
                    // Image paths come relative to Config.url and are made absolute here.
                    images.add(Config.url + listAdsModels.get(i).getImg());
                }


                //初始化控件
                Banner banner = getView().findViewById(R.id.banner);

                //设置banner圆角
                banner.setBannerRound(12);

                //设置图片适配器
                banner.setAdapter(new BannerImageAdapter<String>(images) {
                    @Override
                    public void onBindView(BannerImageHolder holder, String data, int position, int size) {
                        // fitCenter scales each image to fit inside the slide without cropping.
                        Glide.with(holder.itemView)
                                .setDefaultRequestOptions(new RequestOptions()
                                        .fitCenter())
                                .load(data)
                                .into(holder.imageView);
                    }
                }).addBannerLifecycleObserver(getActivity()).setIndicator(new CircleIndicator(getContext()));


                //设置图片点击的监听器
                banner.setOnBannerListener(new OnBannerListener() {
                    @Override
                    public void OnBannerClick(Object data, int position) {
                        // The click position indexes urls, which was filled in the same order as
                        // images.
                        Uri uri = Uri.parse(urls.get(position));
                        // WebViewActivity opens only when WebUrlIntercept.WebUrlIntercept returns
                        // true and the link is http or https; otherwise nothing more happens here.
                        if (WebUrlIntercept.WebUrlIntercept(getActivity(), uri)) {
                            if (urls.get(position).startsWith("http:") || urls.get(position).startsWith("https:")) {
                                Intent intent = new Intent();
                                intent.setClass(getContext(), WebViewActivity.class);
                                intent.putExtra("url", urls.get(position));
                                intent.putExtra("title", "");
                                startActivity(intent);
                            }
                        }


                    }
                });


            }


            // On failure the banner stays empty and no message appears.
            @Override
            public void OnFaildeCallback() {

            }
        });


    }

    /**
     * 开启杀手模式时弹出授权框申请开启VPN服务
     */
    private void startkill() {
        // onActivityResult sets kill and starts MyKillService only on RESULT_OK.
        // Uses the same consent flow as startVPN, but with a different request code so
        // onActivityResult can tell the two apart.
        Intent intent = VpnService.prepare(getContext());
        if (intent != null) {
            startActivityForResult(intent, VPN_Kill_CODE);
        } else {
            onActivityResult(VPN_Kill_CODE, Activity.RESULT_OK, null);
        }

    }

    /**
     * 停止杀手模式时发送广告停止KILL服务
     */
    private void stopkill() {
        // Clears the flag at once; the service learns of the stop from the "com.vpn.stop"
        // broadcast.
        kill = false;
        getActivity().sendBroadcast(new Intent("com.vpn.stop"));

    }

    /**
     * Both timers are created in loadurl and started in onPageFinished of the three-argument
     * setWebClient.
     */
    CountDownTimer timer;
    CountDownTimer timerfinish;

    /**
     * 延迟判断会员状态，进行充值提示框的弹出
     */
    private void Charge() {
        // The 2-second delay gives user info time to arrive. If it is still null, the prompt is
        // skipped for this launch.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (MainActivity.getUserInfoModel == null) {
                    return;
                }

                //判断是否开启过会员
                if (MainActivity.getUserInfoModel.getBought() == 0) {
                    //没有开过会员不进行倒计时判断
                    return;
                }

                //如果此时在第二页则不弹出
                if (MainActivity.viewPager.getCurrentItem() == 1) {
                    // The recharge button in the prompt moves to page 1, so the prompt is skipped
                    // when that page is already open.
                    return;
                }

                //判断是否开通过全局加速的会员 都为0则从来没有开通过
                if (MainActivity.getUserInfoModel.getClass_() == 0 && MainActivity.getUserInfoModel.getE_class() == 0) {
                    // A user who has bought before but has neither class gets the 0 variant.
                    showChargePop(0);
                    return;

                }


                //判断哪一方的会员大于当前时间，取最大的判断
                long i = Help.longMax(MainActivity.getUserInfoModel.getClass_expire(), MainActivity.getUserInfoModel.getE_class_expire()) - System.currentTimeMillis() / 1000;

                // Remaining seconds until the later of the two expiries: 172800 is 2 days, 259200
                // is 3 and 345600 is 4. Example: 200000 seconds left falls between 172800 and
                // 259200 and shows variant 2. Exactly 172800 or 259200, a negative value and
                // anything of 4 days or more show nothing.
                if (i > 259200 && i < 345600) {
                    showChargePop(3);
                } else if (i > 172800 && i < 259200) {
                    showChargePop(2);
                } else if (i >= 0 && i < 172800) {
                    showChargePop(1);
                }

            }
        }, 2000);   //2秒后开始执行


    }

    /**
     * 根据不同情况来弹出不同的充值弹输出内容
     *
     * @param i 1表示 时间 小于2天和大于0的界面      2表示：时间小于3天和大于2天的界面           3表示：时间小于4天和大于3天的界面       0时全部都为0则会员从来都没充值过
     */
    private void showChargePop(int i) {
        //加载布局
        View view = View.inflate(getContext(), R.layout.layout_recharge, null);

        //控件的初始化
        ImageView close;
        Button recharge;
        Button task;

        // close, recharge and task share one listener, which branches on the view id.
        close = view.findViewById(R.id.close);
        recharge = view.findViewById(R.id.recharge);
        task = view.findViewById(R.id.task);               //赋值是让用户知道 是续费

        // The recharge button is always labelled as a renewal.
        recharge.setText(getString(R.string.renew));
        FrameLayout background = view.findViewById(R.id.background);

        //根据传入的不同参数进行相应的更改图片与内容
        if (i == 3) {
            // Only the background image changes between variants; any other i keeps the layout's
            // default.
            background.setBackgroundResource(R.drawable.background12);
        } else if (i == 2) {
            background.setBackgroundResource(R.drawable.background13);
        } else if (i == 1) {
            background.setBackgroundResource(R.drawable.background14);
        } else if (i == 0) {
            background.setBackgroundResource(R.drawable.background15);
        }

        // Full width, with a height that wraps the content.
        PopupWindow popupWindow = new PopupWindow(view,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        pop1 = popupWindow;


        // A transparent background together with outside touch and focus lets a tap outside the
        // popup, or the back key, dismiss it.
        pop1.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pop1.setOutsideTouchable(true);
        pop1.setFocusable(true);

        //设置背景添加
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        // Dims the whole activity window to 50%; the dismiss listener sets it back to 1.
        params.alpha = 0.5f;
        getActivity().getWindow().setAttributes(params);


        pop1.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //在dismiss中恢复透明度
                WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                params.alpha = 1f;
                getActivity().getWindow().setAttributes(params);
            }
        });

        // Centred over the activity's decor view rather than anchored to a single view.
        pop1.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.close:
                        pop1.dismiss();
                        break;
                    case R.id.recharge:
                        // Page 1 is the recharge page and page 2 the task page, matching the
                        // Charge check that skips page 1.
                        MainActivity.viewPager.setCurrentItem(1);
                        pop1.dismiss();
                        break;
                    case R.id.task:
                        MainActivity.viewPager.setCurrentItem(2);
                        pop1.dismiss();
                        break;
                }
            }
        };

        task.setOnClickListener(onClickListener);
        recharge.setOnClickListener(onClickListener);
        close.setOnClickListener(onClickListener);


    }


    /**
     * Modal reminder with one confirm button, used for ban messages.
     */
    public void showDialog(String msg) {
        Dialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.Reminder))
                .setMessage(msg)
                .setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
                .create();
        // Only the button closes it; taps outside are ignored.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();


    }

    /**
     * Fetches the exclusive groups and stores them, with the "Mine" group in front, in the static
     * list that the line picker needs.
     */
    public void getExNodeList() {
        new ExclusiveNodeListModel().GetExclusiveNodeListModel(getActivity(), new OnNewResponseListener<List<ExclusiveNodeListModel>>() {
            @Override
            public void OnSuccessCallback(List<ExclusiveNodeListModel> responseModels) {
                exclusiveNodeListModels = GetNodeLists(getContext(), responseModels);


            }

            @Override
            public void OnFaildeCallback() {

            }
        });

    }

    /**
     * Returns a new list. Its first item is a group with id -1, named with R.string.Mine, holding
     * every node with bind != 0 from every group, and after it come the server groups unchanged.
     * Example: groups A (bound a1, unbound a2) and B (bound b1) give [Mine{a1,b1}, A, B].
     */
    public static List<ExclusiveNodeListModel> GetNodeLists(Context context, List<ExclusiveNodeListModel> exclusiveNodeListModelList) {

        List<ExclusiveNodeListModel> exclusiveNodeListModels = new ArrayList<>(100);

        List<ExclusiveNodeModel> exclusiveNodeModels = new ArrayList<>(100);
        // Streams need API 24 (N), so older devices use plain loops; both paths collect the same
        // bound nodes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            exclusiveNodeListModelList.stream().forEach(exclusiveNodeListModel -> exclusiveNodeListModel.getNodes().stream().forEach(exclusiveNodeModel -> {
                if (exclusiveNodeModel.getBind() != 0 && exclusiveNodeListModel.getNodes().contains(exclusiveNodeModel)) {
                    exclusiveNodeModels.add(exclusiveNodeModel);
                }
            }));
        } else {

            for (ExclusiveNodeListModel exclusiveNodeListModel : exclusiveNodeListModelList) {
                for (ExclusiveNodeModel exclusiveNodeModel : exclusiveNodeListModel.getNodes()) {
                    if (exclusiveNodeModel.getBind() != 0) {
                        exclusiveNodeModels.add(exclusiveNodeModel);
                    }
                }
            }


        }


        // Added before the server groups, so the Mine group is always at index 0.
        exclusiveNodeListModels.add(new ExclusiveNodeListModel(-1, context.getString(R.string.Mine), exclusiveNodeModels));//添加默认项的
        exclusiveNodeListModels.addAll(exclusiveNodeListModelList);

        if (exclusiveNodeListModels.size() != 0) {
            return exclusiveNodeListModels;
        } else {
            return null;
        }


    }


    /**
     * 加载banner广告
     */
    private void banner() {

        // Settings and client must be in place before loadUrl so the first navigation already goes
        // through the custom scheme handling.
        setWebViewSettings(banner1);
        setWebClient(getActivity(), banner1);
        banner1.loadUrl(Config.url + "/wap/ad_index.html?token=" + StartPageActivity.token);


    }

    private void setWebViewSettings(WebView wv) {
        WebSettings settings = wv.getSettings();
        // The ad pages need JavaScript; the page setSrc call in the ad popup also depends on it.
        settings.setJavaScriptEnabled(true);//设置js可用
        settings.setUseWideViewPort(true);//将图片调整到适合webview的大小
        settings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        // Mixed content mode exists only from API 21; this check lets it run on 22 and up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // 默认是不能使用混合模式的
            wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        settings.setBlockNetworkImage(false);

    }

    /**
     * Handles the ad page's custom schemes: remove: hides the view, in: opens WebViewActivity,
     * out: opens an external viewer, and anything else loads in place if WebUrlIntercept allows
     * it.
     */
    private void setWebClient(Activity context, WebView wv) { // 重写WebviewClient ,点击跳转事件

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) { // 如果返回false，intent将由os处理，如果返回true，则必须由您的应用程序处理

                //拦截url
                Uri uri = Uri.parse(url);
                // The page can hide its own container by navigating to a remove: URL.
                if (uri.getScheme().equals("remove")) {
                    wv.setVisibility(View.GONE);

                } else if (uri.getScheme().equals("in")) {
                    Intent intent = new Intent();
                    String str = url.replace("in://", "");
                    if (str.startsWith("http") || str.startsWith("https")) {

                        String fullUrl = str.replaceFirst("_", "://");


                        intent.setClass(getContext(), WebViewActivity.class);
                        intent.putExtra("url", fullUrl);
                        intent.putExtra("title", "");
                        startActivity(intent);
                    } else {
                        // A value that does not start with http is treated as a path under
                        // Config.url.
                        intent.setClass(getContext(), WebViewActivity.class);
                        intent.putExtra("url", Config.url + str);
                        intent.putExtra("title", "");
                        startActivity(intent);
                    }

                } else if (uri.getScheme().equals("out")) {
                    // Same decoding as in:, but the result is sent to an outside app through
                    // ACTION_VIEW with the BROWSABLE category.
                    String str = url.replace("out://", "");
                    if (str.startsWith("http") || str.startsWith("https")) {
                        String fullUrl = str.replaceFirst("_", "://");
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(fullUrl);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(content_url);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(Config.url + str);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(content_url);
                        startActivity(intent);

                    }

                } else if (WebUrlIntercept.WebUrlIntercept(context, uri)) {
                    // Any other scheme loads in the same WebView, but only if the intercept helper
                    // returns true.
                    webView.loadUrl(url);
                }
                // Always returns true, so the WebView never navigates by itself; every navigation
                // goes through the branches above.
                return true;
            }

            @Override
            public void onReceivedError(WebView webView, int i, String s, String s1) {
                super.onReceivedError(webView, i, s, s1);
                // On a load error the banner view is hidden instead of showing an error page.
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);

            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandle, SslError sslError) {
                // Any certificate error aborts the load.
                sslErrorHandle.cancel();
            }
        });


    }


    /**
     * Shows a full-screen ad chosen by loadurl. Its width is the screen width minus 40 px, and its
     * height is width times the returned height-to-width ratio. Example: width 1040 and ratio 0.5
     * give 520. A ratio of 0 means no ad was chosen, and the popup closes right after it is shown.
     */
    private void showChargePop(List<AdsSuperModel> list) {
        //加载布局
        bottomView = View.inflate(getActivity(), R.layout.layout_webview, null);
        // getDefaultDisplay().getWidth() gives the display width in pixels.
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth() - 40;
        adsPop = new PopupWindow(bottomView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Not focusable and not outside-touchable, so a tap outside does not dismiss it; only the
        // close button in loadurl does.
        adsPop.setFocusable(false);
        adsPop.setOutsideTouchable(false);
        // Must run after bottomView is inflated above, because loadurl looks up its views there.
        double h = this.loadurl(list);  //高宽比
        // intValue drops the fraction, so 520.9 becomes 520.
        int height = new Double(width * h).intValue();

        adsPop.setHeight(height);

        adsPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //设置背景添加
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        params.alpha = 0.5f;
        getActivity().getWindow().setAttributes(params);

        //重写 onKeyListener

        bottomView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Swallows the back key so it does not close the ad.
                if (keyCode == KeyEvent.KEYCODE_BACK) {  //　表示按返回键时的操作

                    return true;
                }
                return false;
            }
        });

        adsPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //在dismiss中恢复透明度
                WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                params.alpha = 1f;
                getActivity().getWindow().setAttributes(params);
                // Cancelling timerfinish here means the finish counter grows only when the ad
                // stays open for its full duration.
                if (timerfinish != null)
                    timerfinish.cancel();


            }
        });

        adsPop.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // A ratio of 0 means loadurl found no ad to show.
        if (h == 0)
            adsPop.dismiss();
    }

    //保存设置
    public void saveType(int type) {
        //获取一个 SharedPreferences.Editor 对象
        SharedPreferences.Editor editor = getActivity().
                getSharedPreferences("user",
                        Context.MODE_PRIVATE).edit();
        // 向 SharedPreferences 对象中存入数据
        editor.putInt("type", type);
        // commit writes to disk synchronously and returns whether the write succeeded.
        editor.commit();//提交修改

    }

    public void getType() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("user",
                Context.MODE_PRIVATE);
        // Mode 1, global, is the default when nothing is saved.
        type = sharedPreferences.getInt("type", 1);
    }

    /**
     * 从广告列表中随机挑选一条可展示的广告加载到弹窗中
     *
     * @param list 广告列表
     * @return 广告的高宽比，没有可展示的广告时返回0
     */
    public double loadurl(List<AdsSuperModel> list) {

        // Filters the list in place, picks one ad at random, sets up its timers and click
        // handlers, and returns the ratio used to size the popup.
        TextView button_close = bottomView.findViewById(R.id.button_close);

        WebView webView = bottomView.findViewById(R.id.advertising);
        RelativeLayout next = bottomView.findViewById(R.id.next);


        if (list != null) {


            for (int i = 0; i < list.size(); i++) {
                AdsSuperModel adsSuperModel = list.get(i);

                // Ads of type "web" are kept without further checks.
                if (adsSuperModel.getType().equals("web")) {
                } else {
                    //通过广告ID 查找对应的信息
                    List<UploadAdInfoModel> records = Select.from(UploadAdInfoModel.class).
                            where("it" + " = " + adsSuperModel.getId()).list();

                    // Any other ad is kept only when exactly one local record exists, its file is
                    // in the external cache folder, its ok flag is 1 and its end_time has not
                    // passed.
                    if (records.size() == 1) {
                        if (Help.fileIsExists(getActivity().getExternalCacheDir().getPath() + "/" + adsSuperModel.getName())
                                && records.get(0).getOk() == 1
                                && adsSuperModel.getEnd_time() >= System.currentTimeMillis() / 1000) {

                        } else {
                            // Removing shifts later items down, so i is stepped back to avoid
                            // skipping one. Example: a removal at i=2 sets i to 1, and the loop
                            // moves to the item that was at index 3. The caller's list is changed
                            // too.
                            list.remove(adsSuperModel);
                            i--;
                        }
                    } else {
                        list.remove(adsSuperModel);
                        i--;

                    }


                }

            }


            //广告随机 展示
            Random random = new Random();

            if (list.size() > 0) {
                // With one item left it is taken directly; otherwise Random chooses the index.
                AdsSuperModel openads = list.size() == 1 ? list.get(0) : list.get(random.nextInt(list.size()));

                // Runs for getLowest_second seconds, showing the whole seconds left on the close
                // button while it is not clickable. When it finishes, the button becomes clickable
                // and reads "跳过".
                timer = new CountDownTimer(openads.getLowest_second() * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        button_close.setClickable(false);
                        button_close.setText(millisUntilFinished / 1000 + "");
                    }

                    @Override
                    public void onFinish() {
                        button_close.setClickable(true);
                        button_close.setText("跳过");
                    }
                };


                // After getSecond seconds on screen, adds 1 to the ad's finish count in the local
                // record.
                timerfinish = new CountDownTimer(openads.getSecond() * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        List<UploadAdInfoModel> records = Select.from(UploadAdInfoModel.class).
                                where("it" + " = " + openads.getId()).list();
                        if (records.size() == 1) {
                            UploadAdInfoModel uploadAdInfoModel = records.get(0);
                            uploadAdInfoModel.setFinish(uploadAdInfoModel.getFinish() + 1);
                            uploadAdInfoModel.save();
                        }
                    }
                };


                //弹窗广告数量更新
                List<UploadAdInfoModel> records = Select.from(UploadAdInfoModel.class).
                        where("it" + " = " + openads.getId()).list();
                // Adds 1 to the local show count as soon as an ad is chosen, before the page
                // loads.
                if (records.size() == 1) {
                    UploadAdInfoModel uploadAdInfoModel = records.get(0);
                    uploadAdInfoModel.setPop(uploadAdInfoModel.getPop() + 1);
                    uploadAdInfoModel.save();
                }
                setWebViewSettings(webView);
                // The three-argument client starts both timers once the page finishes and passes
                // the cached file path to the page.
                setWebClient(getActivity(), webView, openads.getName());
                //展示广告
                if (openads.getType().equals("image"))
                    webView.loadUrl("file:///android_asset/web/image.html");
                else if (openads.getType().equals("video"))
                    webView.loadUrl("file:///android_asset/web/video.html");
                else {
                    // Any type other than image or video loads the ad's own URL directly.
                    webView.loadUrl(openads.getUrl());
                }


                // getUrl_type "in" opens WebViewActivity and anything else opens an outside
                // viewer. A URL that does not start with http is first prefixed with Config.url.
                next.setOnClickListener(new OnMultiClickListener() {
                    @Override
                    public void onMultiClick(View v) {

                        String adUrl = openads.getUrl();
                        // startsWith("http") already covers https.
                        if (adUrl.startsWith("http") || adUrl.startsWith("https")) {
                            Intent intent = new Intent();
                            if (openads.getUrl_type().equals("in")) {


                                intent.setClass(getActivity(), WebViewActivity.class);
                                intent.putExtra("url", adUrl);
                                intent.putExtra("title", "");
                            } else {
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(adUrl);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(content_url);

                            }
                            startActivity(intent);

                        } else {

                            Intent intent = new Intent();
                            if (openads.getUrl_type().equals("in")) {

                                intent.setClass(getActivity(), WebViewActivity.class);
                                intent.putExtra("url", Config.url + adUrl);
                                intent.putExtra("title", "");

                            } else {
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(Config.url + adUrl);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(content_url);
                            }
                            startActivity(intent);

                        }
                        //广告点击量更新
                        List<UploadAdInfoModel> records = Select.from(UploadAdInfoModel.class).
                                where("it" + " = " + openads.getId()).list();
                        // Each tap on the ad also adds 1 to its local click count.
                        if (records.size() == 1) {
                            UploadAdInfoModel uploadAdInfoModel = records.get(0);
                            uploadAdInfoModel.setClick(uploadAdInfoModel.getClick() + 1);
                            uploadAdInfoModel.save();
                        }

                    }
                });


                button_close.setOnClickListener(new OnMultiClickListener() {
                    @Override
                    public void onMultiClick(View v) {
                        // Closing the popup also cancels timerfinish through the dismiss listener,
                        // so a closed ad is never counted as finished.
                        adsPop.dismiss();
                        //广告关闭数量更新
                        List<UploadAdInfoModel> records = Select.from(UploadAdInfoModel.class).
                                where("it" + " = " + openads.getId()).list();
                        if (records.size() == 1) {
                            UploadAdInfoModel uploadAdInfoModel = records.get(0);
                            uploadAdInfoModel.setClose(uploadAdInfoModel.getClose() + 1);
                            uploadAdInfoModel.save();
                        }

                    }
                });

                // Returns H divided by W as a double. When both are 0, the result is NaN and 1 is
                // returned instead. Example: H 400 and W 800 give 0.5.
                return Double.isNaN(Double.valueOf(openads.getH()) / openads.getW()) ? 1 : Double.valueOf(openads.getH()) / openads.getW();
            }


        }
        // Returns 0 when the list is null or every ad was filtered out.
        return 0;
    }

    /**
     * Used only for the popup ad. Navigation goes through the intercept helper, and a finished
     * load starts the timers and sends the local media path to the page.
     */
    private void setWebClient(Activity context, WebView wv, String name) { // 重写WebviewClient ,点击跳转事件

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) { // 如果返回false，intent将由os处理，如果返回true，则必须由您的应用程序处理

                Uri uri = Uri.parse(url);
                // Any link the intercept helper allows loads in place; nothing opens outside.
                if (WebUrlIntercept.WebUrlIntercept(context, uri)) {
                    webView.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView webView, int i, String s, String s1) {
                super.onReceivedError(webView, i, s, s1);
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The timers start when the page has loaded, not when the popup first appears.
                timer.start();
                timerfinish.start();
                // Calls the page's setSrc with the cached file path, so the bundled image or video
                // page shows the ad file that loadurl checked.
                wv.evaluateJavascript("javascript:setSrc('" + getActivity().getExternalCacheDir().getPath() + "/" + name + "')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        //此处为 js 返回的结果
                    }
                });


            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandle, SslError sslError) {
                sslErrorHandle.cancel();
            }
        });


    }
}
