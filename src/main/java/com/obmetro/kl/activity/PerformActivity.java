/*
 * Lists the records returned by GetPaybackListModel.paybackList in a RecyclerView with
 * pull-to-refresh and load-more paging. getinfo loads page 1 and creates the adapter only on
 * success; the refresh handler then reloads page 1 into that adapter and the load-more handler
 * appends the next page. The shared page counter records the last page appended, and both handlers
 * fall back to getinfo while no adapter exists.
 */
package com.obmetro.kl.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obmetro.kl.Adapter.PaybackAdapter;
import com.obmetro.kl.R;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.model.GetPaybackListModel;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.ShowToast;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.DecimalFormat;
import java.util.List;

public class PerformActivity extends BaseActivity {

    RelativeLayout button_return,nodata;
    RecyclerView info;
    GetPaybackListModel getPaybackListModel;
    DecimalFormat df;
    LinearLayoutManager layoutManager;
    PaybackAdapter paybackAdapter;
    RefreshLayout refreshLayout;
    private DialogUtils loading;
    /**
     * Last page number in the adapter; starts at 1 to match the first load and goes back to 1
     * after each successful refresh.
     */
    int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perform);
        init();
        event();

    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Views and helpers are looked up here because event(), which runs next, starts the first load
     * and attaches the handlers to these fields.
     */
    void init() {
        nodata=findViewById(R.id.nodata);
        getPaybackListModel = new GetPaybackListModel();
        info = findViewById(R.id.info);
        df = new DecimalFormat("######0.00");
        layoutManager = new LinearLayoutManager(this);
        loading = new DialogUtils(PerformActivity.this, R.style.CustomDialog);

        button_return=findViewById(R.id.button_return);
        refreshLayout = findViewById(R.id.refreshLayout);


    }

    void event() {
        button_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        getinfo();
        setPullRefresher();
    }
    /**
     * The first load always requests page 1. The adapter and layout manager are attached only
     * after it succeeds; until then the refresh and load-more handlers run this load again.
     */
    void getinfo() {
        loading.show();
        getPaybackListModel.paybackList(this, 1, new OnNewResponseListener<List<GetPaybackListModel>>() {
            @Override
            public void OnSuccessCallback(List<GetPaybackListModel> obj) {
                // An empty first page shows the no-data view; a refresh sets it again, and a
                // load-more that brings rows hides it.
                if (obj.size() < 1) {
                    nodata.setVisibility(View.VISIBLE);
                }
                paybackAdapter = new PaybackAdapter(PerformActivity.this, obj);
                info.setLayoutManager(layoutManager);
                info.setAdapter(paybackAdapter);
                hideLoading();
            }

            @Override
            public void OnFaildeCallback() {
                // A failed first load only shows a toast and closes the dialog; nodata keeps its
                // current visibility.
                tipMsg(gettString(R.string.Loading_failed));
                hideLoading();
            }
        });
    }

    private void setPullRefresher() {
        refreshLayout.setRefreshHeader(new MaterialHeader(this));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // With no adapter yet (the first load failed or has not returned), the pull runs
                // the first load again.
                if (paybackAdapter == null) {
                    // The pull header closes at once, and getinfo's loading dialog shows the
                    // progress of the reload instead.
                    refreshlayout.finishRefresh();
                    getinfo();
                    return;
                }
                getPaybackListModel.paybackList(PerformActivity.this, 1, new OnNewResponseListener<List<GetPaybackListModel>>() {
                    @Override
                    public void OnSuccessCallback(List<GetPaybackListModel> obj) {
                        // A refresh replaces the rows with page 1 and sets nodata from its size.
                        // finishRefresh(1) closes the header after a 1 ms delay, and page returns
                        // to 1 so the next load-more asks for page 2.
                        nodata.setVisibility(obj.size() < 1 ? View.VISIBLE : View.GONE);
                        paybackAdapter.refresh(obj);
                        refreshlayout.finishRefresh(1);
                        page = 1;

                    }

                    @Override
                    public void OnFaildeCallback() {
                        // A failed refresh keeps the current rows and page counter and only marks
                        // the pull as failed.
                        refreshlayout.finishRefresh(false);
                    }
                });
            }
        });
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                if (paybackAdapter == null) {
                    refreshlayout.finishLoadmore();
                    getinfo();
                    return;
                }
                // Load-more asks for page + 1 and counts that page as loaded on success even when
                // it is empty. Example: after the first load page is 1, so page 2 is requested and
                // page becomes 2; an empty page 3 still moves page to 3, and the next pull asks
                // for 4.
                getPaybackListModel.paybackList(PerformActivity.this, page + 1, new OnNewResponseListener<List<GetPaybackListModel>>() {
                    @Override
                    public void OnSuccessCallback(List<GetPaybackListModel> obj) {
                        if (obj.size() > 0) {
                            nodata.setVisibility(View.GONE);
                        }
                        paybackAdapter.add(obj);
                        page++;
                        refreshlayout.finishLoadmore();
                    }

                    @Override
                    public void OnFaildeCallback() {

                        // A failed load-more leaves page unchanged, so the next pull requests the
                        // same page again.
                        refreshlayout.finishLoadmore(false);
                    }
                });
            }
        });
    }
    public void showLoading() {
        loading.show();
    }
    public void tipMsg(String message) {
        ShowToast.ShowShorttoast(PerformActivity.this, message);
    }
    public void hideLoading() {
        loading.dismiss();
    }
    /**
     * Wraps getString for the first-load failure toast.
     */
    public String gettString(int res) {
        return getString(res);
    }
}
