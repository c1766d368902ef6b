/*
 * Works as a UDP client inside an Android Service. The first start intent records the target "ip"
 * and "port" and opens a DatagramSocket on an ephemeral local port; later intents send their
 * "sendMsg" text to that target as one datagram. ReceiveThread listens on the same socket and
 * posts the text of each datagram it receives. Status, sent, received and failure messages become
 * ServerMsg records saved and posted on RxBus, and clearing the volatile isConnect flag in
 * onDestroy ends the receive loop.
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
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UdpClientService extends Service {
    private String ip, port;
    private volatile boolean isConnect;
    /**
     * socket and receivePacket are static, so they are shared by all instances of this service
     * class.
     */
    private static DatagramSocket socket;
    /**
     * A datagram longer than 2048 bytes is truncated to fit this buffer.
     */
    private byte[] buff = new byte[2048];
    private static DatagramPacket receivePacket;
    private ExecutorService executorService;//线程池

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null) {//被系统重启时没有参数，无法继续
            stopSelf();
            return START_NOT_STICKY;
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
        ServerMsg receiveMsg;
        // The else branch runs when the socket never opened, which includes the stopSelf from
        // ConnectThread.
        if (isConnect) {
            isConnect = false;
            receiveMsg = new ServerMsg(Constants.UDP_CLIENT_SERVICE, this.getString(R.string.successful_disconnection_monitoring), false);
        } else {
            receiveMsg = new ServerMsg(Constants.UDP_CLIENT_SERVICE, this.getString(R.string.failure_to_monitor), false);
        }
        receiveMsg.save();
        RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, receiveMsg));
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
                socket = new DatagramSocket();
                // The 5 s receive timeout lets the receive loop check isConnect again; each
                // timeout is caught as an IOException and ignored.
                socket.setSoTimeout(5000);
                isConnect = true;
            } catch (IOException e) {
                isConnect = false;
                e.printStackTrace();
            }
            // Every receive reuses buff through this one packet, so each datagram overwrites the
            // previous one.
            receivePacket = new DatagramPacket(buff, buff.length);
            if (isConnect) {
                ReceiveThread rt = new ReceiveThread();
                executorService.execute(rt);
                ServerMsg receiveMsg = new ServerMsg(Constants.UDP_CLIENT_SERVICE, getString(R.string.successful_monitoring), true);
                receiveMsg.save();
                RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, receiveMsg));
            } else {
                stopSelf();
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
            InetAddress serverIp;
            try {
                // The target name is resolved again on each send, so a host name may need a lookup
                // for every message.
                serverIp = InetAddress.getByName(ip);
            } catch (UnknownHostException e) {
                ServerMsg receiveMsg = new ServerMsg(Constants.UDP_CLIENT_SERVICE, getString(R.string.server_not_found), isConnect);
                receiveMsg.setMsgType(1);
                receiveMsg.save();
                RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, receiveMsg));

                e.printStackTrace();
                return;
            }
            // The text is encoded with the platform default charset, and the port string is parsed
            // again on each send.
            DatagramPacket datagramPacket = new DatagramPacket(msg.getBytes(), msg.getBytes().length, serverIp, Integer.parseInt(port));
            try {
                socket.send(datagramPacket);
                ServerMsg receiveMsg = new ServerMsg(Constants.UDP_CLIENT_SERVICE, msg, isConnect);
                receiveMsg.setMsgType(1);
                receiveMsg.save();
                RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, receiveMsg));
            } catch (IOException e) {
                ServerMsg receiveMsg = new ServerMsg(Constants.UDP_CLIENT_SERVICE, getString(R.string.message_failure), isConnect);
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
                try {
                    socket.receive(receivePacket);
                    // The offset and length limit the string to the received datagram, so a 5-byte
                    // reply gives 5 bytes of text, not the whole 2048-byte buffer.
                    String recStr = new String(receivePacket.getData(), receivePacket.getOffset(), receivePacket.getLength());
                    ServerMsg receiveMsg = new ServerMsg(Constants.UDP_CLIENT_SERVICE, recStr, isConnect);
                    receiveMsg.save();
                    RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, receiveMsg));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs once isConnect is false after onDestroy, releasing the local port.
            socket.close();
        }
    }


}
