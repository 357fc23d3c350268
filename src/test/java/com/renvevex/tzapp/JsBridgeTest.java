/*
 * Robolectric tests that play the page's side of the bridge against a real MainActivity. Each call
 * invokes the "_dsbridge" object's call method by reflection with a dsbridge.js-shaped argument
 * and a fresh callback name, then runs the main looper while recording every script the app
 * evaluates. answer waits for the final callback script and extracts the value the page would
 * receive. A MockWebServer answers downloads and uploads, and the tests assert the methods,
 * headers and bodies it records.
 */
package com.renvevex.tzapp;

import static android.Manifest.permission.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import com.renvevex.tzapp.camera2.CameraUtils;
import com.renvevex.tzapp.dsbridge.X5DWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** J4–J10: the test plays the portal page, speaking dsbridge.js 3.1.4's protocol to "_dsbridge". */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Scripts recorded since the latest call, in evaluation order.
     */
    private final List<String> scripts = new ArrayList<>();
    private MainActivity activity;
    private ShadowWebView web;
    /**
     * Last recorded script, so run does not store the same latest script twice.
     */
    private String seen;
    /**
     * Next callback number. Each call uses "dscb" + dscb and then increments it, so the call just
     * made is dscb - 1.
     */
    private int dscb;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Published before open starts the activity; the download and upload assertions expect
        // requests to arrive at this server.
        System.setProperty("tzapp.server", server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so one test's server URL does not carry into the next test.
        System.clearProperty("tzapp.server");
        server.shutdown();
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume. The shadow wraps the system
        // WebView returned by the X5 view's getView and records loaded URLs, evaluated scripts and
        // interfaces.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        web = shadowOf((WebView) ((X5DWebView) activity.findViewById(R.id.webview)).getView());
    }

    private static void grant(String... permissions) {
        // Granted on the application, so later permission checks in the app see them as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** _dsbridge.call(method, JSON.stringify({data, _dscbstub})) as dsbridge.js sends it; returns the reply. */
    private JSONObject call(String method, String data) throws Exception {
        Object bridge = web.getJavascriptInterface("_dsbridge");
        // The interface object is an anonymous class, so setAccessible is needed before invoking
        // its public call method.
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        // Cleared so last() and answer see only scripts produced by this call.
        scripts.clear();
        // As the fourth call, call("reload", "null") sends {"data":null,"_dscbstub":"dscb3"}; the
        // reply is the bridge's synchronous code JSON.
        String reply = (String) call.invoke(bridge, method, "{\"data\":" + data + ",\"_dscbstub\":\"dscb" + dscb++ + "\"}");
        // Runs the tasks the bridge posted, so synchronous effects are visible before the test
        // checks them.
        run();
        return new JSONObject(reply);
    }

    /** Runs the main looper task by task, keeping every script the app evaluates. */
    private void run() {
        // The shadow exposes only the most recent evaluated script, so it is sampled before each
        // task. Two scripts evaluated within one task, or the same script twice in a row, are
        // recorded once.
        ShadowLooper main = shadowOf(getMainLooper());
        while (true) {
            String js = web.getLastEvaluatedJavascript();
            if (js != null && !js.equals(seen)) {
                scripts.add(seen = js);
            }
            // Returns as soon as no tasks are queued; work that background threads post later is
            // picked up by answer's polling.
            if (main.isIdle()) {
                return;
            }
            main.runOneTask();
        }
    }

    private String last() {
        // Empty when nothing has been recorded, so the contains check in answer simply fails.
        return scripts.isEmpty() ? "" : scripts.get(scripts.size() - 1);
    }

    /** Waits (bounded) for the page callback to complete; returns the value it receives. */
    private Object answer() throws Exception {
        // Polls at most 200 times at 25 ms, about five seconds, until a completing script (one
        // that deletes its callback) appears, which gives background downloads and uploads time to
        // post back.
        for (int i = 0; i < 200 && !last().contains("delete window"); i++) {
            Thread.sleep(25);
            run();
        }
        String js = last();
        // The final script must target the latest callback name, for example start with dscb2( and
        // end with delete window.dscb2.
        assertTrue(js, js.startsWith("dscb" + (dscb - 1) + "(") && js.endsWith("delete window.dscb" + (dscb - 1)));
        // Takes the text between the first '(' and the last ".data);", such as
        // {"code":0,"data":"/x/a.pdf"}, and returns its data value as the page would see it.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(".data);"))).opt("data");
    }

    private JSONObject answerJson() throws Exception {
        // The cast fails if the call answered with a plain string instead of {code, msg, data}.
        return (JSONObject) answer();
    }

    /** Answers utilcode's permission request (UtilsTransActivity) with a denial. */
    private void denyPermissionRequest() throws Exception {
        // The next started activity is the transparent one utilcode launches for its permission
        // request. Building it makes it ask, and every requested permission is then answered with
        // -1, the denied result.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Activity trans = Robolectric.buildActivity((Class<Activity>) Class.forName(request.getComponent().getClassName()), request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(trans).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, -1);
        trans.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        // Runs the main looper so that work posted in response to the denial happens.
        run();
    }

    @Test
    public void j4_interceptBackTitleBarStatusBarColourAndReload() throws Exception {
        open(new Intent());
        // dsinit goes first, so the onBack message is evaluated at once instead of being queued.
        call("_dsb.dsinit", "null");
        assertEquals(0, call("setInterceptBack", "true").getInt("code"));
        activity.onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript(), web.getLastEvaluatedJavascript().startsWith("window._handleMessageFromNative({\"method\":\"onBack\""));

        View titleBar = activity.findViewById(R.id.rl_title_content);
        call("setTitleBarVisible", "false");
        assertEquals(View.GONE, titleBar.getVisibility());
        call("setTitleBarVisible", "true");
        assertEquals(View.VISIBLE, titleBar.getVisibility());

        call("setStatusBarColor", "{\"color\":\"#3366CC\",\"theme\":true}");
        assertEquals(Color.parseColor("#3366CC"), activity.getWindow().getStatusBarColor());
        // theme true must set the light-status-bar flag, which gives dark icons.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);

        ((X5DWebView) activity.findViewById(R.id.webview)).loadUrl("https://portal.example/tzApp/other");
        // The page has moved elsewhere, yet reload is expected to load the fixed portal address
        // with tzczSdkVersion=2 both in the query and after the hash.
        call("reload", "null");
        assertEquals("https://portal.example/tzApp/?tzczSdkVersion=2#/?tzczSdkVersion=2", web.getLastLoadedUrl());
    }

    @Test
    public void j5_downloadSavesFileAndAnswersPathOrResult() throws Exception {
        // Storage permissions are granted up front so no request activity interrupts the download.
        grant(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        open(new Intent());
        server.enqueue(new MockResponse().setBody("doc-bytes"));
        call("download", "{\"url\":\"https://files.example/doc/a.pdf\",\"token\":\"tk\",\"pathName\":\"a.pdf\"}");
        // download answers with a bare path: downloadDir plus pathName.
        assertEquals(BaseApplication.downloadDir + "a.pdf", answer());
        assertEquals("doc-bytes", new String(Files.readAllBytes(new File(BaseApplication.downloadDir, "a.pdf").toPath())));
        RecordedRequest get = server.takeRequest(5, TimeUnit.SECONDS);
        // The request arrives with the original path /doc/a.pdf, and the token is sent both as a
        // Bearer Authorization header and as X-Access-Token.
        assertEquals("GET /doc/a.pdf", get.getMethod() + " " + get.getPath());
        assertEquals("Bearer tk", get.getHeader("Authorization"));
        assertEquals("tk", get.getHeader("X-Access-Token"));

        server.enqueue(new MockResponse().setBody("xls-bytes"));
        // downloadFile defaults to POST with the "arguments" string, here {"id":7}, as the body,
        // and answers {code, msg, data} with code 200 and the saved path as data.
        call("downloadFile", "{\"url\":\"https://files.example/export\",\"token\":\"tk\",\"arguments\":\"{\\\"id\\\":7}\",\"fileName\":\"r.xls\"}");
        JSONObject result = answerJson();
        assertEquals(200, result.getInt("code"));
        assertEquals(BaseApplication.downloadDir + "r.xls", result.getString("data"));
        assertEquals("xls-bytes", new String(Files.readAllBytes(new File(BaseApplication.downloadDir, "r.xls").toPath())));
        RecordedRequest post = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", post.getMethod());
        assertEquals("{\"id\":7}", post.getBody().readUtf8());
        assertEquals("tk", post.getHeader("X-Access-Token"));

        server.enqueue(new MockResponse().setResponseCode(404));
        // A 404 response comes back as code 404, and requestType "get" switches the method to GET.
        call("downloadFile", "{\"url\":\"https://files.example/g\",\"token\":\"tk\",\"fileName\":\"g.txt\",\"requestType\":\"get\"}");
        assertEquals(404, answerJson().getInt("code"));
        assertEquals("GET", server.takeRequest(5, TimeUnit.SECONDS).getMethod());
    }

    @Test
    public void j6_uploadSendsScaledWatermarkedImageAndFormFields() throws Exception {
        open(new Intent());
        File source = new File(activity.getExternalFilesDir(null), "source.jpg");
        // A 2400x1600 JPEG in external files serves as the upload source.
        ImageIO.write(new BufferedImage(2400, 1600, BufferedImage.TYPE_INT_RGB), "jpg", source);
        server.enqueue(new MockResponse().setBody("{\"code\":200,\"msg\":\"ok\"}"));
        // With watermark_onoff, the image is expected to be re-saved in the pictures folder as a
        // Water_ file at 1200x800, half the source size in each dimension, and that file is sent.
        call("upload", "{\"token\":\"tk\",\"url\":\"https://app-server.example/upload\",\"filePath\":\"" + source
            + "\",\"formData\":{\"kind\":\"photo\"},\"watermark_onoff\":true,\"watermark1\":\"w1\",\"watermark2\":\"w2\"}");
        JSONObject result = answerJson();
        assertEquals(200, result.getInt("code"));
        assertEquals("{\"code\":200,\"msg\":\"ok\"}", result.getString("data"));
        // The progress value 100 must appear as an intermediate script, one without the delete.
        assertTrue(scripts.toString(), scripts.contains("dscb0({\"code\":0,\"data\":100}.data);")); // progress

        File[] marked = new File(CameraUtils.getPictureDir()).listFiles((dir, name) -> name.startsWith("Water_"));
        assertEquals(1, marked.length);
        BufferedImage saved = ImageIO.read(marked[0]);
        assertEquals(1200, saved.getWidth());
        assertEquals(800, saved.getHeight());
        RecordedRequest post = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/upload", post.getPath());
        assertEquals("Bearer tk", post.getHeader("Authorization"));
        assertEquals("tk", post.getHeader("X-Access-Token"));
        String body = post.getBody().readUtf8();
        // The form field "kind" is its own multipart part; Content-Length 5 is the byte length of
        // "photo".
        assertTrue(body.contains("name=\"kind\"\r\nContent-Length: 5\r\n\r\nphoto"));
        // The file part is named "files" and carries the watermarked file's name.
        assertTrue(body.contains("name=\"files\"; filename=\"" + marked[0].getName() + "\""));

        server.enqueue(new MockResponse().setBody("stored"));
        // uploadJson takes headers from the JSON, names the file part after "name", sends the
        // source under its own file name, and answers code 10086 with the raw response body as
        // data.
        call("uploadJson", "{\"url\":\"https://app-server.example/up2\",\"filePath\":\"" + source
            + "\",\"headers\":{\"X-Access-Token\":\"t2\"},\"formData\":{\"k\":\"v\"},\"name\":\"img\"}");
        result = answerJson();
        assertEquals(10086, result.getInt("code"));
        assertEquals("stored", result.getString("data"));
        post = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("t2", post.getHeader("X-Access-Token"));
        body = post.getBody().readUtf8();
        assertTrue(body.contains("name=\"img\"; filename=\"source.jpg\""));
        assertTrue(body.contains("name=\"k\""));

        server.enqueue(new MockResponse().setBody("busy"));
        // A non-JSON body such as "busy" comes back unchanged as data.
        call("upload", "{\"token\":\"tk\",\"url\":\"https://app-server.example/upload\",\"filePath\":\"" + source + "\"}");
        assertEquals("busy", answerJson().getString("data"));
    }

    @Test
    public void j8_takePhotosStartsCameraAndAnswersPhotoList() throws Exception {
        open(new Intent());
        // Expected to start Camera2RecordActivity with request code 1000, passing maxCount and the
        // watermark settings as extras.
        call("takePhotos", "{\"maxCount\":3,\"watermark_onoff\":true,\"watermark1\":\"w1\",\"watermark2\":\"w2\"}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, started.requestCode);
        assertEquals("com.renvevex.tzapp.camera2.Camera2RecordActivity", started.intent.getComponent().getClassName());
        assertEquals(3, started.intent.getIntExtra("maxCount", 0));
        assertTrue(started.intent.getBooleanExtra("watermark_onoff", false));
        assertEquals("w2", started.intent.getStringExtra("watermark2"));
        ArrayList<String> photos = new ArrayList<>(Arrays.asList("/p/1.jpg", "/p/2.jpg"));
        // The result carries the paths under "photoList"; run lets the activity-result handling
        // finish before answer reads the array.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("photoList", photos));
        run();
        assertEquals(new JSONArray(photos).toString(), answer().toString());
    }

    @Test
    public void j9_pickPhotosStartsPickerAndAnswersItems() throws Exception {
        open(new Intent());
        call("pickPhotos", "null");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 1 is the picker's; the result list is read from "extra_result_items".
        assertEquals(1, started.requestCode);
        assertEquals("picker.PhotoPickerActivity", started.intent.getComponent().getClassName());
        ArrayList<String> picked = new ArrayList<>(Arrays.asList("/pics/a.jpg"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("extra_result_items", picked));
        run();
        assertEquals(new JSONArray(picked).toString(), answer().toString());
    }

    @Test
    public void j10_takePhotoAndRecordVideoAnswerMediaPath() throws Exception {
        // Camera and storage permissions are granted so takePhoto launches the capture intent
        // directly.
        grant(CAMERA, WRITE_EXTERNAL_STORAGE);
        open(new Intent());
        call("takePhoto", "null");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(101, started.requestCode);
        // RESULT_OK arrives with no data. The app is expected to answer with the path it chose
        // beforehand, under Pictures/images, whose name matches the last segment of the
        // EXTRA_OUTPUT URI.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        run();
        String photo = (String) answer();
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/images", new File(photo).getParent());
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(new File(photo).getName(), output.getLastPathSegment());

        ResolveInfo recorder = new ResolveInfo();
        recorder.activityInfo = new ActivityInfo();
        recorder.activityInfo.packageName = "com.example.camera";
        recorder.activityInfo.name = "com.example.camera.Record";
        // Registers a handler for ACTION_VIDEO_CAPTURE so the video intent resolves in
        // Robolectric's package manager.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), recorder);
        call("recordVideo", "null");
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        run();
        File video = new File((String) answer());
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), video.getParentFile());
        // The recording is expected to be an existing VIDEO_ file directly under the external
        // Movies folder.
        assertTrue(video.getName().startsWith("VIDEO_") && video.exists());
    }

    @Test
    public void errorPathsReachThePage() throws Exception {
        // The jpushMsg extra must not be evaluated before dsinit. After dsinit, the queued
        // clickToDetail message arrives with callbackId 0 and the text double-encoded in data.
        open(new Intent().putExtra("jpushMsg", "m1"));
        assertNull(web.getLastEvaluatedJavascript());
        call("_dsb.dsinit", "null");
        assertEquals("window._handleMessageFromNative({\"method\":\"clickToDetail\",\"callbackId\":0,\"data\":\"[\\\"m1\\\"]\"})",
            web.getLastEvaluatedJavascript());
        // An unknown method leaves the reply at code -1.
        assertEquals(-1, call("noSuchMethod", "null").getInt("code"));

        // Permissions are not yet granted: after the request is denied, downloadFile answers code
        // -102 and download answers an error string.
        call("downloadFile", "{\"url\":\"https://files.example/x\",\"token\":\"tk\"}");
        denyPermissionRequest();
        assertEquals(-102, answerJson().getInt("code"));
        call("download", "{\"url\":\"https://files.example/x\",\"token\":\"tk\",\"pathName\":\"x\"}");
        denyPermissionRequest();
        assertEquals("用户禁用了读写SD卡权限", answer());

        grant(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // With permissions granted, a non-object argument gives -101, requestType "put" gives
        // -103, an upload without filePath gives -101, and malformed uploadJson input gives 10087.
        call("downloadFile", "\"not json\"");
        assertEquals(-101, answerJson().getInt("code"));
        call("downloadFile", "{\"url\":\"https://files.example/x\",\"token\":\"tk\",\"requestType\":\"put\"}");
        assertEquals(-103, answerJson().getInt("code"));
        call("upload", "{\"url\":\"https://app-server.example/upload\",\"token\":\"tk\"}");
        assertEquals(-101, answerJson().getInt("code"));
        call("uploadJson", "\"{oops\"");
        assertEquals(10087, answerJson().getInt("code"));
        // files in the app's private folder are not sent
        File own = new File(activity.getFilesDir(), "own.txt");
        Files.write(own.toPath(), new byte[1]);
        String path = ",\"filePath\":\"" + own + "\"}";
        call("upload", "{\"url\":\"https://app-server.example/upload\",\"token\":\"tk\"" + path);
        assertEquals(-101, answerJson().getInt("code"));
        call("uploadJson", "{\"url\":\"https://app-server.example/up2\"" + path);
        assertEquals(10087, answerJson().getInt("code"));
        // None of the failing calls in this test reach the server.
        assertEquals(0, server.getRequestCount());
    }
}
