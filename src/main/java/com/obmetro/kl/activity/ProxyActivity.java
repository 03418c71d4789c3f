/*
 * Shows the user's fan count, the name of their inviter and one tab per fan level, each tab a
 * FirstFragment built with its level index. onCreate binds the views and attaches the listeners,
 * then requests the fan list at the end of event(). The success callback fills the header texts,
 * stores the level list in the static fansModel and builds the tabs. The loading dialog shown
 * before the request is dismissed by either callback.
 */
package com.obmetro.kl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.library.tabstrip.PagerSlidingTabStrip;
import com.obmetro.kl.Adapter.TableAdapter;
import com.obmetro.kl.R;
import com.obmetro.kl.activity.FanFragment.FirstFragment;
import com.obmetro.kl.activity.fragment.HomeFragment;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.model.FansListModel;
import com.obmetro.kl.model.FansModel;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.ShowToast;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class ProxyActivity extends BaseActivity {

    Button invition;
    TextView people;
    RelativeLayout nodata;
    int i = 0;
    FansListModel fansListModel;
    LinearLayoutManager layoutManager;

    RelativeLayout button_return;

    RefreshLayout refreshLayout;
    TextView parent_name;

    /**
     * Static, so it outlives this activity; each successful load replaces it with the response's
     * level list.
     */
    public static List<FansModel> fansModel;
    private DialogUtils loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proxy);
        getSupportActionBar().hide();
        init();
        event();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void init() {
        invition = findViewById(R.id.invition);
        people = findViewById(R.id.people);
        nodata = findViewById(R.id.nodata);
        fansListModel = new FansListModel();
        layoutManager = new LinearLayoutManager(this);
        loading = new DialogUtils(this, R.style.CustomDialog);
        button_return = findViewById(R.id.button_return);
        refreshLayout = findViewById(R.id.refreshLayout);
        parent_name = findViewById(R.id.parent_name);


    }

    void event() {

        button_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        invition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PosterActivity reads this model as soon as it starts building QR codes, so the
                // click does nothing while it is null.
                if (HomeFragment.sharemodel != null) {
                    Intent intent = new Intent();
                    intent.setClass(ProxyActivity.this, PosterActivity.class);
                    startActivity(intent);
                }
            }
        });


        // Runs after every listener is attached, so the views are wired before any response
        // arrives.
        getinfo();

    }

    void getinfo() {
        // Shown before the request; both the success and failure callbacks dismiss it.
        showLoading();

        fansListModel.FansListModel(this, new OnNewResponseListener<FansListModel>() {
            @Override
            public void OnSuccessCallback(FansListModel response) {

                people.setText("\u597d\u53cb\u603b\u4eba\u6570\uff1a" + response.getFans_num() + "\u4eba");

                fansModel = response.getClassData();

                // An empty inviter name hides the row; otherwise it shows a label followed by the
                // name.
                if (response.getParent_name().equals("")) {
                    parent_name.setVisibility(View.GONE);
                } else {
                    parent_name.setText("\u6211\u7684\u9080\u8bf7\u4eba\uff1a" + response.getParent_name());
                }
                initViews(response);

                hideLoading();

            }

            @Override
            public void OnFaildeCallback() {
                tipMsg(getString(R.string.Loading_failed));
                hideLoading();

            }
        });

    }

    private void initViews(FansListModel response) {
        List<Fragment> fragments = new ArrayList<Fragment>();
        // Five fragments for level indexes 0 to 4; only as many as there are titles reach the
        // adapter.
        Fragment[] fragment = new Fragment[5];
        fragment[0] = new FirstFragment(0);
        fragment[1] = new FirstFragment(1);
        fragment[2] = new FirstFragment(2);
        fragment[3] = new FirstFragment(3);
        fragment[4] = new FirstFragment(4);
        PagerSlidingTabStrip tabs = findViewById(R.id.tab);
        List<String> titles = new ArrayList<>();
        // Tab titles are the level names, in the order of the class data.
        for (int i = 0; i < response.getClassData().size(); i++) {
            titles.add(response.getClassData().get(i).getFlevel_name());
        }

        ViewPager mViewPager = findViewById(R.id.pager);
        tabs.setShouldExpand(true);
        tabs.setIndicatorinFollower(true);
        tabs.setTabPaddingLeftRight(28);
        tabs.setSelectedTextColor(this.getResources().getColor(R.color.red4));
        tabs.setTextColor(this.getResources().getColor(R.color.light_gray_8));
        tabs.setDividerColor(this.getResources().getColor(R.color.transparent));
        tabs.setIndicatorColor(this.getResources().getColor(R.color.red4));
        tabs.setUnderlineColor(this.getResources().getColor(R.color.transparent));
        tabs.setIndicatorHeight(4);

        // The array has five slots, so the class data may hold at most five levels. With three
        // levels, fragments 0 to 2 are used and 3 and 4 are dropped.
        for (int i = 0; i < titles.size(); i++) {
            fragments.add(fragment[i]);
        }

        // titles and fragments have the same length and the same order, so tab i pairs with
        // fragment i.
        TableAdapter mAdapter = new TableAdapter(getSupportFragmentManager(), titles, fragments);
        mViewPager.setAdapter(mAdapter);
        tabs.setViewPager(mViewPager);

    }

    public void showLoading() {
        loading.show();
    }

    public void tipMsg(String msg) {
        ShowToast.ShowShorttoast(this, msg);
    }

    public void hideLoading() {
        loading.dismiss();
    }
}
