/*
 * Presents a two-pane node picker: the left list holds category entries, made of three fixed
 * entries with ids -2, -1 and 0 followed by stored categories ordered by sort, and the right list
 * shows the nodes of the selected entry. On creation it registers a "vipRefash" receiver, looks up
 * its views, builds both lists through getnode, and refreshes the recommended and free nodes from
 * the network when more than ten minutes have passed, rebuilding through getnodeq. Tapping a node
 * either shows an upgrade popup or makes it MainActivity.DefaultNodeModel and restarts the
 * connection. Much of the state it reads and writes lives in static fields of MainActivity.
 */
package com.obmetro.kl.activity.SelectLineFragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obmetro.kl.Adapter.LineOneAdapter;
import com.obmetro.kl.Adapter.LineTwoAdapter;
import com.obmetro.kl.Adapter.SelectLoadAdapter;
import com.obmetro.kl.R;
import com.obmetro.kl.activity.CollectActivity;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.fragment.HomeFragment;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.model.GetNodeModel;
import com.obmetro.kl.model.GetSecondNodeModel;
import com.obmetro.kl.model.SelsctNodeModel;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.Help;
import com.obmetro.kl.tools.OnMultiClickListener;
import com.obmetro.kl.tools.ShowToast;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for choosing a line: the left list holds categories and the right list holds the nodes of
 * the selected category. nowpos is the selected left index and starts at the recommended entry,
 * the slot the screen opens on.
 */
public class SelectLineFragment extends Fragment {
    private ListView line1;
    private RecyclerView line2;
    LineOneAdapter lineOneAdapter;
    LineTwoAdapter lineTwoAdapter;
    SelectLoadAdapter selectLoadAdapter;
    RelativeLayout nodataEx;
    ImageView pic;
    public TextView line, tip;
    Button button;
    ListView isfree;
    /**
     * Index 2 is the recommended entry only while the favourites (-2) and free (-1) entries both
     * produced lists, because categories without nodes are left out of firstNodeData; getnode and
     * getnodeq set recommended to where it really is.
     */
    int nowpos = 2, recommended = 2;
    private DialogUtils loading;
    private PopupWindow pop;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false so the fragment manager attaches the view; init later finds these
        // views through the activity, which works once the view is in the activity's hierarchy.
        return inflater.inflate(R.layout.fragment_selectline, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //广播接收者
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("vipRefash");
        vipRefash = new vipRefash();
        // Registered on the context and unregistered in onDestroy, so each creation pairs with one
        // destroy; each "vipRefash" broadcast rebuilds the lists through getnodeq, keeping the
        // current selection.
        getContext().registerReceiver(vipRefash, myIntentFilter);

        // init must run before event because getnode and NodataEx use the views it finds, and the
        // network refresh comes last because its callback calls getnodeq, which needs those views.
        init();
        event();

        upgateDbnodesRecommendedFree();
    }

    vipRefash vipRefash;

    RelativeLayout vip;

    @Override
    public void onDestroy() {
        getContext().unregisterReceiver(vipRefash);
        // A node switch still pending closes its loading dialog here, while the window exists.
        loading.dismiss();
        super.onDestroy();
    }

    void init() {
        // Views are looked up on the activity rather than on the fragment's own view, so these ids
        // must be unique within the activity.
        isfree = getActivity().findViewById(R.id.isfree);
        line1 = getActivity().findViewById(R.id.line1);
        line2 = getActivity().findViewById(R.id.line2);
        vip = getActivity().findViewById(R.id.vip);
        tip = getActivity().findViewById(R.id.tip1);
        button = getActivity().findViewById(R.id.button1);
        pic = getActivity().findViewById(R.id.pic1);
        loading = new DialogUtils(getContext(), R.style.CustomDialog);
        nodataEx = getActivity().findViewById(R.id.nodataEx1);
        nodataEx.setVisibility(View.GONE);

    }

    void event() {
        getnode();
        // Runs after getnode so it sees the nowpos getnode chose; the hint appears only when that
        // index is 0.
        NodataEx();
        vip.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                startActivity(new Intent(getActivity(), CollectActivity.class));
            }
        });
    }

    List<GetSecondNodeModel> isfree() {
        List<GetSecondNodeModel> getSecondNodeModels;
        // When MainActivity.free is set, that shared list is used and every node's ping is
        // overwritten on each call; otherwise stored rows with free = 1 are read.
        if (MainActivity.free != null) {
            getSecondNodeModels = MainActivity.free;
            for (int i = 0; i < getSecondNodeModels.size(); i++) {
                // Math.random() is in [0, 1), so offset is below 50 and ping falls in 50..99; for
                // example 0.37 gives 18.5, truncated to 18, so ping 68.
                Double offset = Math.random() * 50;
                int ping = 50 + offset.intValue();
                getSecondNodeModels.get(i).setPing(ping);
            }
        } else {
            getSecondNodeModels = GetSecondNodeModel.find(GetSecondNodeModel.class, "free = ?", "1");
        }
        // An empty result becomes null so getnode and getnodeq leave the free entry out.
        if (getSecondNodeModels.size() == 0) {
            getSecondNodeModels = null;
        }
        return getSecondNodeModels;
    }

    public List<GetNodeModel> GetNodeLists() {
        List<GetNodeModel> getNodeModels = new ArrayList<>(100);
        List<GetNodeModel> storedCategories;
        storedCategories = Select.from(GetNodeModel.class).orderBy("sort").list();
        // These fixed ids are what SecondNodeLists switches on: -2 favourites, -1 free, 0
        // recommended; stored categories' ids are matched against the nodes' state column.
        getNodeModels.add(new GetNodeModel(-2, "收藏", 1, 0));
        getNodeModels.add(new GetNodeModel(-1, "免费", 1, 0));
        getNodeModels.add(new GetNodeModel(0, getResources().getString(R.string.recommend), 1, 0));
        getNodeModels.addAll(storedCategories);

        if (getNodeModels.size() == 0) {
            getNodeModels = null;
        }
        return getNodeModels;
    }

    List<GetSecondNodeModel> recommend() {
        // Only called when MainActivity.recommendeds is non-null; an empty pushed list falls back
        // to the same query SecondNodeLists uses: at most five non-free nodes, one per state,
        // ordered by ping.
        List<GetSecondNodeModel> pushed = MainActivity.recommendeds;
        List<GetSecondNodeModel> recommend = new ArrayList<>();
        if (pushed.size() == 0) {
            return Select.from(GetSecondNodeModel.class).orderBy("ping").where("free = 0").groupBy("state").limit("5").list();
        }

        for (int i = 0; i < pushed.size(); i++) {
            // A pushed node whose it has no stored row is left out of the result.
            if (Select.from(GetSecondNodeModel.class).where("it = " + pushed.get(i).getIt()).list().size() < 1) {
                continue;
            }
            // The node's ping is set two below the best stored ping in its state, so it sorts
            // ahead of them; for example best 40 gives 38, while best 11 gives 9, which is under
            // 10 and is replaced by a random value in 10..29.
            int bestPing = Select.from(GetSecondNodeModel.class).where("state =" + pushed.get(i).getState()).orderBy("ping").first().getPing();
            int ping = bestPing - 2;
            if (ping < 10) {
                Double offset = Math.random() * 20;
                ping = 10 + offset.intValue();
            }
            pushed.get(i).setPing(ping);
            // The adjusted ping is written back, so later ordering by ping in that state sees it;
            // the save replaces the stored row, so its favourite flag is carried over.
            pushed.get(i).setCollect(GetSecondNodeModel.collectOf(pushed.get(i).getIt()));
            GetSecondNodeModel.save(pushed.get(i));
            recommend.add(pushed.get(i));
        }

        return recommend;

    }

    public List<GetSecondNodeModel> SecondNodeLists(int state) {
        List<GetSecondNodeModel> getNodeModels;
        // Dispatches on the category id; the three fixed ids return their lists directly, so only
        // the stored-category branch reaches the empty check below.
        if (state == 0) {
            if (MainActivity.recommendeds == null) {
                // Used while no pushed recommendation list has been set.
                return Select.from(GetSecondNodeModel.class).orderBy("ping").where("free = 0").groupBy("state").limit("5").list();
            } else {
                return recommend();
            }
        } else if (state == -1) {
            return isfree();
        } else if (state == -2) {
            return Select.from(GetSecondNodeModel.class).where("collect = 1").list();
        } else {
            // Ordering depends on the user's class name: SSVIP sees Nlass highest first, SVIP sees
            // Nlass 2, then 1, then 3, and any other class sees Nlass lowest first.
            if (MainActivity.getUserInfoModel.getClass_name().equals("SSVIP")) {
                getNodeModels = Select.from(GetSecondNodeModel.class).where("state = " + state).orderBy("Nlass DESC").list();
            } else if (MainActivity.getUserInfoModel.getClass_name().equals("SVIP")) {
                getNodeModels = Select.from(GetSecondNodeModel.class).where("state = " + state + " and Nlass = 2").list();
                getNodeModels.addAll(Select.from(GetSecondNodeModel.class).where("state = " + state + " and Nlass = 1").list());
                getNodeModels.addAll(Select.from(GetSecondNodeModel.class).where("state = " + state + " and Nlass = 3").list());
            } else {
                getNodeModels = Select.from(GetSecondNodeModel.class).where("state = " + state).orderBy("Nlass").list();
            }
        }
        // A stored category with no nodes returns null so the builders drop it; the favourites
        // branch above returns its query result as is, so an empty favourites entry can still
        // appear, which the size checks in the click handler and getnodeq look for.
        if (getNodeModels.size() <= 0) {
            return null;
        }
        return getNodeModels;
    }

    private List<SelsctNodeModel> firstNodeData;

    /**
     * Builds the category list and selects the recommended entry. Unlike getnodeq, this resets the
     * selection.
     */
    void getnode() {
        firstNodeData = new ArrayList<>(100);
        List<GetNodeModel> getNodeModels;
        getNodeModels = GetNodeLists();
        if (getNodeModels != null) {
            for (int i = 0; i < getNodeModels.size(); i++) {
                //获取二级节点所有
                List<GetSecondNodeModel> getSecondNodeModels = SecondNodeLists(getNodeModels.get(i).getIt());
                if (getSecondNodeModels != null) {
                    // recommended is the index the id 0 entry is about to take, the size before
                    // adding; for example if the free entry is dropped, favourites sits at 0 and
                    // recommended becomes 1.
                    if (getNodeModels.get(i).getIt() == 0) recommended = firstNodeData.size();
                    //添加到所有节点中对应的二级
                    category = new SelsctNodeModel(getNodeModels.get(i), getSecondNodeModels);
                    firstNodeData.add(category);
                }
            }
            lineOneAdapter = new LineOneAdapter(getActivity(), firstNodeData);

            line1.setAdapter(lineOneAdapter);
            nowpos = recommended;
            lineOneAdapter.changeSelected(nowpos);
            // The right list starts on the recommended entry's nodes.
            initData(firstNodeData.get(nowpos).getGetSecondNodeModels());
            line1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The handler reads firstNodeData when clicked, so it indexes whatever list
                    // getnode or getnodeq assigned last.
                    nowpos = position;
                    lineOneAdapter.changeSelected(position);
                    // Index 0 holds the first entry, favourites; the hint is shown only when that
                    // entry is chosen and has no nodes.
                    if (position == 0 && firstNodeData.get(0).getGetSecondNodeModels().size() == 0) {
                        NodataEx();
                    } else {
                        nodataEx.setVisibility(View.GONE);
                    }
                    initData(firstNodeData.get(position).getGetSecondNodeModels());
                }
            });
        }
    }
    SelsctNodeModel category;

    /**
     * Shows the "go collect" hint for the favourites slot. Its button jumps back to the
     * recommended entry.
     */
    void NodataEx() {
        // Decides from nowpos alone; the click handler calls it only after checking the favourites
        // list is empty.
        if (nowpos == 0) {
            nodataEx.setVisibility(View.VISIBLE);
            pic.setImageResource(R.drawable.purchaseq);
            tip.setText("快去收藏吧");
            button.setText("去收藏");
            // The button's listener is replaced each time the hint is set up.
            button.setOnClickListener(new OnMultiClickListener() {
                @Override
                public void onMultiClick(View v) {
                    nowpos = recommended;
                    lineOneAdapter.changeSelected(nowpos);
                    initData(firstNodeData.get(nowpos).getGetSecondNodeModels());
                    nodataEx.setVisibility(View.GONE);
                }
            });
        } else {
            nodataEx.setVisibility(View.GONE);
        }
    }

    private void initData(List<GetSecondNodeModel> list) {
        // A new adapter and layout manager are made on each call, so the right list starts at its
        // top after every selection.
        lineTwoAdapter = new LineTwoAdapter(list, getContext());
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        line2.setLayoutManager(mLayoutManager);
        // The listener captures this same list, so a position always maps to the node the adapter
        // shows there.
        lineTwoAdapter.setOnItemClickListener(new LineTwoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Help.isNotFastClick filters rapid repeat taps so one tap starts one switch.
                if (Help.isNotFastClick()) {
                    isconnectNode(list.get(position));
                }
            }
        });

        line2.setAdapter(lineTwoAdapter);
    }

    public void showLoading() {
        loading.setText("正在切换节点");
        loading.show();
    }

    public void tipMsg(String str) {
        ShowToast.ShowShorttoast(getActivity(), str);
    }


    public void hideLoading() {
        loading.dismiss();
    }

    public void isconnectNode(GetSecondNodeModel getSecondNodeModels) {
        // The popup is shown when the user's class is below the node's Nlass and E_class is not
        // positive; for example class 1, Nlass 2 and E_class 0 gives the popup, while E_class 1
        // lets the switch go ahead.
        if (
                MainActivity.getUserInfoModel.getClass_() < getSecondNodeModels.getNlass() &&
                        MainActivity.getUserInfoModel.getE_class() <= 0
        ) {
            showPop();
            return;
        }
        showLoading();
        MainActivity.DefaultNodeModel = getSecondNodeModels;
        // Ask the running connection to close, then press start 400 ms later so it connects with
        // the new DefaultNodeModel. The activity is kept, since the user may leave the screen
        // before then and the fragment is detached.
        Intent intent = new Intent("com.vpn.close");
        final Activity activity = getActivity();
        activity.sendBroadcast(intent);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // HomeFragment.button_start is a static button; clicking it starts the connection
                // with the node set above.
                HomeFragment.button_start.performClick();
                loading.dismiss();
                ShowToast.ShowShorttoast(activity, activity.getString(R.string.Selected_route_successful));
                SharedPreferences sharedPreferences = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedPreferences.edit();
                // The chosen node's id is stored as text together with lastNodeType "1"; commit
                // writes synchronously before the activity finishes.
                edit.putString("lastNode", MainActivity.DefaultNodeModel.getIt() + "");
                edit.putString("lastNodeType", "1");
                edit.commit();
                activity.finish();
                hideLoading();
            }
        }, 400);
    }

    private void showPop() {
        // The popup dims the window to half alpha while shown, and its dismiss listener sets alpha
        // back to 1.
        View inflate = View.inflate(getActivity(), R.layout.layout_recharge, null);
        ImageView close = inflate.findViewById(R.id.close);
        Button recharge = inflate.findViewById(R.id.recharge);
        Button task = inflate.findViewById(R.id.task);
        pop = new PopupWindow(inflate, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        recharge.setText(getString(R.string.update));
        // A transparent background with outside touch and focus lets a tap outside close the popup
        // while the layout keeps its own look.
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        layoutParams.alpha = 0.5f;
        getActivity().getWindow().setAttributes(layoutParams);
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
                layoutParams.alpha = 1f;
                getActivity().getWindow().setAttributes(layoutParams);
            }
        });
        pop.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.close) {
                    pop.dismiss();
                } else if (id == R.id.recharge) {
                    // The recharge button switches MainActivity's pager to page 1 and the task
                    // button to page 2, and each then closes this screen.
                    MainActivity.viewPager.setCurrentItem(1);
                    pop.dismiss();
                    getActivity().finish();
                } else if (id == R.id.task) {
                    MainActivity.viewPager.setCurrentItem(2);
                    pop.dismiss();
                    getActivity().finish();
                }
            }
        };
        task.setOnClickListener(onClickListener);
        recharge.setOnClickListener(onClickListener);
        close.setOnClickListener(onClickListener);

    }

    /**
     * 定义广播接收者
     */
    class vipRefash extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            getnodeq();
        }
    }

    /**
     * Rebuilds the lists like getnode, but keeps nowpos and only toggles the existing hint view
     * instead of calling NodataEx.
     */
    void getnodeq() {
        firstNodeData = new ArrayList<>(100);
        List<GetNodeModel> getNodeModels;
        getNodeModels = GetNodeLists();
        if (getNodeModels != null) {
            for (int i = 0; i < getNodeModels.size(); i++) {
                //获取二级节点所有
                List<GetSecondNodeModel> getSecondNodeModels = SecondNodeLists(getNodeModels.get(i).getIt());
                if (getSecondNodeModels != null) {
                    if (getNodeModels.get(i).getIt() == 0) recommended = firstNodeData.size();
                    //添加到所有节点中对应的二级
                    category = new SelsctNodeModel(getNodeModels.get(i), getSecondNodeModels);
                    firstNodeData.add(category);
                }
            }
            // The left list is given the rebuilt categories too, since its clicks index them.
            lineOneAdapter = new LineOneAdapter(getActivity(), firstNodeData);
            line1.setAdapter(lineOneAdapter);
            // The user's current left selection is kept across the rebuild.
            lineOneAdapter.changeSelected(nowpos);
            initData(firstNodeData.get(nowpos).getGetSecondNodeModels());
            if (nowpos == 0 && firstNodeData.get(0).getGetSecondNodeModels().size() == 0) {
                nodataEx.setVisibility(View.VISIBLE);
            } else {
                nodataEx.setVisibility(View.GONE);
            }
        }
    }

    private void upgateDbnodesRecommendedFree() {
        // Times are in seconds; more than 600 s since MainActivity.timeMark triggers a fetch, for
        // example mark 1000 and now 1700 fetches, while now 1500 returns.
        long now = System.currentTimeMillis() / 1000;
        if (now - MainActivity.timeMark > 10 * 60) {
        } else {
            return;
        }
        new GetSecondNodeModel().upgateDbnodesRecommendedFree(getActivity(), new OnNewResponseListener<List<GetSecondNodeModel>>() {
            @Override
            public void OnSuccessCallback(List<GetSecondNodeModel> recommendeds) {
                // Storing the pushed list makes SecondNodeLists use recommend for id 0, so
                // getnodeq rebuilds with it.
                MainActivity.recommendeds = recommendeds;
                getnodeq();
                // timeMark moves only on success, so after a failure the next creation fetches
                // again.
                MainActivity.timeMark = System.currentTimeMillis() / 1000;
            }

            @Override
            public void OnFaildeCallback() {

            }
        });
    }
}
