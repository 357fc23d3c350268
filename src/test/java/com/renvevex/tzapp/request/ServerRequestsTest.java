/*
 * Drives five request classes against a local MockWebServer and checks both what each one sends
 * (method, path, headers, body) and what it reports back. Each test points the tzapp.server system
 * property at the server first and clears it afterwards, so the requests reach the server with
 * their path and query intact. run() enqueues one canned reply, starts a call, takes the recorded
 * request, then pumps the Robolectric main looper until a callback fills the shared r array.
 * failures() replays one bad reply against every request and compares their answers.
 */
package com.renvevex.tzapp.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvevex.tzapp.bean.RecordTrackConfig;
import com.renvevex.tzapp.bean.VersonBean;
import com.renvevex.tzapp.http.modle.MyInterface;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17, J18 and the version request of J16, checked on a local server. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings({"rawtypes", "unchecked"})
public class ServerRequestsTest {
    @Rule public final MockWebServer server = new MockWebServer();
    // Slots: 0 the ok flag, 1 the message, 2 the data, 3 whether the callback ran on the main
    // looper. A non-null r[0] means the callback has arrived.
    private final Object[] r = new Object[4];
    private RecordedRequest req;
    private final Map<String, Object> map = Collections.singletonMap("registrationId", "r1");
    // Both callback types funnel into done(), so every test reads its results from r in the same
    // way.
    private final MyInterface.ResultIF cb = (ok, msg, data) -> done(ok, msg, data);
    private final CheckVersionTask.VersionCallback vcb = (ok, msg, bean) -> done(ok, msg, bean);

    private void done(Object ok, Object msg, Object data) {
        r[0] = ok; r[1] = msg; r[2] = data; r[3] = Looper.myLooper() == Looper.getMainLooper();
    }

    @Before public void point() { System.setProperty("tzapp.server", server.url("/").toString()); }

    @After public void unpoint() { System.clearProperty("tzapp.server"); }

    private Object[] run(int status, String body, Runnable start) throws Exception {
        // Clears the previous call's results, otherwise the wait loop would stop at once on stale
        // data.
        Arrays.fill(r, null);
        server.enqueue(new MockResponse().setResponseCode(status).setBody(body));
        start.run();
        // Returns null after 5 s without a request, so a call that never goes out fails at the
        // first req access below.
        req = server.takeRequest(5, TimeUnit.SECONDS);
        // Waits up to about 3 s. The sleep lets the network thread finish, and idle() runs what it
        // posted to the main looper, where the callbacks are delivered.
        for (int i = 0; i < 300 && r[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Also fails when no callback came at all, because r[3] is then still null.
        assertEquals("callback on the main thread", true, r[3]);
        // Returns a copy, so the next run's Arrays.fill cannot change what a caller holds.
        return r.clone();
    }

    @Test public void trackConfigIsReadWithBearerToken() throws Exception {
        run(200, "{\"code\":200,\"data\":{\"timeFirstStart\":\"08:00\",\"timeSecondEnd\":\"18:00\",\"timeInterval\":30}}",
                () -> new GetTrackConfigRequest("tk", cb).execute());
        assertEquals("GET /grid/trajectory/config/getCofing Bearer tk", req.getMethod() + " " + req.getPath() + " " + req.getHeader("Authorization"));
        RecordTrackConfig c = (RecordTrackConfig) r[2];
        // Success reports a null message and the parsed data object. With timeInterval 30 the
        // expected list is true, null, "08:00", "18:00", 30.
        assertEquals(Arrays.asList(true, null, "08:00", "18:00", 30), Arrays.asList(r[0], r[1], c.getTimeFirstStart(), c.getTimeSecondEnd(), c.getTimeInterval()));
    }

    @Test public void nowPointPostsBodyWithBearerToken() throws Exception {
        run(200, "{\"code\":200,\"data\":\"saved\"}", () -> new AddNowPointRequest("tk", "{\"lat\":30.1}", cb).execute());
        assertEquals("POST /grid/trajectory/nowPoint/addNowPoint Bearer tk {\"lat\":30.1}",
                req.getMethod() + " " + req.getPath() + " " + req.getHeader("Authorization") + " " + req.getBody().readUtf8());
        assertEquals("application/json; charset=utf-8", req.getHeader("Content-Type"));
        // The main-thread slot is left out here because run() has already checked it.
        assertEquals(Arrays.asList(true, null, "saved"), Arrays.asList(r).subList(0, 3));
    }

    @Test public void pushTokenRequestsPostMapWithoutToken() throws Exception {
        String[] paths = {"/system/jpush/saveOrUpdateUserJpushToken", "/system/jpush/updateJpushDelFlag"};
        Runnable[] calls = {() -> new SaveJpushTokenRequest(map, cb).execute(), () -> new UpdateJpushDelFlagRequest(map, cb).execute()};
        for (int i = 0; i < 2; i++) {
            run(200, "{\"code\":200,\"data\":\"d" + i + "\"}", calls[i]);
            // The map goes out as a JSON body, {"registrationId":"r1"}.
            assertEquals("POST " + paths[i] + " {\"registrationId\":\"r1\"}", req.getMethod() + " " + req.getPath() + " " + req.getBody().readUtf8());
            assertNull(req.getHeader("Authorization"));
            assertNull(req.getHeader("X-Access-Token"));
            // On success these two requests put the reply's data into the message slot and leave
            // data null. For i = 1 the reply data "d1" gives true, "d1", null.
            assertEquals(Arrays.asList(true, "d" + i, null), Arrays.asList(r).subList(0, 3));
        }
    }

    @Test public void versionCheckSendsBothTokenHeaders() throws Exception {
        run(200, "{\"code\":200,\"data\":{\"needupdate\":1,\"url\":\"u\"}}",
                () -> new CheckVersionTask(null, "https://app-server.example/app/version?code=7", "tk", vcb).execute());
        // The version request sends the token twice: as "Bearer tk" in Authorization and bare in
        // X-Access-Token.
        assertEquals("GET /app/version?code=7 Bearer tk tk", req.getMethod() + " " + req.getPath() + " "
                + req.getHeader("Authorization") + " " + req.getHeader("X-Access-Token"));
        assertEquals(Arrays.asList(true, null, 1, "u"), Arrays.asList(r[0], r[1], ((VersonBean) r[2]).getNeedupdate(), ((VersonBean) r[2]).getUrl()));
    }

    /** Each request's failure answer, in the order track, point, save token, del flag, version. */
    private void failures(int status, String body, String... msgs) throws Exception {
        Runnable[] calls = {() -> new GetTrackConfigRequest("tk", cb).execute(),
                () -> new AddNowPointRequest("tk", "{}", cb).execute(),
                () -> new SaveJpushTokenRequest(map, cb).execute(),
                () -> new UpdateJpushDelFlagRequest(map, cb).execute(),
                () -> new CheckVersionTask(null, "https://app-server.example/v", "tk", vcb).execute()};
        for (int i = 0; i < calls.length; i++) {
            // Every call must report false and null data on the main thread. The version task (i =
            // 4) always has a null message, so msgs needs four entries, one for each of the first
            // four calls.
            assertEquals("call " + i, Arrays.asList(false, i < 4 ? msgs[i] : null, null, true), Arrays.asList(run(status, body, calls[i])));
        }
    }

    @Test public void bodyCodeNot200() throws Exception {
        // A body code of 500 makes the track and point requests report the parsed reply's toString
        // text, while the two push-token requests report a fixed message.
        String text = "CaiResponse{code=500, message='busy', msg='null', data=null}";
        failures(200, "{\"code\":500,\"message\":\"busy\"}", text, text, "接口返回数据错误", "接口返回数据错误");
    }

    @Test public void emptyBody() throws Exception {
        String m = "接口返回数据错误";
        failures(200, "", m, m, m, m);
    }

    @Test public void httpErrorStatus() throws Exception {
        String m = "接口报错：HTTP 500 Server Error";
        // The status line fails first and the body's code 200 is never used. The track and point
        // requests append "HTTP 500 Server Error", MockWebServer's status and reason phrase for
        // 500, and the push-token requests give only the fixed prefix.
        failures(500, "{\"code\":200}", m, m, "接口报错", "接口报错");
    }
}
