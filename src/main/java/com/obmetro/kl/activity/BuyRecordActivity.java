/*
 * Loads the user's purchase records through BuyListModel.transactionList and shows them in a
 * RecyclerView, with a pull-to-refresh header that reloads the same list. The first load creates
 * the adapter and attaches it with the layout manager. Later refreshes reuse that adapter and swap
 * its contents through refresh. A loading dialog covers the first request and is dismissed on both
 * success and failure.
 */
package com.obmetro.kl.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obmetro.kl.Adapter.BuyRecordAdapter;
import com.obmetro.kl.R;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.model.BuyListModel;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.ShowToast;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.List;

public class BuyRecordActivity extends BaseActivity {

    RecyclerView info ;
    RelativeLayout button_return;
    RelativeLayout nodata;

    BuyListModel buyListModel;
    LinearLayoutManager layoutManager;
    BuyRecordAdapter buyRecordAdapter;
    private DialogUtils loading;
    RefreshLayout refreshLayout;

    List<BuyListModel> buyListModels;
    /**
     * Set back to 1 on each successful refresh; no other code here reads it.
     */
    int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_record);
        getSupportActionBar().hide();
        init();
        event();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void init(){
        nodata = (RelativeLayout)findViewById(R.id.nodata);
        buyListModel = new BuyListModel();
        info = (RecyclerView)findViewById(R.id.info);
        layoutManager = new LinearLayoutManager(this);
        loading = new DialogUtils(this, R.style.CustomDialog);
        button_return = (RelativeLayout) findViewById(R.id.button_return);
        refreshLayout = (RefreshLayout)findViewById(R.id.refreshLayout);
    }

    void event(){
        button_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The first request starts as soon as the return listener is set, before the refresh
        // header is installed.
        getinfo();
        setPullRefresher();
    }

    void getinfo(){
        loading.show();
        buyListModel.transactionList(BuyRecordActivity.this, new OnNewResponseListener<List<BuyListModel>>() {
            @Override
            public void OnSuccessCallback(List<BuyListModel> result) {
                // An empty result shows the no-data view; a refresh sets it again. The empty
                // adapter is still attached.
                if(result.size() < 1)
                {
                    nodata.setVisibility(View.VISIBLE);
                }
                // Keeps the latest result, and the same list object is handed to the adapter.
                buyListModels = result;
                buyRecordAdapter = new BuyRecordAdapter(BuyRecordActivity.this,result);
                info.setLayoutManager(layoutManager);
                info.setAdapter(buyRecordAdapter);
                hideLoading();
            }

            @Override
            public void OnFaildeCallback() {
                hideLoading();
            }
        });
    }

    private void setPullRefresher() {
        refreshLayout.setRefreshHeader(new MaterialHeader(this));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                    // With no adapter yet (the first load failed or has not returned), the pull
                    // runs the first load again.
                    if (buyRecordAdapter == null) {
                        refreshlayout.finishRefresh();
                        getinfo();
                        return;
                    }
                    buyListModel.transactionList(BuyRecordActivity.this, new OnNewResponseListener<List<BuyListModel>>() {
                        @Override
                        public void OnSuccessCallback(List<BuyListModel> result) {
                            page = 1;
                            buyListModels = result;
                            nodata.setVisibility(result.size() < 1 ? View.VISIBLE : View.GONE);
                            // Reuses the adapter created by the first successful load, so a
                            // refresh depends on that load having completed.
                            buyRecordAdapter.refresh(result);
                            // finishRefresh(1) ends the header animation after a 1 ms delay. The
                            // failure path passes false so the header reports a failed refresh.
                            refreshlayout.finishRefresh(1);
                        }

                        @Override
                        public void OnFaildeCallback() {
                            refreshlayout.finishRefresh(false);
                        }
                    });
                }
        });
    }

    public  void showLoading(){
        loading.show();
    }

    public  void tipMsg(String str){
        ShowToast.ShowShorttoast(this,str);
    }

    public  void hideLoading(){
        loading.dismiss();
    }
}
