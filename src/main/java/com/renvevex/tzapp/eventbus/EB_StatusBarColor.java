/*
 * Event message that carries a status bar color string and a theme flag, both set by the
 * constructor.
 */
package com.renvevex.tzapp.eventbus;

/**
 * 修改状态栏颜色和theme的消息
 */
public class EB_StatusBarColor {
    public String color;
    public boolean theme;

    public EB_StatusBarColor(String color, boolean theme) {
        this.color = color;
        this.theme = theme;
    }
}
