/*
 * Lets the user connect TelnetService to a host and port, send text over the connection, and see
 * what it reports. onViewClicked checks the inputs, starts or stops the service through one shared
 * Intent, and flips isStart before any reply arrives. The bus subscription set up in onCreate
 * reacts to telnet ServerMsg updates: it hides the progress overlay, sets the button, appends to
 * the list, and resets the state when a lost connection or unusable port is reported. The host and
 * port are remembered in SharedPreferences, and past messages come from LitePal.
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
import com.example.usung.toolkit.servers.TelnetService;
import com.example.usung.toolkit.utils.AppUtils;
import com.example.usung.toolkit.utils.RxBus;
import com.example.usung.toolkit.utils.SharedPreferencesUtils;
import com.example.usung.toolkit.utils.ToastUtil;

import java.util.List;

import org.litepal.LitePal;

public class ActivityTelnet extends BaseActivity {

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
     * Because the Intent is shared by connect, disconnect and send, the ip and port extras put on
     * it remain when a message is sent.
     */
    private Intent serverIntent;
    private AdapterMsg adapterMsg;
    /**
     * Starts from the live service check, turns true as soon as a connect is requested, and turns
     * false on disconnect or on a matching error message.
     */
    private boolean isStart;

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telnet);
        ButterKnife.bind(this);
        initViews();
        // Only SERVER_MSG messages whose ServerMsg names the telnet service are handled. The data
        // is cast to ServerMsg on the assumption that such messages carry one.
        disposable = RxBus.getInstance().toObservable(MyMessage.class).subscribe(msg -> {
            if (msg != null) {
                if (msg.getType() == Constants.SERVER_MSG
                        && ((ServerMsg) msg.getData()).getServerType() == Constants.TELNET_SERVICE) {

                    // The bus callback may arrive off the main thread, so the widget changes are
                    // posted to the UI thread.
                    ActivityTelnet.this.runOnUiThread(() -> {
                        rlProgressBar.setVisibility(View.GONE);
                        if (isStart) {
                            tvExecute.setText(getString(R.string.disconnection));
                            tvExecute.setBackgroundResource(R.drawable.btn_selector_red);
                        } else {
                            tvExecute.setText(getString(R.string.connect));
                            tvExecute.setBackgroundResource(R.drawable.btn_selector_green);
                        }
                        adapterMsg.addDataAndRefresh((ServerMsg) msg.getData());
                        // Moves the selection to the last row, for example index 2 when three
                        // messages are listed.
                        listView.setSelection(adapterMsg.getCount() - 1);

                        // Either failure string found in the text marks the connection as down.
                        // This replaces the button state chosen above with connect and green.
                        if (((ServerMsg) msg.getData()).getMsg().contains(
                                getString(R.string.lost_connection_to_host))
                                || ((ServerMsg) msg.getData()).getMsg().contains(
                                getString(R.string.port_unavailable))) {
                            isStart = false;
                            tvExecute.setText(getString(R.string.connect));
                            tvExecute.setBackgroundResource(R.drawable.btn_selector_green);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        serverIntent = new Intent(this, TelnetService.class);
        adapterMsg = new AdapterMsg(this);
        listView.setAdapter(adapterMsg);
        // Posted so the refresh and jump to the end run after the list is attached.
        listView.post(() -> {
            adapterMsg.notifyDataSetChanged();
            listView.setSelection(adapterMsg.getCount());
        });
        // Asking the system whether the service runs keeps the button correct when the screen is
        // reopened during a session.
        isStart = AppUtils.isServiceRunning(this, TelnetService.class.getName());
        etIp.setText((String) SharedPreferencesUtils.getData(this, "telnet_ip", ""));
        etPort.setText((String) SharedPreferencesUtils.getData(this, "telnet_port", ""));

        if (isStart) {
            tvExecute.setText(getString(R.string.disconnection));
            tvExecute.setBackgroundResource(R.drawable.btn_selector_red);
        } else {
            tvExecute.setText(getString(R.string.connect));
            tvExecute.setBackgroundResource(R.drawable.btn_selector_green);
        }

        // Uses the literal 102, matching the delete in the clear action; changing one without the
        // other would mix or lose stored messages.
        List<ServerMsg> msgs = LitePal.where("serverType = ?", "102").find(ServerMsg.class);
        adapterMsg.addDataAndRefresh(msgs);
    }

    @OnClick({R.id.tvExecute, R.id.imgClear, R.id.imgSend})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tvExecute: {

                // Disconnecting shows the overlay, which hides again when the next telnet message
                // arrives.
                if (isStart) {
                    stopService(serverIntent);
                    isStart = false;
                    rlProgressBar.setVisibility(View.VISIBLE);
                } else {
                    // IP is checked before port, so with both empty only the IP toast shows, and
                    // nothing starts.
                    if (TextUtils.isEmpty(etIp.getText().toString())) {
                        ToastUtil.showToast(R.string.please_enter_ip);
                    } else if (TextUtils.isEmpty(etPort.getText().toString())) {
                        ToastUtil.showToast(R.string.please_enter_the_port_number);
                    } else {
                        serverIntent.putExtra("ip", etIp.getText().toString());
                        serverIntent.putExtra("port", etPort.getText().toString());
                        startService(serverIntent);
                        isStart = true;
                        rlProgressBar.setVisibility(View.VISIBLE);
                        // Both values are saved only after a connect request, and initViews fills
                        // them back in next time.
                        SharedPreferencesUtils.saveData(this, "telnet_ip",
                                etIp.getText().toString());
                        SharedPreferencesUtils.saveData(this, "telnet_port",
                                etPort.getText().toString());
                    }
                }
            }
            break;

            case R.id.imgClear: {
                // Deletes the stored telnet messages and the shown rows, then posts a refresh
                // message for other bus subscribers.
                LitePal.deleteAll(ServerMsg.class, "serverType = 102");
                adapterMsg.clearData();
                RxBus.getInstance().post(new MyMessage<>(Constants.MINE_MSG, Constants.NEED_REFRESH_MAIN_TELNET_VIEW));
            }
            break;

            case R.id.imgSend: {

                // Uses the live service check, not isStart. Sending is another startService call
                // with a sendMsg extra, which reaches the running service's onStartCommand.
                if (AppUtils.isServiceRunning(ActivityTelnet.this, TelnetService.class.getName())) {
                    serverIntent.putExtra("sendMsg", etSendMsg.getText().toString());
                    startService(serverIntent);
                    etSendMsg.setText("");
                    hideSoftInput(etSendMsg);
                } else {
                    ToastUtil.showToast(R.string.the_server_has_not_been_connected_yet_please_connect_to_the_server_first);
                }
            }
            break;
        }
    }

}
