/*
 * The pay button's order response is kept in payModel, and paySign and checkOrder both read it
 * later, so a method can only be opened after an order has been created. scan, paySign and
 * wechatPay set the paying flag once a payment step is actually opened, and onResume clears it and
 * runs exactly one order check. The user info lives in the static MainActivity.getUserInfoModel,
 * shared with the main screen: getUserInfo replaces it and showPlan renders it. onActivityCreated
 * must build the views in initview before event wires the button.
 */
package com.obmetro.kl.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.codingending.popuplayout.PopupLayout;
import com.obmetro.kl.Adapter.PayAdapter;
import com.obmetro.kl.R;
import com.obmetro.kl.activity.ChargeByScanActivity;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.WebViewActivity;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.model.FirstNodeModel;
import com.obmetro.kl.model.GetUserInfoModel;
import com.obmetro.kl.model.PayModel;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.OnMultiClickListener;
import com.obmetro.kl.tools.ShowToast;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 购买页面
 * Creates an order for the typed amount (payV2), lets the user pick one of the methods the order
 * offers, then opens it: WeChat through the WeChat SDK, a QR picture in ChargeByScanActivity, the
 * other methods as the pay page from getPayInfo in WebViewActivity. Back on this page the order's
 * state is asked at its notify url and the user info is fetched again.
 */
public class BuyFragment extends Fragment {

    // Must match the app id of wxapi.WXPayEntryActivity, which receives the WeChat result.
    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    private EditText amount;
    private Button pay;
    private TextView plan, state;
    /**
     * Loading dialog that cannot be cancelled, so every request path below hides it in both its
     * success and its failure callback.
     */
    private DialogUtils loading;
    /**
     * Built once around its own inflated activity_pay layout and reused for every order; only its
     * list contents change.
     */
    private PopupLayout popupLayout;
    private ListView paylist;
    /**
     * Latest order from the pay button, replaced by each new one; null until the first order
     * succeeds, in which case checkOrder only reloads the user info.
     */
    private PayModel payModel;
    /**
     * Set when a payment step was opened, so the next resume checks the order.
     */
    private boolean paying = false;

    /**
     * The layout is inflated unattached; its views are looked up later through getView() in
     * initview, which therefore has to run after this.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_buy, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initview();
        event();
    }

    /**
     * The plan is redrawn on every resume from the shared user info; paying is cleared before
     * checkOrder, so returning from one payment screen checks the order once.
     */
    @Override
    public void onResume() {
        super.onResume();
        showPlan();
        if (paying) {
            paying = false;
            checkOrder();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // plan stays null until initview runs in onActivityCreated, so a hint that arrives before
        // then only reaches the superclass.
        super.setUserVisibleHint(isVisibleToUser);
        // The user info may arrive after this page was resumed: show it when the tab is opened.
        if (isVisibleToUser && plan != null) {
            showPlan();
        }
    }

    public void initview() {
        amount = (EditText) getView().findViewById(R.id.buy_amount);
        pay = (Button) getView().findViewById(R.id.buy_pay);
        plan = (TextView) getView().findViewById(R.id.buy_plan);
        state = (TextView) getView().findViewById(R.id.buy_state);
        loading = new DialogUtils(getContext(), R.style.CustomDialog);
        // paylist belongs to this separate popup layout, not to the fragment's own view.
        View view = View.inflate(getContext(), R.layout.activity_pay, null);
        popupLayout = PopupLayout.init(getContext(), view);
        paylist = (ListView) view.findViewById(R.id.pay_list);
    }

    public void event() {
        pay.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // The trimmed text, not the parsed number, is what gets sent: "  12.50 " is sent
                // as "12.50".
                String money = amount.getText().toString().trim();
                // Empty or non-numeric input leaves value at 0, so "abc" and "" both take the tip
                // path below, as do "0" and "-5".
                double value = 0;
                try {
                    value = Double.parseDouble(money);
                } catch (NumberFormatException e) {
                }
                if (value <= 0) {
                    tipMsg("请输入正确的金额");
                    return;
                }
                showLoading();
                // The new PayModel is used only to make the request; its response becomes
                // payModel.
                new PayModel().pay(getActivity(), money, new OnNewResponseListener<PayModel>() {
                    @Override
                    public void OnSuccessCallback(PayModel response) {
                        hideLoading();
                        payModel = response;
                        // The order is shown as unpaid as soon as it exists, before any method is
                        // chosen.
                        state.setText("订单 " + response.getPid() + "：未支付");
                        pop(response);
                    }

                    @Override
                    public void OnFaildeCallback() {
                        hideLoading();
                        tipMsg(getString(R.string.Loading_failed));
                    }
                });
            }
        });
    }

    /**
     * Lists the methods the order offers: the flagged ones ask getPayInfo, the QR pictures are
     * shown as they are. pictures holds the picture for a QR entry and null for the others.
     */
    private void pop(PayModel order) {
        // The three lists are parallel and are only filled through addMethod, so one position
        // describes one choice; with alipay = 1 and a wechat_pic set, position 0 is 支付宝 (method
        // alipay, no picture) and position 1 is 微信扫码 (its picture), and tapping 1 opens scan.
        final List<FirstNodeModel> names = new ArrayList<FirstNodeModel>();
        final List<String> methods = new ArrayList<String>();
        final List<String> pictures = new ArrayList<String>();
        if (order.getAlipay() == 1)
            addMethod(names, methods, pictures, "支付宝", R.drawable.zhifubao, "alipay", null);
        if (order.getWechat() == 1)
            addMethod(names, methods, pictures, "微信支付", 0, "wechat", null);
        if (order.getPaypal() == 1)
            addMethod(names, methods, pictures, "PayPal", R.drawable.paypal, "paypal", null);
        if (order.getAlipay_pic() != null && !order.getAlipay_pic().equals(""))
            addMethod(names, methods, pictures, "支付宝扫码", R.drawable.zhifubao, "alipay", order.getAlipay_pic());
        if (order.getWechat_pic() != null && !order.getWechat_pic().equals(""))
            addMethod(names, methods, pictures, "微信扫码", 0, "wechat", order.getWechat_pic());
        if (order.getYsf_pic() != null && !order.getYsf_pic().equals(""))
            addMethod(names, methods, pictures, "云闪付扫码", 0, "ysf", order.getYsf_pic());
        // With no flag set and no picture given, no popup appears and the order stays as created.
        if (names.isEmpty()) {
            tipMsg("暂无可用的支付方式");
            return;
        }
        paylist.setAdapter(new PayAdapter(getContext(), names));
        popupLayout.setUseRadius(true);
        paylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed first so that the next screen or the loading dialog is not opened
                // under the popup.
                popupLayout.dismiss();
                if (pictures.get(position) != null)
                    scan(pictures.get(position));
                else
                    paySign(methods.get(position), names.get(position).getName());
            }
        });
        popupLayout.show();
    }

    /**
     * Adds one entry to each list, keeping all three the same length; res 0 means the entry has no
     * icon.
     */
    private void addMethod(List<FirstNodeModel> names, List<String> methods, List<String> pictures, String name, int res, String method, String picture) {
        names.add(new FirstNodeModel(name, res));
        methods.add(method);
        pictures.add(picture);
    }

    private void scan(String picture) {
        Intent intent = new Intent();
        intent.setClass(getContext(), ChargeByScanActivity.class);
        intent.putExtra("scan", picture);
        startActivity(intent);
        // Set after starting the screen, so returning from ChargeByScanActivity makes onResume
        // check the order.
        paying = true;
    }

    /**
     * Asks for the pay data of the current payModel's pid; name is only used as the title of the
     * web page.
     */
    private void paySign(final String method, final String name) {
        showLoading();
        // Reached only through a popup tap, which comes after pay succeeded and set payModel.
        payModel.getPaySign(getActivity(), method, payModel.getPid(), new OnNewResponseListener<String>() {
            @Override
            public void OnSuccessCallback(String data) {
                hideLoading();
                try {
                    // For WeChat, data that is not an object becomes an empty JSONObject, so every
                    // field of the request is null.
                    if (method.equals("wechat")) {
                        wechatPay(data.startsWith("{") ? JSON.parseObject(data) : new JSONObject());
                    } else {
                        // The pay page, given as a url or as an object holding one.
                        String url = data.startsWith("{") ? JSON.parseObject(data).getString("url") : data;
                        Intent intent = new Intent();
                        intent.setClass(getContext(), WebViewActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("title", name);
                        startActivity(intent);
                        paying = true;
                    }
                } catch (Exception e) {
                    tipMsg("支付失败");
                }
            }

            @Override
            public void OnFaildeCallback() {
                hideLoading();
                tipMsg("支付失败");
            }
        });
    }

    /**
     * Sends the WeChat pay request built from getPayInfo's fields; the result arrives in
     * WXPayEntryActivity. Data without them gives an incomplete request, which the SDK refuses.
     */
    private void wechatPay(JSONObject data) {
        // registerApp is called before sendReq; the request's appId is the same constant.
        IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), WX_APP_ID);
        api.registerApp(WX_APP_ID);
        PayReq req = new PayReq();
        req.appId = WX_APP_ID;
        req.partnerId = data.getString("partnerid");
        req.prepayId = data.getString("prepayid");
        req.nonceStr = data.getString("noncestr");
        req.timeStamp = data.getString("timestamp");
        req.packageValue = data.getString("package");
        req.sign = data.getString("sign");
        // The SDK answers false when WeChat is missing or the request is incomplete.
        if (api.sendReq(req)) {
            paying = true;
            tipMsg("正在打开微信支付");
        } else {
            tipMsg("无法打开微信支付");
        }
    }

    /**
     * Asks the order's notify url whether it is paid, then reloads the user info.
     */
    private void checkOrder() {
        // Without an order or a notify url there is nothing to ask, so only the user info is
        // reloaded.
        if (payModel == null || payModel.getUrl() == null || payModel.getUrl().equals("")) {
            getUserInfo();
            return;
        }
        // Built now from the order being checked, so the label names that order whatever payModel
        // holds when the reply arrives.
        final String order = "订单 " + payModel.getPid() + "：";
        // A relative url is joined to the API base: "/notify/7" becomes Config.url + "/notify/7";
        // anything starting with "http", https included, is used as is.
        String url = payModel.getUrl().startsWith("http") ? payModel.getUrl() : Config.url + payModel.getUrl();
        // Success is shown as paid; any failure, including a network error, is shown as unpaid,
        // and both reload the user info.
        payModel.notify(getActivity(), url, new OnNewResponseListener<String>() {
            @Override
            public void OnSuccessCallback(String response) {
                state.setText(order + "已支付");
                getUserInfo();
            }

            @Override
            public void OnFaildeCallback() {
                state.setText(order + "未支付");
                getUserInfo();
            }
        });
    }

    /**
     * On failure nothing changes: the shared user info and the shown plan keep their previous
     * values.
     */
    public void getUserInfo() {
        new GetUserInfoModel().getUserInfo(getActivity(), new OnNewResponseListener<GetUserInfoModel>() {
            @Override
            public void OnSuccessCallback(GetUserInfoModel result) {
                MainActivity.getUserInfoModel = result;
                // class_expire is shifted by the gap between the server's timestamp and the device
                // clock: expire 1000, timestamp 500 and device seconds 400 give 1100.
                // e_class_expire is kept as received.
                MainActivity.getUserInfoModel.setClass_expire(MainActivity.getUserInfoModel.getClass_expire() + MainActivity.getUserInfoModel.getTimestamp() - System.currentTimeMillis() / 1000);
                showPlan();
            }

            @Override
            public void OnFaildeCallback() {
            }
        });
    }

    /**
     * With no user info yet, plan keeps whatever text it had.
     */
    private void showPlan() {
        GetUserInfoModel user = MainActivity.getUserInfoModel;
        if (user == null)
            return;
        // A plan in class_ wins over e_class; expiry values are seconds, multiplied by 1000 for
        // the formatter, which uses the device time zone, and the pattern's trailing space
        // separates the date from the expire text.
        if (user.getClass_() > 0)
            plan.setText(user.getClass_name() + " " + new SimpleDateFormat("yyyy-MM-dd ").format(user.getClass_expire() * 1000L) + getString(R.string.expire));
        else if (user.getE_class() > 0)
            plan.setText(user.getE_class_name() + " " + new SimpleDateFormat("yyyy-MM-dd ").format(user.getE_class_expire() * 1000L) + getString(R.string.expire));
        else
            plan.setText("未开通会员");
    }

    /**
     * Each call is paired with hideLoading in the matching callbacks.
     */
    public void showLoading() {
        loading.setText(getString(R.string.Loading));
        loading.show();
    }

    public void hideLoading() {
        loading.dismiss();
    }

    public void tipMsg(String tip) {
        ShowToast.ShowShorttoast(getContext(), tip);
    }
}
