/*
 * Collects withdrawal details and submits them. The "type" intent extra chooses the account kind:
 * 0 (the default) is Alipay, 1 is bank and 2 is PayPal. init relabels and hides fields to match,
 * and the withdraw button checks the input and posts JSON with the shared StartPageActivity.token.
 * After the server accepts, the user info is reloaded, a broadcast asks receivers to refresh
 * earnings data, and the screen closes.
 */
package com.obmetro.kl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.obmetro.kl.R;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.model.GetUserInfoModel;
import com.obmetro.kl.model.JsonCallback;
import com.obmetro.kl.tools.Config;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.OnMultiClickListener;
import com.obmetro.kl.tools.ShowToast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WithdrawMoneyActivity extends BaseActivity {
    private RelativeLayout button_return;
    private EditText name, number,password,bank;
    private DialogUtils loading;
    private View rv;
    private RelativeLayout r;
    private Button withdraw;
    private TextView number_text;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawd);
        init();
        event();
    }

    private void init() {
        loading = new DialogUtils(this, R.style.CustomDialog);
        r = findViewById(R.id.r);
        rv = findViewById(R.id.rv);
        number_text = findViewById(R.id.number_text);
        withdraw = findViewById(R.id.withdraw);
        name = findViewById(R.id.name);
        bank = findViewById(R.id.bank);
        number = findViewById(R.id.number);
        password = findViewById(R.id.password);
        button_return = findViewById(R.id.button_return);
        // Types 0 and 2 hide the bank-account rows r and rv and relabel the account field; type 1
        // keeps the layout as inflated.
        if (getIntent().getIntExtra("type", 0) == 0) {
            number_text.setText(getString(R.string.Alipay_account));
            number.setHint(getString(R.string.Please_enter_your_Alipay_account));
            name.setHint(getString(R.string.Please_enter_the_payment_name_of_Alipay));
            r.setVisibility(View.GONE);
            rv.setVisibility(View.GONE);
        }else if (getIntent().getIntExtra("type", 0) == 2) {
            r.setVisibility(View.GONE);
            rv.setVisibility(View.GONE);
            number_text.setText(getString(R.string.Paypal_account));
            number.setHint(getString(R.string.Please_enter_your_Paypal_account));
            name.setHint(getString(R.string.cardholder_name));
        }
    }

    private void event() {
        button_return.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                finish();
            }
        });
        withdraw.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // && binds tighter than ||, so the bank field is required only for type 1. An
                // empty name or account always fails, while an empty bank field fails only when
                // the type is 1.
                if (name.getText().toString().length() < 1 || number.getText().toString().length() < 1 || bank.getText().toString().length() < 1 && getIntent().getIntExtra("type", 0) == 1) {
                    tipMsg(getString(R.string.Please_continue_to_refine_your_withdrawal_informatio));
                    return;
                }
                // The password needs at least 8 characters; a 7-character entry shows the
                // digits_password tip and nothing is sent.
                if (password.getText().toString().length() < 8) {
                    tipMsg(getString(R.string.digits_password));
                    return;
                }
                Map<String, String> map_param = new HashMap<>();
                // Type 1 also sends bank_account; a type outside 0 to 2 sends no type field at
                // all.
                if (getIntent().getIntExtra("type", 0) == 0) {
                    map_param.put("type", "alipay");
                } else if(getIntent().getIntExtra("type", 0) == 1){
                    map_param.put("type", "bank");
                    map_param.put("bank_account", bank.getText().toString());

                }else if(getIntent().getIntExtra("type", 0) == 2){
                    map_param.put("type", "paypal");
                }
                map_param.put("name", name.getText().toString());
                map_param.put("account_name", number.getText().toString());
                map_param.put("passwd", password.getText().toString());
                JSONObject jsonObject = new JSONObject(map_param);
                showLoading();
                // The request is tagged with this activity and carries the token from
                // StartPageActivity as a header.
                OkGo.<JSON>post(Config.url + "/api/user/withdraw")
                        .tag(this)
                        .headers("token", StartPageActivity.token)
                        .upJson(jsonObject)
                        .execute(new JsonCallback() {
                            @Override
                            public void onSuccess(Response<JSON> response) {
                                Map<String, Object> obj = (Map<String, Object>) response.body();
                                // errorCode "0" means the withdrawal was accepted; any other code
                                // shows the server's msg and leaves the form open for another try.
                                if (!obj.get("errorCode").toString().equals("0")) {
                                    tipMsg(obj.get("msg").toString());
                                } else {
                                    tipMsg(getString(R.string.The_withdrawal_is_under_review));
                                    // getUserInfo shows the shared loading dialog again, and the
                                    // hideLoading call below dismisses that same dialog.
                                    getUserInfo();
                                    withdrawType();
                                    finish();
                                }
                                hideLoading();

                            }

                            @Override
                            public void onError(Response<JSON> response) {
                                System.out.println(response.message());
                                super.onError(response);
                                tipMsg(getString(R.string.Please_try_again));
                                hideLoading();
                            }
                        });
            }
        });
    }

    void withdrawType() {
        Intent intent = new Intent();
        // Only receivers registered for the action "refreshmakeMoneyModeldata" get this broadcast.
        intent.setAction("refreshmakeMoneyModeldata");
        sendBroadcast(intent);
    }

    public void showLoading() {
        loading.setText(getString(R.string.Loading));
        loading.show();
    }

    public void tipMsg(String msg) {
        ShowToast.ShowShorttoast(this, msg);
    }

    public void hideLoading() {
        loading.dismiss();
    }

    public void getUserInfo() {

        loading.show();
        GetUserInfoModel model = new GetUserInfoModel();
        model.getUserInfo(this, new OnNewResponseListener<GetUserInfoModel>() {

            @Override
            public void OnSuccessCallback(GetUserInfoModel obj) {
                MainActivity.getUserInfoModel = obj;
                // Shifts class_expire by the gap between the server timestamp and the device
                // clock, in seconds. For example, class_expire 3600, timestamp 1000 and device
                // time 1100 give 3500.
                MainActivity.getUserInfoModel.setClass_expire((MainActivity.getUserInfoModel.getClass_expire() + MainActivity.getUserInfoModel.getTimestamp() - System.currentTimeMillis() / 1000));
                loading.dismiss();
            }

            @Override
            public void OnFaildeCallback() {
                loading.dismiss();
            }

        });

    }
}
