package com.renvevex.tzapp;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.renvevex.tzapp.dsbridge.X5DWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does (launcher MainActivity: create, start, resume) under Robolectric
 * and prints what the screen shows. Not part of the test run: see README, "Start the app".
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        X5DWebView webView = activity.findViewById(R.id.webview);
        TextView title = activity.findViewById(R.id.tv_title);
        TextView company = activity.findViewById(R.id.tv_screen_company);
        boolean splash = activity.findViewById(R.id.iv_screen).getVisibility() == View.VISIBLE;
        System.out.println("loaded URL: " + shadowOf((WebView) webView.getView()).getLastLoadedUrl());
        System.out.println("title: " + title.getText());
        System.out.println("splash shown: " + splash + " (" + company.getText() + ")");
    }
}
