/*
 * Holds two callbacks: a success, error and data result, and a plain completion flag.
 */
package com.renvevex.tzapp.http.modle;

public class MyInterface {
    public interface ResultIF<T> {
        void onResult(boolean success, String errorMsg, T data);
    }

    public interface OnlyBoolIF {
        void isDone(boolean isSucc);
    }
}
