/*
 * A RecyclerView adapter that shows a list of strings, where tapping a row toggles its selection.
 * Selection flags are kept in a parallel boolean list, all false at construction and indexed by
 * adapter position. The click listener flips a flag and repaints that row. onBindViewHolder
 * repaints recycled rows, and getFilterDataList returns the selected strings in list order.
 */
package com.braratec.apps.finder.ui;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braratec.apps.finder.R;

import java.util.ArrayList;
import java.util.List;

public class StringListAdapter extends RecyclerView.Adapter<StringListAdapter.ViewHolder> {

    private List<String> mDataList = new ArrayList<String>();    //数据集合
    /**
     * Selection flag per row; it must stay the same length as mDataList, since both are indexed by
     * position.
     */
    private List<Boolean> mDataSelList = new ArrayList<Boolean>();    //数据集合

    //创建新View，被LayoutManager所调用
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fif_item, parent, false);
        // Every holder shares the adapter's single listener, so toggles always update this
        // adapter's flag list.
        ViewHolder vh = new ViewHolder(v, mFileItemClickListener);
        return vh;
    }

    /** FileItem 点击接口 */
    private FileItemClickListener mFileItemClickListener = new FileItemClickListener() {

        @Override
        public void onClick(RecyclerView.ViewHolder vh) {
            int position = vh.getPosition();
            boolean isSel = mDataSelList.get(position);
            isSel = !isSel;
            mDataSelList.set(position, isSel);

            // Repaints the row at once, because toggling does not trigger a rebind.
            vh.itemView.setBackgroundResource(isSel ? R.color.item_selected : R.color.item_bg);
        }
    };

    //数据的绑定显示
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mTextView.setText(mDataList.get(position));
        // A recycled row shows its new item's selection, not the old one.
        holder.itemView.setBackgroundResource(mDataSelList.get(position) ? R.color.item_selected : R.color.item_bg);
    }

    //获取数据的数量
    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Returns a new list of the selected strings in display order; it is empty when nothing is
     * selected.
     */
    public ArrayList<String> getFilterDataList() {
        ArrayList<String> ret = new ArrayList<String>();
        for (int i = 0; i < mDataList.size(); i++) {
            if(mDataSelList.get(i)) {
                ret.add(mDataList.get(i));
            }
        }
        return ret;
    }

    //自定义的ViewHolder，持有每个Item的的所有界面元素
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTextView;

        /** File item 点击接口 */
        private FileItemClickListener mListener = null;

        /**
         * The whole row view is clickable and forwards the click, with this holder, to the shared
         * listener.
         */
        public ViewHolder(View v,FileItemClickListener fileItemClickListener) {
            super(v);
            mListener = fileItemClickListener;
            mTextView = (TextView) v.findViewById(R.id.tv);
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.v("FUCK","FUCK" + ViewHolder.this);
                    if(mListener != null){
                        mListener.onClick(ViewHolder.this);
                    }
                }
            });
        }

    }



    /**
     * Keeps the caller's list itself rather than a copy, and starts every row unselected.
     */
    public StringListAdapter(ArrayList<String> data) {
        mDataList = data;
        for(int i = 0; i < data.size();i++){
            mDataSelList.add(false);
        }
    }

}
