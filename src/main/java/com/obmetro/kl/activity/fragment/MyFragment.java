/*
 * Fills the account tab from the user data shared in MainActivity.getUserInfoModel (name, balance,
 * membership rows with expiry dates, avatar) and wires its rows to register, settings, record,
 * card-charge and in-app web pages. onActivityCreated runs init() first, because event(),
 * initview() and the loading dialog all use the views and objects it creates. onResume and
 * setUserVisibleHint then repeat event() and initview(), so the screen is rebuilt from the static
 * model whenever it reappears. Pull-to-refresh fetches fresh user info, stores it back into that
 * static field and redraws. Optional rows appear only when StartPageActivity.webviewmodel supplies
 * a non-empty address.
 */
package com.obmetro.kl.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.obmetro.kl.R;
import com.obmetro.kl.activity.BuyRecordActivity;
import com.obmetro.kl.activity.ChargeByCardActivity;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.RegisterActivity;
import com.obmetro.kl.activity.SetterActivity;
import com.obmetro.kl.activity.StartPageActivity;
import com.obmetro.kl.activity.WebViewActivity;
import com.obmetro.kl.activity.WithdrawalRecordActivity;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.model.GetUserInfoModel;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.Help;
import com.obmetro.kl.tools.OnMultiClickListener;
import com.obmetro.kl.tools.ShowToast;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.SimpleDateFormat;
import java.util.Timer;

public class MyFragment extends Fragment {
    private RefreshLayout refreshLayout;
    private RelativeLayout dianka, vip, withdrawal, personal, buyrecord, problem, wallet, contactService, serviceGroup, workOrder, subscriberEmail, emergencyAccess, suggestion;
    private DialogUtils loading;
    private ImageView set, head, emergencyAccessview, suggestionview;
    private TextView email, user, money, time, vip_text, Exnumber, Exvip;
    RelativeLayout Exwallet;
    LinearLayout viptext, tool;
    /**
     * Recreated on every initview() call; writes the text of messages with what 0 into the time
     * label.
     */
    Handler handler;
    long differ, min, hour;
    Timer timer = null;
    private int dingshiqi = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // initview() reads the shared model without its own null check, so it runs only once a
        // model exists; listeners are wired either way.
        if (MainActivity.getUserInfoModel != null) {
            initview();
        }
        event();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This repeats the resume work when the tab becomes visible, so switching tabs shows
        // current data. A pager may mark the tab visible before init has found its views; then
        // onActivityCreated does this work.
        if (isVisibleToUser && vip_text != null) {    //当前页面显示

            if (MainActivity.getUserInfoModel != null) {
                initview();
            }
            event();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
        event();
        // Same order as onResume: views first, then listeners, then data only if a user model is
        // already loaded.
        if (MainActivity.getUserInfoModel != null) {
            initview();
        }
    }

    /**
     * Must run before initview(), event() or the loading methods, since those dereference the
     * fields set here; getView() is non-null only after onCreateView has returned.
     */
    public void init() {
        vip_text = getView().findViewById(R.id.vip_text);
        vip = getView().findViewById(R.id.vip);
        withdrawal = getView().findViewById(R.id.withdrawal);
        buyrecord = getView().findViewById(R.id.buyrecord);
        workOrder = getView().findViewById(R.id.workOrder);
        contactService = getView().findViewById(R.id.contactService);
        serviceGroup = getView().findViewById(R.id.serviceGroup);
        subscriberEmail = getView().findViewById(R.id.subscriberEmail);
        emergencyAccess = getView().findViewById(R.id.emergencyAccess);
        suggestion = getView().findViewById(R.id.suggestion);
        refreshLayout = getView().findViewById(R.id.refreshLayout);
        problem = getView().findViewById(R.id.problem);
        wallet = getView().findViewById(R.id.wallet);
        dianka = getView().findViewById(R.id.dianka);
        // The loading dialog is built once per init() call with the app's CustomDialog style, and
        // showLoading and hideLoading reuse it.
        loading = new DialogUtils(getContext(), R.style.CustomDialog);
        set = getView().findViewById(R.id.set);
        head = getView().findViewById(R.id.head);
        email = getView().findViewById(R.id.email);
        user = getView().findViewById(R.id.user);
        money = getView().findViewById(R.id.money);
        time = getView().findViewById(R.id.time);
        personal = getView().findViewById(R.id.personal);
        Exwallet = getView().findViewById(R.id.Exwallet);
        Exnumber = getView().findViewById(R.id.Exnumber);
        Exvip = getView().findViewById(R.id.Exvip);
        viptext = getView().findViewById(R.id.viptext);
        tool = getView().findViewById(R.id.tool);
        emergencyAccessview = getView().findViewById(R.id.emergencyAccessview);
        suggestionview = getView().findViewById(R.id.suggestionview);
    }

    /**
     * Needs init() to have run and MainActivity.getUserInfoModel to be non-null; beyond the email
     * line, the model is read directly.
     */
    public void initview() {
        // The trailing space in the pattern separates the date from the appended expire string,
        // giving the form date, space, suffix.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd ");
        // A tourist account (getTourist() == 1) keeps whatever the email label already shows.
        if (MainActivity.getUserInfoModel != null && MainActivity.getUserInfoModel.getTourist() != 1) {
            email.setText(MainActivity.getUserInfoModel.getEmail());
        }
        // new Handler() binds to the looper of the calling thread, which here is the main thread,
        // so handleMessage may touch the time label.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    time.setText(msg.obj.toString());
                }
            }
        };
        user.setText(MainActivity.getUserInfoModel.getUser_name());
        money.setText("￥" + MainActivity.getUserInfoModel.getMoney());
        // A positive e_class selects the exclusive layout; otherwise the senior layout is chosen
        // from class_ alone.
        if (MainActivity.getUserInfoModel.getE_class() > 0) {
            //显示专属
            vip_text.setText(getString(R.string.Exclusive_member));
            Exwallet.setVisibility(View.VISIBLE);
            // setTopMargin takes raw pixels: this branch passes 10 px, while the other branch
            // converts 215 dp with Help.dip2px first.
            setTopMargin(tool, 10);
            Exnumber.setText(MainActivity.getUserInfoModel.getE_node_num() + getString(R.string.an));
            // Expiry values are in seconds and SimpleDateFormat.format(Object) takes milliseconds.
            // The 1000L keeps the product in long, so a value near 1.7 billion seconds becomes
            // about 1.7 trillion ms without int overflow.
            Exvip.setText(formatter.format(MainActivity.getUserInfoModel.getE_class_expire() * 1000L) + getString(R.string.expire));
            // An exclusive member can also hold the senior tier. The senior expiry row is shown
            // only when class_ is positive.
            if (MainActivity.getUserInfoModel.getClass_() > 0) {
                viptext.setVisibility(View.VISIBLE);
                time.setText(formatter.format(MainActivity.getUserInfoModel.getClass_expire() * 1000L) + getString(R.string.expire));
            } else {
                viptext.setVisibility(View.GONE);
            }
        } else {
            // In this branch the exclusive wallet is hidden, and the tool block is pushed down to
            // sit where that wallet would have been.
            Exwallet.setVisibility(View.GONE);
            setTopMargin(tool, Help.dip2px(getContext(), 215));
            //显示高级
            if (MainActivity.getUserInfoModel.getClass_() > 0) {
                // The vip row's visibility is set only in this non-exclusive branch; the exclusive
                // branch leaves it as it was.
                vip.setVisibility(View.VISIBLE);
                vip_text.setText(getString(R.string.Senior_member));
                viptext.setVisibility(View.VISIBLE);
                time.setText(formatter.format(MainActivity.getUserInfoModel.getClass_expire() * 1000L) + getString(R.string.expire));
            } else {
                vip.setVisibility(View.GONE);
                viptext.setVisibility(View.GONE);
            }
        }
        // The avatar is loaded from Config.url plus the head image path. It is cropped to a circle.
        Glide.with(getContext()).load(Config.url + MainActivity.getUserInfoModel.getHeadimg()).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(head);
    }

    /**
     * Replaces only the top margin and keeps the left, right and bottom ones. The cast throws
     * ClassCastException if the view's parent does not give it MarginLayoutParams.
     */
    public static void setTopMargin(View view, int margin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(params.leftMargin, margin, params.rightMargin, params.bottomMargin);
        // Setting the params again makes the view request a new layout, so the changed margin
        // takes effect.
        view.setLayoutParams(params);
    }

    /**
     * Safe to call repeatedly from the lifecycle methods, because setOnClickListener replaces the
     * previous listener rather than adding another.
     */
    public void event() {
        personal.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                // For a tourist, tapping the profile area opens RegisterActivity with extra id 1;
                // for other users this click does nothing.
                if (MainActivity.getUserInfoModel != null && MainActivity.getUserInfoModel.getTourist() == 1) {
                    Intent intent = new Intent(getContext(), RegisterActivity.class);
                    intent.putExtra("id", 1);
                    startActivity(intent);
                }
            }
        });
        wallet.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                ((MainActivity) getActivity()).setTabSelection(1);
            }
        });
        head.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                Intent intent;
                // The avatar and the settings icon share this rule: tourists are sent to
                // registration, and everyone else goes to SetterActivity.
                if (MainActivity.getUserInfoModel != null && MainActivity.getUserInfoModel.getTourist() == 1) {
                    intent = new Intent(getContext(), RegisterActivity.class);
                    intent.putExtra("id", 1);
                } else {
                    intent = new Intent(getContext(), SetterActivity.class);
                }
                startActivity(intent);
            }
        });
        set.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                Intent intent;
                if (MainActivity.getUserInfoModel != null && MainActivity.getUserInfoModel.getTourist() == 1) {
                    intent = new Intent(getContext(), RegisterActivity.class);
                    intent.putExtra("id", 1);
                } else {
                    intent = new Intent(getContext(), SetterActivity.class);
                }
                startActivity(intent);
            }
        });
        other();
        // Registers the refresh header and listener again on every event() call.
        setPullRefresher();
    }

    //加载中
    public void showLoading() {
        // Uses the dialog built in init(), so it may only be called after init().
        loading.setText(getString(R.string.Loading));
        loading.show();
    }

    //吐丝
    public void tipMsg(String msg) {
        ShowToast.ShowShorttoast(getContext(), msg);
    }

    public void hideLoading() {
        loading.dismiss();
    }

    private void setPullRefresher() {
        //设置 Header 为 Material风格
        refreshLayout.setRefreshHeader(new MaterialHeader(getContext()));
        // The listener fetches user info; on success initview() repaints the labels, and on
        // failure only a toast appears.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                getUserInfo();
                // finishRefresh is called right after the request is started, not in its
                // callbacks, so the header closes without waiting for the result.
                refreshlayout.finishRefresh();
            }
        });
    }

    public void getUserInfo() {
        new GetUserInfoModel().getUserInfo(getActivity(), new OnNewResponseListener<GetUserInfoModel>() {
            @Override
            public void OnSuccessCallback(GetUserInfoModel getUserInfoModels) {
                // Overwrites the model shared through MainActivity, so other screens that read
                // that field see the new data too.
                MainActivity.getUserInfoModel = getUserInfoModels;
                // Shifts class_expire by the server timestamp minus the device time, both in
                // seconds. Example: expire 1000, timestamp 500, device time 480 gives 1000 + 500 -
                // 480 = 1020. Only class_expire is shifted; e_class_expire is shown as received.
                MainActivity.getUserInfoModel.setClass_expire(MainActivity.getUserInfoModel.getClass_expire() + MainActivity.getUserInfoModel.getTimestamp() - System.currentTimeMillis() / 1000);
                // Redraws with the new model; the email, name, balance, tier rows and avatar all
                // come from it.
                initview();
                tipMsg(getString(R.string.Refresh_success));
            }

            @Override
            public void OnFaildeCallback() {
                tipMsg(getString(R.string.Refresh_failed));
            }
        });
    }

    //其它
    void other() {
        //常见问题
        problem.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getContext(), WebViewActivity.class);
                intent.putExtra("url", Config.url + "/wap/faq.html");
                intent.putExtra("title", getString(R.string.common_problem));
                startActivity(intent);
            }
        });
        //有奖建议箱
        if (StartPageActivity.webviewmodel != null && StartPageActivity.webviewmodel.getSuggestion_box() != null && !StartPageActivity.webviewmodel.getSuggestion_box().equals("")) {
            suggestion.setVisibility(View.VISIBLE);
            suggestionview.setVisibility(View.VISIBLE);
            suggestion.setOnClickListener(new OnMultiClickListener() {
                @Override
                public void onMultiClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), WebViewActivity.class);
                    // The address is read again at click time from the static model, so the latest
                    // stored value is opened.
                    intent.putExtra("url", StartPageActivity.webviewmodel.getSuggestion_box());
                    intent.putExtra("title", getString(R.string.A_suggestion_box_with_prizes));
                    startActivity(intent);
                }
            });
        }
        //应急出口
        if (StartPageActivity.webviewmodel != null && StartPageActivity.webviewmodel.getEmergency_exit() != null && !StartPageActivity.webviewmodel.getEmergency_exit().equals("")) {
            emergencyAccess.setVisibility(View.VISIBLE);
            emergencyAccessview.setVisibility(View.VISIBLE);
            emergencyAccess.setOnClickListener(new OnMultiClickListener() {
                @Override
                public void onMultiClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), WebViewActivity.class);
                    intent.putExtra("url", StartPageActivity.webviewmodel.getEmergency_exit());
                    intent.putExtra("title", getString(R.string.Emergency_access));
                    startActivity(intent);
                }
            });
        }
        // The withdrawal and buy-record rows always get listeners and open their record activities
        // with no extras.
        withdrawal.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), WithdrawalRecordActivity.class);
                startActivity(intent);
            }
        });
        buyrecord.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), BuyRecordActivity.class);
                startActivity(intent);
            }
        });
//        邮箱订阅
        if (StartPageActivity.webviewmodel != null && StartPageActivity.webviewmodel.getSubscribe_addr() != null && !StartPageActivity.webviewmodel.getSubscribe_addr().equals("")) {
            subscriberEmail.setVisibility(View.VISIBLE);
            subscriberEmail.setOnClickListener(new OnMultiClickListener() {
                @Override
                public void onMultiClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), WebViewActivity.class);
                    intent.putExtra("url", StartPageActivity.webviewmodel.getSubscribe_addr());
                    intent.putExtra("title", getString(R.string.email_subscribe));
                    startActivity(intent);
                }
            });
        }
        // The check is on the service address only: the row becomes visible when webviewmodel
        // exists and getService_addr() is not the empty string.
        if (StartPageActivity.webviewmodel != null && !StartPageActivity.webviewmodel.getService_addr().equals("")) {
            contactService.setVisibility(View.VISIBLE);
            //联系我们
            contactService.setOnClickListener(new OnMultiClickListener() {
                @Override
                public void onMultiClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), WebViewActivity.class);
                    intent.putExtra("url", StartPageActivity.webviewmodel.getService_addr());
                    intent.putExtra("title", getString(R.string.Contact_us_));
                    startActivity(intent);
                }
            });
        }
        //客服群
        if (StartPageActivity.webviewmodel != null && !StartPageActivity.webviewmodel.getAnn_group_addr().equals("")) {
            serviceGroup.setVisibility(View.VISIBLE);
            serviceGroup.setOnClickListener(new OnMultiClickListener() {
                @Override
                public void onMultiClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), WebViewActivity.class);
                    intent.putExtra("url", Config.url+"/wap/telegram.html");
                    intent.putExtra("title", getString(R.string.Customer_Service_Announcement_Group));
                    startActivity(intent);
                }
            });
        }
        workOrder.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), WebViewActivity.class);
                // Passes the session token from StartPageActivity as the token query parameter of
                // the ticket page.
                intent.putExtra("url", Config.url + "/wap/ticket.html?token=" + StartPageActivity.token);
                intent.putExtra("title", getString(R.string.workOrder));
                startActivity(intent);
            }
        });
        //点卡充值
        if (StartPageActivity.webviewmodel != null && !StartPageActivity.webviewmodel.getCode_addr().equals("")) {
            dianka.setVisibility(View.VISIBLE);
            dianka.setOnClickListener(new OnMultiClickListener() {
                @Override
                public void onMultiClick(View view) {
                    Intent intent = new Intent(getContext(), ChargeByCardActivity.class);
                    startActivity(intent);
                }
            });
        }
    }
}
