package com.dratavel.bobill.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter for lists whose rows all use one layout; subclasses fill each row in convert.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
    private final Context mContext;
    private final List<T> mDatas;
    private final int mLayoutId;
    // Set by the owner while its list is scrolling.
    public boolean isScrolling;

    public CommonAdapter(Context context, List<T> datas, int layoutId) {
        this.mContext = context;
        // The list is kept by reference, so changes made to it show after notifyDataSetChanged.
        this.mDatas = datas;
        this.mLayoutId = layoutId;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items before it are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.get(mContext, convertView, parent, mLayoutId, position);
        // The holder may come from a recycled row, so convert has to set every view it uses.
        convert(holder, getItem(position));
        return holder.getConvertView();
    }

    public abstract void convert(ViewHolder helper, T item);
}
