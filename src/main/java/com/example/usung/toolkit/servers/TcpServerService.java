/*
 * Runs a TCP server inside an Android Service that is driven entirely by start intents. The first
 * intent with a "port" extra opens a ServerSocket on a pooled thread, and later intents with
 * "sendMsg" broadcast that text to every connected client. An accept loop hands each incoming
 * socket to its own ClientSocketThread, which adds itself to the shared copy-on-write list, reads
 * text until the peer quits or closes, and then removes itself. Every status change, received
 * chunk and failure becomes a ServerMsg that is saved and posted on RxBus under
 * Constants.SERVER_MSG. The volatile isStart flag is shared by all threads, and clearing it in
 * onDestroy drives the shutdown.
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
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TcpServerService extends Service {
    private String port;
    /**
     * Written on pool threads and in onDestroy on the main thread, and read by the accept and
     * client loops, hence volatile; it is true only once the ServerSocket has been bound.
     */
    private volatile boolean isStart;
    private ServerSocket serverSocket = null;
    private ExecutorService executorService;//线程池
    /**
     * Copy-on-write lets broadcasts and shutdown iterate while client threads add or remove
     * themselves concurrently without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<ClientSocketThread> cstLists;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null) {//被系统重启时没有参数，无法继续
            stopSelf();
            return START_NOT_STICKY;
        }
        if (cstLists == null) {
            cstLists = new CopyOnWriteArrayList<>();
        }
        executorService = Executors.newCachedThreadPool();//创建线程池
        if (isStart) {//如果服务器启动成功了，就不再启动新的线程了。只发消息。
            sendMsgToAllClient(intent.getStringExtra("sendMsg"));
        } else {
            port = intent.getStringExtra("port");//获取端口号
            StartServersThread sst = new StartServersThread();
            executorService.execute(sst);
        }
        // The base Service implementation ignores the flags argument and returns START_STICKY, or
        // its compatibility variant.
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    @Override
    public void onDestroy() {
        // isStart is false when binding failed, which includes the stopSelf in StartServersThread,
        // so the else branch reports that the server could not open.
        if (isStart) {
            // Clearing the flag first lets the accept loop exit after its current accept times
            // out, within 5 s, and close the ServerSocket. It also makes client threads skip their
            // disconnect notices during shutdown.
            isStart = false;
            new Thread(() -> {
                try {
                    // The sleep runs on its own thread, so onDestroy itself returns at once.
                    Thread.sleep(1500);//延迟1.5秒
                    // Clients receive the literal line "ServiceClose", written on this thread so
                    // that it goes out before their sockets are closed below.
                    new SendMsgThread("ServiceClose").run();
                    for (ClientSocketThread cst : cstLists) {
                        cst.closeClientSocket();
                    }
                    ServerMsg receiveMsg = new ServerMsg(Constants.TCP_SERVER_SERVICE, getString(R.string.successful_server_shutdown), false);
                    receiveMsg.setMsgType(1);
                    receiveMsg.save();
                    RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, receiveMsg));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }).start();

        } else {
            ServerMsg receiveMsg = new ServerMsg(Constants.TCP_SERVER_SERVICE, getString(R.string.failed_to_open_server), false);
            receiveMsg.setMsgType(1);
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

    private class StartServersThread implements Runnable {
        @Override
        public void run() {
            //启动服务器
            try {
                // A bind failure, such as a port already in use, lands in the IOException branch
                // and leaves isStart false.
                serverSocket = new ServerSocket(Integer.parseInt(port));
                // The 5 s accept timeout returns control to ReceiveThread regularly, so its loop
                // can see isStart turn false. Each timeout arrives as a SocketTimeoutException,
                // which getSocket turns into null.
                serverSocket.setSoTimeout(5000);
                isStart = true;
            } catch (IOException e) {
                isStart = false;
                e.printStackTrace();
            }
            if (isStart) {
                ReceiveThread rt = new ReceiveThread();
                executorService.execute(rt);
                ServerMsg receiveMsg = new ServerMsg(Constants.TCP_SERVER_SERVICE, getString(R.string.successful_server_opening), true);
                receiveMsg.setMsgType(1);
                receiveMsg.save();
                RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, receiveMsg));
            } else {
                stopSelf();//服务器没能成功启动，就将此Service销毁
            }
        }
    }

    private class ReceiveThread implements Runnable {
        @Override
        public void run() {
            while (isStart) {//只有当服务器启动时才接受连接
                // Blocks for at most 5 s; a null result means a timeout or an error, and the loop
                // simply tries again.
                Socket socket = getSocket(serverSocket);
                if (socket != null) {//有客户端连接进来
                    ClientSocketThread cst = new ClientSocketThread(socket);
                    executorService.execute(cst);
                }
            }
            try {
                serverSocket.close();//服务器停止后关闭ServerSocket
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null on any IOException, including the periodic accept timeout, so the caller must
     * check for null.
     */
    private Socket getSocket(ServerSocket serverSocket) {
        try {
            return serverSocket.accept();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on the main thread from onStartCommand: the text is recorded locally first and then
     * delivered asynchronously on the pool. Text containing ServiceClose is not recorded but is
     * still sent to the clients.
     */
    public void sendMsgToAllClient(String msg) {
        if (!msg.contains("ServiceClose")) {
            ServerMsg receiveMsg = new ServerMsg(Constants.TCP_SERVER_SERVICE, msg, isStart);
            receiveMsg.setMsgType(1);
            receiveMsg.save();
            RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, receiveMsg));
        }
        SendMsgThread smt = new SendMsgThread(msg);
        executorService.execute(smt);
    }

    /**
     * The iteration works on a snapshot of cstLists, so a client that registers while a send is in
     * progress does not get this message.
     */
    private class SendMsgThread implements Runnable {
        String msg;

        SendMsgThread(String msg) {
            this.msg = msg;
        }

        @Override
        public void run() {
            //将消息发送给所有客户端
            for (ClientSocketThread cst : cstLists) {
                cst.sendMsg(msg);
            }
        }
    }

    /*
    每个连接进来的客户端由一个单独的线程负责收发。
     */
    private class ClientSocketThread implements Runnable {
        Socket socket;
        byte[] buff = new byte[2048];
        InputStream is;
        OutputStream os;
        boolean isRun = true;
        String ip;
        PrintWriter pw;
        String receivedMsg;

        /**
         * Runs on the accept thread before the client is registered, so the join notice is posted
         * before the client can receive broadcasts.
         */
        ClientSocketThread(Socket socket) {
            this.socket = socket;
            this.ip = socket.getInetAddress().toString().replace('/', ' ');
            ServerMsg receiveMsg = new ServerMsg(Constants.TCP_SERVER_SERVICE, ip + " " + getString(R.string.join_in), isStart);
            receiveMsg.setMsgType(1);
            receiveMsg.save();
            RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, receiveMsg));
            try {
                // With no data, is.read throws SocketTimeoutException after 5 s and the loop
                // checks isRun again, so closeClientSocket can end the loop.
                socket.setSoTimeout(5000);
                is = socket.getInputStream();
                os = socket.getOutputStream();
                // Autoflush is true, so each println is flushed.
                pw = new PrintWriter(os, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            // Registration happens on this client's own pool thread, so a broadcast sent before
            // this line runs does not reach the client.
            cstLists.add(this);
            int len;
            while (isRun && !socket.isClosed() && !socket.isInputShutdown()) {//如果socket的某一端没有关闭
                try {
                    // Each read returns whatever bytes have arrived, up to 2048. One message can
                    // therefore be split across reads, or several messages merged into one, and
                    // the checks below apply to each chunk.
                    if ((len = is.read(buff)) != -1) {
                        receivedMsg = new String(buff, 0, len);
                        Log.i("tcpserver", "收到客户端消息: " + receivedMsg);
                        // QuitServer anywhere in a chunk ends the session, and that chunk is not
                        // recorded.
                        if (receivedMsg.contains("QuitServer")) {
                            isRun = false;
                        } else {
                            ServerMsg receiveMsg = new ServerMsg(Constants.TCP_SERVER_SERVICE, receivedMsg.replace("\n", ""), isStart);
                            receiveMsg.setSenderName(socket.getInetAddress().toString().substring(1, socket.getInetAddress().toString().length()));
                            receiveMsg.save();
                            RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, receiveMsg));
                        }
                    } else {
                        isRun = false;//客户端已关闭连接
                    }
                } catch (SocketTimeoutException e) {
                    //5秒内没有数据，继续等待
                } catch (IOException e) {
                    e.printStackTrace();
                    isRun = false;//连接被重置或已关闭
                }
            }
            //客户端断开
            try {
                // isStart is false during server shutdown, so no disconnect notice is posted then.
                if (isStart) {
                    ServerMsg receiveMsg = new ServerMsg(Constants.TCP_SERVER_SERVICE, socket.getInetAddress().toString().replace('/', ' ') + " " + getString(R.string.disconnect), isStart);
                    receiveMsg.setMsgType(1);
                    receiveMsg.save();
                    RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, receiveMsg));
                }
                socket.close();
                cstLists.remove(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Called from SendMsgThread on pool threads while this client's run loop reads on another
         * thread.
         */
        void sendMsg(String msg) {
            try {
                // PrintWriter never throws IOException; checkError flushes and reports a failed
                // write, which is thrown here so that the catch posts the failure.
                pw.println(msg);
                pw.flush();
                if (pw.checkError()) {
                    throw new IOException();
                }
            } catch (Exception e) {
                // Catching Exception also covers a null pw, which happens when stream setup failed
                // in the constructor.
                ServerMsg receiveMsg = new ServerMsg(Constants.TCP_SERVER_SERVICE, getString(R.string.to) + socket.getInetAddress().toString().replace('/', ' ') + getString(R.string.message_failure), isStart);
                receiveMsg.setMsgType(1);
                receiveMsg.save();
                RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, receiveMsg));
            }
        }

        /**
         * Closing the socket makes a blocked read throw, which ends the run loop at once rather
         * than waiting for the 5 s timeout.
         */
        void closeClientSocket() {
            try {
                isRun = false;
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
