/*
 * Standard API envelope that keeps the status code and text next to a generic data payload;
 * toString prints all four fields for logging.
 */
package com.renvevex.tzapp.http.modle;

import java.io.Serializable;

/**
 * api标准数据外包装，
 * 状态码及提示信息和实体数据同级，实体数据这里使用泛型
 */
public class CaiResponse<T> implements Serializable {
    private static final long serialVersionUID = 5213230387175987834L;

    public int code;
    public String message;
    /**
     * Both message and msg are kept, so a caller reads whichever one the response filled.
     */
    public String msg;
    public T data;


    @Override
    public String toString() {
        return "CaiResponse{" +
            "code=" + code +
            ", message='" + message + '\'' +
            ", msg='" + msg + '\'' +
            ", data=" + data +
            '}';
    }
}
