/*
 * Robolectric tests of MainActivity's own behaviours. Before each test, open() builds a fresh
 * activity through setup and keeps the controller, the shadow activity, the platform WebView and
 * its chrome client. Each test then calls those callbacks directly instead of going through page
 * JavaScript, and checks the visible result: views, started intents, window flags, EventBus
 * registration, fields read by reflection, or the log file on disk. The FileProvider cache is
 * cleared before the activity is built so that each test's camera URIs resolve against that test's
 * own files directory.
 */
package com.renvevex.tzapp;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.UtilsTransActivity;
import com.renvevex.tzapp.dialog.MessageDialog;
import com.renvevex.tzapp.dsbridge.X5DWebView;
import com.renvevex.tzapp.eventbus.EB_StatusBarColor;
import com.renvevex.tzapp.util.LogUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** The main screen's own behaviours: back (J2), web file input (J3), full screen (J15), status bar, logs (J21), dialogs (J22), onDestroy. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Kept beyond setup so destroyReleasesEverything can drive onDestroy through the lifecycle.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowActivity sa;
    private WebView web;
    private WebChromeClient chrome;

    @Before
    public void open() {
        // FileProvider caches its roots statically, but each test has a new external files dir
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        sa = shadowOf(activity);
        // The cast depends on getView handing back a platform WebView, which the shadowOf calls in
        // these tests need.
        web = (WebView) ((X5DWebView) activity.findViewById(R.id.webview)).getView();
        // Read once after setup, so every test acts on the chrome client the activity installed
        // rather than on one it might set later.
        chrome = shadowOf(web).getWebChromeClient();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Minimal chooser parameters. Only the mode, one accept type and the capture flag carry
     * values; the title, filename hint and createIntent return null.
     */
    private static WebChromeClient.FileChooserParams params(String type, boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /** J2: back goes back in the web history, then (intercepted) to the page's onBack; a second press within 800 ms or no history leaves. */
    @Test
    public void backGoesBackInHistoryOrToPageThenLeaves() throws Exception {
        // Two entries give goBack a page to return to, so the first click lands on the first page
        // and does not finish.
        shadowOf(web).pushEntryToHistory("第一页");
        shadowOf(web).pushEntryToHistory("第二页");
        activity.findViewById(R.id.img_back).performClick();
        assertEquals("第一页", text(R.id.tv_title));
        assertFalse(activity.isFinishing());

        // Waits past the 800 ms double-press window, so the next press counts as a first press.
        Thread.sleep(850);
        activity.setInterceptBack(true);
        // Invoking the bridge's call method with the init name plays the page announcing its
        // bridge is ready, so the onBack call to the page is expected to show up as evaluated
        // JavaScript. setAccessible lets the reflective call go through whatever access the
        // bridge's class has.
        Object bridge = shadowOf(web).getJavascriptInterface("_dsbridge");
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        call.invoke(bridge, "_dsb.dsinit", "{\"data\":null}");
        activity.onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"method\":\"onBack\""));
        assertFalse(activity.isFinishing());
        // This second press comes within 800 ms of the first, so the activity leaves instead of
        // asking the page again.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // A new activity has no web history, so a single press finishes it.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        fresh.onBackPressed();
        assertTrue(fresh.isFinishing());
    }

    /** Rules: URL-like titles and index.html pages read "系统加载中", others are shown. */
    @Test
    public void titleShowsLoadingForUrlLikeTitles() {
        // Covers a bare host, a host with a path, and an asset index.html page.
        for (String t : new String[]{"www.example.com", "portal.example/tzApp/", "file:///android_asset/index.html"}) {
            activity.updateTitle(t);
            assertEquals(t, "系统加载中", text(R.id.tv_title));
        }
        // Contains dots and digits yet is shown, so a title is not judged URL-like merely for
        // containing a dot.
        activity.updateTitle("v2.0 新功能");
        assertEquals("v2.0 新功能", text(R.id.tv_title));
    }

    /** J3: each accept type asks through PermissionDialog (cancel does nothing, grant requests), then starts its picker once granted. */
    @Test
    public void fileChooserStartsPickerForEachAcceptType() {
        // Registers a camera activity with a video capture filter, so the video capture intent has
        // an app to resolve to.
        ComponentName recorder = new ComponentName("cam.app", "cam.app.Rec");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(recorder);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(recorder, filter);
        // Each case is accept type, capture flag and expected intent action. Image with capture
        // goes to the camera, while image without capture and a .pdf both go to the generic
        // content picker.
        Object[][] cases = {{"video/mp4", true, MediaStore.ACTION_VIDEO_CAPTURE},
            {"image/*", true, MediaStore.ACTION_IMAGE_CAPTURE},
            {"image/*", false, Intent.ACTION_GET_CONTENT}, {".pdf", false, Intent.ACTION_GET_CONTENT}};

        List<Uri[]> got = new ArrayList<>();
        // tv_right declines: the dialog closes, the page callback is answered once, and nothing is
        // started.
        chrome.onShowFileChooser(web, got::add, params("image/*", true));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_right).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, got.size()); // declining answers the page, so later inputs still work
        assertNull(sa.getNextStartedActivity());
        for (Object[] c : cases) {
            chrome.onShowFileChooser(web, v -> { }, params((String) c[0], (Boolean) c[1]));
            dialog = ShadowDialog.getLatestDialog();
            assertNull(sa.getNextStartedActivity());
            // tv_left accepts. Without granted permissions this starts utilcode's
            // UtilsTransActivity to request them, not the picker.
            dialog.findViewById(R.id.tv_left).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(UtilsTransActivity.class.getName(),
                sa.getNextStartedActivity().getComponent().getClassName());
        }

        // Once the permissions are granted no dialog is shown, and each chooser call starts its
        // picker at once.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        for (Object[] c : cases) {
            chrome.onShowFileChooser(web, v -> { }, params((String) c[0], (Boolean) c[1]));
            Intent started = sa.getNextStartedActivity();
            // The action is compared with a reference test, because the cases array holds the same
            // constant objects as the expected actions.
            assertEquals(c[0].toString(), c[2], started.getAction());
            if (c[2] == Intent.ACTION_GET_CONTENT) assertEquals("*/*", started.getType());
        }
        // The older openFileChooser entry with a video type and an empty capture string also
        // starts video capture.
        activity.webChromeClient.openFileChooser(v -> { }, "video/*", "");
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, sa.getNextStartedActivity().getAction());
    }

    /** J3 results: ClipData items, a data string, the camera's FileProvider URI (no intent), an empty array on cancel. */
    @Test
    public void fileChooserResultReachesPage() {
        // Granted up front so every chooser call goes straight to its picker, with no dialog in
        // between.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        List<Object> got = new ArrayList<>();
        // a photo the page took earlier through the bridge must not catch later file input results
        activity.setPageCallback(got::add);
        // A bridge photo result comes back with no intent data, and the page callback receives a
        // value ending in .jpg.
        activity.takePhoto();
        sa.receiveResult(sa.getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(got.remove(0).toString().endsWith(".jpg"));

        ValueCallback<Uri[]> page = got::add;
        Uri a = Uri.parse("content://docs/a"), b = Uri.parse("content://docs/b");
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent picked = new Intent();
        picked.setClipData(clip);
        activity.setPageCallback(got::add); // a bridge photo that never started
        // Two ClipData items reach the page as both URIs, in item order.
        chrome.onShowFileChooser(web, page, params("*/*", false));
        sa.receiveResult(sa.getNextStartedActivity(), Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{a, b}, (Uri[]) got.remove(0));

        // A result carrying only a data URI gives a one-element array.
        chrome.onShowFileChooser(web, page, params("*/*", false));
        sa.receiveResult(sa.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, (Uri[]) got.remove(0));

        chrome.onShowFileChooser(web, page, params("image/*", true));
        Intent camera = sa.getNextStartedActivity();
        // The camera returns no intent, so the delivered URI must be the one passed as
        // EXTRA_OUTPUT, under the app's FileProvider authority.
        sa.receiveResult(camera, Activity.RESULT_OK, null);
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.renvevex.tzapp.fileProvider", shot.getAuthority());
        assertArrayEquals(new Uri[]{shot}, (Uri[]) got.remove(0));

        // A cancelled pick still answers the page, with an empty array rather than nothing.
        chrome.onShowFileChooser(web, page, params("*/*", false));
        sa.receiveResult(sa.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(0, ((Uri[]) got.remove(0)).length);
        // Nothing else arrived, so the page callback set before the chooser calls received none of
        // their results.
        assertTrue(got.isEmpty());
    }

    /** J15: full screen over the window on black in landscape, a second view refused, exit restores (twice is harmless), a flag set elsewhere kept. */
    @Test
    public void fullScreenVideoOverWindowThenRestored() {
        // Counts how often each custom view's hide callback runs.
        int[] hidden = new int[2];
        View video = new View(activity), second = new View(activity);
        // The video is placed in a container added straight to the decor view, with a black
        // background. The web view is hidden, the screen turns to landscape and stays on.
        chrome.onShowCustomView(video, () -> hidden[0]++);
        ViewGroup box = (ViewGroup) video.getParent();
        assertSame(activity.getWindow().getDecorView(), box.getParent());
        assertEquals(Color.BLACK, ((ColorDrawable) box.getBackground()).getColor());
        assertEquals(View.GONE, activity.findViewById(R.id.webview).getVisibility());
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);

        // A second view while one is showing is refused: its callback runs at once, it is never
        // attached, and the first view stays where it was.
        chrome.onShowCustomView(second, () -> hidden[1]++);
        assertEquals(1, hidden[1]);
        assertNull(second.getParent());
        assertSame(box, video.getParent());

        // Hiding twice runs the video's callback only once and restores the web view, portrait
        // orientation and the screen-on flag.
        chrome.onHideCustomView();
        chrome.onHideCustomView();
        assertEquals(1, hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview).getVisibility());
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(0, activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);

        // A screen-on flag set before full screen survives the exit, so exit clears only a flag it
        // set itself.
        activity.getWindow().addFlags(FLAG_KEEP_SCREEN_ON);
        chrome.onShowCustomView(video, () -> { });
        chrome.onHideCustomView();
        assertNotEquals(0, activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
    }

    /** Status bar: EB_StatusBarColor sets the bar colour and dark or light icons. */
    @Test
    public void statusBarFollowsEvent() {
        View decor = activity.getWindow().getDecorView();
        // The hex colour becomes an opaque ARGB value, and true sets the light status bar flag.
        // The assertions right after each post rely on the handler having run before post returns.
        EventBus.getDefault().post(new EB_StatusBarColor("#336699", true));
        assertEquals(0xff336699, activity.getWindow().getStatusBarColor());
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        EventBus.getDefault().post(new EB_StatusBarColor("#000000", false));
        assertEquals(Color.BLACK, activity.getWindow().getStatusBarColor());
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** onDestroy: off EventBus, web view torn down and removed, location client destroyed. */
    @Test
    public void destroyReleasesEverything() {
        // Location permissions are granted so that startLocation actually creates the client read
        // below.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION);
        activity.startLocation();
        // The helper and its client are private, so they are read by reflection before and after
        // destroy.
        Object location = ReflectionHelpers.getField(activity, "locationHelper");
        assertNotNull(ReflectionHelpers.getField(location, "client"));
        View x5 = activity.findViewById(R.id.webview);
        assertTrue(EventBus.getDefault().isRegistered(activity));
        // Destroy must unregister from EventBus, detach the web view from its parent, call destroy
        // on it, and null the location client.
        controller.destroy();
        assertFalse(EventBus.getDefault().isRegistered(activity));
        assertNull(x5.getParent());
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(ReflectionHelpers.getField(location, "client"));
    }

    /** J21: a logged line reaches the log file as "date|LEVEL|tag|official|1.0.31" + newline + message. */
    @Test
    public void logLineWrittenToFile() throws Exception {
        File file = new File(activity.getExternalFilesDir(null), "log/log");
        // The nanoTime suffix makes the message unique, so a line left in the file by another test
        // cannot satisfy the check.
        String msg = "J21 " + System.nanoTime();
        LogUtil.log(msg);
        String text = "";
        // Polls up to 100 times at 50 ms, about 5 s, allowing for a write that finishes after log
        // returns.
        for (int i = 0; i < 100 && !text.contains(msg); i++) {
            Thread.sleep(50);
            if (file.exists()) text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        }
        // The header line must start a line: a timestamp with milliseconds, then level, tag,
        // flavour and version separated by pipes, with the message on the next line.
        assertTrue(text, Pattern.compile("(^|\n)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"
            + "\\|DEBUG\\|tzapp\\|official\\|1\\.0\\.31\n" + msg).matcher(text).find());
    }

    /** J22: MessageDialog shows what it is given (no right text hides it and the divider, no left text reads "确认"); clicks reach the listener and close it. */
    @Test
    public void messageDialogShowsGivenButtons() {
        List<String> clicks = new ArrayList<>();
        MessageDialog.ButtonListener listener = new MessageDialog.ButtonListener() {
            public void onLeftClick(View v) { clicks.add("left"); }
            public void onRightClick(View v) { clicks.add("right"); }
        };
        // Title, message, left text and right text are all given, so all four views show their
        // text and the divider stays visible.
        MessageDialog full = new MessageDialog(activity, R.style.cai_dialog_style, "标题", "内容", "好", "不");
        full.setListener(listener);
        full.show();
        int[] ids = {R.id.tv_title, R.id.tv_message, R.id.tv_left, R.id.tv_right};
        String[] shown = {"标题", "内容", "好", "不"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], ((TextView) full.findViewById(ids[i])).getText().toString());
        }
        assertEquals(View.VISIBLE, full.findViewById(R.id.view_xian).getVisibility());
        // Clicking the right button both reaches the listener and closes the dialog.
        full.findViewById(R.id.tv_right).performClick();
        assertFalse(full.isShowing());

        // A null title, an empty message, a null left text and no right text: all four of those
        // views hide, and the left button falls back to its default text.
        MessageDialog bare = new MessageDialog(activity, R.style.cai_dialog_style, null, "", null);
        bare.setListener(listener);
        bare.show();
        for (int id : new int[]{R.id.tv_title, R.id.tv_message, R.id.tv_right, R.id.view_xian}) {
            assertEquals(View.GONE, bare.findViewById(id).getVisibility());
        }
        assertEquals("确认", ((TextView) bare.findViewById(R.id.tv_left)).getText().toString());
        bare.findViewById(R.id.tv_left).performClick();
        assertFalse(bare.isShowing());
        // The listener saw exactly one click per dialog, right then left.
        assertEquals(List.of("right", "left"), clicks);
    }
}
