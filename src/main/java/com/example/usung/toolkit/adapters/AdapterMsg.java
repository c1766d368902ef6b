/*
 * Feeds a chat-style ListView of ServerMsg entries. The caller appends entries through
 * addDataAndRefresh or empties the list with clearData, and each change is followed by
 * notifyDataSetChanged. Rows of message type 0 use the left layout with black text, and any other
 * type uses the right layout with white text. The name line is hidden for ping messages and shows
 * the sender for received server-side messages. Every other row shows a fixed received or sent
 * label.
 */
package com.example.usung.toolkit.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.usung.toolkit.R;
import com.example.usung.toolkit.bean.Constants;
import com.example.usung.toolkit.bean.ServerMsg;

import java.util.ArrayList;
import java.util.List;

public class AdapterMsg extends BaseAdapter {
    private Context context;
    private ArrayList<ServerMsg> dataList;

    class ViewHolder {
        TextView tvMsg;
        TextView tvName;
    }


    /**
     * Starts with its own empty list; callers never hand in the backing list.
     */
    public AdapterMsg(Context context) {
        this.context = context;
        dataList = new ArrayList<>();
    }

    /**
     * Entries are appended after existing ones into the adapter's own list, so later changes to
     * the argument list are not seen.
     */
    public void addDataAndRefresh(List<ServerMsg> dataList) {
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    public void addDataAndRefresh(ServerMsg data) {
        this.dataList.add(data);
        notifyDataSetChanged();
    }

    public void clearData() {
        this.dataList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // With two declared view types, getMsgType must return 0 or 1 for the framework's view
        // recycling.
        return dataList.get(position).getMsgType();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            if (getItemViewType(position) == 0) {
                rowView = LayoutInflater.from(context).inflate(R.layout.item_left, parent, false);
            } else {
                rowView = LayoutInflater.from(context).inflate(R.layout.item_right, parent, false);
            }
            holder.tvMsg = rowView.findViewById(R.id.tvMsg);
            holder.tvName = rowView.findViewById(R.id.tvName);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }

        // Text color is set on every bind, so a recycled row never keeps an earlier color.
        if (dataList.get(position).getMsgType() == 0) {
            holder.tvMsg.setTextColor(ContextCompat.getColor(context, R.color.black_text));
        } else {
            holder.tvMsg.setTextColor(ContextCompat.getColor(context, R.color.white));
        }

        if (dataList.get(position).getServerType() == Constants.PING_SERVICE) {
            holder.tvName.setVisibility(View.GONE);
        } else {
            holder.tvName.setVisibility(View.VISIBLE);
            if (dataList.get(position).getMsgType() == 0) {
                // The sender's name is shown only for received messages from the TCP and UDP
                // server services.
                if (dataList.get(position).getServerType() == Constants.TCP_SERVER_SERVICE || dataList.get(position).getServerType() == Constants.UDP_SERVER_SERVICE) {
                    holder.tvName.setText(dataList.get(position).getSenderName());
                } else {
                    holder.tvName.setText(context.getString(R.string.receiving_information));
                }
            } else {
                holder.tvName.setText(R.string.send_message);
            }
        }

        holder.tvMsg.setText(dataList.get(position).getMsg());
        return rowView;
    }
}
