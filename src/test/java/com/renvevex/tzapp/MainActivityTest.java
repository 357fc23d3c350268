/*
 * Robolectric test that builds the launcher activity through its full lifecycle, reaches the
 * platform WebView inside X5DWebView, and checks the first load, the web settings and the splash
 * views. It then calls the captured chrome client by hand: progress callbacks decide when the
 * splash goes away, and title callbacks decide what the title bar reads.
 */
package com.renvevex.tzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.renvevex.tzapp.dsbridge.X5DWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** J1: the launcher screen loads the portal behind the splash and follows the page title. */
    @Test
    public void opensPortalBehindSplashAndFollowsTitle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        X5DWebView x5 = activity.findViewById(R.id.webview);
        WebView webView = (WebView) x5.getView();
        ShadowWebView shadow = shadowOf(webView);

        // The loaded address carries the SDK version parameter twice, once in the query and once
        // after the fragment, and is compared as an exact string.
        assertEquals("https://portal.example/tzApp/?tzczSdkVersion=2#/?tzczSdkVersion=2", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        View splash = activity.findViewById(R.id.iv_screen);
        TextView company = activity.findViewById(R.id.tv_screen_company);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.VISIBLE, company.getVisibility());
        assertTrue(company.getText().length() > 0);

        // Progress below 100 must leave the splash up; only the finished load at 100 hides both
        // the splash and the company text.
        shadow.getWebChromeClient().onProgressChanged(webView, 60);
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.GONE, company.getVisibility());

        TextView title = activity.findViewById(R.id.tv_title);
        // Each title callback follows a history push, as in a real navigation. A URL-like title
        // reads the loading text, and a plain one is shown as it is.
        shadow.pushEntryToHistory("portal.example/tzApp");
        shadow.getWebChromeClient().onReceivedTitle(webView, "portal.example/tzApp");
        assertEquals("系统加载中", title.getText().toString());
        shadow.pushEntryToHistory("通知公告");
        shadow.getWebChromeClient().onReceivedTitle(webView, "通知公告");
        assertEquals("通知公告", title.getText().toString());
    }
}
