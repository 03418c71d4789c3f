/*
 * Lists the route nodes whose collect flag is 1, read through the ORM's Select. Tapping a row
 * either switches the shared default node or, if the user's class is too low, opens an upgrade
 * popup. Tapping a row's star toggles the flag in the database and rebuilds the list. State is
 * shared with other screens through MainActivity's static user, default node and pager, and
 * through HomeFragment's static start button.
 */
package com.obmetro.kl.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obmetro.kl.Adapter.CollectAdapter;
import com.obmetro.kl.R;
import com.obmetro.kl.activity.fragment.HomeFragment;
import com.obmetro.kl.model.GetSecondNodeModel;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.Help;
import com.obmetro.kl.tools.ShowToast;
import com.orm.query.Select;

import java.util.List;

public class CollectActivity extends BaseActivity implements CollectAdapter.InnerItemOnclickListener {
    RecyclerView info;
    LinearLayoutManager layoutManager;
    CollectAdapter collectAdapter;
    List<GetSecondNodeModel> collectData;
    RelativeLayout button_return;
    int i = 0;
    private DialogUtils loading;
    private PopupWindow pop;
    RelativeLayout nodata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect);
        this.getSupportActionBar().hide();
        init();
        event();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void init() {
        info = (RecyclerView) findViewById(R.id.info);
        layoutManager = new LinearLayoutManager(this);
        loading = new DialogUtils(CollectActivity.this, R.style.CustomDialog);
        button_return = (RelativeLayout) findViewById(R.id.button_return);
        nodata = (RelativeLayout) findViewById(R.id.nodata);
    }

    void event() {
        button_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CollectActivity.this.finish();
            }
        });
        getinfo();
    }

    void getinfo() {
        // Rereads every node whose collect column equals 1, so each call reflects the database,
        // not the current in-memory list.
        collectData = Select.from(GetSecondNodeModel.class).where("collect = 1").list();
        // An empty result shows the empty-state panel; a non-empty result leaves its visibility as
        // it was.
        if (collectData.size() == 0) {
            nodata.setVisibility(View.VISIBLE);
        }
        // Each call replaces the old adapter with a fresh one, so a node un-starred in itemClick
        // drops out of the list on the reload.
        collectAdapter = new CollectAdapter(collectData);
        collectAdapter.setOnInnerItemOnClickListener(this);
        info.setLayoutManager(layoutManager);
        collectAdapter.setOnItemClickListener(new CollectAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Selection runs only when Help.isNotFastClick() returns true.
                if (Help.isNotFastClick()) {
                    isconnectNode(collectData.get(position));
                }
            }
        });
        info.setAdapter(collectAdapter);
    }

    public void showLoading() {
        loading.show();
    }

    public void tipMsg(String msg) {
        ShowToast.ShowShorttoast(CollectActivity.this, msg);
    }

    public void hideLoading() {
        loading.dismiss();
    }

    public void isconnectNode(GetSecondNodeModel getSecondNodeModel) {
        // If the user's class value is below the node's getNlass value, the upgrade popup opens
        // instead of a route change; equal or higher values proceed.
        if (MainActivity.getUserInfoModel.getClass_() < getSecondNodeModel.getNlass()) {
            this.showPop();
        } else {
            // The chosen node becomes the shared default before the close broadcast goes out, so
            // it is already in place when the delayed start runs.
            MainActivity.DefaultNodeModel = getSecondNodeModel;
            Intent intentclose = new Intent();//定义Intent对象
            intentclose.setAction("com.vpn.close");//定义Intent的action属性
            sendBroadcast(intentclose);
            // After a 400 ms delay following the close broadcast, the task presses the home
            // screen's start button. It then stores the node's getIt value as lastNode, with
            // lastNodeType "1", in the "user" preferences, and closes this screen.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    HomeFragment.button_start.performClick();
                    loading.dismiss();
                    tipMsg(getString(R.string.Selected_route_successful));
                    SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("lastNode", "" + getSecondNodeModel.getIt());
                    editor.putString("lastNodeType", "1");
                    // commit writes synchronously, so the values are stored before finish runs.
                    editor.commit();
                    finish();
                }
            }, 400);

        }
    }

    @Override
    public void itemClick(View view) {
        // The view's tag must hold the row position as an Integer; a missing tag makes the
        // unboxing cast throw.
        int position = (int) view.getTag();
        switch (view.getId()) {
            case R.id.vipicon:
                ImageView collect = (ImageView) view.findViewById(R.id.vipicon);
                // Toggles the flag: 1 becomes 0 with the collection1 icon, and any other value
                // becomes 1 with the collection icon. The row is re-fetched by id, so the object
                // saved is the stored record, not the list copy.
                if (collectData.get(position).getCollect() == 1) {
                    collect.setImageResource(R.drawable.collection1);
                    GetSecondNodeModel model = GetSecondNodeModel.findById(GetSecondNodeModel.class, collectData.get(position).getId());
                    model.setCollect(0);
                    model.save();
                }else {
                    collect.setImageResource(R.drawable.collection);
                    GetSecondNodeModel model = GetSecondNodeModel.findById(GetSecondNodeModel.class, collectData.get(position).getId());
                    model.setCollect(1);
                    model.save();
                }

                // Reloading rebuilds the list from the database after the save.
                getinfo();
                break;
        }
    }

    private void showPop() {
        final View contentView = View.inflate(this, R.layout.layout_recharge, null);
        final ImageView close = contentView.findViewById(R.id.close);
        final Button recharge = contentView.findViewById(R.id.recharge);
        final Button task = contentView.findViewById(R.id.task);
        recharge.setText(this.getString(R.string.update));
        pop = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        //设置屏幕透明度
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        // Dims the activity to half opacity while the popup is up. The dismiss listener restores
        // full opacity however the popup closes.
        params.alpha = 0.5f;
        getWindow().setAttributes(params);
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
        pop.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close only hides the popup. The relabelled recharge button switches the main
                // pager to page 1 and task switches it to page 2; both also close this screen.
                switch (v.getId()) {
                    case R.id.close:
                        pop.dismiss();
                        break;
                    case R.id.recharge:
                        MainActivity.viewPager.setCurrentItem(1);
                        pop.dismiss();
                        finish();
                        break;
                    case R.id.task:
                        MainActivity.viewPager.setCurrentItem(2);
                        pop.dismiss();
                        finish();
                        break;

                }
            }
        };
        task.setOnClickListener(onClickListener);
        recharge.setOnClickListener(onClickListener);
        close.setOnClickListener(onClickListener);
    }
}
