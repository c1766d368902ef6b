/*
 * A generic bus event whose int tag and payload are set only in the constructor, so a posted
 * message cannot change afterwards.
 */
package com.example.usung.toolkit.bean;

/**
 * <p>RxBus上传递的消息，type区分消息种类，data是消息内容<p/>
 */
public class MyMessage<T> {
    private int type;
    private T data;

    public MyMessage(int type, T data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public T getData() {
        return data;
    }
}
