/*
 * Adjusts a coordinate by reflecting it against the AMap CoordinateConverter's offset, for either
 * Baidu or GPS input. Each call builds a fresh converter, and the two methods differ only in the
 * source type they pass to from().
 */
package com.renvevex.tzapp.location;

import android.content.Context;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;

/**
 * 高德坐标转换工具，按给定坐标系的转换偏移反向修正坐标
 */
public class GaoDeLatLng {
    /**
     * 以百度坐标系的转换偏移反向修正：返回 2×输入点 − 转换结果
     * @return {纬度, 经度}，转换失败时为null
     */
    public double[] convertFromBaidu(Context context, double sourceLatitude, double sourceLongitude) {
        DPoint sourceLatLng = new DPoint(sourceLatitude, sourceLongitude);
        // The converter is bound to the given Context, so a usable context must be passed on every
        // call.
        CoordinateConverter converter = new CoordinateConverter(context);
        converter.from(CoordinateConverter.CoordType.BAIDU);
        // sourceLatLng待转换坐标点
        try {
            converter.coord(sourceLatLng);
            DPoint desLatLng = converter.convert();

            // If the converter maps point p to p+d, then 2p−(p+d)=p−d, so the offset is applied in
            // the opposite direction. Example: latitude 30.000 converted to 30.006 yields
            // 2×30.000−30.006=29.994.
            return new double[]{ 2 * sourceLatLng.getLatitude() - desLatLng.getLatitude(), 2 * sourceLatLng.getLongitude() - desLatLng.getLongitude()};

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 以GPS坐标系的转换偏移反向修正：返回 2×输入点 − 转换结果
     * @return {纬度, 经度}，转换失败时为null
     */
    public double[] convertFromGps(Context context, double sourceLatitude, double sourceLongitude) {
        DPoint sourceLatLng = new DPoint(sourceLatitude, sourceLongitude);
        CoordinateConverter converter = new CoordinateConverter(context);
        converter.from(CoordinateConverter.CoordType.GPS);
        try {
            converter.coord(sourceLatLng);
            DPoint desLatLng = converter.convert();

            // This is the same reflection as the Baidu variant, here reversing the GPS converter's
            // offset.
            return new double[]{ 2 * sourceLatLng.getLatitude() - desLatLng.getLatitude(), 2 * sourceLatLng.getLongitude() - desLatLng.getLongitude()};

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
