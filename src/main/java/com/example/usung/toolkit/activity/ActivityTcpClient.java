/*
 * Connects to a TCP server through TcpClientService, sends text over the connection and shows the
 * traffic as a message list. The Connect button either starts the service with ip and port extras
 * or stops it. The send button starts the same service again with a sendMsg extra, but only when
 * the service is already running. Replies arrive over RxBus and are added to the list on the UI
 * thread, and three kinds of message text reset the button to Connect. Earlier traffic is loaded
 * from LitePal rows with serverType 103, and the last ip and port are saved in SharedPreferences.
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
import com.example.usung.toolkit.servers.TcpClientService;
import com.example.usung.toolkit.utils.AppUtils;
import com.example.usung.toolkit.utils.RxBus;
import com.example.usung.toolkit.utils.SharedPreferencesUtils;
import com.example.usung.toolkit.utils.ToastUtil;

import java.util.List;

import org.litepal.LitePal;

public class ActivityTcpClient extends BaseActivity {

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
     * Whether the connection is taken as open. It starts from the service's running state, clicks
     * flip it, and disconnect-type messages clear it.
     */
    private boolean isStart;
    /**
     * One intent carries the ip, port and sendMsg extras. Extras set earlier stay on it, so later
     * starts carry them too.
     */
    private Intent serverIntent;
    private AdapterMsg adapterMsg;

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tcp_client);
        ButterKnife.bind(this);
        initViews();
        // Subscribing after initViews ensures adapterMsg and the views exist when messages arrive.
        disposable = RxBus.getInstance()
            .toObservable(MyMessage.class)
            .subscribe(message -> {
                // Only server messages from the TCP client service are handled, and their data is
                // cast to ServerMsg without a check.
                if (message == null || message.getType() != Constants.SERVER_MSG) return;

                // 103: messages from the TCP client service
                if (((ServerMsg)message.getData()).getServerType() == Constants.TCP_CLIENT_SERVICE){
                    // The UI is changed on the main thread because the bus can deliver on the
                    // thread that posted.
                    runOnUiThread(() -> {
                        // Any reply ends the progress wait started by a connect or disconnect
                        // click.
                        rlProgressBar.setVisibility(View.GONE);
                        if (isStart) {
                            tvExecute.setText(getString(R.string.disconnection));
                            tvExecute.setBackgroundResource(R.drawable.btn_selector_red);
                        }else{
                            tvExecute.setText(getString(R.string.connect));
                            tvExecute.setBackgroundResource(R.drawable.btn_selector_green);
                        }
                        adapterMsg.addDataAndRefresh((ServerMsg) message.getData());
                        listView.setSelection(adapterMsg.getCount()-1);

                        // A server shutdown, a failed connect or a successful disconnect all mean
                        // the connection is gone. Each is found as a substring of its localized
                        // string.
                        if (((ServerMsg)message.getData()).getMsg().contains(getString(R.string.server_shutdown)) ||
                                ((ServerMsg)message.getData()).getMsg().contains(getString(R.string.connection_server_failed)) ||
                                ((ServerMsg)message.getData()).getMsg().contains(getString(R.string.successful_disconnection_of_server))) {
                            isStart = false;
                            tvExecute.setText(getString(R.string.connect));
                            tvExecute.setBackgroundResource(R.drawable.btn_selector_green);
                        }
                    });
                }
            });

    }

    @Override
    protected void initViews() {
        super.initViews();
        serverIntent = new Intent(this, TcpClientService.class);
        adapterMsg = new AdapterMsg(this);
        listView.setAdapter(adapterMsg);
        // The refresh is posted so that it runs after the list view has been laid out.
        listView.post(() -> {
            adapterMsg.notifyDataSetChanged();
            listView.setSelection(adapterMsg.getCount());
        });

        // Checked by class name, so returning to this screen shows Disconnect while an earlier
        // connection is still live.
        isStart = AppUtils.isServiceRunning(this, "com.example.usung.toolkit.servers.TcpClientService");
        // The empty-string defaults leave both fields blank on first use.
        etIp.setText((String) SharedPreferencesUtils.getData(this,"tcp_client_ip",""));
        etPort.setText((String) SharedPreferencesUtils.getData(this,"tcp_client_port",""));
        if (isStart) {
            tvExecute.setText(getString(R.string.disconnection));
            tvExecute.setBackgroundResource(R.drawable.btn_selector_red);
        }else{
            tvExecute.setText(getString(R.string.connect));
            tvExecute.setBackgroundResource(R.drawable.btn_selector_green);
        }

        // 103 is the TCP client's type, matching the filter in the bus handler.
        List<ServerMsg> list = LitePal.where("serverType = ?", "103").find(ServerMsg.class);
        adapterMsg.addDataAndRefresh(list);
    }

    @OnClick({R.id.tvExecute, R.id.imgClear, R.id.imgSend})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tvExecute:
                // Disconnect clears isStart at once; the button text waits for the service's
                // reply.
                if (isStart) {
                    stopService(serverIntent);
                    isStart = false;
                    rlProgressBar.setVisibility(View.VISIBLE);
                }else{
                    if (TextUtils.isEmpty(etIp.getText().toString())) {
                        ToastUtil.showToast(R.string.please_enter_ip);
                        return;
                    }

                    // The port is only checked for emptiness and is passed on as text.
                    if (TextUtils.isEmpty(etPort.getText().toString())) {
                        ToastUtil.showToast(R.string.please_enter_the_port_number);
                        return;
                    }
                    // ip and port go as String extras; for example, a port typed as 8080 arrives
                    // as "8080".
                    serverIntent.putExtra("ip", etIp.getText().toString());
                    serverIntent.putExtra("port", etPort.getText().toString());
                    startService(serverIntent);
                    isStart = true;
                    rlProgressBar.setVisibility(View.VISIBLE);
                    // Inputs are saved after each connect attempt so that the next visit fills
                    // them in.
                    SharedPreferencesUtils.saveData(this,"tcp_client_ip",etIp.getText().toString());
                    SharedPreferencesUtils.saveData(this,"tcp_client_port",etPort.getText().toString());
                }
                break;
            case R.id.imgClear:
                // Clears the stored TCP client rows and the on-screen list, then posts
                // NEED_REFRESH_MAIN_TCP_CLIENT_VIEW on the bus for its listeners.
                LitePal.deleteAll(ServerMsg.class, "serverType = 103");
                adapterMsg.clearData();
                RxBus.getInstance().post(new MyMessage<>(Constants.MINE_MSG, Constants.NEED_REFRESH_MAIN_TCP_CLIENT_VIEW));
                break;
            case R.id.imgSend:
                // Checks the live service state rather than isStart, so a send is refused once the
                // service has stopped, even if isStart has not been cleared yet.
                if (AppUtils.isServiceRunning(this, "com.example.usung.toolkit.servers.TcpClientService")) {
                    // Sending reuses startService, so the running service receives the intent
                    // again with the sendMsg extra; an empty field is sent as an empty string.
                    serverIntent.putExtra("sendMsg", etSendMsg.getText().toString());
                    startService(serverIntent);
                    etSendMsg.setText("");
                    hideSoftInput(etSendMsg);
                }else{
                    ToastUtil.showToast(R.string.the_server_has_not_been_connected_yet_please_connect_to_the_server_first);
                }
                break;
            default:
                break;
        }
    }
}
