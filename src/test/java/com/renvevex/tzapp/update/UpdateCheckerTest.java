/*
 * Runs UpdateChecker inside a Robolectric MainActivity against a MockWebServer and follows the
 * update flow to its end. check() enqueues a version reply whose url points back at the same
 * server, starts a check and pumps the main looper until the result callback fires. The tests then
 * inspect the dialog that ShadowDialog saw last. One test clicks through to the APK download and
 * checks the saved file and the install intent. Another first answers the storage permission
 * dialog both ways, and the last two cover the no-update reply, a failed request and the size text
 * of the progress dialog.
 */
package com.renvevex.tzapp.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.UtilsTransActivity;
import com.renvevex.tzapp.BaseApplication;
import com.renvevex.tzapp.MainActivity;
import com.renvevex.tzapp.R;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J16: the update check, its dialogs, the APK download and the install intent. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    @Rule public final MockWebServer server = new MockWebServer();
    /**
     * Granted up front by the offer test. The forced test expects both to be requested.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private MainActivity activity;
    /**
     * Boxed, so null means the callback has not fired yet. The tests expect 0 when a dialog is
     * offered, 1 for no update and 2 for a failed request.
     */
    private Integer result;

    @Before public void setUp() {
        System.setProperty("tzapp.server", server.url("/").toString());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After public void unpoint() { System.clearProperty("tzapp.server"); }

    /**
     * Gives up silently after about 3 s, leaving the caller's assertions to catch a timeout.
     */
    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RecordedRequest check(int status, int needUpdate, int forced) throws Exception {
        result = null;
        // The Java literal yields the JSON string "a\\nb", which parses to a, backslash, n, b. The
        // assertion on tv_desc later expects a real newline, so the two characters are turned into
        // one before display.
        server.enqueue(new MockResponse().setResponseCode(status).setBody("{\"code\":200,\"data\":{\"needupdate\":" + needUpdate
                + ",\"forceupdate\":" + forced + ",\"description\":\"a\\\\nb\",\"url\":\"" + server.url("/app.apk") + "\"}}"));
        // The recorded path shows that the checker fills %d with 1 here and sends the request to
        // the local server instead of the example host.
        new UpdateChecker(activity, "https://app-server.example/app/version?versionCode=%d", "tk", r -> result = r).checkVersion();
        RecordedRequest req = server.takeRequest(5, TimeUnit.SECONDS);
        idleUntil(() -> result != null);
        return req;
    }

    @Test public void updateIsOfferedDownloadedAndInstalled() throws Exception {
        // Granted before the check so the update dialog comes up directly, without the permission
        // dialog the forced test goes through.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        RecordedRequest req = check(200, 1, 0);
        assertEquals("/app/version?versionCode=1 Bearer tk tk", req.getPath() + " " + req.getHeader("Authorization") + " " + req.getHeader("X-Access-Token"));
        assertEquals(0, (int) result);
        Dialog update = ShadowDialog.getLatestDialog();
        // A non-forced update (forceupdate 0) gives a cancelable dialog with its cancel button
        // shown.
        assertTrue(update instanceof UpdateDialog && update.isShowing() && shadowOf(update).isCancelable());
        assertEquals("a\nb", ((TextView) update.findViewById(R.id.tv_desc)).getText().toString());
        assertEquals(View.VISIBLE, update.findViewById(R.id.versionchecklib_version_dialog_cancel).getVisibility());

        // A Buffer body makes MockWebServer send Content-Length 2048, so the download knows its
        // total.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[2048])));
        update.findViewById(R.id.versionchecklib_version_dialog_commit).performClick();
        assertEquals("/app.apk", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        // The install intent is the last step, so its appearance means the download and the
        // progress updates are done.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof DownloadProgressDialog && !update.isShowing());
        // 2048 bytes read out of 2048 formats as 2.00KB on both sides, and 2048/2048 puts the bar
        // at 100.
        assertEquals("2.00KB/2.00KB", ((TextView) progress.findViewById(R.id.tv_progress)).getText().toString());
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progress)).getProgress());

        File[] files = new File(BaseApplication.downloadDir).listFiles();
        assertEquals(1, files.length);
        // The saved name is "tzapp", twelve digits and ".apk", and its length matches the 2048
        // bytes served.
        assertTrue(files[0].getName().matches("tzapp\\d{12}\\.apk") && files[0].length() == 2048);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(FileProvider.getUriForFile(activity, "com.renvevex.tzapp.fileProvider", files[0]), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer reads the APK through the content URI, which needs this read grant.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // PermissionUtils.getPermissions() lists the permissions declared in the manifest.
        assertTrue("installer needs it", PermissionUtils.getPermissions().contains(Manifest.permission.REQUEST_INSTALL_PACKAGES));
    }

    /** Without storage permission the PermissionDialog asks first; denying or granting leads to the forced dialog. */
    @Test public void forcedUpdateAfterPermissionDialog() throws Exception {
        // Denial runs first, because a grant stays on the shadow application and would let the
        // second round skip the permission dialog.
        for (boolean grant : new boolean[]{false, true}) {
            check(200, 1, 1);
            assertEquals(0, (int) result);
            Dialog ask = ShadowDialog.getLatestDialog();
            assertEquals("通州城指需要获取文件存储权限", ((TextView) ask.findViewById(R.id.tv_title)).getText().toString());
            // The left button starts blankj's UtilsTransActivity. Robolectric does not launch it,
            // so the test builds it from the recorded intent.
            ask.findViewById(R.id.tv_left).performClick();
            Intent trans = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            UtilsTransActivity permissionActivity = Robolectric.buildActivity(UtilsTransActivity.class, trans).setup().get();
            assertEquals(2, shadowOf(permissionActivity).getLastRequestedPermission().requestedPermissions.length);
            if (grant) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
            }
            // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED. On the grant round the shadow
            // grant is set first, so a later permission check agrees with this result.
            permissionActivity.onRequestPermissionsResult(1, STORAGE, new int[]{grant ? 0 : -1, grant ? 0 : -1});
            // Runs the follow-up work posted to the main looper, which opens the forced update
            // dialog.
            shadowOf(Looper.getMainLooper()).idle();

            Dialog update = ShadowDialog.getLatestDialog();
            assertTrue(update instanceof UpdateDialog && update.isShowing());
            // Forced (forceupdate 1) means the dialog cannot be cancelled and its cancel button is
            // gone.
            assertFalse(shadowOf(update).isCancelable());
            assertEquals(View.GONE, update.findViewById(R.id.versionchecklib_version_dialog_cancel).getVisibility());
            // Dismissed so it is not left showing when the next round opens its own dialogs.
            update.dismiss();
        }
    }

    @Test public void noUpdateAndFailedRequest() throws Exception {
        check(200, 0, 0);
        assertEquals(1, (int) result);
        assertNull(ShadowDialog.getLatestDialog());
        check(500, 1, 0);
        assertEquals(2, (int) result);
        // The 500 reply ends the check with 2 and, like the no-update reply, opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test public void formatSizeBoundaries() {
        DownloadProgressDialog dialog = new DownloadProgressDialog(activity, R.style.cai_dialog_style);
        // The unit changes at exactly 1024 of the smaller one: 1023 stays in bytes, 1024 becomes
        // 1.00KB, 1536 is 1.5 × 1024 and gives 1.50KB, and 1024 × 1024 gives 1.00MB.
        assertEquals("1023B 1.00KB 1.50KB 1.00MB", dialog.formatSize(1023) + " " + dialog.formatSize(1024) + " "
                + dialog.formatSize(1536) + " " + dialog.formatSize(1024 * 1024));
    }
}
