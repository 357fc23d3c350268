/*
 * Base screen for subclasses: onCreate stores the activity as context, inflates the layout id the
 * subclass returns, then calls initView before initData, so data setup can use views that are
 * already bound.
 */
package com.renvevex.tzapp;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 页面基类：设置布局后依次初始化控件和数据
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(layoutResID());
        initView();
        initData();
    }

    public abstract int layoutResID();

    public abstract void initView();

    public abstract void initData();
}
