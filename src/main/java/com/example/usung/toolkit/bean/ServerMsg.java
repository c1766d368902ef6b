/*
 * LitePal-backed record of one service log line; save() writes it to the database, and the same
 * object is also posted whole over RxBus. Being Serializable lets it be put into an Intent or
 * Bundle.
 */
package com.example.usung.toolkit.bean;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

/**
 * <p>存放服务端的日志<p/>
 */
public class ServerMsg extends LitePalSupport implements Serializable {
    private int id;//在数据库中的id
    private int msgType;//0是接收，1是发送
    private int serverType;//消息所代表的服务
    private String msg;//消息内容
    /**
     * The shown services pass true for lines produced while they run and false for their closing
     * status line.
     */
    private boolean isStart;//服务是否开启
    private String senderName;

    /**
     * msgType stays 0 (received) and senderName stays null unless set later; the TCP client marks
     * its own sends with setMsgType(1).
     */
    public ServerMsg(int serverType, String msg, boolean isStart) {
        this.serverType = serverType;
        this.msg = msg;
        this.isStart = isStart;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getServerType() {
        return serverType;
    }

    public void setServerType(int serverType) {
        this.serverType = serverType;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isStart() {
        return isStart;
    }

    public void setStart(boolean start) {
        isStart = start;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }
}
