/*
 * Right column of the exclusive line picker: one row per exclusive node with its name, note and
 * bind state, an add/remove icon (R.id.vipicon) and a bind/unbind button (R.id.bind). Both carry
 * their row position as an Integer tag and are passed to the InnerItemOnclickListener. Bind states:
 * 0 not added, 1 bound to this device, 2 bound to another device, 3 added but unbound. A tap on the
 * rest of the row goes to the OnItemClickListener.
 */
package com.obmetro.kl.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obmetro.kl.R;
import com.obmetro.kl.model.ExclusiveNodeModel;

import java.util.List;

public class LineExAdapter extends RecyclerView.Adapter<LineExAdapter.ViewHolder> {

    private List<ExclusiveNodeModel> mlist;
    private Context context;

    private LineExAdapter.OnItemClickListener mOnItemClickListener;
    private LineExAdapter.InnerItemOnclickListener innerListener;

    public LineExAdapter(List<ExclusiveNodeModel> mlist, Context context) {
        this.mlist = mlist;
        this.context = context;
    }

    public void setOnItemClickListener(LineExAdapter.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnInnerItemOnClickListener(LineExAdapter.InnerItemOnclickListener listener) {
        innerListener = listener;
    }

    @NonNull
    @Override
    public LineExAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_line_ex, parent, false);
        return new LineExAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final LineExAdapter.ViewHolder mholder, final int i) {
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

        TextView name = myview.findViewById(R.id.ex_name);
        TextView info = myview.findViewById(R.id.ex_info);
        TextView state = myview.findViewById(R.id.ex_state);
        ImageView vipicon = myview.findViewById(R.id.vipicon);
        Button bind = myview.findViewById(R.id.bind);

        ExclusiveNodeModel model = mlist.get(i);
        name.setText(model.getName());
        if (model.getInfo() == null || model.getInfo().length() == 0) {
            info.setVisibility(View.GONE);
        } else {
            info.setVisibility(View.VISIBLE);
            info.setText(model.getInfo());
        }
        // A node not yet added shows the add icon and no bind button; an added one shows the
        // remove icon and a button that binds it here (3) or unbinds it (1, 2).
        bind.setVisibility(model.getBind() == 0 ? View.GONE : View.VISIBLE);
        if (model.getBind() == 0) {
            vipicon.setImageResource(R.drawable.adde);
            state.setText("未添加");
            state.setTextColor(Color.parseColor("#999999"));
        } else {
            vipicon.setImageResource(R.drawable.reduce);
            if (model.getBind() == 1) {
                state.setText("已绑定本设备");
                state.setTextColor(Color.parseColor("#00a7ff"));
                bind.setText("解绑");
            } else if (model.getBind() == 2) {
                state.setText("已被其它设备绑定");
                state.setTextColor(Color.parseColor("#f44336"));
                bind.setText("解绑");
            } else {
                state.setText("未绑定");
                state.setTextColor(Color.parseColor("#999999"));
                bind.setText("绑定");
            }
        }

        View.OnClickListener inner = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (innerListener != null) {
                    innerListener.itemClick(v);
                }
            }
        };
        vipicon.setTag(Integer.valueOf(i));
        bind.setTag(Integer.valueOf(i));
        vipicon.setOnClickListener(inner);
        bind.setOnClickListener(inner);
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

    public interface InnerItemOnclickListener {
        void itemClick(View v);
    }
}
