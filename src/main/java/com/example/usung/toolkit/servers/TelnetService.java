/*
 * Keeps a single Telnet session inside an Android Service, using the Apache Commons Net
 * TelnetClient with terminal type VT220. The first start intent supplies "ip" and "port" and runs
 * ConnectThread on a pool thread; once connected, later intents deliver "sendMsg" text that
 * SendThread writes as a command line. ReceiveThread polls the input stream, decodes each chunk as
 * GB2312 and posts it, stopping on certain server texts, and then disconnects and closes the
 * streams. All outcomes are saved as ServerMsg records and posted on RxBus, and the volatile
 * isConnect flag links the threads with onDestroy.
 */
package com.example.usung.toolkit.servers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.example.usung.toolkit.R;
import com.example.usung.toolkit.bean.Constants;
import com.example.usung.toolkit.bean.MyMessage;
import com.example.usung.toolkit.bean.ServerMsg;
import com.example.usung.toolkit.utils.RxBus;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.net.telnet.TelnetClient;

public class TelnetService extends Service {
    private TelnetClient client;
    private InputStream in;
    private PrintStream ps;
    private String ip;
    private String port;
    /**
     * Set on pool threads and read by the receive loop and onDestroy, hence volatile.
     */
    private volatile boolean isConnect;
    private ExecutorService executorService;//线程池

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null) {//被系统重启时没有参数，无法继续
            stopSelf();
            return START_NOT_STICKY;
        }
        // The client is kept for the lifetime of this service instance and reused by later start
        // commands.
        if (client == null) {
            client = new TelnetClient("VT220");//终端类型指定为VT220
        }
        executorService = Executors.newCachedThreadPool();//创建线程池
        if (isConnect) {
            String msg = intent.getStringExtra("sendMsg");
            SendThread st = new SendThread(msg);
            executorService.execute(st);
        } else {
            ip = intent.getStringExtra("ip");
            port = intent.getStringExtra("port");
            ConnectThread ct = new ConnectThread();
            executorService.execute(ct);
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    @Override
    public void onDestroy() {
        // Clearing isConnect ends ReceiveThread's loop at its next check, within about 500 ms, and
        // that thread then disconnects the client.
        if (isConnect) {
            isConnect = false;
            ServerMsg receiveMsg = new ServerMsg(Constants.TELNET_SERVICE, this.getString(R.string.lost_connection_to_host), false);
            receiveMsg.save();
            RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, receiveMsg));
        }
        super.onDestroy();
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class ConnectThread implements Runnable {
        @Override
        public void run() {
            try {
                // A refused or unreachable host surfaces as an IOException, which leaves isConnect
                // false.
                client.connect(ip, Integer.parseInt(port));
                in = client.getInputStream();
                ps = new PrintStream(client.getOutputStream());
                isConnect = true;
            } catch (IOException e) {
                isConnect = false;
                e.printStackTrace();
            }
            ServerMsg receiveMsg = null;
            if (isConnect) {
                receiveMsg = new ServerMsg(Constants.TELNET_SERVICE, ip + ":" + port + " " + getString(R.string.ports_available), true);
                // The receive loop is started only after the streams are assigned, so it never
                // reads a null stream.
                ReceiveThread rt = new ReceiveThread();
                executorService.execute(rt);
            } else {
                receiveMsg = new ServerMsg(Constants.TELNET_SERVICE, ip + ":" + port + " " + getString(R.string.port_unavailable), false);
            }
            receiveMsg.save();
            RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, receiveMsg));
            if (!isConnect) {
                stopSelf();//连接失败，销毁该Service
            }
        }
    }

    private class SendThread implements Runnable {
        String msg;

        SendThread(String msg) {
            this.msg = msg;
        }

        @Override
        public void run() {
            try {
                // println adds the line separator after the explicit "\r", so each command ends
                // with CR followed by the platform separator.
                ps.println(msg + "\r");
                ps.flush();
                // The exit command is still sent to the host before the service stops; stopSelf
                // leads to onDestroy, which clears isConnect.
                if (msg.equals("exit")) {
                    stopSelf();//退出连接并销毁该Service
                } else {
                    ServerMsg receiveMsg = new ServerMsg(Constants.TELNET_SERVICE, msg, isConnect);
                    receiveMsg.setMsgType(1);
                    receiveMsg.save();
                    RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, receiveMsg));
                }
            } catch (Exception e) {
                ServerMsg receiveMsg = new ServerMsg(Constants.TELNET_SERVICE, getString(R.string.failed_to_send_command), isConnect);
                receiveMsg.setMsgType(1);
                receiveMsg.save();
                RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, receiveMsg));
                e.printStackTrace();
            }
        }
    }

    private class ReceiveThread implements Runnable {
        @Override
        public void run() {
            while (isConnect) {
                //等待有可读数据
                int ava = 0;
                try {
                    // Polls every 500 ms until bytes are buffered or the session is ended.
                    while (ava == 0 && isConnect) {
                        Thread.sleep(500);
                        ava = in.available();
                    }
                    if (!isConnect) {
                        break;
                    }
                    // The buffer is sized to the available count, and the fill loop repeats
                    // because a single read may return fewer bytes.
                    byte[] buff = new byte[ava];
                    int read = 0;
                    while (read < buff.length) {
                        read += in.read(buff, read, buff.length - read);
                    }
                    String result = new String(buff, "gb2312");
                    // A chunk of exactly one zero byte is treated as the server refusing further
                    // connections.
                    if (buff.length == 1 && buff[0] == 0) {
                        ServerMsg receiveMsg = new ServerMsg(Constants.TELNET_SERVICE, "Telnet Service已经到达连接上限。", isConnect);
                        receiveMsg.save();
                        RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, receiveMsg));
                        stopSelf();
                        break;
                    } else if (result.contains("不允许更多到telnet服务器的连接") || result.contains("Connection: close") || result.contains("Telnet Server has closed") || result.contains("timed out")) {
                        ServerMsg receiveMsg = new ServerMsg(Constants.TELNET_SERVICE, result, isConnect);
                        receiveMsg.save();
                        RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, receiveMsg));
                        stopSelf();
                        break;
                    } else {
                        ServerMsg receiveMsg = new ServerMsg(Constants.TELNET_SERVICE, result, isConnect);
                        receiveMsg.save();
                        RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, receiveMsg));
                    }
                } catch (IOException e) {
                    // Read errors are only logged, and the outer loop carries on while isConnect
                    // stays true.
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            //isConnect为false时，断开连接。
            try {
                // Reached only after the loop ends, whether isConnect was cleared or a terminating
                // message broke out.
                if (client != null) {
                    client.disconnect();
                }
                if (in != null) {
                    in.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
