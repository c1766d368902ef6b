/*
 * Builds and runs the main list screen of network tools: ping, telnet, TCP and UDP clients, and
 * TCP and UDP servers, each shown as a row backed by a MainData entry. On create it fills the rows
 * from the last stored ServerMsg of each server type in LitePal and binds them to AdapterMain. It
 * then subscribes to RxBus MyMessage events, which relabel a row's button and message when that
 * row's service starts or stops. It also runs an update check, after asking for external-storage
 * write permission where needed. It stops all six services on destroy and needs two back presses
 * to quit.
 */
package com.example.usung.toolkit;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.example.usung.toolkit.activity.ActivityAbout;
import com.example.usung.toolkit.adapters.AdapterMain;
import com.example.usung.toolkit.base.BaseActivity;
import com.example.usung.toolkit.bean.Constants;
import com.example.usung.toolkit.bean.MainData;
import com.example.usung.toolkit.bean.MyMessage;
import com.example.usung.toolkit.bean.ServerMsg;
import com.example.usung.toolkit.servers.PingService;
import com.example.usung.toolkit.servers.TcpClientService;
import com.example.usung.toolkit.servers.TcpServerService;
import com.example.usung.toolkit.servers.TelnetService;
import com.example.usung.toolkit.servers.UdpClientService;
import com.example.usung.toolkit.servers.UdpServerService;
import com.example.usung.toolkit.utils.CustomUpdateAppHelper;
import com.example.usung.toolkit.utils.PermissionHelper;
import com.example.usung.toolkit.utils.RxBus;
import com.example.usung.toolkit.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

/**
 * Relies on BaseActivity for the disposable field that holds the RxBus subscription, and for the
 * base initViews.
 */
public class MainActivity extends BaseActivity {
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.rlProgressBar)
    RelativeLayout rlProgressBar;
    /**
     * Row models in display order. Indexes 0 to 3 and 5 to 6 are tool rows and index 4 is the
     * spacer, so the positions passed to serverMsgUpDateView and mineMsgUpDateView index straight
     * into this list.
     */
    private ArrayList<MainData> dataList = new ArrayList<>();
    private AdapterMain adapterMain;

    /**
     * Kept so that onDestroy can stop each service with the same component intent; all six are
     * built in initViews.
     */
    private Intent pingServiceIntent, telnetServiceIntent, tcpClientServiceIntent, udpClientServiceIntent, tcpServerServiceIntent, udpServerServiceIntent;
    /**
     * Null until initViews runs, so every use of it must come after that call.
     */
    private CustomUpdateAppHelper mCustomUpdateAppHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        // Order matters here. The rows must exist before initViews hands dataList to the adapter.
        // initViews must create the update helper before the permission branch below calls it. The
        // RxBus handlers use adapterMain, so subscribing comes last.
        createDataList();
        initViews();
        setRxBus();

        // When a runtime check is needed, the update check runs here only if requestPerssions
        // returns true. The only other route to it is the isAllGranted callback in
        // onRequestPermissionsResult.
        if(PermissionHelper.needCheckPermission()){
            if(PermissionHelper.requestPerssions(this,100,permissions)){
                mCustomUpdateAppHelper.registerUpdateBoradcastReceiver();
                mCustomUpdateAppHelper.getUpdateJsonAndCheckNew("http://updates.example/android/ToolKitTxt.txt","",false);
            }
        }else{
            // Without a runtime permission check, the update receiver is registered and the check
            // starts at once.
            mCustomUpdateAppHelper.registerUpdateBoradcastReceiver();
            mCustomUpdateAppHelper.getUpdateJsonAndCheckNew("http://updates.example/android/ToolKitTxt.txt","",false);
        }
    }

    // Server type codes map to list positions; position 4 is the spacer row.
    @SuppressLint("CheckResult")
    private void setRxBus() {
        // Subscribes for MyMessage events and keeps the subscription in the inherited disposable
        // field. SERVER_MSG events carry a ServerMsg whose server type picks the row, and MINE_MSG
        // events carry an Integer refresh code. A null message is skipped, and codes that match no
        // case are ignored.
        disposable = RxBus.getInstance().toObservable(MyMessage.class).
                subscribe(message -> {
                    if (message != null)
                        if (message.getType() == Constants.SERVER_MSG) {
                            // Each server update is posted with runOnUiThread because it edits
                            // list rows and views.
                            switch (((ServerMsg) message.getData()).getServerType()) {
                                case Constants.PING_SERVICE:
                                    runOnUiThread(() -> serverMsgUpDateView(message, Constants.PING));
                                    break;
                                case Constants.TELNET_SERVICE:
                                    runOnUiThread(() -> serverMsgUpDateView(message, Constants.TELNET));
                                    break;
                                case Constants.TCP_CLIENT_SERVICE:
                                    runOnUiThread(() -> serverMsgUpDateView(message, Constants.TCP_CLIENT));
                                    break;
                                case Constants.UDP_CLIENT_SERVICE:
                                    runOnUiThread(() -> serverMsgUpDateView(message, Constants.UDP_CLIENT));
                                    break;
                                case Constants.TCP_SERVER_SERVICE:
                                    runOnUiThread(() -> serverMsgUpDateView(message, Constants.TCP_SERVER));
                                    break;
                                case Constants.UDP_SERVER_SERVICE:
                                    runOnUiThread(() -> serverMsgUpDateView(message, Constants.UDP_SERVER));
                                    break;
                            }
                        } else if (message.getType() == Constants.MINE_MSG) {
                            // The payload is cast to Integer, so a MINE_MSG carrying anything else
                            // throws ClassCastException. Each matched code only clears that row's
                            // message text.
                            switch ((Integer) message.getData()) {
                                case Constants.NEED_REFRESH_MAIN_PING_VIEW:
                                    mineMsgUpDateView(Constants.PING);
                                    break;
                                case Constants.NEED_REFRESH_MAIN_TELNET_VIEW:
                                    mineMsgUpDateView(Constants.TELNET);
                                    break;
                                case Constants.NEED_REFRESH_MAIN_TCP_CLIENT_VIEW:
                                    mineMsgUpDateView(Constants.TCP_CLIENT);
                                    break;
                                case Constants.NEED_REFRESH_MAIN_UDP_CLIENT_VIEW:
                                    mineMsgUpDateView(Constants.UDP_CLIENT);
                                    break;
                                case Constants.NEED_REFRESH_MAIN_TCP_SERVER_VIEW:
                                    mineMsgUpDateView(Constants.TCP_SERVER);
                                    break;
                                case Constants.NEED_REFRESH_MAIN_UDP_SERVER_VIEW:
                                    mineMsgUpDateView(Constants.UDP_SERVER);
                                    break;
                            }
                        }
                });
    }

    /**
     * Sets the row's button label and start flag from ServerMsg.isStart, then copies the message
     * text into the row and redraws only that row. A stopped service gets the label for starting
     * it again (ping, connect, monitor or open). A started one gets stop, disconnection or close.
     * For example, a PING message with isStart true leaves the PING row labelled R.string.stop
     * with start set to true.
     */
    private void serverMsgUpDateView(MyMessage message, int position) {
        if (!((ServerMsg) message.getData()).isStart()) {
            switch (position) {
                case Constants.PING:
                    dataList.get(position).setBottomString(getString(R.string.ping));
                    dataList.get(position).setStart(false);
                    break;
                case Constants.TELNET:
                case Constants.TCP_CLIENT:
                    dataList.get(position).setBottomString(getString(R.string.connect));
                    dataList.get(position).setStart(false);
                    break;
                case Constants.UDP_CLIENT:
                    dataList.get(position).setBottomString(getString(R.string.monitor));
                    dataList.get(position).setStart(false);
                    break;
                case Constants.TCP_SERVER:
                case Constants.UDP_SERVER:
                    dataList.get(position).setBottomString(getString(R.string.open));
                    dataList.get(position).setStart(false);
                    break;
            }
        } else {
            switch (position) {
                case Constants.PING:
                    dataList.get(position).setBottomString(getString(R.string.stop));
                    dataList.get(position).setStart(true);
                    break;
                case Constants.TELNET:
                case Constants.TCP_CLIENT:
                case Constants.UDP_CLIENT:
                    dataList.get(position).setBottomString(getString(R.string.disconnection));
                    dataList.get(position).setStart(true);
                    break;
                case Constants.TCP_SERVER:
                case Constants.UDP_SERVER:
                    dataList.get(position).setBottomString(getString(R.string.close));
                    dataList.get(position).setStart(true);
                    break;
            }
        }
        // Hidden after every server message, whether the service started or stopped.
        rlProgressBar.setVisibility(View.GONE);
        dataList.get(position).setMessage(((ServerMsg) message.getData()).getMsg());
        adapterMain.updateView(position);
    }

    /**
     * Clears the row's message text and redraws just that row; the button label and start flag
     * stay as they are.
     */
    private void mineMsgUpDateView(int position) {
        dataList.get(position).setMessage("");
        adapterMain.updateView(position);
    }

    /**
     * Each tool row starts with its start flag false and its idle label. Its message is the msg of
     * the last ServerMsg that LitePal returns for that server type, or empty when none are stored.
     * Types 101 to 104 fill positions 0 to 3, and 105 and 106 fill 5 and 6. For example, if three
     * rows have serverType 102, the telnet row shows the third one's msg.
     */
    private void createDataList() {
        List<ServerMsg> serverMsgs0 = LitePal.where("serverType = ?", "101").find(ServerMsg.class);
        MainData toolData;
        if (serverMsgs0.size() == 0) {
            toolData = new MainData(R.mipmap.ping_icon, getString(R.string.ping), 0, false, getString(R.string.ping), "");
        } else {
            toolData = new MainData(R.mipmap.ping_icon, getString(R.string.ping), 0, false, getString(R.string.ping), serverMsgs0.get(serverMsgs0.size() - 1).getMsg());
        }

        List<ServerMsg> serverMsgs1 = LitePal.where("serverType = ?", "102").find(ServerMsg.class);
        MainData toolData1;
        if (serverMsgs1.size() == 0) {
            toolData1 = new MainData(R.mipmap.telnet_icon, getString(R.string.telnet), 0, false, getString(R.string.connect), "");
        } else {
            toolData1 = new MainData(R.mipmap.telnet_icon, getString(R.string.telnet), 0, false, getString(R.string.connect), serverMsgs1.get(serverMsgs1.size() - 1).getMsg());
        }

        List<ServerMsg> serverMsgs2 = LitePal.where("serverType = ?", "103").find(ServerMsg.class);
        MainData toolData2;
        if (serverMsgs2.size() == 0) {
            toolData2 = new MainData(R.mipmap.tcp_clien_icon, getString(R.string.tcp_client), 0, false, getString(R.string.connect), "");
        } else {
            toolData2 = new MainData(R.mipmap.tcp_clien_icon, getString(R.string.tcp_client), 0, false, getString(R.string.connect), serverMsgs2.get(serverMsgs2.size() - 1).getMsg());
        }

        List<ServerMsg> serverMsgs3 = LitePal.where("serverType = ?", "104").find(ServerMsg.class);
        MainData toolData3;
        if (serverMsgs3.size() == 0) {
            toolData3 = new MainData(R.mipmap.udp_client_icon, getString(R.string.udp_client), 0, false, getString(R.string.monitor), "");
        } else {
            toolData3 = new MainData(R.mipmap.udp_client_icon, getString(R.string.udp_client), 0, false, getString(R.string.monitor), serverMsgs3.get(serverMsgs3.size() - 1).getMsg());
        }

        // The spacer passes 1 as the third argument where every tool row passes 0, and it has no
        // title, label or message.
        MainData toolData_space = new MainData(R.mipmap.ic_launcher, "", 1, false, "", "");

        List<ServerMsg> serverMsgs5 = LitePal.where("serverType = ?", "105").find(ServerMsg.class);
        MainData toolData5;
        if (serverMsgs5.size() == 0) {
            toolData5 = new MainData(R.mipmap.tcp_server_icon, getString(R.string.tcp_server), 0, false, getString(R.string.open), "");
        } else {
            toolData5 = new MainData(R.mipmap.tcp_server_icon, getString(R.string.tcp_server), 0, false, getString(R.string.open), serverMsgs5.get(serverMsgs5.size() - 1).getMsg());
        }

        List<ServerMsg> serverMsgs6 = LitePal.where("serverType = ?", "106").find(ServerMsg.class);
        MainData toolData6;
        if (serverMsgs6.size() == 0) {
            toolData6 = new MainData(R.mipmap.udp_server_icon, getString(R.string.udp_server), 0, false, getString(R.string.open), "");
        } else {
            toolData6 = new MainData(R.mipmap.udp_server_icon, getString(R.string.udp_server), 0, false, getString(R.string.open), serverMsgs6.get(serverMsgs6.size() - 1).getMsg());
        }
        // The add order fixes the positions, so it must match the Constants row positions that the
        // RxBus handlers use.
        dataList.add(toolData);
        dataList.add(toolData1);
        dataList.add(toolData2);
        dataList.add(toolData3);
        dataList.add(toolData_space);
        dataList.add(toolData5);
        dataList.add(toolData6);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The adapter gets the list view and progress bar along with the shared dataList, so row
        // edits made in this class appear after adapterMain.updateView.
        adapterMain = new AdapterMain(this, dataList, listView, rlProgressBar);
        listView.setAdapter(adapterMain);
        pingServiceIntent = new Intent(this, PingService.class);
        telnetServiceIntent = new Intent(this, TelnetService.class);
        tcpClientServiceIntent = new Intent(this, TcpClientService.class);
        udpClientServiceIntent = new Intent(this, UdpClientService.class);
        tcpServerServiceIntent = new Intent(this, TcpServerService.class);
        udpServerServiceIntent = new Intent(this, UdpServerService.class);
        // Created here, before the permission branch in onCreate uses it.
        mCustomUpdateAppHelper =new CustomUpdateAppHelper(this);
    }

    @OnClick(R.id.imgInfo)
    public void onViewClicked() {
        startActivity(new Intent(this, ActivityAbout.class));
    }

    @Override
    protected void onDestroy() {
        // Stops every tool service before the activity is torn down, using the intents built in
        // initViews.
        stopService(pingServiceIntent);
        stopService(telnetServiceIntent);
        stopService(tcpClientServiceIntent);
        stopService(udpClientServiceIntent);
        stopService(tcpServerServiceIntent);
        stopService(udpServerServiceIntent);
        super.onDestroy();
    }

    /**
     * Time of the last back press that showed the quit toast; 0 means there has been none yet.
     */
    private long mExitTime = 0;

    @Override
    public void onBackPressed() {
        exit();
    }

    public void exit() {
        // Quits only if the previous toast was at most 2000 ms ago. On the first press, now minus
        // 0 is far over 2000, so it shows the toast and records now. A second press 1500 ms later
        // finishes the activity; one 2500 ms later shows the toast again and resets the time.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            ToastUtil.showToast(R.string.press_again_and_quit);
            mExitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    /**
     * The permissions requested in onCreate with request code 100.
     */
    private String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes 100 as the request code to the helper. The update check starts only when
        // isAllGranted is true, and a denial goes to the settings prompt instead.
        PermissionHelper.onRequestPermissionsResult(100, permissions, grantResults, new PermissionHelper.OnRequestPermissionsResultCallbacks() {
            @Override
            public void onPermissionsGranted(int requestCode, List<String> perms, boolean isAllGranted) {
                if(isAllGranted){
                    mCustomUpdateAppHelper.registerUpdateBoradcastReceiver();
                    mCustomUpdateAppHelper.getUpdateJsonAndCheckNew("http://updates.example/android/ToolKitTxt.txt","",false);
                }
            }

            @Override
            public void onPermissionsDenied(int requestCode, List<String> perms, boolean isAllDenied) {
                // Hands the prompt text and this class's simple name to the helper's settings
                // opener.
                PermissionHelper.openSettingActivity(MainActivity.this, MainActivity.class.getSimpleName(), getString(R.string.permission_prompt), false);
            }
        });
    }
}
