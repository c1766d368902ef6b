/*
 * Runs a ping through PingService and shows its output as a scrolling message list. The Ping
 * button toggles the service. Starting it sends the entered target with a fixed count of 10 as an
 * intent extra; stopping it calls stopService. In both cases a progress overlay shows until the
 * service replies. Replies arrive on RxBus as MyMessage objects, and those from the ping service
 * are added to the list on the UI thread. Earlier output is loaded from LitePal rows with
 * serverType 101, and the last target is kept in SharedPreferences.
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
import com.example.usung.toolkit.servers.PingService;
import com.example.usung.toolkit.utils.AppUtils;
import com.example.usung.toolkit.utils.RxBus;
import com.example.usung.toolkit.utils.SharedPreferencesUtils;
import com.example.usung.toolkit.utils.ToastUtil;

import java.util.List;

import org.litepal.LitePal;

public class ActivityPing extends BaseActivity {

    @BindView(R.id.etCommand)
    EditText etCommand;
    @BindView(R.id.tvExecute)
    TextView tvExecute;
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.rlProgressBar)
    RelativeLayout rlProgressBar;
    @BindView(R.id.rlCommonOrder)
    RelativeLayout rlCommonOrder;

    /**
     * True while the service is taken to be running. initViews sets it from the real service
     * state; clicks then toggle it, and a stop message clears it.
     */
    private boolean isStart;

    /**
     * The same intent is used for starting and stopping, so stopService targets the same
     * PingService component.
     */
    private Intent serverIntent;
    private AdapterMsg adapterMsg;

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ping);
        ButterKnife.bind(this);
        initViews();
        // Subscribing after initViews ensures adapterMsg and the views exist when the first
        // message is handled.
        disposable = RxBus.getInstance()
                .toObservable(MyMessage.class)
                .subscribe(message -> {
                    // Every bus message reaches this subscription, so only server messages are
                    // passed on. Their data is then cast to ServerMsg without a check.
                    if (message == null || message.getType() != Constants.SERVER_MSG) return;

                    // 101: messages from the ping service
                    if (((ServerMsg)message.getData()).getServerType() == Constants.PING_SERVICE){
                        // UI updates are posted to the main thread because a bus event can be
                        // delivered on the posting thread.
                        runOnUiThread(() -> {
                            // Any reply from the service ends the wait started by a start or stop
                            // click.
                            rlProgressBar.setVisibility(View.GONE);
                            if (isStart) {
                                tvExecute.setText(getString(R.string.stop));
                                tvExecute.setBackgroundResource(R.drawable.btn_selector_red);
                            }else{
                                tvExecute.setText(getString(R.string.ping));
                                tvExecute.setBackgroundResource(R.drawable.btn_selector_green);
                            }

                            adapterMsg.addDataAndRefresh((ServerMsg) message.getData());
                            // Scrolls to the row that was just added.
                            listView.setSelection(adapterMsg.getCount()-1);

                            // End of run is found by looking for the localized over_or_stop text
                            // inside the message, so the service's text must contain it in the
                            // current language.
                            if (((ServerMsg)message.getData()).getMsg().contains(getString(R.string.over_or_stop))) {
                                isStart = false;
                                tvExecute.setText(getString(R.string.ping));
                                tvExecute.setBackgroundResource(R.drawable.btn_selector_green);
                            }
                        });
                    }
                });

    }

    @Override
    protected void initViews() {
        super.initViews();

        // The common-commands panel opens by itself only the first time this screen opens, and the
        // flag is saved as soon as the panel is shown.
        boolean isStartedPing = (boolean)SharedPreferencesUtils.getData(this,"isStartedPing",false);
        if (!isStartedPing){
            rlCommonOrder.setVisibility(View.VISIBLE);
            SharedPreferencesUtils.saveData(this,"isStartedPing",true);
        }

        serverIntent = new Intent(this, PingService.class);

        adapterMsg = new AdapterMsg(this);
        listView.setAdapter(adapterMsg);
        // The refresh is posted so that it runs after the list has been laid out.
        listView.post(() -> {
            adapterMsg.notifyDataSetChanged();
            listView.setSelection(adapterMsg.getCount());
        });

        // Checks by class name whether PingService is running, so the button shows Stop for a run
        // started before this screen opened.
        isStart = AppUtils.isServiceRunning(this, "com.example.usung.toolkit.servers.PingService");
        if (isStart) {
            tvExecute.setText(getString(R.string.stop));
            tvExecute.setBackgroundResource(R.drawable.btn_selector_red);
        }else{
            tvExecute.setText(getString(R.string.ping));
            tvExecute.setBackgroundResource(R.drawable.btn_selector_green);
        }

        etCommand.setText((String) SharedPreferencesUtils.getData(this,"ping_ip",""));

        // Loads saved ping output; 101 is the ping service's type, matching the filter in the bus
        // handler.
        List<ServerMsg> list = LitePal.where("serverType = ?", "101").find(ServerMsg.class);
        adapterMsg.addDataAndRefresh(list);
    }

    @OnClick({R.id.tvExecute, R.id.imgClear,R.id.tvSure,R.id.imgCommonOrder})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tvExecute:
                // Stopping clears isStart at once, but the button text only changes when the
                // service's next message arrives.
                if (isStart) {
                    stopService(serverIntent);
                    isStart = false;
                    rlProgressBar.setVisibility(View.VISIBLE);
                }else{
                    if (TextUtils.isEmpty(etCommand.getText().toString())) {
                        ToastUtil.showToast(R.string.please_enter_the_ping_command);
                        return;
                    }

                    // Only an input that is exactly "192.168" after trimming is turned away by
                    // this check.
                    if (etCommand.getText().toString().trim().equals("192.168")) {
                        ToastUtil.showToast(R.string.please_enter_the_correct_ping_command);
                        return;
                    }

                    serverIntent.putExtra("pingCommand", "-c 10 " + etCommand.getText().toString());
                    startService(serverIntent);
                    isStart = true;
                    rlProgressBar.setVisibility(View.VISIBLE);
                    hideSoftInput(etCommand);
                    SharedPreferencesUtils.saveData(this,"ping_ip",etCommand.getText().toString());
                }
                break;
            case R.id.imgClear:
                // Deletes the stored ping rows and empties the list, then posts
                // NEED_REFRESH_MAIN_PING_VIEW on the bus for its listeners.
                LitePal.deleteAll(ServerMsg.class, "serverType = 101");
                adapterMsg.clearData();
                RxBus.getInstance().post(new MyMessage<>(Constants.MINE_MSG, Constants.NEED_REFRESH_MAIN_PING_VIEW));
                break;
            case R.id.tvSure:
                rlCommonOrder.setVisibility(View.GONE);
                break;
            case R.id.imgCommonOrder:
                rlCommonOrder.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the common-commands panel if it is open, and only leaves the screen
        // when the panel is already hidden.
        if (rlCommonOrder.getVisibility() == View.VISIBLE) {
            rlCommonOrder.setVisibility(View.GONE);
        }else{
            super.onBackPressed();
        }
    }
}
