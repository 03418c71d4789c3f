/*
 * Redeems a typed card code for account credit. After a minimum-length check it calls
 * RechargeModel.ChongZhi and shows the message it passes on success or failure. On success it
 * reloads user info into MainActivity.getUserInfoModel. Two other buttons leave this flow: one
 * finishes the screen and switches MainActivity's pager to page 1, and the other opens
 * WebViewActivity at the code purchase address from StartPageActivity.webviewmodel.
 */
package com.obmetro.kl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.obmetro.kl.R;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.inter.OnReturnResponseListener;
import com.obmetro.kl.model.GetUserInfoModel;
import com.obmetro.kl.model.RechargeModel;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.OnMultiClickListener;
import com.obmetro.kl.tools.ShowToast;

public class ChargeByCardActivity extends BaseActivity {

    private Button buy_now;
    private Button buyCode;
    private Button chongzhi;
    private EditText kami;
    private DialogUtils loading;
    private RelativeLayout button_return;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_card);
        getSupportActionBar().hide();
        init();
        event();
    }

    private void init() {
        buy_now = (Button) findViewById(R.id.buy_now);
        buyCode = (Button) findViewById(R.id.buyCode);
        chongzhi = (Button) findViewById(R.id.chongzhi);
        kami = (EditText) findViewById(R.id.kami);
        button_return = (RelativeLayout)findViewById(R.id.button_return);

        loading = new DialogUtils(this, R.style.CustomDialog);
    }

    private void event(){
        button_return.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                finish();
            }
        });
        buy_now.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                finish();
                // finish() only schedules the close, so the pager switch still runs. It needs
                // MainActivity.viewPager to be non-null.
                MainActivity.viewPager.setCurrentItem(1);
            }
        });
        buyCode.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ChargeByCardActivity.this, WebViewActivity.class);
                // The URL comes from a static model filled by StartPageActivity, so that screen
                // must have loaded it first.
                intent.putExtra("url",StartPageActivity.webviewmodel.getCode_addr());
                intent.putExtra("title", getString(R.string.buy_point));
                startActivity(intent);
            }
        });

        chongzhi.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // Codes shorter than 2 characters are rejected locally: "A" shows the tip and "AB"
                // is sent.
                if (kami.getText().toString().length() < 2) {
                    tipMsg(getString(R.string.correct_card));
                } else {
                    loading.show();
                    new RechargeModel().ChongZhi(ChargeByCardActivity.this, kami.getText().toString(), new OnReturnResponseListener() {
                        @Override
                        public void OnSuccessCallback(Object result){
                            // Both success and failure toast text supplied by the model rather
                            // than a local string.
                            tipMsg(result.toString());
                            // Reloads user info so MainActivity holds the values updated after the
                            // recharge.
                            getUserInfo();
                            loading.dismiss();
                        }

                        @Override
                        public void OnFaildeCallback(String msg) {
                            tipMsg(msg.toString());
                            loading.dismiss();
                        }
                    });
                }

            }
        });

    }


    public void showLoading() {
        loading.setText(getString(R.string.Loading));
        loading.show();
    }

    public void tipMsg(String str) {
        ShowToast.ShowShorttoast(this, str);
    }

    public void hideLoading() {
        loading.dismiss();
    }

    public void getUserInfo() {
        loading.show();
        new GetUserInfoModel().getUserInfo(ChargeByCardActivity.this, new OnNewResponseListener<GetUserInfoModel>() {
            @Override
            public void OnSuccessCallback(GetUserInfoModel result) {
                // Replaces the shared user model, so every screen that reads
                // MainActivity.getUserInfoModel sees the new object.
                MainActivity.getUserInfoModel = result;
                // class_expire is shifted by the gap in seconds between the server timestamp and
                // the device clock. With class_expire 3600, a timestamp of 1000 and a device time
                // of 1100 s, the stored value becomes 3600 + 1000 - 1100 = 3500.
                MainActivity.getUserInfoModel.setClass_expire(MainActivity.getUserInfoModel.getClass_expire() +MainActivity.getUserInfoModel.getTimestamp() - System.currentTimeMillis()/1000);
                loading.dismiss();
            }

            @Override
            public void OnFaildeCallback() {
                loading.dismiss();
            }
        });
    }


}
