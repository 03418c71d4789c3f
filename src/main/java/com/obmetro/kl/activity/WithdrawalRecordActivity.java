/*
 * Shows a paged list of withdrawal records fetched through WithdrawListModel.withdrawList, with
 * pull-to-refresh and load-more. onCreate runs init, which binds the views and builds the loading
 * dialog, then event, which wires the back button, starts the first-page load and installs the
 * refresh listeners. The first successful load creates the adapter. After that, refresh replaces
 * its rows with page 1 and resets the page counter, while load-more appends the next page and
 * advances the counter. The activity keeps its own list in step with the adapter's rows, so a tap
 * can look up a record by position, and a record with status 0 opens a dialog showing its reason.
 */
package com.obmetro.kl.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obmetro.kl.Adapter.WithdrawalRecordAdapter;
import com.obmetro.kl.R;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.model.WithdrawListModel;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.ShowToast;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class WithdrawalRecordActivity extends BaseActivity {
    /**
     * Last page number loaded into the list: it starts at 1 for the first load, a refresh sets it
     * back to 1, and each successful load-more adds one.
     */
    int page=1;
    /**
     * Records by list position, read by the item click handler; it stays null until the first load
     * succeeds, and load-more appends to it alongside the adapter.
     */
    List<WithdrawListModel> WithdrawListModels;
    RecyclerView info;
    /**
     * Instance used only to call withdrawList for every page request.
     */
    WithdrawListModel withdrawListModel;
    LinearLayoutManager layoutManager;
    RelativeLayout button_return;
    WithdrawalRecordAdapter withdrawalRecordAdapter;
    RelativeLayout nodata;
    private DialogUtils loading;
    RefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawal_record);
        getSupportActionBar().hide();
        // init must run before event, because event uses the views and the loading dialog that
        // init assigns.
        init();
        event();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    void init(){
        nodata=findViewById(R.id.nodata);
        withdrawListModel=new WithdrawListModel();
        info=findViewById(R.id.info);
        layoutManager=new LinearLayoutManager(this);
        // Loading dialog shown by getinfo and dismissed in both of its callbacks.
        loading=new DialogUtils(this,R.style.CustomDialog);
        button_return=findViewById(R.id.button_return);
        refreshLayout=findViewById(R.id.refreshLayout);
    }
    void event(){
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
     * Loads the first page and builds the adapter; pull-to-refresh and load-more reuse this
     * adapter later, and run this load again while there is none.
     */
    void getinfo(){
        loading.show();
        withdrawListModel.withdrawList(WithdrawalRecordActivity.this, 1, new OnNewResponseListener<List<WithdrawListModel>>() {
            @Override
            public void OnSuccessCallback(List<WithdrawListModel> withdrawListModels) {
                // An empty first page shows the empty view; a refresh sets it again.
                if(withdrawListModels.size()<1){
                    nodata.setVisibility(View.VISIBLE);
                }
                // The click handler reads this copy, while the adapter receives the callback's own
                // list.
                WithdrawListModels=new ArrayList<>(withdrawListModels);
                withdrawalRecordAdapter=new WithdrawalRecordAdapter(WithdrawalRecordActivity.this,withdrawListModels);
                info.setLayoutManager(layoutManager);
                info.setAdapter(withdrawalRecordAdapter);
                hideLoading();

                // Registered on the new adapter right after it is built, so taps only work once a
                // first load has succeeded.
                withdrawalRecordAdapter.setOnItemClickListener(new WithdrawalRecordAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Only status 0 opens the reason dialog; taps on other statuses do
                        // nothing. The position is taken to match WithdrawListModels, which
                        // refresh and load-more keep aligned with the adapter.
                        if (WithdrawListModels.get(position).getStatus()==0){
                            showDialog(WithdrawListModels.get(position).getReason());
                        }
                    }
                });
            }

            @Override
            public void OnFaildeCallback() {
                // On failure the adapter stays null, so the next pull or load-more retries this
                // load.
                hideLoading();
            }
        });
    }

    public void showDialog (String msg) {
        Dialog dialog = new AlertDialog.Builder (WithdrawalRecordActivity.this)
                .setTitle ( "失败原因")
                .setMessage (msg)
                .setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();
        // A tap outside the dialog does not close it; the positive button dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void setPullRefresher() {
        refreshLayout.setRefreshHeader(new MaterialHeader(this));//下拉刷新头部样式
        refreshLayout.setRefreshFooter(new ClassicsFooter(this));//上拉加载底部样式
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // With no adapter yet (the first load failed or has not returned), the pull runs
                // the first load again.
                if (withdrawalRecordAdapter == null) {
                    refreshlayout.finishRefresh();
                    getinfo();
                    return;
                }
                withdrawListModel.withdrawList(WithdrawalRecordActivity.this, 1, new OnNewResponseListener<List<WithdrawListModel>>() {
                    @Override
                    public void OnSuccessCallback(List<WithdrawListModel> withdrawListModels) {
                        // Resets paging so the next load-more asks for page 2.
                        page=1;
                        WithdrawListModels=withdrawListModels;
                        // Unlike the first load, a refresh also hides the empty view when records
                        // arrive.
                        nodata.setVisibility(withdrawListModels.size()<1 ? View.VISIBLE : View.GONE);
                        // Assumes the first load succeeded, because withdrawalRecordAdapter is only
                        // created in getinfo's success callback.
                        withdrawalRecordAdapter.refresh(withdrawListModels);
                        // Ends the refresh animation as a success after a 1 ms delay.
                        refreshlayout.finishRefresh(1);
                    }

                    @Override
                    public void OnFaildeCallback() {
                        // Ends the refresh as failed, leaving the list, the adapter and page
                        // unchanged.
                        refreshlayout.finishRefresh(false);
                    }
                });

            }
        });
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                if (withdrawalRecordAdapter == null) {
                    refreshlayout.finishLoadmore();
                    getinfo();
                    return;
                }
                // Asks for the page after the last one loaded; with page at 1 after the first load,
                // this requests page 2.
                withdrawListModel.withdrawList(WithdrawalRecordActivity.this, page+1, new OnNewResponseListener<List<WithdrawListModel>>() {
                    @Override
                    public void OnSuccessCallback(List<WithdrawListModel> withdrawListModels) {
                        // Appends at the end of the activity list so its positions stay aligned
                        // with the rows the adapter adds next.
                        int size=WithdrawListModels.size();

                        WithdrawListModels.addAll(size,withdrawListModels);
                        withdrawalRecordAdapter.add(withdrawListModels);
                        // The page counter only advances after a page loads, so a failed load-more
                        // retries the same page, page+1, next time.
                        page=page+1;
                        refreshlayout.finishLoadmore();
                    }

                    @Override
                    public void OnFaildeCallback() {
                        // Marks the load-more as failed; nothing is appended and page keeps its
                        // value.
                        refreshlayout.finishLoadmore(false);
                    }
                });
            }
        });
    }

    public void showLoading() {
        loading.show();
    }

    public void tipMsg(String msg) {
        ShowToast.ShowShorttoast(this, msg);
    }

    /**
     * Dismisses the loading dialog; getinfo calls this on both success and failure so the dialog
     * never stays up after a first load ends.
     */
    public void hideLoading() {
        loading.dismiss();
    }
}
