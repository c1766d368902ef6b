/*
 * Screen that drives a UDP client background service. The user enters a target IP and port, and
 * the toggle button starts or stops UdpClientService with those values as intent extras. The send
 * button delivers the same intent again with a message extra. Status and traffic come back as
 * ServerMsg events on RxBus; they are filtered to the client service type, appended to the list,
 * and used to set the toggle button. The isStart flag is shared by the click handler and the event
 * subscriber: it is flipped at click time, and the next event from the service decides the label.
 * Earlier messages are loaded from LitePal on creation and deleted by the clear button.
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
import com.example.usung.toolkit.servers.UdpClientService;
import com.example.usung.toolkit.utils.AppUtils;
import com.example.usung.toolkit.utils.RxBus;
import com.example.usung.toolkit.utils.SharedPreferencesUtils;
import com.example.usung.toolkit.utils.ToastUtil;

import java.util.List;

import org.litepal.LitePal;

public class ActivityUdpClient extends BaseActivity {
    @BindView(R.id.etIp)
    EditText etIp;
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
     * Fills the list: first from the database in initViews, then one row for each bus event.
     */
    private AdapterMsg adapterMsg;
    /**
     * One intent is reused for start, send and stop, so an extra put on it stays on it for every
     * later call.
     */
    private Intent serverIntent;
    /**
     * Expected run state of the service. It starts from the running-service check, is flipped by
     * each toggle click, and is cleared when a failure message arrives.
     */
    private boolean isStart;


    @Override
    @SuppressLint("CheckResult")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ucp_client);
        ButterKnife.bind(this);
        // Must come after ButterKnife.bind, because initViews reads and writes the bound views.
        initViews();

        // The subscription is kept in the inherited disposable field. Events that are not
        // SERVER_MSG, or that come from another service type, are dropped before any cast to
        // ServerMsg.
        disposable = RxBus.getInstance().toObservable(MyMessage.class).subscribe(event -> {
            if (event == null || event.getType() != Constants.SERVER_MSG) return;
            if (((ServerMsg) event.getData()).getServerType() == Constants.UDP_CLIENT_SERVICE) {
                // View work is wrapped in runOnUiThread because the bus may call back on whatever
                // thread posted the event.
                runOnUiThread(() -> {
                    rlProgressBar.setVisibility(View.GONE);
                    // Any event from the service ends the progress state, and the label follows
                    // isStart as it was set at click time.
                    if (isStart) {
                        tvExecute.setText(getString(R.string.disconnection));
                        tvExecute.setBackgroundResource(R.drawable.btn_selector_red);
                    } else {
                        tvExecute.setText(getString(R.string.monitor));
                        tvExecute.setBackgroundResource(R.drawable.btn_selector_green);
                    }

                    adapterMsg.addDataAndRefresh((ServerMsg) event.getData());
                    listView.setSelection(adapterMsg.getCount() - 1);

                    // A message containing the failure text means listening did not start, so the
                    // flag and button return to idle even though the click had set isStart.
                    if (((ServerMsg) event.getData()).getMsg().contains(getString(R.string.failure_to_monitor))) {
                        isStart = false;
                        tvExecute.setText(getString(R.string.monitor));
                        tvExecute.setBackgroundResource(R.drawable.btn_selector_green);
                    }
                });
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        serverIntent = new Intent(this, UdpClientService.class);

        adapterMsg = new AdapterMsg(this);
        listView.setAdapter(adapterMsg);
        // Posted so the refresh and scroll run once the list has been laid out.
        listView.post(() -> {
            adapterMsg.notifyDataSetChanged();
            listView.setSelection(adapterMsg.getCount());
        });

        // This string must match the service's fully qualified class name for the check to find
        // it.
        isStart = AppUtils.isServiceRunning(this, "com.example.usung.toolkit.servers.UdpClientService");
        // Shows the IP and port saved at the last start; the default is an empty string.
        etIp.setText((String) SharedPreferencesUtils.getData(this, "udp_client_ip", ""));
        etPort.setText((String) SharedPreferencesUtils.getData(this, "udp_client_port", ""));
        if (isStart) {
            tvExecute.setText(getString(R.string.disconnection));
            tvExecute.setBackgroundResource(R.drawable.btn_selector_red);
        } else {
            tvExecute.setText(getString(R.string.monitor));
            tvExecute.setBackgroundResource(R.drawable.btn_selector_green);
        }
        // Loads only stored rows whose serverType is "104"; the delete in onViewClicked uses the
        // same value, so change both together.
        List<ServerMsg> list = LitePal.where("serverType = ?", "104").find(ServerMsg.class);
        adapterMsg.addDataAndRefresh(list);
    }

    @OnClick({R.id.tvExecute, R.id.imgSend, R.id.imgClear})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tvExecute:
                // On stop, the flag is cleared at once, and the spinner stays up until the
                // service's next event hides it.
                if (isStart) {
                    stopService(serverIntent);
                    isStart = false;
                    rlProgressBar.setVisibility(View.VISIBLE);
                } else {
                    // Both fields must be non-empty to start. The port goes out as a string and is
                    // not parsed or range-checked here.
                    if (TextUtils.isEmpty(etIp.getText().toString())) {
                        ToastUtil.showToast(R.string.please_enter_ip);
                        return;
                    }
                    if (TextUtils.isEmpty(etPort.getText().toString())) {
                        ToastUtil.showToast(R.string.please_enter_the_port_number);
                        return;
                    }
                    serverIntent.putExtra("ip", etIp.getText().toString());
                    serverIntent.putExtra("port", etPort.getText().toString());
                    startService(serverIntent);
                    isStart = true;
                    rlProgressBar.setVisibility(View.VISIBLE);
                    // Values are saved only after a start request, so an empty field that blocked
                    // the start never overwrites the stored ones.
                    SharedPreferencesUtils.saveData(this, "udp_client_ip", etIp.getText().toString());
                    SharedPreferencesUtils.saveData(this, "udp_client_port", etPort.getText().toString());
                }
                break;
            case R.id.imgSend:
                // Send checks the real service state rather than isStart. Calling startService on
                // a running service hands it the intent again, now carrying the new sendMsg extra.
                if (AppUtils.isServiceRunning(this, "com.example.usung.toolkit.servers.UdpClientService")) {
                    serverIntent.putExtra("sendMsg", etSendMsg.getText().toString());
                    startService(serverIntent);
                    etSendMsg.setText("");
                    hideSoftInput(etSendMsg);
                } else {
                    ToastUtil.showToast(R.string.not_yet_monitored_please_listen_first);
                }
                break;
            case R.id.imgClear:
                // Clears the stored rows and the on-screen list, then posts a MINE_MSG so any
                // subscriber for that constant can refresh its own view.
                LitePal.deleteAll(ServerMsg.class, "serverType = 104");
                adapterMsg.clearData();

                RxBus.getInstance().post(new MyMessage<>(Constants.MINE_MSG, Constants.NEED_REFRESH_MAIN_UDP_CLIENT_VIEW));
                break;
        }

    }
}
