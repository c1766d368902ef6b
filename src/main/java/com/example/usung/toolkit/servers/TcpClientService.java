/*
 * Keeps one TCP connection as a started service. The first start reads ip and port and connects on
 * a thread pool, and later starts send their sendMsg text. ReceiveThread logs each received chunk
 * as a saved ServerMsg posted on RxBus. The link ends when the server sends "ServiceClose", closes
 * the stream or fails with an IOException, or when the service is stopped. onDestroy then sends
 * "QuitServer" and posts a closing status. The socket streams and isConnect are shared by every
 * thread.
 */
package com.example.usung.toolkit.servers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.example.usung.toolkit.R;
import com.example.usung.toolkit.bean.Constants;
import com.example.usung.toolkit.bean.MyMessage;
import com.example.usung.toolkit.bean.ServerMsg;
import com.example.usung.toolkit.utils.RxBus;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TcpClientService extends Service {
    private Socket socket;
    private String ip;
    private String port;
    private InputStream is;
    private DataInputStream dis;
    /**
     * Single buffer reused by every read, each of which fills at most 2048 bytes.
     */
    private byte[] buff = new byte[2048];
    private PrintWriter pw;
    /**
     * Written and read by the connect and receive threads and by onDestroy, hence volatile.
     */
    private volatile boolean isConnect;
    /**
     * Set by ReceiveThread when the server ends the link; onDestroy uses it to choose the closing
     * message.
     */
    private boolean isServerBreak;
    private ExecutorService executorService;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {//被系统重启时没有参数，无法继续
            stopSelf();
            return START_NOT_STICKY;
        }
        // A new cached pool is created on every start command and the field then points at it, so
        // ConnectThread hands ReceiveThread to the newest pool.
        executorService = Executors.newCachedThreadPool();
        // isConnect turns true only after ConnectThread finishes, so a start that arrives while
        // the connect is still under way is treated as another connect request.
        if (!isConnect) {
            ip = intent.getStringExtra("ip");
            port = intent.getStringExtra("port");
            ConnectThread connectThread = new ConnectThread();
            executorService.execute(connectThread);
        } else {
            String sendMsg = intent.getStringExtra("sendMsg");
            SendThread sendThread = new SendThread(sendMsg);
            executorService.execute(sendThread);
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private class ConnectThread implements Runnable {
        @Override
        public void run() {
            try {
                socket = new Socket(ip, Integer.parseInt(port));
                // Reads then throw SocketTimeoutException after 5 s without data, so ReceiveThread
                // can recheck isConnect instead of blocking indefinitely.
                socket.setSoTimeout(5000);
                is = socket.getInputStream();
                dis = new DataInputStream(is);
                pw = new PrintWriter(socket.getOutputStream(),
                        true);
                isConnect = true;
            } catch (IOException e) {
                isConnect = false;
                e.printStackTrace();
            }
            if (isConnect) {
                ReceiveThread receiveThread = new ReceiveThread();
                executorService.execute(receiveThread);
                ServerMsg serverMsg = new ServerMsg(Constants.TCP_CLIENT_SERVICE, getString
                        (R.string.successful_connection_to_server), true);
                serverMsg.save();
                RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, serverMsg));
            } else {
                // Because isConnect is false here, onDestroy posts connection_server_failed.
                stopSelf();
            }
        }
    }

    @Override
    public void onDestroy() {
        ServerMsg serverMsg;
        if (isConnect) {
            // QuitServer goes out asynchronously and SendThread keeps it out of the log; clearing
            // isConnect makes ReceiveThread leave its loop at the next read or timeout and close
            // the socket.
            SendThread sendThread = new SendThread("QuitServer");
            executorService.execute(sendThread);
            isConnect = false;
            // Example: the server closes the stream, ReceiveThread reads -1, sets isServerBreak
            // and calls stopSelf; isConnect is still true here, so QuitServer is sent and
            // server_shutdown is logged.
            if (isServerBreak)
                serverMsg = new ServerMsg(Constants.TCP_CLIENT_SERVICE, getString(R
                        .string.server_shutdown), false);
            else
                serverMsg = new ServerMsg(Constants.TCP_CLIENT_SERVICE, getString(R.string
                        .successful_disconnection_of_server), false);
        } else {
            serverMsg = new ServerMsg(Constants.TCP_CLIENT_SERVICE, getString(R.string
                    .connection_server_failed), false);
        }
        serverMsg.save();
        RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, serverMsg));
        super.onDestroy();
    }

    private class ReceiveThread implements Runnable {
        int rcvLen;
        String str;

        @Override
        public void run() {
            while (isConnect) {
                try {
                    rcvLen = dis.read(buff);
                    if (rcvLen != -1) {
                        // One read may hold part of a line or several lines; newlines are stripped
                        // below, so "hi\n" arriving as 3 bytes is logged as "hi".
                        str = new String(buff, 0, rcvLen, "utf-8");
                        // The marker is matched anywhere in the chunk, and that chunk is not
                        // logged.
                        if (!TextUtils.isEmpty(str) && str.contains("ServiceClose")) {
                            isServerBreak = true;
                            stopSelf();
                            break;
                        } else {
                            ServerMsg serverMsg = new ServerMsg(Constants.TCP_CLIENT_SERVICE, str.replace("\n", ""), isConnect);
                            serverMsg.save();
                            RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, serverMsg));
                        }
                    } else {
                        isServerBreak = true;
                        stopSelf();
                        break;
                    }
                } catch (SocketTimeoutException e) {
                    //5秒内没有数据，继续等待
                } catch (IOException e) {
                    e.printStackTrace();
                    isServerBreak = true;//连接被重置等，服务器已断开
                    stopSelf();
                    break;
                }
            }
            try {
                pw.close();
                is.close();
                dis.close();
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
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
                // println ends the message with the line separator and, with autoflush on, writes
                // it out at once.
                pw.println(msg);
                pw.flush();
                // Only the quit command stays out of the log; every other send is stored with
                // msgType 1 (sent).
                if (!msg.contains("QuitServer")) {
                    ServerMsg serverMsg = new ServerMsg(Constants.TCP_CLIENT_SERVICE, msg,
                            isConnect);
                    serverMsg.setMsgType(1);
                    serverMsg.save();
                    RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, serverMsg));
                }
            } catch (Exception e) {
                ServerMsg serverMsg = new ServerMsg(Constants.TCP_CLIENT_SERVICE,
                        getString(R.string.message_failure), isConnect);
                serverMsg.setMsgType(1);
                serverMsg.save();
                RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, serverMsg));
                e.printStackTrace();
            }
        }
    }
}
