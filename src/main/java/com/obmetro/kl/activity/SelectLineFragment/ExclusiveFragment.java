/*
 * Shows the exclusive-line picker: a left list of node groups from the shared
 * HomeFragment.exclusiveNodeListModels and a right list of the nodes in the selected group, whose
 * index is kept in nowpos. Tapping a node's icon or bind button adds, frees, binds or unbinds it
 * through ExclusiveNodeListModel requests, then edits the shared list in place and redraws the
 * right list. Tapping the node itself switches the connection to it. Every 30 seconds, and after
 * any failed request, reflashallnode reloads all groups from the server and rebuilds both lists.
 * Group 0 collects the user's added nodes, and when it is selected and empty a panel prompts the
 * user to buy a membership or add a line.
 */
package com.obmetro.kl.activity.SelectLineFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obmetro.kl.Adapter.LineExAdapter;
import com.obmetro.kl.Adapter.LineOneExAdapter;
import com.obmetro.kl.R;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.activity.fragment.HomeFragment;
import com.obmetro.kl.inter.OnNewResponseListener;
import com.obmetro.kl.inter.OnReturnResponseListener;
import com.obmetro.kl.model.ExclusiveNodeListModel;
import com.obmetro.kl.model.ExclusiveNodeModel;
import com.obmetro.kl.model.GetSecondNodeModel;
import com.obmetro.kl.tools.DialogUtils;
import com.obmetro.kl.tools.Help;
import com.obmetro.kl.tools.OnMultiClickListener;
import com.obmetro.kl.tools.ShowToast;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ExclusiveFragment extends Fragment implements LineExAdapter.InnerItemOnclickListener {
    private ListView line1;
    private RecyclerView line2;
    /**
     * Index of the group shown in the right list. Every node lookup and redraw goes through it,
     * and it is kept across full reloads, so it must stay below the group count.
     */
    int nowpos = 0;
    /**
     * Single-thread scheduler created in getnode to run NodeTask. It stays null if getnode throws
     * before creating it, which is why onDestroy checks for null.
     */
    public ScheduledExecutorService nodePool;
    LineExAdapter lineExAdapter;
    LineOneExAdapter lineOneAdapter;
    RelativeLayout nodataEx;
    public TextView tip, line;
    Button button;
    ImageView pic;
    /**
     * One dialog shared by all requests: it is shown before each request and dismissed in both the
     * success and the failure callback.
     */
    private DialogUtils loading;
    private PopupWindow pop;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exselectline,container,false);
    }



    @Override
    public void onActivityCreated( @Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init must run before event, because getnode and NodataEx use the views that init looks
        // up.
        init();
        event();
    }

    @Override
    public void onDestroy() {
        // shutdown cancels the periodic reload so no further runs start after the fragment is
        // gone.
        if (nodePool != null)
            nodePool.shutdown();
        // A node switch still pending closes its loading dialog here, while the window exists.
        loading.dismiss();
        super.onDestroy();
    }

    void init(){
        //如果节点列表为空则关闭
        if(HomeFragment.exclusiveNodeListModels==null)
            getActivity().finish();
        line1=getActivity().findViewById(R.id.exline1);
        line2=getActivity().findViewById(R.id.exline2);
        loading=new DialogUtils(getContext(), R.style.CustomDialog);
        nodataEx=getActivity().findViewById(R.id.nodataEx);
        tip=getActivity().findViewById(R.id.tip);
        button=getActivity().findViewById(R.id.button);
        pic=getActivity().findViewById(R.id.pic);
        // The empty panel starts hidden; NodataEx decides whether it shows.
        nodataEx.setVisibility(View.GONE);
    }

    void event(){
        // getnode runs first because the add button set up in NodataEx uses lineOneAdapter, which
        // getnode creates.
        getnode();
        NodataEx();
    }

    void NodataEx(){
        try {
            // The panel appears only when group 0 is selected and has no nodes; any other case
            // hides it. Exceptions, such as no groups or no user info, are swallowed and leave the
            // panel as it was.
            if(nowpos==0&&HomeFragment.exclusiveNodeListModels.get(0).getNodes().size()==0){
                //未开通会员的默认显示
                if(MainActivity.getUserInfoModel.getE_class()==0){
                    // A membership class of 0 gets the purchase prompt; its button moves the main
                    // pager to page 1 and closes this screen.
                    nodataEx.setVisibility(View.VISIBLE);
                    pic.setImageResource(R.drawable.purchaseq);
                    tip.setText("请先购买独享会员");
                    button.setText("购买");
                    button.setOnClickListener(new OnMultiClickListener() {
                        @Override
                        public void onMultiClick(View view) {
                            MainActivity.viewPager.setCurrentItem(1);
                            getActivity().finish();
                        }
                    });
                }
                else{
                    // Members get the empty group 0 list drawn behind an add prompt. The add
                    // button selects group 1 and draws its nodes, so at least two groups must
                    // exist.
                    initData(HomeFragment.exclusiveNodeListModels.get(0).getNodes());
                    nodataEx.setVisibility(View.VISIBLE);
                    pic.setImageResource(R.drawable.adde);
                    tip.setText("请先添加独享线路");
                    button.setText("添加");
                    button.setOnClickListener(new OnMultiClickListener() {
                        @Override
                        public void onMultiClick(View view) {
                            nowpos=1;
                            lineOneAdapter.changeSelected(1);
                            initData(HomeFragment.exclusiveNodeListModels.get(1).getNodes());
                            nodataEx.setVisibility(View.GONE);
                        }
                    });
                }

            }
            else{
                nodataEx.setVisibility(View.GONE);
            }} catch (Exception e) { }
    }

    void getnode(){
        try {
            // The group adapter wraps the shared list object. reflashallnode replaces that object,
            // so it builds a new adapter as well.
            lineOneAdapter=new LineOneExAdapter(getActivity(), HomeFragment.exclusiveNodeListModels);
            line1.setAdapter(lineOneAdapter);
            // Group 0 is drawn first, matching the starting nowpos of 0.
            initData(HomeFragment.exclusiveNodeListModels.get(0).getNodes());
            line1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    lineOneAdapter.changeSelected(i);
                    nowpos=i;
                    // Both branches draw the tapped group. They differ only in whether NodataEx
                    // may show the empty panel.
                    if(i==0&&HomeFragment.exclusiveNodeListModels.get(0).getNodes().size()==0)
                    {
                        NodataEx();
                        initData(HomeFragment.exclusiveNodeListModels.get(i).getNodes());
                    }
                    else{
                        nodataEx.setVisibility(View.GONE);
                        initData(HomeFragment.exclusiveNodeListModels.get(i).getNodes());
                    }
                }
            });
            nodePool=Executors.newScheduledThreadPool(1);
            // With an initial delay of 0, the first reload starts at once and then repeats every
            // 30 seconds. A fixed-rate task never runs concurrently with itself, so a slow run
            // only delays the next one.
            nodePool.scheduleAtFixedRate(new NodeTask(),0,30,TimeUnit.SECONDS);
        } catch (Exception e) { }
    }

    /**
     * Redraws from whatever list is currently shared, at nowpos. It therefore shows both the
     * in-place edits made by itemClick and the lists replaced by reflashallnode.
     */
    void reflashnode(){initData(HomeFragment.exclusiveNodeListModels.get(nowpos).getNodes());}

    //自定义类，通过线程在后台维护节点列表
    class NodeTask implements Runnable{
        @Override
        public void run() {
            // Runs on the pool thread rather than the main thread.
            reflashallnode();
        }
    }

    private void initData(List<ExclusiveNodeModel> list) {
        // Each call builds a new adapter and layout manager, so the scroll position resets. The
        // click listener below keeps this list, so its positions index the list that was drawn,
        // even after the shared list is replaced.
        LineExAdapter adapter = new LineExAdapter(list,getContext());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        //RecyclerView绑定布局管理器
        line2.setLayoutManager(linearLayoutManager);
        lineExAdapter=adapter;
        // Icon and bind-button taps inside each row arrive in itemClick through this registration.
        adapter.setOnInnerItemOnClickListener(this);
        adapter.setOnItemClickListener(new LineExAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The fast-click check drops repeated taps, so one tap starts at most one switch.
                if(Help.isNotFastClick()){
                    isconnectNode(list.get(position).getId(),list.get(position).getBind());
                }
            }
        });
        line2.setAdapter(adapter);
    }

    public void showLoading() {loading.show();}
    public void tipMsg(String tip) { ShowToast.ShowShorttoast(getActivity(), tip);}
    public void hideLoading() { loading.dismiss(); }


    //线路点击事件
    public void isconnectNode(int id,int bind){
        // A membership class below 1 opens the upgrade popup instead. Bind values are handled as:
        // 0 not added, 1 connect, 2 bound to another device, 3 added but not bound. Any other
        // value does nothing.
        if (MainActivity.getUserInfoModel.getE_class()<1)
        {showPop();}
        else{
            if(bind==0)
                tipMsg("请先添加该节点");
            else if(bind==1){
                showLoading();
                ExclusiveNodeListModel exclusiveNodeListModel=new ExclusiveNodeListModel();
                // The server check for the node returns its details, and those details become the
                // new default node.
                exclusiveNodeListModel.checkExclusiveNode(getActivity(), id, new OnReturnResponseListener<ExclusiveNodeModel>() {
                    @Override
                    public void OnSuccessCallback(ExclusiveNodeModel model) {
                        // Only id, port, name, IP and info come from the response; the other
                        // arguments are fixed values.
                        MainActivity.DefaultNodeModel = new GetSecondNodeModel(
                                model.getId(),
                                model.getPort(),
                                model.getName(),
                                model.getNode_ip(),
                                "", "",
                                0,
                                0,
                                0,
                                10000,
                                model.getInfo(),0,0);
                        // The running connection is told to close first; the start button is
                        // pressed 400 ms later so the old service has time to stop before
                        // restarting on the new node. The activity is kept, since the user may
                        // leave the screen before then and the fragment is detached.
                        final Activity activity = getActivity();
                        activity.sendBroadcast(new Intent("com.vpn.close"));
                        //0.4秒等待关闭服务重启
                        Handler handler=new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                HomeFragment.button_start.performClick();
                                loading.dismiss();
                                ShowToast.ShowShorttoast(activity,activity.getString(R.string.Selected_route_successful));
                                SharedPreferences sp = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                // The new default node's getIt() is saved as lastNode with type
                                // "2". commit writes synchronously, so the values are stored
                                // before the activity finishes.
                                editor.putString("lastNode", MainActivity.DefaultNodeModel.getIt()+"");
                                editor.putString("lastNodeType", "2");
                                editor.commit();
                                activity.finish();
                                hideLoading();
                            }
                        },400);

                    }
                    @Override
                    public void OnFaildeCallback(String message) {
                        tipMsg(message);
                        // On failure the whole list is reloaded so that stale bind states are
                        // replaced by the server's.
                        reflashallnode();
                        hideLoading();}
                });

            }
            else if(bind==2)
                tipMsg("该节点已被其它设备绑定，请解绑后重新绑定至该设备使用");
            else if(bind==3)
                tipMsg("请先绑定该节点");
        }
    }



    private void showPop() {
        View view=View.inflate(getActivity(), R.layout.layout_recharge, null);
        ImageView close=view.findViewById(R.id.close);
        Button recharge=view.findViewById(R.id.recharge);
        Button task=view.findViewById(R.id.task);
        // Full-width popup that wraps its content, offering upgrade, task or close.
        pop=new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        recharge.setText(getString(R.string.update));
        //设置背景显示
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //设置触摸关闭事件
        pop.setOutsideTouchable(true);
        //设置点击窗口外边窗口消失
        pop.setFocusable(true);

        //设置背景半透明
        WindowManager.LayoutParams  params=getActivity().getWindow().getAttributes();
        // Dims the activity window to half opacity while the popup is open. The dismiss listener
        // sets it back to 1.0, so every way of closing it, including a touch outside, removes the
        // dim.
        params.alpha=0.5f;
        getActivity().getWindow().setAttributes(params);
        //设置popupwindow关闭监听，当popupwindow关闭，背景不透明
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams  params=getActivity().getWindow().getAttributes();
                params.alpha=1.0f;
                getActivity().getWindow().setAttributes(params);
            }
        });
        pop.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER,0,0);
        //监听何种按钮被点了
        View.OnClickListener listener=new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Recharge moves the main pager to page 1 and task moves it to page 2; both then
                // close the popup and this screen. Close only dismisses the popup.
                switch (view.getId()){
                    case R.id.close:
                        pop.dismiss();
                        break;

                    case R.id.recharge:
                        MainActivity.viewPager.setCurrentItem(1);
                        pop.dismiss();
                        getActivity().finish();
                        break;
                    case R.id.task:
                        MainActivity.viewPager.setCurrentItem(2);
                        pop.dismiss();
                        getActivity().finish();
                        break;
                    default:
                        break;
                }
            }
        };
        task.setOnClickListener(listener);
        recharge.setOnClickListener(listener);
        close.setOnClickListener(listener);
    }

    //列表绑定节点点击事件
    @Override
    public void itemClick(View v) {
        try {
            // The row position comes from the tapped view's Integer tag. A missing or non-Integer
            // tag throws, and the outer catch swallows it, so the tap does nothing.
            int position = (Integer) v.getTag();
            // The node is looked up in the currently selected group, so nowpos must match the list
            // on screen.
            ExclusiveNodeModel nodeModel=HomeFragment.exclusiveNodeListModels.get(nowpos).getNodes().get(position);
            ExclusiveNodeListModel exclusiveNodeListModel=new ExclusiveNodeListModel();
            switch (v.getId()) {
                case R.id.vipicon:
                    ImageView vipIcon=v.findViewById(R.id.vipicon);
                    showLoading();
                    // A node in state 0 gets an add request. In any other state the icon frees the
                    // node.
                    if (nodeModel.getBind()==0) {
                        exclusiveNodeListModel.addExclusiveNode(getActivity(), nodeModel.getId(), new OnReturnResponseListener() {
                            @Override
                            public void OnSuccessCallback(Object data) {
                                // After adding, the node is marked 3 (added, not bound) and the
                                // same object is appended to group 0, so both groups share one
                                // instance until the next reload.
                                HomeFragment.exclusiveNodeListModels.get(nowpos).getNodes().get(position).setBind(3);
                                HomeFragment.exclusiveNodeListModels.get(0).getNodes().add(HomeFragment.exclusiveNodeListModels.get(nowpos).getNodes().get(position));
                                vipIcon.setImageResource(R.drawable.reduce);
                                reflashnode();
                                hideLoading();}
                            @Override
                            public void OnFaildeCallback(String message) {
                                tipMsg(message);
                                reflashallnode();
                                hideLoading();}
                        });
                    }else {
                        exclusiveNodeListModel.freeExclusiveNode(getActivity(), nodeModel.getId(), new OnReturnResponseListener() {
                            @Override
                            public void OnSuccessCallback(Object data) {
                                // When freeing from group 0, the node is removed there and bind is
                                // reset to 0 on every node in every group with the same id,
                                // because other groups can hold separate objects for it. For
                                // example, id 7 in group 0 and in group 2 both drop to 0.
                                if(nowpos==0){
                                    HomeFragment.exclusiveNodeListModels.get(0).getNodes().remove(nodeModel);
                                    for(ExclusiveNodeListModel model:HomeFragment.exclusiveNodeListModels)
                                    {
                                        for(ExclusiveNodeModel node:model.getNodes()){
                                            if(node.getId()==nodeModel.getId())
                                                node.setBind(0);
                                        }
                                    }
                                    // If group 0 is now empty, the empty panel is shown directly,
                                    // without calling NodataEx.
                                    if(HomeFragment.exclusiveNodeListModels.get(0).getNodes().size()==0)
                                    {nodataEx.setVisibility(View.VISIBLE);}
                                }
                                else{
                                    // When freeing from another group, the node is removed from
                                    // group 0 and the tapped node is reset to 0.
                                    HomeFragment.exclusiveNodeListModels.get(0).getNodes().remove(nodeModel);
                                    HomeFragment.exclusiveNodeListModels.get(nowpos).getNodes().get(position).setBind(0);
                                }
                                reflashnode();

                                hideLoading();}
                            @Override
                            public void OnFaildeCallback(String message) {
                                tipMsg(message);
                                reflashallnode();
                                hideLoading();}
                        });
                    }
                    // This redraw runs as soon as the request is sent, before any callback. The
                    // callbacks redraw again once the response arrives.
                    reflashnode();
                    return;

                case R.id.bind:
                    showLoading();
                    Button bindButton= v.findViewById(R.id.bind);
                    // Bind state 0 means the node is not added yet; no request is made, so the
                    // loading dialog is closed again before returning.
                    if (nodeModel.getBind()==0) {
                        hideLoading();
                        return;
                    } else if(nodeModel.getBind()==1){
                        // Whether the node is bound here (1) or elsewhere (2), an unbind request
                        // is sent, and on success the node becomes 3, added but unbound.
                        exclusiveNodeListModel.unbindExclusiveNode(getActivity(), nodeModel.getId(), new OnReturnResponseListener() {
                            @Override
                            public void OnSuccessCallback(Object data) {
                                HomeFragment.exclusiveNodeListModels.get(nowpos).getNodes().get(position).setBind(3);
                                reflashnode();
                                hideLoading();
                            }

                            @Override
                            public void OnFaildeCallback(String message) {
                                tipMsg(message);
                                reflashallnode();
                                hideLoading();
                            }
                        });
                    }else if(nodeModel.getBind()==2){
                        exclusiveNodeListModel.unbindExclusiveNode(getActivity(), nodeModel.getId(), new OnReturnResponseListener() {
                            @Override
                            public void OnSuccessCallback(Object data) {
                                HomeFragment.exclusiveNodeListModels.get(nowpos).getNodes().get(position).setBind(3);
                                reflashnode();
                                hideLoading();
                            }

                            @Override
                            public void OnFaildeCallback(String message) {
                                tipMsg(message);
                                reflashallnode();
                                hideLoading();
                            }
                        });
                    }
                    else if(nodeModel.getBind()==3){
                        // A node in state 3 gets a bind request to this device.
                        exclusiveNodeListModel.bindExclusiveNode(getActivity(), nodeModel.getId(), new OnReturnResponseListener() {
                            @Override
                            public void OnSuccessCallback(Object data) {
                                // On success, any group 0 node already at 1 drops to 3 before the
                                // tapped node becomes 1, so only one node stays marked as bound to
                                // this device. For example, if A is 1 and B is bound, A becomes 3
                                // and B becomes 1.
                                for(ExclusiveNodeModel model:HomeFragment.exclusiveNodeListModels.get(0).getNodes())
                                {
                                    if(model.getBind()==1)
                                        model.setBind(3);
                                }

                                HomeFragment.exclusiveNodeListModels.get(nowpos).getNodes().get(position).setBind(1);
                                reflashnode();
                                hideLoading();
                            }

                            @Override
                            public void OnFaildeCallback(String message) {
                                tipMsg(message);
                                reflashallnode();
                                hideLoading();
                            }
                        });
                    }
            }
        } catch (Exception e){ }
    }

    void getnodeq(){
    }

    //轮询更新节点列表
    public void reflashallnode(){
        try {
            // The server result is passed through HomeFragment.GetNodeLists and replaces the
            // shared list, so later lookups and redraws use the server's bind states instead of
            // local edits.
            new ExclusiveNodeListModel().GetExclusiveNodeListModel(getActivity(), new OnNewResponseListener<List<ExclusiveNodeListModel>>() {
                @Override
                public void OnSuccessCallback(List<ExclusiveNodeListModel> data) {

                    HomeFragment.exclusiveNodeListModels=HomeFragment.GetNodeLists(getContext(),data);
                    lineOneAdapter=new LineOneExAdapter(getActivity(), HomeFragment.exclusiveNodeListModels);
                    line1.setAdapter(lineOneAdapter);
                    // nowpos is kept across reloads, so the highlighted group and the right list
                    // stay on the same group index.
                    lineOneAdapter.changeSelected(nowpos);
                    reflashnode();
                    // The empty panel is decided again against the new data.
                    NodataEx();
                }

                @Override
                public void OnFaildeCallback() {

                }
            });
        }
        catch (Exception e){
            // Exceptions thrown while starting the request are printed, not rethrown.
            e.printStackTrace();
        }
    }
}
