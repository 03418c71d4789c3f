/*
 * Rows of favourite nodes: name, class, note, ping and a star. The star carries its row position as
 * an Integer tag and is passed to the InnerItemOnclickListener, which toggles the favourite. A tap
 * on the rest of the row goes to the OnItemClickListener.
 */
package com.obmetro.kl.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obmetro.kl.R;
import com.obmetro.kl.model.GetSecondNodeModel;

import java.util.List;

public class CollectAdapter extends RecyclerView.Adapter<CollectAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so the caller's list and the shown rows are the same object;
     * it must not be null, as getItemCount reads its size without a check.
     */
    private List<GetSecondNodeModel> mlist;

    private CollectAdapter.OnItemClickListener mOnItemClickListener;
    private CollectAdapter.InnerItemOnclickListener innerListener;

    public CollectAdapter(List<GetSecondNodeModel> mlist) {
        this.mlist = mlist;
    }

    /**
     * Read when a row is bound: rows bound before this is called get no row click listener until
     * they are bound again.
     */
    public void setOnItemClickListener(CollectAdapter.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Read only when the star is tapped, so it can be set before or after rows are bound.
     */
    public void setOnInnerItemOnClickListener(CollectAdapter.InnerItemOnclickListener listener) {
        innerListener = listener;
    }

    @NonNull
    @Override
    public CollectAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_line_two, parent, false);
        return new CollectAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final CollectAdapter.ViewHolder mholder, final int i) {
        View myview = mholder.itemView;
        if (mOnItemClickListener != null) {
            mholder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so it follows the row's current place in
                    // the layout rather than the index i it was bound with.
                    int position = mholder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(mholder.itemView, position);
                }
            });
        }
        // Name, class, note, ping colour and star image come from the same code as the main node
        // list.
        LineTwoAdapter.bindNode(myview, mlist.get(i));
        ImageView vipicon = myview.findViewById(R.id.vipicon);
        // The tag is the bind-time index i, boxed as an Integer; a receiver casts getTag() back to
        // Integer to find the row in mlist.
        vipicon.setTag(Integer.valueOf(i));
        vipicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (innerListener != null) {
                    innerListener.itemClick(v);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mlist.size();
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
