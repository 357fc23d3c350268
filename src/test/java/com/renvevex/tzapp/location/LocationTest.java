/*
 * Robolectric tests for location: the page's startLocation and stopLocation bridge calls,
 * getLocationInfo updates pushed to the page, pausing and resuming with the screen, the permission
 * dialog, LocationFetcher's single fix and GaoDeLatLng's coordinate correction. feed() sends a
 * simulated GPS fix at (30, 120) through Robolectric's LocationManager, advances the main looper
 * one second and drains every other looper so the location SDK's threads deliver. nextJs repeats
 * that until the page's last evaluated script changes. The expected coordinates are the SDK's
 * conversion of (30, 120), the same values convertFromGps returns.
 */
package com.renvevex.tzapp.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.blankj.utilcode.util.UtilsTransActivity;
import com.renvevex.tzapp.MainActivity;
import com.renvevex.tzapp.R;
import com.renvevex.tzapp.dsbridge.X5DWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Fine and coarse location are always granted, or answered, together.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();

    private static WebView web(Activity main) {
        return (WebView) ((X5DWebView) main.findViewById(R.id.webview)).getView();
    }

    private static String js(Activity main) {
        return shadowOf(web(main)).getLastEvaluatedJavascript();
    }

    private static JSONObject call(String js) throws Exception {
        // The wrapper's shape is checked before its inner JSON is cut out and parsed.
        assertTrue(js, js.startsWith("window._handleMessageFromNative(") && js.endsWith(")"));
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
    }

    /** The page calls the bridge (dsbridge.js). */
    private static void page(Activity main, String method) throws Exception {
        Object bridge = shadowOf(web(main)).getJavascriptInterface("_dsbridge");
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        call.invoke(bridge, method, "{\"data\":null}");
        // Idling the main looper runs whatever the bridge call posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity whose page called startLocation and announced itself. */
    private static ActivityController<MainActivity> start() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // startLocation is called before dsinit, like a page that starts location while loading.
        page(c.get(), "startLocation");
        page(c.get(), "_dsb.dsinit");
        return c;
    }

    /** Per simulated second until done: a GPS fix at (30, 120), then all loopers idle. */
    private void feed(int max, BooleanSupplier done) {
        // Each round stands for one second, and the loop stops as soon as done is true or after
        // max rounds.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(30);
            fix.setLongitude(120);
            fix.setAccuracy(8);
            fix.setAltitude(12);
            // Both clocks are read again each round, so every fix is newer than the last.
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            // Moving the main clock on by a second lets the SDK's timed work come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (Looper l : ShadowLooper.getAllLoopers()) {
                try {
                    shadowOf(l).idle();
                } catch (IllegalStateException quit) { // the SDK quit it (client destroyed)
                }
            }
        }
    }

    /** Feeds fixes until the page's last call differs from last; returns it. */
    private String nextJs(Activity main, String last, int max) {
        // If nothing changes within max rounds, the unchanged script is returned, which lets tests
        // assert silence.
        feed(max, () -> !Objects.equals(js(main), last));
        return js(main);
    }

    /** J7: the page starts live location and gets a GPS fix every 5 s as getLocationInfo. */
    @Test
    public void pageGetsEachFixAsLocationInfo() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        MainActivity main = start().get();
        // Allows up to 15 simulated seconds for the first update.
        JSONObject info = call(nextJs(main, null, 15));
        assertEquals("getLocationInfo", info.getString("method"));
        JSONObject fix = new JSONObject(new JSONArray(info.getString("data")).getString(0));
        assertEquals("", fix.getString("address"));
        assertEquals(8, fix.getDouble("accuracy"), 0);
        assertEquals(12, fix.getDouble("altitude"), 0);
        assertEquals(29.99753575, fix.getDouble("latitude"), 1e-6);
        assertEquals(120.00466184, fix.getDouble("longitude"), 1e-6);
        feed(20, () -> false);
        // callbackId rises by one with each call to the page, so the difference counts updates
        // over 20 s; at one every 5 s that is about 4, and 3 to 5 allows for where the timer
        // started.
        int fixes = call(js(main)).getInt("callbackId") - info.getInt("callbackId");
        assertTrue("fixes in 20 s: " + fixes, fixes >= 3 && fixes <= 5);
    }

    /** Stopped by the page and onStop; onResume restarts only what the page started; error fixes are only logged. */
    @Test
    public void stopsAndRestartsWithPageAndScreen() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        ActivityController<MainActivity> c = start();
        MainActivity main = c.get();
        // The SDK reports its errors only in the JVM's first test (its worker threads end with it).
        Field listener = MainActivity.class.getDeclaredField("locationListener");
        listener.setAccessible(true);
        AMapLocation error = new AMapLocation("");
        // A fix with error code 13 given straight to the listener is only logged; no script
        // reaches the page.
        error.setErrorCode(13);
        ((AMapLocationListener) listener.get(main)).onLocationChanged(error);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("location Error, ErrCode:13")));
        assertNull(js(main));

        String last;
        assertNotNull(last = nextJs(main, null, 15));
        c.pause().stop();
        // After onStop, 10 simulated seconds bring no new script.
        assertEquals(last, nextJs(main, last, 10));
        c.restart().start().resume();
        // Updates return after the restart because the page had started them.
        assertNotEquals(last, last = nextJs(main, last, 15));
        page(main, "stopLocation");
        assertEquals(last, nextJs(main, last, 10));
        c.pause().stop().restart().start().resume();
        // Once the page has called stopLocation, a pause and resume does not restart updates.
        assertEquals(last, nextJs(main, last, 10));
    }

    /** A new user: startLocation asks through PermissionDialog; once granted, location starts. */
    @Test
    public void newUserGrantsLocationThroughDialog() throws Exception {
        // No permission is granted first, so startLocation must go through the dialog.
        ActivityController<MainActivity> c = start();
        answerDialog(true);
        assertNotNull(nextJs(c.get(), null, 15));
    }

    /** Clicks "去授权" and answers utilcode's permission screen. */
    private void answerDialog(boolean grant) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("本应用需要获取您的定位权限", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        // tv_left is the button that goes on to the system permission request.
        dialog.findViewById(R.id.tv_left).performClick();
        // The permission request runs in utilcode's UtilsTransActivity, built from the intent the
        // app started.
        UtilsTransActivity screen = Robolectric.buildActivity(UtilsTransActivity.class,
            shadowOf(app).getNextStartedActivity()).setup().get();
        if (grant) {
            // The permission is granted on the app before the result arrives, so any check made
            // after it succeeds.
            shadowOf(app).grantPermissions(LOCATION);
        }
        // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
        int[] results = {grant ? 0 : -1, grant ? 0 : -1};
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, LOCATION, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** J19: null fix → placeholder; the first fix is handed on, then the client destroyed; battery saving takes no GPS. */
    @Test
    public void fetcherHandsOnFirstFix() {
        shadowOf(app).grantPermissions(LOCATION);
        List<AMapLocation> got = new ArrayList<>();
        // With true, a real GPS fix reaches the callback; the false case below gets none with
        // error code 0.
        LocationFetcher fetcher = new LocationFetcher(app, true, 5000);
        fetcher.setCallback(got::add);
        fetcher.onLocationChanged(null);
        // A null fix yields a placeholder: the three fields joined give "", so each one is empty.
        assertEquals("", got.get(0).getProvince() + got.get(0).getAdCode() + got.get(0).getCity());
        // The client survives the placeholder and is cleared only after the first real fix.
        assertNotNull(fetcher.client);
        feed(15, () -> got.size() > 1);
        assertEquals(2, got.size());
        assertEquals(0, got.get(1).getErrorCode());
        assertEquals(29.99753575, got.get(1).getLatitude(), 1e-6);
        assertEquals(120.00466184, got.get(1).getLongitude(), 1e-6);
        assertNull(fetcher.client);

        List<AMapLocation> saving = new ArrayList<>();
        new LocationFetcher(app, false, 0).setCallback(saving::add);
        feed(15, () -> false);
        assertTrue(saving.stream().noneMatch(l -> l.getErrorCode() == 0));
    }

    /** J19: on denial the callback gets null. */
    @Test
    public void fetcherGivesNullOnDenial() {
        // A plain activity with no permission granted, so the fetcher has to ask through the
        // dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<AMapLocation> got = new ArrayList<>();
        new LocationFetcher(activity, true, 0).setCallback(got::add);
        answerDialog(false);
        assertEquals(1, got.size());
        assertNull(got.get(0));
    }

    /** J20: 2 × input − the SDK's offline conversion, per axis. */
    @Test
    public void correctsCoordinates() {
        GaoDeLatLng converter = new GaoDeLatLng();
        // Worked for latitude via Baidu: the conversion of 30 is 29.99366168, so the result is 60
        // − 29.99366168 = 30.00633832.
        assertArrayEquals(new double[]{60 - 29.99366168, 240 - 119.99359128}, converter.convertFromBaidu(app, 30, 120), 1e-7);
        assertArrayEquals(new double[]{60 - 29.99753575, 240 - 120.00466184}, converter.convertFromGps(app, 30, 120), 1e-7);
    }
}
