/*
 * Shows the user's earnings screen. It has a native summary of profit figures, a WebView page
 * loaded with the session token, buttons that open related screens, and a bottom popup for
 * choosing how to withdraw. withdrawType() fetches the figures asynchronously and stores the
 * allowed withdrawal methods and balances in fields that the withdraw button reads later. It runs
 * on creation, on pull-to-refresh and whenever the refresh broadcast arrives. initview() must bind
 * the views before event() wires listeners, which is the order onActivityCreated uses. The WebView
 * client accepts an untrusted TLS certificate only when it verifies against a CA loaded from the
 * app's assets.
 */
package com.obmetro.kl.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.model.GuidePage;
import com.codingending.popuplayout.PopupLayout;
import com.obmetro.kl.Adapter.PayAdapter;
import com.obmetro.kl.R;
import com.obmetro.kl.activity.InvitationActivity;
import com.obmetro.kl.activity.PerformActivity;
import com.obmetro.kl.activity.ProxyActivity;
import com.obmetro.kl.activity.StartPageActivity;
import com.obmetro.kl.activity.WithdrawMoneyActivity;
import com.obmetro.kl.activity.WithdrawalRecordActivity;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.model.FirstNodeModel;
import com.obmetro.kl.model.MakeMoneyModel;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.OnMultiClickListener;
import com.obmetro.kl.tools.ShowToast;
import com.obmetro.kl.tools.WebUrlIntercept;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MakeMoneyFragment extends Fragment {

    private WebView wv;

    private DialogUtils loading;
    private PopupLayout popupLayout;
    private PopupWindow pop = null;
    private View view;
    private ListView paylist;
    private ImageView bg;
    RefreshLayout refreshLayout;
    Button withdraw;
    TextView lowest_withdraw, profit, fans_today, profit_total, profit_today, profit_month;
    RelativeLayout profit_button, withdrawal_button, invitation_button, team_button;
    MakeMoneyReceiver makeMoneyReceiver;
    /**
     * Holds the server's list of allowed withdrawal methods. The initial "1" makes the withdraw
     * button do nothing until a successful fetch replaces it.
     */
    String withdraw_type = "1";
    /**
     * Raw balance and minimum from the last successful fetch, compared on each withdraw click.
     * Both stay 0.0 until a fetch succeeds.
     */
    double profit_text, lowest_withdraw_text;
    public static String TAG = "ssl";
    DecimalFormat df;
    /**
     * Rebuilt by initTrustStore on every SSL error. It stays null if that build has never
     * succeeded.
     */
    TrustManagerFactory tmf = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without attaching it. Every view lookup happens later in initview
        // through getView(), so initview can only run after this returns.
        return inflater.inflate(R.layout.fragment_make_money, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("refreshmakeMoneyModeldata");
        makeMoneyReceiver = new MakeMoneyReceiver();
        // The receiver is registered against the fragment's context whenever the activity is
        // created, and unregistered in onDestroyView. The broadcast "refreshmakeMoneyModeldata"
        // triggers a fresh fetch of the earnings data.
        getContext().registerReceiver(makeMoneyReceiver, filter);
        initview();
        event();
        // A pager that marked this page visible before its views existed gets the guide now.
        if (getUserVisibleHint())
            setUserVisibleHint(true);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onActivityCreated, so each created view registers exactly
        // one receiver and removes it here.
        getContext().unregisterReceiver(makeMoneyReceiver);
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The null check skips the guide when a pager calls this before initview has bound the
        // views. onActivityCreated replays the call once they exist.
        if (isVisibleToUser && invitation_button != null)
            NewbieGuide.with(this)
                    .setLabel("anchor")
                    .addGuidePage(GuidePage.newInstance()
                            .addHighLight(invitation_button)
                            .setLayoutRes(R.layout.layer_frends))
                    .show();
    }

    /**
     * Binds the layout's views and creates the loading dialog. It builds the withdrawal popup from
     * a separately inflated layout, whose list is looked up in that layout rather than in
     * getView(). It then configures the WebView and loads the earn page with
     * StartPageActivity.token as a query parameter.
     */
    public void initview() {
        profit_button = (RelativeLayout) getView().findViewById(R.id.profit_button);
        withdrawal_button = (RelativeLayout) getView().findViewById(R.id.withdrawal_button);
        invitation_button = (RelativeLayout) getView().findViewById(R.id.invitation_button);
        team_button = (RelativeLayout) getView().findViewById(R.id.team_button);
        fans_today = (TextView) getView().findViewById(R.id.fans_today);
        profit_total = (TextView) getView().findViewById(R.id.profit_total);
        profit_today = (TextView) getView().findViewById(R.id.profit_today);
        profit_month = (TextView) getView().findViewById(R.id.profit_month);
        loading = new DialogUtils(getContext(), R.style.CustomDialog);
        refreshLayout = (RefreshLayout) getView().findViewById(R.id.refreshLayout);
        view = View.inflate(getContext(), R.layout.activity_pay, null);
        popupLayout = PopupLayout.init(getContext(), view);
        paylist = (ListView) view.findViewById(R.id.pay_list);
        // Always two decimals: 1.5 becomes "1.50" and 3.456 becomes "3.46".
        df = new DecimalFormat("######0.00");
        withdraw = (Button) getView().findViewById(R.id.withdraw);
        profit = (TextView) getView().findViewById(R.id.profit);
        lowest_withdraw = (TextView) getView().findViewById(R.id.lowest_withdraw);
        wv = (WebView) getView().findViewById(R.id.wv);
        // Settings and client are applied before loadUrl, so the first page load already uses
        // them.
        setWebViewSettings();
        setWebClient();
        wv.loadUrl(Config.url + "/wap/earn.html?token=" + StartPageActivity.token);
    }



    private void setWebViewSettings() {
        // 启用 javascript 方法
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setSupportZoom(true);//支持放大缩小
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // The test is strictly greater, so mixed content mode is set only from API 22 up.
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP) {
            wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setBlockNetworkImage(false);
    }

    private void setWebClient() {
        wv.setWebViewClient(new WebViewClient() {


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView's own navigation for every link. The URL is
                // loaded here only when WebUrlIntercept returns true for it; otherwise nothing is
                // loaded.
                Uri uri = Uri.parse(url);
                if (WebUrlIntercept.WebUrlIntercept(getActivity(), uri))
                    view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error hides the whole WebView. Nothing in this class makes it visible
                // again.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.d(TAG, "onReceivedSslError");
                // The trust store is rebuilt from the asset on each SSL error, before the check
                // below uses tmf.
                initTrustStore();
                // Starts false, so any other primary error, or any exception in the check, ends in
                // cancel.
                boolean passVerify = false;
                int errorCode = error.getPrimaryError();
                // An untrusted certificate is accepted only if it chains to the bundled CA
                if (errorCode == SslError.SSL_UNTRUSTED) {
                    SslCertificate cert = error.getCertificate();
                    cert.getIssuedTo().getDName();
                    try {
                        // The X509Certificate is read by reflection from the private field
                        // mX509Certificate. If that field is absent, or tmf is null because
                        // initTrustStore failed, the outer catch logs it and the connection is
                        // cancelled.
                        Field x509CertificateField = cert.getClass().getDeclaredField("mX509Certificate");
                        x509CertificateField.setAccessible(true);
                        X509Certificate x509Certificate = (X509Certificate) x509CertificateField.get(cert);
                        // Only the server's leaf certificate is checked, as a one-element chain.
                        // It passes only if the CA from ca.cer anchors it directly.
                        X509Certificate[] x509Certificates = {x509Certificate};
                        TrustManager[] trustManagers = tmf.getTrustManagers();
                        // The first X509TrustManager that accepts the chain ends the loop. A
                        // rejection is logged and the next trust manager is tried.
                        for (TrustManager trustManager : trustManagers) {
                            if (trustManager instanceof X509TrustManager) {
                                X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                                try {
                                    x509TrustManager.checkServerTrusted(x509Certificates, "generic");
                                    passVerify = true;
                                    break;
                                } catch (Exception e) {
                                    Log.e(TAG, "verify trustManager failed", e);
                                }
                            }
                        }
                        Log.d(TAG, "passVerify: " + passVerify);
                    } catch (Exception ex) {
                        Log.e(TAG, "verify cert fail", ex);
                    }
                }
                if (passVerify)
                    handler.proceed();
                else
                    handler.cancel();
            }
        });
    }

    /**
     * Creates an empty keystore (load(null, null) initializes it without a file), adds the single
     * certificate from the asset ca.cer under alias "ca", and initializes tmf with it. That CA is
     * then the only trust anchor used in onReceivedSslError. Any failure is printed and leaves tmf
     * as it was.
     */
    public void initTrustStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);

            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            InputStream caInput = new BufferedInputStream(getResources().getAssets().open("ca.cer"));
            Certificate ca;

            try {
                ca = certificateFactory.generateCertificate(caInput);
            } finally {
                try {
                    caInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            keyStore.setCertificateEntry("ca", ca);
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts the first data fetch, sets up pull-to-refresh and attaches the click handlers. It
     * dereferences views bound by initview, so it must run after that method.
     */
    public void event() {
        withdrawType();
        setPullRefresher();
        profit_button.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), PerformActivity.class);
                startActivity(intent);
            }
        });
        withdrawal_button.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), WithdrawalRecordActivity.class);
                startActivity(intent);
            }
        });
        invitation_button.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), InvitationActivity.class);
                startActivity(intent);
            }
        });
        team_button.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), ProxyActivity.class);
                startActivity(intent);
            }
        });
        withdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks withdrawals while withdraw_type is still "1", either because no fetch has
                // succeeded yet or because the server sent that value.
                if (withdraw_type.equals("1"))
                    return;
                // Example: a profit of 5.00 with a minimum of 10.00 shows the toast. A profit of
                // 10.00 opens the popup, since an equal amount passes.
                if (profit_text < lowest_withdraw_text)
                    tipMsg(getString(R.string.fuel));
                else {
                    // Each method whose keyword ("alipay", "bank", "paypal") occurs in
                    // withdraw_type adds one entry, in that order. Its drawable is looked up by
                    // name, giving 0 if none has that name. A value containing both "alipay" and
                    // "bank" yields two entries. If no keyword matches, the popup opens with an
                    // empty list.
                    List PayType = new ArrayList<FirstNodeModel>(50);
                    if (withdraw_type.contains("alipay")) {
                        int res = 0;
                        res = getResources().getIdentifier("zhifubao", "drawable","com.obmetro.kl");
                        PayType.add(new FirstNodeModel(getString(R.string.withdrawing_by_Alipay), res));
                    }
                    if (withdraw_type.contains("bank")) {
                        int res = 0;
                        res = getResources().getIdentifier("bankcard", "drawable",
                                "com.obmetro.kl");
                        PayType.add(new FirstNodeModel(getString(R.string.Bank_withdrawing), res));
                    }
                    if (withdraw_type.contains("paypal")) {
                        int res = 0;
                        res = getResources().getIdentifier("paypal", "drawable",
                                "com.obmetro.kl");
                        PayType.add(new FirstNodeModel(getString(R.string.Paypal_withdrawing), res));
                    }
                    // The list is rebuilt on every click, so the popup reflects the latest
                    // withdraw_type.
                    pop(PayType);
                    popupLayout.show();
                }
            }
        });
    }

    public void showLoading() {
        loading.setText(getString(R.string.Loading));
        loading.show();
    }

    public void tipMsg(String tip) {
        ShowToast.ShowShorttoast(getContext(), tip);
    }

    /**
     * Sets a new adapter on the popup list and replaces its item listener. The listener maps the
     * tapped entry back to a type by comparing its label with the same string resources used to
     * build it, giving 0, 1 or 2 in the order checked below. An entry that matches none of them
     * starts WithdrawMoneyActivity without a type extra.
     */
    private void pop(final List<FirstNodeModel> paytype) {
        PayAdapter payAdapter = new PayAdapter(getContext(), paytype);
        paylist.setAdapter(payAdapter);
        popupLayout.setUseRadius(true);
        paylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                if (paytype.get(position).getName().equals(getString(R.string.withdrawing_by_Alipay)))
                    intent.putExtra("type", 0);
                else if (paytype.get(position).getName().equals(getString(R.string.Bank_withdrawing)))
                    intent.putExtra("type", 1);
                else if (paytype.get(position).getName().equals(getString(R.string.Paypal_withdrawing)))
                    intent.putExtra("type", 2);
                intent.setClass(getContext(), WithdrawMoneyActivity.class);
                startActivity(intent);
                // The popup is closed only after the activity has been started, so a tap always
                // leaves the popup dismissed.
                popupLayout.dismiss();
            }
        });
    }

    /**
     * Requests the earnings data. On success it updates withdraw_type, the displayed figures
     * (formatted with df), and the raw profit and minimum that the withdraw button compares. The
     * callback runs later, so those fields keep their old values until it arrives. On failure it
     * shows a toast and dismisses the loading dialog.
     */
    void withdrawType() {
        MakeMoneyModel makeMoneyModel = new MakeMoneyModel();
        makeMoneyModel.MakeMoney(getActivity(), new OnNewResponseListener<MakeMoneyModel>() {
            @Override
            public void OnSuccessCallback(MakeMoneyModel response) {
                withdraw_type = response.getWithdraw_type();
                profit.setText(df.format(response.getProfit()));
                profit_month.setText(df.format(response.getProfit_month()));
                profit_today.setText(df.format(response.getProfit_today()));
                profit_total.setText(df.format(response.getProfit_total()));
                fans_today.setText(response.getFans_today());
                // The label string is prefixed to the formatted minimum. For example, a minimum of
                // 10 is shown as the label followed by "10.00".
                lowest_withdraw.setText(getString(R.string.minimum_withdrawal) + df.format(response.getLowest_withdraw()));
                // The unformatted doubles are kept, so the comparison on click does not depend on
                // df's rounding.
                profit_text = response.getProfit();
                lowest_withdraw_text = response.getLowest_withdraw();
            }

            @Override
            public void OnFaildeCallback() {
                tipMsg(getString(R.string.Loading_failed));
                hideLoading();
            }
        });
    }

    public void hideLoading() {
        loading.dismiss();
    }

    private void setPullRefresher() {
        refreshLayout.setRefreshHeader(new MaterialHeader(getContext()));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // finishRefresh runs right after the request is sent, so the refresh indicator
                // closes before the response arrives.
                withdrawType();
                refreshlayout.finishRefresh();
            }
        });
    }

    /**
     * A non-static inner class, so each received broadcast refetches into this fragment's views
     * through withdrawType.
     */
    class MakeMoneyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            withdrawType();
        }
    }
}
