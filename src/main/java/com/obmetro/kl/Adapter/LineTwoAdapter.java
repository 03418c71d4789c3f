/*
 * Right column of the line picker: one row per node with its name, its class (or "免费"), its note,
 * its ping and a favourite star. The star flips the node's collect flag in the database and in the
 * shown model, then sends "vipRefash" so SelectLineFragment rebuilds its lists, favourites
 * included. A tap on the rest of the row goes to the OnItemClickListener.
 */
package com.obmetro.kl.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obmetro.kl.R;
import com.obmetro.kl.activity.MainActivity;
import com.obmetro.kl.model.GetSecondNodeModel;

import java.util.List;

public class LineTwoAdapter extends RecyclerView.Adapter<LineTwoAdapter.ViewHolder> {

    private List<GetSecondNodeModel> mlist;
    private Context context;

    private LineTwoAdapter.OnItemClickListener mOnItemClickListener;

    public LineTwoAdapter(List<GetSecondNodeModel> mlist, Context context) {
        this.mlist = mlist;
        this.context = context;
    }

    public void setOnItemClickListener(LineTwoAdapter.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @NonNull
    @Override
    public LineTwoAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_line_two, parent, false);
        return new LineTwoAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final LineTwoAdapter.ViewHolder mholder, final int i) {
        View myview = mholder.itemView;
        if (mOnItemClickListener != null) {
            mholder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = mholder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(mholder.itemView, position);
                }
            });
        }
        final GetSecondNodeModel model = mlist.get(i);
        bindNode(myview, model);
        final ImageView vipicon = myview.findViewById(R.id.vipicon);
        vipicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int collect = model.getCollect() == 1 ? 0 : 1;
                // The stored row is found by the server id "it", which is unique, so nodes held
                // only in memory (free or recommended lists) reach their stored copy too.
                List<GetSecondNodeModel> rows = GetSecondNodeModel.find(GetSecondNodeModel.class, "it = ?", String.valueOf(model.getIt()));
                for (GetSecondNodeModel row : rows) {
                    row.setCollect(collect);
                    row.save();
                }
                model.setCollect(collect);
                vipicon.setImageResource(collect == 1 ? R.drawable.collection : R.drawable.collection1);
                context.sendBroadcast(new Intent("vipRefash"));
            }
        });
    }

    /**
     * Fills a node row; CollectAdapter uses it for its rows too. The current default node's name is
     * shown in blue.
     */
    static void bindNode(View myview, GetSecondNodeModel model) {
        TextView name = myview.findViewById(R.id.node_name);
        TextView vip = myview.findViewById(R.id.node_vip);
        TextView info = myview.findViewById(R.id.node_info);
        TextView ping = myview.findViewById(R.id.node_ping);
        ImageView vipicon = myview.findViewById(R.id.vipicon);

        name.setText(model.getName());
        boolean current = MainActivity.DefaultNodeModel != null && MainActivity.DefaultNodeModel.getIt() == model.getIt();
        name.setTextColor(Color.parseColor(current ? "#00a7ff" : "#333333"));
        vip.setText(model.getFree() == 1 ? "免费" : (model.getVip_name() == null ? "" : model.getVip_name()));
        if (model.getInfo() == null || model.getInfo().length() == 0) {
            info.setVisibility(View.GONE);
        } else {
            info.setVisibility(View.VISIBLE);
            info.setText(model.getInfo());
        }
        ping.setText(model.getPing() + "ms");
        // Green below 100 ms, orange below 200 ms, red above.
        ping.setTextColor(Color.parseColor(model.getPing() < 100 ? "#2bbf6a" : model.getPing() < 200 ? "#ff9800" : "#f44336"));
        vipicon.setImageResource(model.getCollect() == 1 ? R.drawable.collection : R.drawable.collection1);
    }

    @Override
    public int getItemCount() {
        return mlist == null ? 0 : mlist.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View myView;
        public ViewHolder(View myView) {
            super(myView);
            this.myView = myView;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
