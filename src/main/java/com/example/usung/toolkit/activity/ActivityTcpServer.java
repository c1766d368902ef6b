/*
 * Lets the user start and stop TcpServerService, send text through it, and see the messages it
 * reports. Clicks in onViewClicked drive the service through one reused Intent and an optimistic
 * isStart flag. An RxBus subscription made in onCreate receives TCP server ServerMsg updates; it
 * hides the progress overlay, sets the toggle button and appends each message to the list. Stored
 * messages are loaded from LitePal at start and deleted by the clear icon, and the last port
 * entered is kept in SharedPreferences.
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
import com.example.usung.toolkit.servers.TcpServerService;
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

public class ActivityTcpServer extends BaseActivity {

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
     * The same Intent is used to start, stop and send, so extras put on it earlier in this
     * activity instance stay on it.
     */
    private Intent serverIntent;
    private AdapterMsg adapterMsg;
    /**
     * Whether the server is believed to be running. It starts from the live service check in
     * initViews, turns true as soon as a start is requested, and turns false on stop or when a
     * failure message arrives.
     */
    private boolean isStart;

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tcp_server);
        ButterKnife.bind(this);
        initViews();

        // Only SERVER_MSG messages whose ServerMsg reports the TCP server type get through, and
        // the cast depends on each SERVER_MSG carrying a ServerMsg as its data.
        disposable = RxBus.getInstance().toObservable(MyMessage.class).subscribe(msg -> {
            if (msg != null) {
                if (msg.getType() == Constants.SERVER_MSG
                        && ((ServerMsg) msg.getData()).getServerType() == Constants.TCP_SERVER_SERVICE) {

                    // The view updates are posted to the main thread because the bus callback can
                    // run on whichever thread posted.
                    runOnUiThread(() -> {
                        rlProgressBar.setVisibility(View.GONE);
                        if (isStart) {
                            tvExecute.setText(getString(R.string.disconnect_the_server));
                            tvExecute.setBackgroundResource(R.drawable.btn_selector_red);
                        } else {
                            tvExecute.setText(getString(R.string.open_the_server));
                            tvExecute.setBackgroundResource(R.drawable.btn_selector_green);
                        }
                        adapterMsg.addDataAndRefresh((ServerMsg) msg.getData());
                        // Selects the newest entry at count minus one, so with five messages index
                        // 4 is shown.
                        listView.setSelection(adapterMsg.getCount() - 1);


                        // A start failure is detected only by the text containing the failure
                        // string. It rolls back the optimistic isStart and overrides the red
                        // button state set just above.
                        if (((ServerMsg) msg.getData()).getMsg().contains(
                                getString(R.string.failed_to_open_server))) {
                            isStart = false;
                            tvExecute.setText(R.string.open_the_server);
                            tvExecute.setBackgroundResource(R.drawable.btn_selector_green);
                        }
                    });
                }
            }
        });
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void initViews() {
        super.initViews();
        serverIntent = new Intent(this, TcpServerService.class);
        adapterMsg = new AdapterMsg(this);
        listView.setAdapter(adapterMsg);
        listView.post(() -> {
            adapterMsg.notifyDataSetChanged();
            listView.setSelection(adapterMsg.getCount());
        });
        // This reads the real service state, so reopening the screen while the server runs shows
        // the disconnect button.
        isStart = AppUtils.isServiceRunning(this, TcpServerService.class.getName());
        tvIp.setText(getString(R.string.local_ip) + getHostIP());
        etPort.setText((String) SharedPreferencesUtils.getData(this, "tcp_server_port", ""));

        if (isStart) {
            tvExecute.setText(R.string.disconnect_the_server);
            tvExecute.setBackgroundResource(R.drawable.btn_selector_red);
        } else {
            tvExecute.setText(getString(R.string.open_the_server));
            tvExecute.setBackgroundResource(R.drawable.btn_selector_green);
        }

        // The literal 105 must match the one the clear action deletes, or cleared messages would
        // reload here or stored ones would never appear.
        List<ServerMsg> msgs = LitePal.where("serverType = ?", "105").find(ServerMsg.class);
        adapterMsg.addDataAndRefresh(msgs);
    }

    @OnClick({R.id.tvExecute, R.id.imgClear, R.id.imgSend})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tvExecute: {

                // The overlay stays visible until the next TCP server message arrives on the bus.
                if (isStart) {
                    stopService(serverIntent);
                    isStart = false;
                    rlProgressBar.setVisibility(View.VISIBLE);
                } else {
                    // An empty port only shows a toast, and isStart and the service stay as they
                    // were.
                    if (TextUtils.isEmpty(etPort.getText().toString())) {
                        ToastUtil.showToast(R.string.please_enter_the_port_number);
                    } else {
                        serverIntent.putExtra("port", etPort.getText().toString());
                        startService(serverIntent);
                        isStart = true;
                        rlProgressBar.setVisibility(View.VISIBLE);
                        // The port is saved only after a start request, so the next initViews
                        // fills in the last port used.
                        SharedPreferencesUtils.saveData(this, "tcp_server_port",
                                etPort.getText().toString());
                    }
                }
            }
            break;

            case R.id.imgClear: {
                // Deletes the stored messages and empties the list, then posts a refresh message
                // so other bus subscribers can update their own view of them.
                LitePal.deleteAll(ServerMsg.class, "serverType = 105");
                adapterMsg.clearData();
                RxBus.getInstance().post(new MyMessage<>(Constants.MINE_MSG, Constants.NEED_REFRESH_MAIN_TCP_SERVER_VIEW));
            }
            break;

            case R.id.imgSend: {
                // This checks the live service, not isStart. Sending calls startService again with
                // a sendMsg extra, which Android hands to the running service's onStartCommand.
                if (AppUtils.isServiceRunning(ActivityTcpServer.this, TcpServerService.class.getName())) {
                    serverIntent.putExtra("sendMsg", etSendMsg.getText().toString());
                    startService(serverIntent);
                    etSendMsg.setText("");
                    hideSoftInput(etSendMsg);
                } else {
                    ToastUtil.showToast(R.string.server_has_not_been_opened_yet_please_start_the_server_first);
                }
            }
            break;
        }
    }

    public String getHostIP() {
        String hostIp = null;
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            InetAddress ia = null;
            // The inner break leaves only the address loop, and the hostIp test then ends the
            // interface loop.
            while (nis.hasMoreElements() && hostIp == null) {
                NetworkInterface ni = nis.nextElement();
                Enumeration<InetAddress> ias = ni.getInetAddresses();
                while (ias.hasMoreElements()) {
                    ia = ias.nextElement();
                    if (ia instanceof Inet6Address || "127.0.0.1".equals(ia.getHostAddress())) {
                        continue;
                    }
                    hostIp = ia.getHostAddress();
                    break;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return hostIp;

    }
}
