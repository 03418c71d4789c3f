/*
 * Shows one fan level inside ProxyActivity, reading its totals and rows once from the static
 * ProxyActivity.fansModel list and then keeping them current through the refresh layout. The rows
 * go into a list the fragment owns, and FansAdapter fills and clears that list in place, so the
 * shared model keeps the data as loaded. Pulling down asks AddFansList for page 1 of this level
 * and replaces the rows. Pulling up asks for the page after the field page and appends it. After
 * each successful load the nodata view is shown or hidden by the adapter's row count.
 */
package com.obmetro.kl.activity.FanFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obmetro.kl.Adapter.FansAdapter;
import com.obmetro.kl.R;
import com.obmetro.kl.activity.ProxyActivity;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.model.FansDataModel;
import com.obmetro.kl.model.FansModel;
import com.obmetro.kl.tools.ShowToast;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

/**
 * One fan level tab of ProxyActivity: the level's totals from ProxyActivity.fansModel.get(index),
 * its first rows from the same entry, then pages of 10 from addFansList.
 */
public class FirstFragment extends Fragment {

    TextView total_num, today_num, total_get, today_get;
    RelativeLayout nodata;
    RecyclerView info;
    RefreshLayout refreshLayout;
    FansAdapter fansAdapter;
    FansModel fansModel;
    /**
     * Last page already shown; the rows from fansModel count as page 1, so the first load-more
     * asks for page 2.
     */
    int page = 1;

    /**
     * Used when the system recreates the fragment; the index then comes back from the saved
     * arguments.
     */
    public FirstFragment() {
    }

    /**
     * The index goes into the arguments rather than a field so it survives recreation through the
     * empty constructor.
     */
    public FirstFragment(int index) {
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        setArguments(bundle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_first, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fills the view fields first; everything below reads them.
        init();
        int index = getArguments() == null ? 0 : getArguments().getInt("index");
        // With no shared data or an index past its end, only the empty view is shown; no adapter
        // or pull listeners are set, so fansAdapter stays null.
        if (ProxyActivity.fansModel == null || index >= ProxyActivity.fansModel.size()) {
            nodata.setVisibility(View.VISIBLE);
            return;
        }
        fansModel = ProxyActivity.fansModel.get(index);
        total_num.setText("总人数\n" + fansModel.getTotal_num());
        today_num.setText("今日新增\n" + fansModel.getToday_num());
        total_get.setText("累计收益\n" + fansModel.getTotal_get());
        today_get.setText("今日收益\n" + fansModel.getToday_get());
        // The adapter gets its own list, so paging never changes the shared model.
        List<FansDataModel> list = new ArrayList<FansDataModel>();
        if (fansModel.getData() != null)
            list.addAll(fansModel.getData());
        fansAdapter = new FansAdapter(getContext(), list);
        info.setLayoutManager(new LinearLayoutManager(getContext()));
        info.setAdapter(fansAdapter);
        showNodata();
        setPullRefresher();
    }

    /**
     * Looks up views on getView(), which is set once onCreateView has returned, so this must not
     * run earlier.
     */
    void init() {
        total_num = getView().findViewById(R.id.fans_total_num);
        today_num = getView().findViewById(R.id.fans_today_num);
        total_get = getView().findViewById(R.id.fans_total_get);
        today_get = getView().findViewById(R.id.fans_today_get);
        nodata = getView().findViewById(R.id.nodata);
        info = getView().findViewById(R.id.info);
        refreshLayout = getView().findViewById(R.id.refreshLayout);
    }

    private void setPullRefresher() {
        refreshLayout.setRefreshHeader(new MaterialHeader(getContext()));
        refreshLayout.setRefreshFooter(new ClassicsFooter(getContext()));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout refreshlayout) {
                // Reloads page 1 of this fragment's level, using the flevel of the entry read in
                // onActivityCreated.
                new FansDataModel().AddFansList(getActivity(), fansModel.getFlevel(), 1, new OnNewResponseListener<List<FansDataModel>>() {
                    @Override
                    public void OnSuccessCallback(List<FansDataModel> obj) {
                        fansAdapter.refresh(obj);
                        // page returns to 1 only on success; a failed refresh keeps the old rows
                        // and page.
                        page = 1;
                        showNodata();
                        refreshlayout.finishRefresh();
                    }

                    @Override
                    public void OnFaildeCallback() {
                        tipMsg(getString(R.string.Loading_failed));
                        refreshlayout.finishRefresh(false);
                    }
                });
            }
        });
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(final RefreshLayout refreshlayout) {
                // For example, after page 2 has loaded, page is 2 and this asks for page 3.
                new FansDataModel().AddFansList(getActivity(), fansModel.getFlevel(), page + 1, new OnNewResponseListener<List<FansDataModel>>() {
                    @Override
                    public void OnSuccessCallback(List<FansDataModel> obj) {
                        fansAdapter.add(obj);
                        // An empty page is the end; the next load-more asks for it again.
                        if (obj.size() > 0)
                            page++;
                        showNodata();
                        refreshlayout.finishLoadmore();
                    }

                    @Override
                    public void OnFaildeCallback() {
                        tipMsg(getString(R.string.Loading_failed));
                        refreshlayout.finishLoadmore(false);
                    }
                });
            }
        });
    }

    void showNodata() {
        // Needs fansAdapter, so it runs only after the adapter is built.
        nodata.setVisibility(fansAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows a short toast with the fragment's context.
     */
    public void tipMsg(String msg) {
        ShowToast.ShowShorttoast(getContext(), msg);
    }
}
