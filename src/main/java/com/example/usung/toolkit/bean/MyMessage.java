package com.example.usung.toolkit.bean;

/**
 * <p>RxBus上传递的消息，type区分消息种类，date是消息内容<p/>
 */
public class MyMessage<T> {
    private int type;
    private T date;

    public MyMessage(int type, T date) {
        this.type = type;
        this.date = date;
    }

    public int getType() {
        return type;
    }

    public T getDate() {
        return date;
    }
}
