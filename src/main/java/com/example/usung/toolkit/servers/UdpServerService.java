/*
 * Runs a UDP server on the ip and port given in the first start intent. Binding happens on a pool
 * thread, and a receive loop then turns each datagram into a ServerMsg that is saved and posted on
 * RxBus. Once the server is running, later start intents carrying "sendMsg" reply to the sender of
 * the last received datagram. The volatile isStart flag and the static socket and packet are
 * shared by all these threads. onDestroy clears the flag, so the loop exits within one socket
 * timeout and closes the socket itself.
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

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * UDP 服务
 *
 */
public class UdpServerService extends Service {
    /**
     * Written by the start thread and by onDestroy and read by the receive loop, so it is volatile
     * and the loop sees the change.
     */
    private volatile boolean isStart;
    private String ip;
    private String port;
    private ExecutorService executorService;
    /**
     * Backing array of receivePacket; a datagram longer than 2048 bytes is cut to this size by
     * DatagramSocket.receive.
     */
    private byte[] buff=new byte[2048];
    private static DatagramSocket socket;
    /**
     * Reused for every receive, so after each datagram its address and port are the latest
     * sender's, which SendMsgThread uses as the reply target.
     */
    private static   DatagramPacket receivePacket;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered, so the service is driven only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {//被系统重启时没有参数，无法继续
            stopSelf();
            return START_NOT_STICKY;
        }
        // The receive loop started later by StartServersThread is submitted to whatever pool this
        // field holds at that moment.
        executorService = Executors.newCachedThreadPool();
        // Before binding, the intent carries "ip" and "port"; once isStart is true, each intent is
        // read as an outgoing "sendMsg".
        if(isStart){
            String sendMsg=intent.getStringExtra("sendMsg");
            SendMsgThread sendMsgThread=new SendMsgThread(sendMsg);
            executorService.execute(sendMsgThread);
        }else {
            ip=intent.getStringExtra("ip");
            port=intent.getStringExtra("port");
            StartServersThread startServersThread=new StartServersThread();
            executorService.execute(startServersThread);
        }
        // The base Service result makes the service sticky, and a sticky restart arrives with a
        // null intent, which the check above stops.
        return super.onStartCommand(intent,Service.START_STICKY,startId);
    }

    @Override
    public void onDestroy() {
        // Clearing isStart ends the receive loop, and the shutdown notice is posted from a
        // separate thread after 1500 ms so onDestroy does not block.
        if(isStart){
            isStart=false;
            new Thread(()->{
                try{
                    Thread.sleep(1500);
                    ServerMsg serverMsg=new ServerMsg(Constants.UDP_SERVER_SERVICE,getString(R.string.successful_server_shutdown),false);
                    serverMsg.setMsgType(1);
                    serverMsg.save();
                    RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, serverMsg));
                }catch (InterruptedException e){
                    e.printStackTrace();
                }

            }).start();
        }else {
            // This branch also runs when binding failed, because StartServersThread then calls
            // stopSelf with isStart false, so the failure notice is reported here.
            ServerMsg serverMsg=new ServerMsg(Constants.UDP_SERVER_SERVICE, getString(R.string.failed_to_open_server),false);
            serverMsg.setMsgType(1);
            serverMsg.save();
            RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, serverMsg));
        }
        super.onDestroy();
    }

    private class StartServersThread implements Runnable{

        @Override
        public void run() {
            // A port string that is not a number throws NumberFormatException here, outside the
            // try, so that case never reaches the failure branch below.
            InetSocketAddress inetSocketAddress=new InetSocketAddress(ip,Integer.parseInt(port));
            try {
                //绑定socket
                socket=new DatagramSocket(inetSocketAddress);
                // With a 5000 ms timeout, receive throws SocketTimeoutException, an IOException,
                // so the loop wakes regularly to recheck isStart.
                socket.setSoTimeout(5000);
                isStart=true;
            } catch (IOException e) {
                isStart=false;
                e.printStackTrace();
            }
            //初始化packet
            receivePacket=new DatagramPacket(buff,buff.length);
            if(isStart){
                ReceiveThread receiveThread=new ReceiveThread();
                executorService.execute(receiveThread);
                ServerMsg serverMsg=new ServerMsg(Constants.UDP_SERVER_SERVICE, getString(R.string.successful_server_opening),true);
                serverMsg.setMsgType(1);
                serverMsg.save();
                RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, serverMsg));
            }else {
                // Leads to onDestroy with isStart false, which saves and posts the "failed to
                // open" message.
                UdpServerService.this.stopSelf();
            }
        }
    }

    private class ReceiveThread implements Runnable{

        @Override
        public void run() {
            String revMsg;
            while (isStart){
                try {
                    // Blocks up to 5000 ms; a timeout is caught below and the loop simply tries
                    // again.
                    socket.receive(receivePacket);
                    // Decodes only this datagram's bytes (offset and length), using the platform
                    // default charset.
                    revMsg=new String(receivePacket.getData(),receivePacket.getOffset(),receivePacket.getLength());
                    ServerMsg serverMsg=new ServerMsg(Constants.UDP_SERVER_SERVICE,revMsg,isStart);
                    // InetAddress.toString gives "/a.b.c.d" when no host name is known;
                    // substring(1) drops the leading slash.
                    serverMsg.setSenderName(receivePacket.getAddress().toString().substring(1,receivePacket.getAddress().toString().length()));
                    serverMsg.save();
                    RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, serverMsg));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The socket is closed by the receive thread, not by onDestroy, so it stays open until
            // the current receive returns.
            socket.close();
        }
    }

    private  class SendMsgThread implements Runnable{
        String msg;
        SendMsgThread(String msg){
            this.msg=msg;
        }
        @Override
        public void run() {
            // A packet that has never received anything has a null address and port -1, so with no
            // known client the message is dropped silently.
            if(receivePacket.getAddress()==null || receivePacket.getPort()== -1){
                return;
            }else try {
                Log.d("SocketInfo","客户端IP："+receivePacket.getAddress().getHostAddress()+"客户端Port:"+receivePacket.getPort());
                DatagramPacket datagramPacket=new DatagramPacket(msg.getBytes(),msg.getBytes().length,receivePacket.getAddress(),receivePacket.getPort());
                socket.send(datagramPacket);
                // Only after a successful send is the outgoing text saved and posted as a type 1
                // entry.
                ServerMsg serverMsg=new ServerMsg(Constants.UDP_SERVER_SERVICE,msg,isStart);
                serverMsg.setMsgType(1);
                serverMsg.save();
                RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, serverMsg));
            } catch (IOException e) {
                // On a send error, a message_failure entry is recorded instead of the text.
                ServerMsg serverMsg=new ServerMsg(Constants.UDP_SERVER_SERVICE,getString(R.string.message_failure),isStart);
                serverMsg.setMsgType(1);
                serverMsg.save();
                RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, serverMsg));
                e.printStackTrace();
            }
        }
    }
}
