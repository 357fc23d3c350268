/*
 * Robolectric tests for the push-notification path. JPushMsgService handles an opened notification
 * by clearing the static badge count and starting JPushUriActivity. That activity turns the SDK's
 * intent into a MainActivity intent carrying "jpushMsg". MainActivity hands the message to the web
 * page as a clickToDetail call once the page has announced itself over the dsbridge interface.
 * pageInit imitates that announcement by invoking the bridge's call method through reflection.
 * assertClickToDetail parses the last JavaScript the WebView evaluated. The last test checks that
 * the manifest's intent filters resolve to the push components.
 */
package com.renvevex.tzapp.jpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;

import com.renvevex.tzapp.MainActivity;
import com.renvevex.tzapp.R;
import com.renvevex.tzapp.dsbridge.X5DWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static WebView web(Activity main) {
        return (WebView) ((X5DWebView) main.findViewById(R.id.webview)).getView();
    }

    /** The page announces itself, as dsbridge.js does. */
    private static void pageInit(Activity main) throws Exception {
        // Robolectric keeps the objects added with addJavascriptInterface; "_dsbridge" is the name
        // whose call(method, args) the page script invokes.
        Object bridge = shadowOf(web(main)).getJavascriptInterface("_dsbridge");
        java.lang.reflect.Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true); // not a public class
        // dsinit is sent with a JSON args string whose data is null.
        call.invoke(bridge, "_dsb.dsinit", "{\"data\":null}");
    }

    /** Asserts the page's last JS call was clickToDetail(msg). */
    private static void assertClickToDetail(Activity main, String msg) throws Exception {
        // The evaluated script has the form window._handleMessageFromNative(<json>); everything
        // after the first '(' up to the final ')' is parsed.
        String js = shadowOf(web(main)).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window._handleMessageFromNative("));
        JSONObject info = new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
        assertEquals("clickToDetail", info.getString("method"));
        // data is itself a JSON array string, so a message {"id":"42"} is expected as
        // ["{\"id\":\"42\"}"].
        assertEquals(new JSONArray().put(msg).toString(), info.getString("data"));
    }

    private Intent toUri() {
        return new Intent(app, JPushUriActivity.class);
    }

    /** Runs JPushUriActivity on the intent; returns what it started. */
    private static Intent forward(Intent in) {
        // The activity must finish exactly when it started another activity, and that activity
        // must be MainActivity.
        Activity uri = Robolectric.buildActivity(JPushUriActivity.class, in).setup().get();
        Intent out = shadowOf(uri).getNextStartedActivity();
        assertEquals(out != null, uri.isFinishing());
        if (out != null) {
            assertEquals(MainActivity.class.getName(), out.getComponent().getClassName());
        }
        return out;
    }

    /** J11: a tapped notification's extras go service → JPushUriActivity → MainActivity → page. */
    @Test
    public void tappedNotificationOpensItsPage() throws Exception {
        String extras = "{\"id\":\"42\"}";
        // The badge is set before opening, so the later check shows that opening the notification
        // cleared it.
        JPushInterface.badgeNumber = 3;
        JPushMsgService service = Robolectric.setupService(JPushMsgService.class);
        NotificationMessage message = new NotificationMessage();
        message.notificationExtras = extras;
        service.onNotifyMessageOpened(service, message);

        assertEquals(0, JPushInterface.badgeNumber);
        Intent toUri = shadowOf(service).getNextStartedActivity();
        assertEquals(JPushUriActivity.class.getName(), toUri.getComponent().getClassName());
        // A service starting an activity has no task of its own, so the intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((toUri.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent toMain = forward(toUri);
        assertEquals(extras, toMain.getStringExtra("jpushMsg"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        // Before the page announces itself no script has run; the message is delivered only after
        // dsinit.
        assertNull(shadowOf(web(main)).getLastEvaluatedJavascript());
        pageInit(main);
        assertClickToDetail(main, extras);
    }

    /** A data URI or "JMessageExtra" with JSON hands on n_extras; other text starts nothing. */
    @Test
    public void sdkIntentsHandOnTheirExtras() {
        String json = "{\"msg_id\":\"1\",\"n_extras\":{\"id\":\"7\"}}";
        // Traced: a data URI whose JSON has n_extras yields that object as a string; JSON without
        // n_extras yields ""; the "JMessageExtra" extra is read the same way; non-JSON starts
        // nothing, so forward returns null.
        assertEquals("{\"id\":\"7\"}", forward(toUri().setData(Uri.parse(json))).getStringExtra("jpushMsg"));
        assertEquals("", forward(toUri().setData(Uri.parse("{\"msg_id\":\"1\"}"))).getStringExtra("jpushMsg"));
        assertEquals("{\"id\":\"7\"}", forward(toUri().putExtra("JMessageExtra", json)).getStringExtra("jpushMsg"));
        assertNull(forward(toUri().setData(Uri.parse("not json"))));
    }

    /** onNewIntent (singleTask) reaches the page; the badge clears on resume when "appIsFirst" is "1". */
    @Test
    public void newIntentAndBadgeOnResume() throws Exception {
        JPushInterface.badgeNumber = 2;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Setup alone leaves the badge at 2, because "appIsFirst" is not yet "1".
        assertEquals(2, JPushInterface.badgeNumber);
        MainActivity main = controller.get();
        pageInit(main);
        // After dsinit with no message in the launch intent, no script is evaluated.
        assertNull(shadowOf(web(main)).getLastEvaluatedJavascript());
        // newIntent delivers the message to the instance that is already running.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("jpushMsg", "{\"id\":\"9\"}"));
        assertClickToDetail(main, "{\"id\":\"9\"}");

        // commit writes synchronously, so the value is in place before resume reads it.
        app.getSharedPreferences("tzapp", Context.MODE_PRIVATE).edit().putString("appIsFirst", "1").commit();
        controller.pause().resume();
        assertEquals(0, JPushInterface.badgeNumber);
    }

    /** The SDK finds both services and the notification activity by these filters. */
    @Test
    public void manifestDeclaresPushComponents() {
        PackageManager pm = app.getPackageManager();
        String pkg = app.getPackageName();
        // The category is the app's package name, so each filter must declare that category to
        // match.
        Intent receive = new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").addCategory(pkg).setPackage(pkg);
        assertEquals(JPushMsgService.class.getName(), pm.resolveService(receive, 0).serviceInfo.name);
        Intent daemon = new Intent("cn.jpush.android.intent.DaemonService").setPackage(pkg);
        assertEquals(JPushService.class.getName(), pm.resolveService(daemon, 0).serviceInfo.name);
        Intent notify = new Intent("cn.jpush.android.intent.JNotifyActivity").addCategory(pkg).setPackage(pkg);
        // MATCH_DEFAULT_ONLY matches only filters that also declare the DEFAULT category.
        assertEquals(JPushUriActivity.class.getName(),
            pm.resolveActivity(notify, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
    }
}
