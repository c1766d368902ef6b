/*
 * Runs the system ping command on a background thread and turns each output line into a saved
 * ServerMsg that is posted on RxBus, followed by a closing status entry. onStartCommand stores the
 * arguments and launches the reader thread. onDestroy clears the shared isPing flag, which the
 * thread checks after each line so it can stop early.
 */
package com.example.usung.toolkit.servers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.example.usung.toolkit.R;
import com.example.usung.toolkit.bean.Constants;
import com.example.usung.toolkit.bean.MyMessage;
import com.example.usung.toolkit.bean.ServerMsg;
import com.example.usung.toolkit.utils.RxBus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PingService extends Service {
    private static String TAG = PingService.class.getSimpleName();
    private String pingCommand;
    /**
     * Volatile because onDestroy writes it on the main thread while StartThread reads it.
     */
    private volatile boolean isPing;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {//被系统重启时没有参数，无法继续
            stopSelf();
            return START_NOT_STICKY;
        }
        pingCommand = intent.getStringExtra("pingCommand");
        // Each start launches another thread, and all running threads share this one flag and the
        // pingCommand field.
        isPing = true;
        StartThread startThread = new StartThread();
        startThread.start();
        // The flags argument is ignored by the default implementation, which returns a sticky
        // result; after a kill the system may restart the service with a null intent, handled
        // above.
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class StartThread extends Thread {
        @Override
        public void run() {
            Process process = null;
            BufferedReader bufferedReader = null;
            String message = "";
            try {
                // pingCommand holds only the arguments: "-c 4 host" becomes "ping -c 4 host".
                process = Runtime.getRuntime().exec("ping ".concat(pingCommand));
                bufferedReader = new BufferedReader(new InputStreamReader(process.
                        getInputStream()));
                String line;
                while ((line = bufferedReader.readLine())
                        != null) {
                    // Checked only after a line is read, so a stop takes effect when ping prints
                    // its next line.
                    if (!isPing) {
                        break;
                    }
                    ServerMsg serverMsg = new ServerMsg(Constants.PING_SERVICE, line, true);
                    serverMsg.save();
                    RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, serverMsg));
                    message += line;
                }
                Log.d(TAG, "ping结束或者停止了");
                ServerMsg serverMsg = new ServerMsg(Constants.PING_SERVICE, getString(R.string.ping_is_over_or_stopped), false);
                serverMsg.save();
                RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, serverMsg));
                stopSelf();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                    if (process != null) {
                        // Destroying the process also ends ping when the loop broke before ping
                        // finished by itself.
                        process.destroy();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        isPing = false;
        super.onDestroy();
    }
}
