/*
 * Channel back to the page call for an async native method: progress values, then a final result
 * that ends the call.
 */
package com.renvevex.tzapp.dsbridge;

/**
 * 异步的原生方法通过它把结果交回网页
 */
public interface CompletionHandler<T> {
    /**
     * 返回结果并结束本次调用
     */
    void complete(T retValue);

    void complete();

    /**
     * 返回中间结果（如进度），调用未结束
     */
    void setProgressData(T value);
}
