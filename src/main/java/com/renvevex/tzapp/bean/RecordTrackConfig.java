/*
 * Plain data holder for the backend's track-recording settings: two start and end time windows
 * kept as strings and an integer interval, each with a getter and setter. Nothing here parses or
 * checks the values, so their format and the interval's unit are whatever the caller stores.
 */
package com.renvevex.tzapp.bean;

//获取后台记录轨迹配置信息
public class RecordTrackConfig {

    /**
     * The window times are stored unparsed, and start coming before end is not enforced here.
     */
    private String timeFirstStart;//第一次时间开始时间
    private String timeFirstEnd; //第一次时间结束时间
    private String timeSecondStart; // 第二次时间开始时间
    private String timeSecondEnd; // 第二次时间结束时间
    /**
     * Reads 0 when never set, since it is a primitive int.
     */
    private int timeInterval; // 时间间隔

    public String getTimeFirstStart() {
        return timeFirstStart;
    }

    public void setTimeFirstStart(String timeFirstStart) {
        this.timeFirstStart = timeFirstStart;
    }

    public String getTimeFirstEnd() {
        return timeFirstEnd;
    }

    public void setTimeFirstEnd(String timeFirstEnd) {
        this.timeFirstEnd = timeFirstEnd;
    }

    public String getTimeSecondStart() {
        return timeSecondStart;
    }

    public void setTimeSecondStart(String timeSecondStart) {
        this.timeSecondStart = timeSecondStart;
    }

    public String getTimeSecondEnd() {
        return timeSecondEnd;
    }

    public void setTimeSecondEnd(String timeSecondEnd) {
        this.timeSecondEnd = timeSecondEnd;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so an unset one prints as 'null', while the
        // interval prints bare.
        return "RecordTrackConfig{" +
                "timeFirstStart='" + timeFirstStart + '\'' +
                ", timeFirstEnd='" + timeFirstEnd + '\'' +
                ", timeSecondStart='" + timeSecondStart + '\'' +
                ", timeSecondEnd='" + timeSecondEnd + '\'' +
                ", timeInterval=" + timeInterval +
                '}';
    }
}
