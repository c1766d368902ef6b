/*
 * Backs the main ListView, where each row stands for one network tool. It draws those rows and
 * starts or stops each tool's background service from them. getView inflates or reuses a row and
 * caches its child views in a ViewHolder tag. It then hands the row to setViewData for message and
 * state, and to setListener for taps and swipes. Row position, not item type, picks the tool, its
 * saved settings, its Activity and its service Intent, so dataList order must not change. The
 * swipe listeners write the open flags in isOpenLists, and setViewData reads them to skip
 * refreshing an open row.
 */
package com.example.usung.toolkit.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.example.usung.toolkit.R;
import com.example.usung.toolkit.activity.ActivityPing;
import com.example.usung.toolkit.activity.ActivityTcpClient;
import com.example.usung.toolkit.activity.ActivityTcpServer;
import com.example.usung.toolkit.activity.ActivityTelnet;
import com.example.usung.toolkit.activity.ActivityUdpClient;
import com.example.usung.toolkit.activity.ActivityUdpServer;
import com.example.usung.toolkit.bean.Constants;
import com.example.usung.toolkit.bean.MainData;
import com.example.usung.toolkit.servers.PingService;
import com.example.usung.toolkit.servers.TcpClientService;
import com.example.usung.toolkit.servers.TcpServerService;
import com.example.usung.toolkit.servers.TelnetService;
import com.example.usung.toolkit.servers.UdpClientService;
import com.example.usung.toolkit.servers.UdpServerService;
import com.example.usung.toolkit.utils.SharedPreferencesUtils;
import com.example.usung.toolkit.utils.ToastUtil;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public class AdapterMain extends BaseAdapter {

    /**
     * Progress overlay made visible just before any service is started or stopped from a row;
     * nothing in this class hides it again.
     */
    private RelativeLayout rlProgressBar;
    private Context context;
    private ArrayList<MainData> dataList;
    /**
     * Used to map a data index to its on-screen child in updateView and closeAllSwipeLayout, and
     * as the parent for rows built there.
     */
    private ListView listView;
    /**
     * One swipe-open flag per row, sized once in the constructor from the list length at that
     * moment. Rows added to dataList later have no flag, so get or set on them would go out of range.
     */
    private ArrayList<Boolean> isOpenLists;

    /**
     * Each service Intent is built once in the constructor and reused for both start and stop, so
     * extras put before a start replace those of the previous start under the same key.
     */
    private Intent pingServiceIntent;
    private Intent telnetServiceIntent;
    private Intent tcpClientServiceIntent;
    private Intent udpClientServiceIntent;
    private Intent tcpServerServiceIntent;
    private Intent udpServerServiceIntent;

    /**
     * Cached child views of one row, stored as the row's tag so recycled rows and the lookups in
     * updateView and closeAllSwipeLayout skip findViewById.
     */
    class ViewHolder {
        SwipeLayout swipeLayout;
        ImageView imgIcon;
        LinearLayout llRoot;
        TextView tvBottom;
        TextView tvName;
        TextView tvMsg;
        View viewRound;
    }

    /**
     * Records the swipe state for a list position; position must lie within the flags sized in the
     * constructor.
     */
    private void setOpenStateToggle(int position, boolean value) {
        isOpenLists.set(position, value);
    }

    public AdapterMain(Context context, ArrayList<MainData> dataList, ListView listView, RelativeLayout rlProgressBar) {
        super();
        isOpenLists = new ArrayList<>();
        this.context = context;
        this.dataList = dataList;
        this.listView = listView;
        this.rlProgressBar = rlProgressBar;
        // getCount() reads dataList, so this loop must run after dataList is assigned above.
        for (int i = 0; i < getCount(); i++) {
            isOpenLists.add(false);
        }
        pingServiceIntent = new Intent(context, PingService.class);
        telnetServiceIntent = new Intent(context, TelnetService.class);
        tcpClientServiceIntent = new Intent(context, TcpClientService.class);
        udpClientServiceIntent = new Intent(context, UdpClientService.class);
        tcpServerServiceIntent = new Intent(context, TcpServerService.class);
        udpServerServiceIntent = new Intent(context, UdpServerService.class);
    }

    @Override
    public int getItemViewType(int position) {
        // Android requires this to fall in 0 to getViewTypeCount() minus one, so every MainData
        // type must be between 0 and 5; recycled views are only passed back for rows of the same
        // type.
        return dataList.get(position).getType();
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
        // Ids are plain positions, so they are not stable if rows are reordered.
        return position;
    }


    @Override
    public int getViewTypeCount() {
        // Declares six row types, although getView only picks between two layouts: type 1 gets
        // item_main_2 and every other type gets item_main.
        return 6;
    }

    /**
     * Refreshes one row's message and state after its data changed, without rebinding the whole
     * list.
     */
    public void updateView(int itemIndex) {
        int visiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();
        if (itemIndex >= visiblePosition && itemIndex <= lastVisiblePosition) {
            // Children are indexed from the first visible row: with rows 3 to 7 on screen, item 5
            // is child 2.
            View view = listView.getChildAt(itemIndex - visiblePosition);
            ViewHolder holder = (ViewHolder) view.getTag();
            setViewData(holder, itemIndex);
        } else {
            // For a row off screen, a new detached row is built through getView and filled; the
            // ListView itself is not changed.
            View view = listView.getAdapter().getView(itemIndex, null, listView);
            ViewHolder holder = (ViewHolder) view.getTag();
            setViewData(holder, itemIndex);
        }
    }

    private void setViewData(ViewHolder holder, int position) {
        // An open (swiped) row is normally left as it is, so the refresh does not disturb it; only
        // a message containing one of the three ending texts closes it and lets the refresh go on.
        if (isOpenLists.get(position)) {
            if (dataList.get(position).getMessage().contains(context.getString(R.string.over_or_stop))
                    || dataList.get(position).getMessage().contains(context.getString(R.string.lost_connection_to_host))
                    || dataList.get(position).getMessage().contains(context.getString(R.string.server_shutdown))) {
                holder.swipeLayout.close();
            } else {
                return;
            }
        }
        holder.tvBottom.setText(dataList.get(position).getBottomString());
        // An empty message shows the display_results placeholder, but only for positions equal to
        // one of the six tool constants; any other position keeps its previous text.
        if (TextUtils.isEmpty(dataList.get(position).getMessage())) {
            switch (position) {
                case Constants.PING:
                    holder.tvMsg.setText(R.string.display_results);
                    break;
                case Constants.TELNET:
                    holder.tvMsg.setText(R.string.display_results);
                    break;
                case Constants.TCP_CLIENT:
                    holder.tvMsg.setText(R.string.display_results);
                    break;
                case Constants.UDP_CLIENT:
                    holder.tvMsg.setText(R.string.display_results);
                    break;
                case Constants.TCP_SERVER:
                    holder.tvMsg.setText(R.string.display_results);
                    break;
                case Constants.UDP_SERVER:
                    holder.tvMsg.setText(R.string.display_results);
                    break;
            }
        } else {
            holder.tvMsg.setText(dataList.get(position).getMessage());
        }
        // A started tool gets the green dot and a red bottom button; a stopped one gets the red
        // dot and a green button.
        if (dataList.get(position).getStartState()) {
            holder.viewRound.setBackgroundResource(R.drawable.round_green_shape);
            holder.tvBottom.setBackgroundResource(R.drawable.red_bg_right_corner_10);
        } else {
            holder.viewRound.setBackgroundResource(R.drawable.round_red_shape);
            holder.tvBottom.setBackgroundResource(R.drawable.green_bg_right_corner_10);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        ViewHolder holder;
        // A fresh row is inflated only when no recycled view is given; otherwise the holder comes
        // back from the tag set here.
        if (convertView == null) {
            holder = new ViewHolder();
            if (getItemViewType(position) == 1) {
                rowView = LayoutInflater.from(context).inflate(R.layout.item_main_2, parent, false);
            } else {
                rowView = LayoutInflater.from(context).inflate(R.layout.item_main, parent, false);
            }
            holder.swipeLayout = rowView.findViewById(R.id.swipeLayout);
            holder.imgIcon = rowView.findViewById(R.id.imgIcon);
            holder.llRoot = rowView.findViewById(R.id.llRoot);
            holder.tvBottom = rowView.findViewById(R.id.tvBottom);
            holder.viewRound = rowView.findViewById(R.id.viewRound);
            holder.tvName = rowView.findViewById(R.id.tvName);
            holder.tvMsg = rowView.findViewById(R.id.tvMsg);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }
        // Icon and name are rebound on every call, recycled rows included; the rest goes through
        // setViewData, which may return early for an open row.
        holder.imgIcon.setBackgroundResource(dataList.get(position).getIconResource());
        holder.tvName.setText(dataList.get(position).getName());
        setViewData(holder, position);
        // Listeners are set again on each bind because they capture this position.
        setListener(holder, position);
        return rowView;
    }

    private void setListener(final ViewHolder holder, final int position) {
        // Only the row at position 4 has its root disabled.
        if (position == 4) {
            holder.llRoot.setEnabled(false);
        }
        // The switch is on list position, not item type, so the order of dataList must stay fixed for
        // clicks to open the right screen.
        holder.llRoot.setOnClickListener((View v) -> {
            switch (position) {
                case Constants.PING:
                    context.startActivity(new Intent(context, ActivityPing.class));
                    break;
                case Constants.TELNET:
                    context.startActivity(new Intent(context, ActivityTelnet.class));
                    break;
                case Constants.TCP_CLIENT:
                    context.startActivity(new Intent(context, ActivityTcpClient.class));
                    break;
                case Constants.UDP_CLIENT:
                    context.startActivity(new Intent(context, ActivityUdpClient.class));
                    break;
                case Constants.TCP_SERVER:
                    context.startActivity(new Intent(context, ActivityTcpServer.class));
                    break;
                case Constants.UDP_SERVER:
                    context.startActivity(new Intent(context, ActivityUdpServer.class));
                    break;
            }
            // Any tap on the row body also closes every row's swipe panel.
            closeAllSwipeLayout();
        });

        // The bottom button toggles the tool's service: if its item is marked started it stops the
        // service, otherwise it reads the saved settings, checks them and starts it.
        holder.tvBottom.setOnClickListener((View v) -> {
            switch (position) {
                case Constants.PING:
                    // Start state is read from the item at the constant's index, which in this
                    // case equals position.
                    if (dataList.get(Constants.PING).getStartState()) {
                        rlProgressBar.setVisibility(View.VISIBLE);
                        holder.swipeLayout.close();
                        context.stopService(pingServiceIntent);
                    } else {
                        // Missing keys come back as the empty-string default, so a setting never
                        // saved counts as not entered.
                        String ip = (String) SharedPreferencesUtils.getData(context, "ping_ip", "");
                        if (TextUtils.isEmpty(ip)) {
                            ToastUtil.showToast(R.string.no_ip_instructions_have_been_entered_yet_please_enter_instructions_at_the_details_interface);
                            // Returning here skips closing the swipe, showing the progress overlay
                            // and closeAllSwipeLayout, so a missing setting leaves the row as it
                            // was.
                            return;
                        }
                        // Ten echo requests are asked for: a saved value x becomes the command "-c
                        // 10 x".
                        pingServiceIntent.putExtra("pingCommand", "-c 10 " + ip);
                        holder.swipeLayout.close();
                        rlProgressBar.setVisibility(View.VISIBLE);
                        context.startService(pingServiceIntent);
                    }
                    break;
                case Constants.TELNET:
                    if (dataList.get(Constants.TELNET).getStartState()) {
                        rlProgressBar.setVisibility(View.VISIBLE);
                        holder.swipeLayout.close();
                        context.stopService(telnetServiceIntent);
                    } else {
                        String ip = (String) SharedPreferencesUtils.getData(context, "telnet_ip", "");
                        String port = (String) SharedPreferencesUtils.getData(context, "telnet_port", "");
                        // The IP is checked before the port, so with both empty only the IP
                        // message is shown.
                        if (TextUtils.isEmpty(ip)) {
                            ToastUtil.showToast(R.string.you_have_not_entered_ip_yet_please_enter_ip_in_the_details_interface);
                            return;
                        }
                        if (TextUtils.isEmpty(port)) {
                            ToastUtil.showToast(R.string.you_have_not_entered_port_number_yet_please_enter_port_number_in_the_details_interface);
                            return;
                        }
                        telnetServiceIntent.putExtra("ip", ip);
                        telnetServiceIntent.putExtra("port", port);
                        holder.swipeLayout.close();
                        rlProgressBar.setVisibility(View.VISIBLE);
                        context.startService(telnetServiceIntent);
                    }
                    break;
                case Constants.TCP_CLIENT:
                    if (dataList.get(Constants.TCP_CLIENT).getStartState()) {
                        rlProgressBar.setVisibility(View.VISIBLE);
                        holder.swipeLayout.close();
                        context.stopService(tcpClientServiceIntent);
                    } else {
                        String ip = (String) SharedPreferencesUtils.getData(context, "tcp_client_ip", "");
                        String port = (String) SharedPreferencesUtils.getData(context, "tcp_client_port", "");
                        if (TextUtils.isEmpty(ip)) {
                            ToastUtil.showToast(R.string.you_have_not_entered_ip_yet_please_enter_ip_in_the_details_interface);
                            return;
                        }
                        if (TextUtils.isEmpty(port)) {
                            ToastUtil.showToast(R.string.you_have_not_entered_port_number_yet_please_enter_port_number_in_the_details_interface);
                            return;
                        }
                        tcpClientServiceIntent.putExtra("ip", ip);
                        tcpClientServiceIntent.putExtra("port", port);
                        holder.swipeLayout.close();
                        rlProgressBar.setVisibility(View.VISIBLE);
                        context.startService(tcpClientServiceIntent);
                    }
                    break;
                case Constants.UDP_CLIENT:
                    if (dataList.get(Constants.UDP_CLIENT).getStartState()) {
                        rlProgressBar.setVisibility(View.VISIBLE);
                        holder.swipeLayout.close();
                        context.stopService(udpClientServiceIntent);
                    } else {
                        String ip = (String) SharedPreferencesUtils.getData(context, "udp_client_ip", "");
                        String port = (String) SharedPreferencesUtils.getData(context, "udp_client_port", "");
                        if (TextUtils.isEmpty(ip)) {
                            ToastUtil.showToast(R.string.you_have_not_entered_ip_yet_please_enter_ip_in_the_details_interface);
                            return;
                        }
                        if (TextUtils.isEmpty(port)) {
                            ToastUtil.showToast(R.string.you_have_not_entered_port_number_yet_please_enter_port_number_in_the_details_interface);
                            return;
                        }
                        udpClientServiceIntent.putExtra("ip", ip);
                        udpClientServiceIntent.putExtra("port", port);
                        holder.swipeLayout.close();
                        rlProgressBar.setVisibility(View.VISIBLE);
                        context.startService(udpClientServiceIntent);
                    }
                    break;
                case Constants.TCP_SERVER:
                    if (dataList.get(Constants.TCP_SERVER).getStartState()) {
                        rlProgressBar.setVisibility(View.VISIBLE);
                        holder.swipeLayout.close();
                        context.stopService(tcpServerServiceIntent);
                    } else {
                        // Server tools need only a saved port.
                        String port = (String) SharedPreferencesUtils.getData(context, "tcp_server_port", "");
                        if (TextUtils.isEmpty(port)) {
                            ToastUtil.showToast(R.string.you_have_not_entered_port_number_yet_please_enter_port_number_in_the_details_interface);
                            return;
                        }
                        tcpServerServiceIntent.putExtra("port", port);
                        holder.swipeLayout.close();
                        rlProgressBar.setVisibility(View.VISIBLE);
                        context.startService(tcpServerServiceIntent);
                    }
                    break;
                case Constants.UDP_SERVER:
                    if (dataList.get(Constants.UDP_SERVER).getStartState()) {
                        rlProgressBar.setVisibility(View.VISIBLE);
                        holder.swipeLayout.close();
                        context.stopService(udpServerServiceIntent);
                    } else {
                        String port = (String) SharedPreferencesUtils.getData(context, "udp_server_port", "");
                        if (TextUtils.isEmpty(port)) {
                            ToastUtil.showToast(R.string.you_have_not_entered_port_number_yet_please_enter_port_number_in_the_details_interface);
                            return;
                        }
                        // The UDP server also gets the device's first non-loopback IPv4 address,
                        // which is null when none is found.
                        udpServerServiceIntent.putExtra("ip", getHostIP());
                        udpServerServiceIntent.putExtra("port", port);
                        holder.swipeLayout.close();
                        rlProgressBar.setVisibility(View.VISIBLE);
                        context.startService(udpServerServiceIntent);
                    }
                    break;
            }
            // Reached after a start or stop request, closing every row's swipe panel.
            closeAllSwipeLayout();
        });

        // The open flag is set when opening starts and cleared when closing starts. The background
        // is changed at the start of opening and at the end of closing.
        // A reused row drops the listener of the position it showed before.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
                holder.llRoot.setBackgroundResource(R.drawable.main_item_selector_open);
                setOpenStateToggle(position, true);
            }

            @Override
            public void onOpen(SwipeLayout layout) {
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
                setOpenStateToggle(position, false);
            }

            @Override
            public void onClose(SwipeLayout layout) {
                holder.llRoot.setBackgroundResource(R.drawable.main_item_selector_close);
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
            }
        });
    }

    /**
     * Closes the swipe panel of every row in dataList, whether on screen or not.
     */
    private void closeAllSwipeLayout() {
        for (int index = 0; index < getCount(); index++) {
            // The visible range is read again for each index.
            int visiblePosition = listView.getFirstVisiblePosition();
            int lastVisiblePosition = listView.getLastVisiblePosition();
            View view = null;
            if (index >= visiblePosition && index <= lastVisiblePosition) {
                view = listView.getChildAt(index - visiblePosition);
            } else {
                // Rows off screen get a freshly built detached row, which is then closed; building
                // it also runs getView and setListener for that position.
                view = listView.getAdapter().getView(index, null, listView);
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.swipeLayout.close();
        }
    }

    /**
     * Scans network interfaces in order and returns, as text, the first IPv4 address that is not
     * 127.0.0.1.
     */
    public String getHostIP() {
        String hostIp = null;
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            InetAddress ia = null;
            // The outer loop stops at the first interface that yields an address; the inner break
            // stops scanning that interface's remaining addresses.
            while (nis.hasMoreElements() && hostIp == null) {
                NetworkInterface ni = nis.nextElement();
                Enumeration<InetAddress> ias = ni.getInetAddresses();
                while (ias.hasMoreElements()) {
                    ia = ias.nextElement();
                    if (ia instanceof Inet6Address) {
                        continue; // skip ipv6
                    }
                    String ip = ia.getHostAddress();
                    // 过滤掉127.0.0.1
                    if (!"127.0.0.1".equals(ip)) {
                        hostIp = ia.getHostAddress();
                        break;
                    }
                }
            }
        } catch (SocketException e) {
            // On failure the error is only printed and null is returned.
            e.printStackTrace();
        }
        return hostIp;
    }
}
