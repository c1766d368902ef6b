/*
 * Holds the display state of one row in the main list, from its icon resource and name to its row
 * type, running flag, button text and last message. Only the running flag, button text and message
 * have setters, so those are the parts of a row that can change after construction.
 */
package com.example.usung.toolkit.bean;

/**
 * <p>主页列表的一行<p/>
 */
public class MainData {
    private int iconResource;
    private String name;
    private int type;//0是工具，1是间隔
    private boolean start;//服务是否开启
    private String bottomString;//底部按钮的文字
    private String message;//最后一条消息

    public MainData(int iconResource, String name, int type, boolean start, String bottomString, String message) {
        this.iconResource = iconResource;
        this.name = name;
        this.type = type;
        this.start = start;
        this.bottomString = bottomString;
        this.message = message;
    }

    public int getIconResource() {
        return iconResource;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns the start field; the getter name differs from its setter, setStart.
     */
    public boolean getStartState() {
        return start;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public String getBottomString() {
        return bottomString;
    }

    public void setBottomString(String bottomString) {
        this.bottomString = bottomString;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
