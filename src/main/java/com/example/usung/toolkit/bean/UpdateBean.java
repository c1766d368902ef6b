/*
 * Gson fills these private fields by name, so each field name must match its JSON key exactly; a
 * renamed field no longer matches its key and keeps its default value.
 */
package com.example.usung.toolkit.bean;

/**
 * <p>服务器上的版本信息，由Gson从json文件解析<p/>
 */
public class UpdateBean {
    /**
     * Stays 0 when the JSON has no such key.
     */
    private int versionCode;
    private String versionName;
    private String releaseTime;
    private String releaseNote;
    /**
     * Has a setter like releaseNote; every other field can only be read after parsing.
     */
    private String releaseNote_en;
    private String releaseApp_en;//安装包的名字，也是下载目录
    private String releaseUrl;//安装包的下载地址

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    public String getReleaseNote() {
        return releaseNote;
    }

    public void setReleaseNote(String releaseNote) {
        this.releaseNote = releaseNote;
    }

    public String getReleaseNote_en() {
        return releaseNote_en;
    }

    public void setReleaseNote_en(String releaseNote_en) {
        this.releaseNote_en = releaseNote_en;
    }

    public String getReleaseApp_en() {
        return releaseApp_en;
    }

    public String getReleaseUrl() {
        return releaseUrl;
    }
}
