/*
 * Screen that runs a UDP server background service on this device. It shows the first non-loopback
 * IPv4 address it finds and takes a port. The toggle button starts or stops UdpServerService with
 * the address and port as intent extras, and the send button delivers the same intent again with a
 * message. Replies and status arrive as ServerMsg events on RxBus; they are filtered to the server
 * service type, appended to the list, and used to set the toggle label. The isStart flag is shared
 * by the click handler and the subscriber: it is flipped on click and reset when a failure or
 * shutdown message arrives. Stored messages load from LitePal at startup and are removed by the
 * clear button.
 */
package com.example.usung.toolkit.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.example.usung.toolkit.R;
import com.example.usung.toolkit.adapters.AdapterMsg;
import com.example.usung.toolkit.base.BaseActivity;
import com.example.usung.toolkit.bean.Constants;
import com.example.usung.toolkit.bean.MyMessage;
import com.example.usung.toolkit.bean.ServerMsg;
import com.example.usung.toolkit.servers.UdpServerService;
import com.example.usung.toolkit.utils.AppUtils;
import com.example.usung.toolkit.utils.RxBus;
import com.example.usung.toolkit.utils.SharedPreferencesUtils;
import com.example.usung.toolkit.utils.ToastUtil;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

import org.litepal.LitePal;

public class ActivityUdpServer extends BaseActivity {
    @BindView(R.id.tvIp)
    TextView tvIp;
    @BindView(R.id.etPort)
    EditText etPort;
    @BindView(R.id.tvExecute)
    TextView tvExecute;
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.etSendMsg)
    EditText etSendMsg;
    @BindView(R.id.rlProgressBar)
    RelativeLayout rlProgressBar;

    /**
     * Filled from the database in initViews, then one row for each matching bus event.
     */
    private AdapterMsg adapterMsg;
    /**
     * A single intent serves start, send and stop, so extras put on it persist across those calls.
     */
    private Intent serverIntent;
    /**
     * Expected run state of the service. It is seeded by the running-service check, flipped on
     * each toggle click, and cleared by a failure or shutdown message.
     */
    private boolean isStart;


    @Override
    @SuppressLint("CheckResult")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_udp_server);
        ButterKnife.bind(this);
        // Runs after bind, because initViews uses the bound views.
        initViews();

        // The subscription is stored in the inherited disposable field. Only SERVER_MSG events
        // whose ServerMsg has the server service type get through.
        disposable = RxBus.getInstance().toObservable(MyMessage.class).subscribe(event -> {
            if (event == null || event.getType() != Constants.SERVER_MSG) return;
            if (((ServerMsg) event.getData()).getServerType() == Constants.UDP_SERVER_SERVICE) {
                // Views are changed on the UI thread, whatever thread posted the event.
                runOnUiThread(() -> {
                    rlProgressBar.setVisibility(View.GONE);
                    if (isStart) {
                        tvExecute.setText(getString(R.string.disconnect_the_server));
                        tvExecute.setBackgroundResource(R.drawable.btn_selector_red);
                    } else {
                        tvExecute.setText(getString(R.string.open_the_server));
                        tvExecute.setBackgroundResource(R.drawable.btn_selector_green);
                    }

                    adapterMsg.addDataAndRefresh((ServerMsg) event.getData());
                    listView.setSelection(adapterMsg.getCount() - 1);

                    // Matching is by substring of the localized strings, so the service's message
                    // text must keep containing them. Either a failed open or a confirmed shutdown
                    // puts the flag and button back to idle.
                    if (((ServerMsg) event.getData()).getMsg().contains(getString(R.string.failed_to_open_server))
                            || ((ServerMsg) event.getData()).getMsg().contains(getString(R.string.successful_server_shutdown))) {
                        isStart = false;
                        tvExecute.setText(getString(R.string.open_the_server));
                        tvExecute.setBackgroundResource(R.drawable.btn_selector_green);
                    }
                });
            }
        });
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void initViews() {
        super.initViews();
        serverIntent = new Intent(this, UdpServerService.class);

        // The adapter is set before the database rows are added in this method.
        adapterMsg = new AdapterMsg(this);
        listView.setAdapter(adapterMsg);
        listView.post(() -> {
            adapterMsg.notifyDataSetChanged();
            listView.setSelection(adapterMsg.getCount());
        });

        // The name must equal UdpServerService's fully qualified class name for the check to see
        // it.
        isStart = AppUtils.isServiceRunning(this, "com.example.usung.toolkit.servers.UdpServerService");
        // getHostIP runs again when the server starts, so the address sent is looked up fresh
        // rather than read from this label.
        tvIp.setText(getString(R.string.local_ip) + getHostIP());
        etPort.setText((String) SharedPreferencesUtils.getData(this, "udp_server_port", ""));
        if (isStart) {
            tvExecute.setText(getString(R.string.disconnect_the_server));
            tvExecute.setBackgroundResource(R.drawable.btn_selector_red);
        } else {
            tvExecute.setText(getString(R.string.open_the_server));
            tvExecute.setBackgroundResource(R.drawable.btn_selector_green);
        }

        // Only stored rows with serverType "106" are shown; the clear button deletes the same
        // value, so keep the two in step.
        List<ServerMsg> list = LitePal.where("serverType = ?", "106").find(ServerMsg.class);
        adapterMsg.addDataAndRefresh(list);
    }

    @OnClick({R.id.tvExecute, R.id.imgSend, R.id.imgClear})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tvExecute:
                if (isStart) {
                    stopService(serverIntent);
                    isStart = false;
                    rlProgressBar.setVisibility(View.VISIBLE);
                } else {
                    // Only the port is required here, because the address comes from getHostIP and
                    // not from user input.
                    if (TextUtils.isEmpty(etPort.getText().toString())) {
                        ToastUtil.showToast(R.string.please_enter_the_port_number);
                        return;
                    }
                    serverIntent.putExtra("ip", getHostIP());
                    serverIntent.putExtra("port", etPort.getText().toString());
                    startService(serverIntent);
                    isStart = true;
                    rlProgressBar.setVisibility(View.VISIBLE);
                    // Only the port is saved; the IP is looked up again each time the screen
                    // opens.
                    SharedPreferencesUtils.saveData(this, "udp_server_port", etPort.getText().toString());
                }
                break;
            case R.id.imgSend:
                // Checks the real service state, not isStart. Starting an already running service
                // hands it this intent again with the new sendMsg extra.
                if (AppUtils.isServiceRunning(this, "com.example.usung.toolkit.servers.UdpServerService")) {
                    serverIntent.putExtra("sendMsg", etSendMsg.getText().toString());
                    startService(serverIntent);
                    etSendMsg.setText("");
                    hideSoftInput(etSendMsg);
                } else {
                    ToastUtil.showToast(R.string.server_has_not_been_opened_yet_please_start_the_server_first);
                }
                break;
            case R.id.imgClear:
                // Removes the stored rows, empties the list, and posts MINE_MSG so any subscriber
                // for that constant can refresh.
                LitePal.deleteAll(ServerMsg.class, "serverType = 106");
                adapterMsg.clearData();

                RxBus.getInstance().post(new MyMessage<>(Constants.MINE_MSG, Constants.NEED_REFRESH_MAIN_UDP_SERVER_VIEW));
                break;
        }
    }

    public String getHostIP() {
        String hostIp = null;
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            InetAddress ia = null;
            while (nis.hasMoreElements() && hostIp == null) {
                NetworkInterface ni = nis.nextElement();
                Enumeration<InetAddress> ias = ni.getInetAddresses();
                while (ias.hasMoreElements()) {
                    ia = ias.nextElement();
                    if (ia instanceof Inet6Address) {
                        continue;// skip ipv6
                    }
                    String ip = ia.getHostAddress();
                    // skip the loopback address
                    if (!"127.0.0.1".equals(ip)) {

                        hostIp = ia.getHostAddress();
                        break;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return hostIp;
    }
}
