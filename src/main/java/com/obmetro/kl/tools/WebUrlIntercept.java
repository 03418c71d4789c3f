/*
 * Routes links clicked inside a web page to native screens and actions. WebUrlIntercept checks the
 * URI's scheme and host against a fixed list: "page" hosts open activities or switch
 * MainActivity's pager tab, "pay" hosts report a payment result and close the screen, "activity"
 * URIs open a generated web page, "refresh" reloads user info, and t.me links open externally. It
 * returns false for every link it handles and true for anything else. getUserInfo refreshes the
 * shared MainActivity.getUserInfoModel through a callback.
 */
package com.obmetro.kl.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.obmetro.kl.R;
import com.obmetro.kl.activity.ChargeByCardActivity;
import com.obmetro.kl.activity.InvitationActivity;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.PosterActivity;
import com.obmetro.kl.activity.RegisterActivity;
import com.obmetro.kl.activity.StartPageActivity;
import com.obmetro.kl.activity.WebViewActivity;
import com.obmetro.kl.activity.WithdrawalRecordActivity;
import com.obmetro.kl.activity.fragment.HomeFragment;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.model.GetUserInfoModel;

public class WebUrlIntercept {

    public static boolean WebUrlIntercept(Activity activity, Uri uri) {
        if (uri.getScheme().equals("page") && uri.getHost().equals("cancel")) { //取消
            activity.finish();
            return false;
        } else if (uri.getScheme().equals("page") && uri.getHost().equals("success")) { //购买成功
            // The user-info request starts before this activity finishes, and then the static
            // MainActivity.register is pointed at the shopping redirect.
            getUserInfo(activity);
            activity.finish();
            MainActivity.register.loadUrl(Config.url + "/redirect/shopping");
            return false;
        } else if (uri.getScheme().equals("page") && uri.getHost().equals("faq")) { //帮助
            Intent intent = new Intent();
            intent.setClass(activity, WebViewActivity.class);
            intent.putExtra("url", Config.url + "/wap/faq.html");
            intent.putExtra("title", "常见问题");
            activity.startActivity(intent);
            return false;
        } else if (uri.getScheme().equals("page") && uri.getHost().equals("ticket")) { //工单
            Intent intent = new Intent();
            intent.setClass(activity, WebViewActivity.class);
            // The ticket page URL carries StartPageActivity.token as its token query parameter.
            intent.putExtra("url", Config.url + "/wap/ticket.html?token=" + StartPageActivity.token);
            intent.putExtra("title", activity.getString(R.string.workOrder));
            activity.startActivity(intent);
            return false;
        } else if (uri.getScheme().equals("page") && uri.getHost().equals("register")) { //注册
            Intent intent = new Intent();
            intent.setClass(activity, RegisterActivity.class);
            activity.startActivity(intent);
            return false;
        } else if (uri.getScheme().equals("page") && uri.getHost().equals("share")) { //海报
            // The poster screen opens only while HomeFragment.sharemodel is non-null; otherwise
            // nothing happens, but the link still counts as handled.
            if ( HomeFragment.sharemodel != null) {
                Intent intent = new Intent();
                intent.setClass(activity, PosterActivity.class);
                activity.startActivity(intent);
            }
            return false;
        }else if ("t.me".equals(uri.getHost())) { //电报
            if (!HomeFragment.isStart) {
                ShowToast.ShowShorttoast(activity, "请连接节点后重试");
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory("android.intent.category.BROWSABLE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(uri);
                activity.startActivity(intent);
            }
            return false;
        } else if (uri.getScheme().equals("page") && uri.getHost().equals("buy")) { //购买
            MainActivity.viewPager.setCurrentItem(1);
            return false;
        }else if (uri.getScheme().equals("page") && uri.getHost().equals("earn")) { //邀请
            MainActivity.viewPager.setCurrentItem(2);
            return false;
        } else if (uri.getScheme().equals("page") && uri.getHost().equals("my")) { //我的
            MainActivity.viewPager.setCurrentItem(3);
            return false;
        }  else if (uri.getScheme().equals("page") && uri.getHost().equals("invite")) { //邀请
            Intent intent = new Intent();
            intent.setClass(activity, InvitationActivity.class);
            activity.startActivity(intent);
            return false;
        } else if (uri.getScheme().equals("activity")) { //活动页面
            Intent intent = new Intent();
            intent.setClass(activity, WebViewActivity.class);
            intent.putExtra("url", Config.url + "/wap/" + uri.getHost() + ".html?token=" + StartPageActivity.token);
            intent.putExtra("title", "");
            activity.startActivity(intent);
            return false;
        } else if (uri.getScheme().equals("refresh")) { //刷新
            getUserInfo(activity);
            return false;
        } else if (uri.getScheme().equals("page") && uri.getHost().equals("pointcard")) { //点卡充值
            activity.startActivity(new Intent(activity, ChargeByCardActivity.class));
            return false;
        } else if (uri.getScheme().equals("page") && uri.getHost().equals("withdraw")) { //提现列表
            activity.startActivity(new Intent(activity, WithdrawalRecordActivity.class));
            return false;
        } else if (uri.getScheme().equals("pay") && uri.getHost().equals("success")) { //充值成功
            getUserInfo(activity);
            ShowToast.ShowShorttoast(activity, "支付成功");
            activity.finish();
            return false;
        } else if (uri.getScheme().equals("pay") && uri.getHost().equals("fail")) { //充值失败
            ShowToast.ShowShorttoast(activity, "支付失败");
            activity.finish();
            return false;
        } else if (uri.getScheme().equals("pay") && uri.getHost().equals("cancel")) { //充值取消
            activity.finish();
            return false;
        } else {
            return true;
        }
    }

    public static void getUserInfo(Activity activity) {
        new GetUserInfoModel().getUserInfo((activity),new OnNewResponseListener<GetUserInfoModel>() {

            @Override
            public void OnSuccessCallback(GetUserInfoModel getUserInfoModel) {
                MainActivity.getUserInfoModel = getUserInfoModel;
                // class_expire is corrected by the gap between the server's timestamp and the
                // device clock in seconds; for example class_expire 3600, timestamp 1000 and a
                // local clock of 1010 give 3600 + 1000 - 1010 = 3590.
                MainActivity.getUserInfoModel.setClass_expire(MainActivity.getUserInfoModel.getClass_expire() + MainActivity.getUserInfoModel.getTimestamp() - (System.currentTimeMillis() / 1000));
            }

            // Failures are ignored, which leaves the previous MainActivity.getUserInfoModel in
            // place.
            @Override
            public void OnFaildeCallback() {

            }
        });
    }
}
