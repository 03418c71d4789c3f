/*
 * Receives WeChat payment results delivered by intent. onCreate builds the API handle and passes
 * the launching intent to handleIntent, which calls back onResp. onNewIntent does the same for
 * later intents. onResp shows a short toast for pay responses, then closes the activity.
 */
package com.obmetro.kl.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmetro.kl.tools.ShowToast;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private final String TAG = "WXPayEntryActivity";

    private IWXAPI api;
    private RelativeLayout paynext, fanhui;
    private TextView paytitle, payresult, paytext;
    private ImageView payresultimage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }
    public void setview(){
    }
    public void init(){
    }
    public void event(){
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Keeps getIntent() returning the newest intent rather than the launching one.
        setIntent(intent);
        // api is set because onCreate always runs before onNewIntent.
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Only ERR_OK yields success; these codes and any other code show the same failure
            // text.
            if (resp.errCode == BaseResp.ErrCode.ERR_COMM ||
                    resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                tipMsg("支付失败");
            } else if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                tipMsg("支付成功");
            } else {
                tipMsg("支付失败");
            }
        }
        // Runs for every response type, including non-payment ones, so each callback closes the
        // activity.
        finish();
    }
    // 互动消息提示
    public void tipMsg(String msg) {
        ShowToast.ShowShorttoast(this,msg);
    }
}
