/*
 * Holds the server's version-check answer: a description, two int update flags and a url, with
 * plain getters and setters and no logic of its own.
 */
package com.renvevex.tzapp.bean;

//获取服务器版本号
public class VersonBean {
    private String description;// 服务器版本描述
    /**
     * Both flags are ints, so each reads 0 when never set.
     */
    private int forceupdate; // 是否强制更新
    private int needupdate;// 是否需要更新
    private String url;

    public String getDescription() {
        return description;
    }

    public int getForceupdate() {
        return forceupdate;
    }

    public int getNeedupdate() {
        return needupdate;
    }

    public String getUrl() {
        return url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setForceupdate(int forceupdate) {
        this.forceupdate = forceupdate;
    }

    public void setNeedupdate(int needupdate) {
        this.needupdate = needupdate;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
