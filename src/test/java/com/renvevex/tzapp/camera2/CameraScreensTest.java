/*
 * Robolectric tests for the camera capture screen, the photo preview screen, OrientationListener
 * and the click debounce. The three shadows named in @Config stand in for the camera device, the
 * capture session and the image reader's image. A capture then completes at once, and every image
 * read is a fixed 40x30 JPEG. open() grants the camera permission, registers one or two fake
 * cameras and both sensors, launches Camera2RecordActivity with its extras and hands it a
 * SurfaceTexture; idle() then drains the loopers so the screen's asynchronous camera work runs.
 * shoot() presses the shutter and posts a frame to the reader so the activity receives the JPEG.
 */
package com.renvevex.tzapp.camera2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.*;
import android.hardware.camera2.*;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.*;
import android.view.MotionEvent.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.renvevex.tzapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.*;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraScreensTest.Device.class, CameraScreensTest.Session.class, CameraScreensTest.Jpeg.class})
public class CameraScreensTest {
    /** Like the framework, a null handler means the caller's looper (Robolectric NPEs). */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> out, CameraCaptureSession.StateCallback cb, Handler h) throws CameraAccessException {
            // The session callbacks are then posted to the calling thread's looper, so they run
            // only when a test idles that looper.
            super.createCaptureSession(out, cb, h != null ? h : new Handler(Looper.myLooper()));
        }
    }

    /** Captures complete; last requests kept. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        /**
         * preview holds the request last passed to setRepeatingRequest, and still the one last
         * passed to capture. Being static, tests read them without a reference to the shadow
         * instance.
         */
        static CaptureRequest preview, still;
        @Implementation
        protected int setRepeatingRequest(CaptureRequest r, CameraCaptureSession.CaptureCallback c, Handler h) { preview = r; return 1; }
        @Implementation
        protected int capture(CaptureRequest r, CameraCaptureSession.CaptureCallback c, Handler h) { c.onCaptureCompleted(null, still = r, null); return 1; }
    }

    /** The image the camera delivers: a 40x30 JPEG. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Jpeg extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Each call encodes a blank 40x30 RGB image to JPEG and returns it as the only plane; both
         * strides are 0 and the buffer holds the whole encoded file.
         */
        @Implementation
        protected Image.Plane[] getPlanes() throws Exception {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", bo);
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() { return 0; }
                public int getPixelStride() { return 0; }
                // toByteArray copies the bytes, so each getBuffer call gets a new buffer
                // positioned at 0.
                public ByteBuffer getBuffer() { return ByteBuffer.wrap(bo.toByteArray()); }
            }};
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    // A test sets this before open() so that only camera "0" is registered.
    private boolean oneCamera;
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

    // The characteristics offer the given output sizes, a maximum digital zoom of 4 and a
    // 4000x3000 active array; the crop region a pinch produces is taken inside that array.
    private static CameraCharacteristics camera(Size... sizes) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        StreamConfigurationMapBuilder b = StreamConfigurationMapBuilder.newBuilder();
        for (Size s : sizes) b.addOutputSize(s);
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, b.build());
        shadowOf(c).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadowOf(c).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        return c;
    }

    // The main looper is idled once more after the loop so that tasks posted to it by other
    // loopers during the loop also run.
    private static void idle() {
        for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Assumes a toast has been shown; its text is read from the standard message TextView of the
    // toast's view.
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString();
    }

    // Single-pointer event at x 100, y 100 + dy, with down and event times of 0.
    private static void touch(View v, int action, float dy) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, 100 + dy, 0));
    }

    // The pointer goes down at y 100 and then moves and lifts at y 100 + dy, so dy is the vertical
    // travel the receiving view sees.
    private static void drag(View v, float dy) {
        touch(v, MotionEvent.ACTION_DOWN, 0);
        touch(v, MotionEvent.ACTION_MOVE, dy);
        touch(v, MotionEvent.ACTION_UP, dy);
    }

    /** Gravity along x: landscape; along y: portrait. */
    private void hold(float ax, float ay) {
        // Each row holds the sensor type as a float followed by three axis values; the type is
        // cast back to int and copyOfRange(1, 4) takes the axes. The magnetic field is always (0,
        // 0, -40), so only the gravity argument changes between calls.
        for (float[] v : new float[][]{{Sensor.TYPE_ACCELEROMETER, ax, ay, 0}, {Sensor.TYPE_MAGNETIC_FIELD, 0, 0, -40}}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance((int) v[0])).setValues(Arrays.copyOfRange(v, 1, 4)).build());
        }
    }

    // Sends only two ACTION_MOVE events with two pointers (ids 0 and 1) and no DOWN. Pointer 0
    // stays at (0, 0) and pointer 1 moves from x 100 to x 200, so the spread between them doubles.
    private static void pinch(View v) {
        PointerProperties[] pp = {new PointerProperties(), new PointerProperties()};
        pp[1].id = 1;
        for (float spread : new float[]{100, 200}) {
            PointerCoords[] pc = {new PointerCoords(), new PointerCoords()};
            pc[1].x = spread;
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /** Camera screen with two cameras, once its TextureView's surface is available. */
    private Camera2RecordActivity open(int maxCount) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCameraManager cm = shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE));
        // Camera "0" offers 640x480 and 1920x1080; the test later expects a reader width of 1920
        // from it.
        cm.addCamera("0", camera(new Size(640, 480), new Size(1920, 1080)));
        if (!oneCamera) cm.addCamera("1", camera(new Size(1280, 720)));
        // Both sensors are registered before the activity is built, so they exist by the time it
        // starts.
        for (int t : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) shadowOf(sensors).addSensor(ShadowSensor.newInstance(t));
        Intent in = new Intent(app, Camera2RecordActivity.class).putExtra("maxCount", maxCount)
                .putExtra("watermark_onoff", true).putExtra("watermark1", "A").putExtra("watermark2", "B");
        Camera2RecordActivity a = Robolectric.buildActivity(Camera2RecordActivity.class, in).setup().get();
        TextureView tv = a.findViewById(R.id.textureView);
        SurfaceTexture st = new SurfaceTexture(0);
        tv.setSurfaceTexture(st);
        // The surface callback is called directly with a 1080x1920 portrait view size instead of
        // waiting for a real surface.
        a.onSurfaceTextureAvailable(st, 1080, 1920);
        idle();
        return a;
    }

    private static ImageReader reader(Activity a) {
        // The private field is read again on each call because its width follows the current
        // camera: 1920 for camera "0" and 1280 after switching to "1".
        return ReflectionHelpers.getField(a, "imageReader");
    }

    /** Shutter released; the device delivers the JPEG. */
    private static void shoot(Activity a) {
        // The shutter reacts to ACTION_UP on its view, not to a click.
        touch(a.findViewById(R.id.iv_takePhoto), MotionEvent.ACTION_UP, 0);
        Surface s = reader(a).getSurface();
        // Locking and posting a canvas on the reader's surface makes Robolectric's ImageReader
        // produce an image, which the Jpeg shadow fills.
        s.unlockCanvasAndPost(s.lockCanvas(null));
        idle();
    }

    /** J12: preview, shot rotated by the hold, maxCount, flash, zoom, switch, commit. */
    @Test
    public void cameraShootsAndReturnsPhotos() throws Exception {
        // A maxCount of 1 lets the second shutter press reach the limit toast.
        Camera2RecordActivity a = open(1);
        assertNotNull(ReflectionHelpers.getField(a, "captureSession"));
        assertEquals(1920, reader(a).getWidth());

        a.findViewById(R.id.tv_commit).performClick();
        // Committing with no photos only shows a toast; the screen stays open.
        assertEquals("请至少拍摄一张照片", toast());
        assertFalse(a.isFinishing());

        // Gravity along x means the phone is held landscape, which is why the saved file keeps its
        // 40x30 size.
        hold(9.8f, 0);
        shoot(a);
        RecyclerView strip = a.findViewById(R.id.rv_pics);
        assertEquals(1, strip.getAdapter().getItemCount());
        // A second press beyond maxCount adds nothing and only shows the limit toast.
        touch(a.findViewById(R.id.iv_takePhoto), MotionEvent.ACTION_UP, 0);
        assertEquals("最多能拍1张照片", toast());

        View flash = a.findViewById(R.id.iv_lightOn);
        flash.performClick();
        assertTrue(flash.isSelected());
        flash.performClick();
        assertFalse(flash.isSelected());

        pinch(a.findViewById(R.id.textureView));
        // The expected crop is centred in the 4000x3000 array: 36 px off each side horizontally
        // and 28 px off each side vertically.
        assertEquals(new Rect(36, 28, 3964, 2972), a.cropRegion);

        a.findViewById(R.id.iv_switchCamera).performClick();
        idle();
        assertEquals("1", ((CameraDevice) ReflectionHelpers.getField(a, "cameraDevice")).getId());
        // Camera "1" offers only 1280x720, so the reader is rebuilt at that width.
        assertEquals(1280, reader(a).getWidth());

        a.findViewById(R.id.tv_commit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        ArrayList<String> list = shadowOf(a).getResultIntent().getStringArrayListExtra("photoList");
        assertEquals(1, list.size());
        File f = new File(list.get(0));
        assertEquals(new File(CameraConfig.savePath), f.getParentFile());
        BufferedImage saved = ImageIO.read(f);
        assertEquals(40, saved.getWidth()); // landscape: not rotated (portrait 30x40)
        assertEquals(30, saved.getHeight());
    }

    /** OrientationListener: pitch and roll in degrees; stop() unregisters. */
    @Test
    public void orientationInDegrees() {
        // The listener writes into v: index 1 is pitch and index 2 is roll, in degrees, within 0.5
        // of the expected values.
        float[] v = new float[3];
        OrientationListener l = new OrientationListener(app, v);
        l.start();
        // Gravity along y (portrait) gives pitch -90 and roll 0; gravity along -x gives pitch 0
        // and roll 90.
        hold(0, 9.8f);
        assertEquals(-90, v[1], 0.5);
        assertEquals(0, v[2], 0.5);
        hold(-9.8f, 0);
        assertEquals(0, v[1], 0.5);
        assertEquals(90, v[2], 0.5);
        l.stop();
        assertFalse(shadowOf(sensors).hasListener(l));
    }

    /** J13, one camera: thumbnail, tap opens preview, delete drops item and file. */
    @Test
    public void stripShowsOpensAndDeletes() throws Exception {
        oneCamera = true;
        Camera2RecordActivity a = open(9);
        // Pinching before the shot means the repeating preview request already carries a crop
        // region when it is checked.
        pinch(a.findViewById(R.id.textureView));
        shoot(a);
        assertEquals(a.cropRegion, Session.preview.get(CaptureRequest.SCALER_CROP_REGION));
        RecyclerView strip = a.findViewById(R.id.rv_pics);
        View item = strip.getChildAt(0);
        ImageView thumb = item.findViewById(R.id.iv_picture);
        // The thumbnail appears only after work off the main thread, so the loop polls up to 250
        // times at 20 ms (about 5 s), idling between tries.
        for (int i = 0; i < 250 && thumb.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(thumb.getDrawable());

        thumb.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PreviewPhotoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("current", -1));
        File f = new File(next.getStringArrayListExtra("photoList").get(0));
        assertTrue(f.exists());

        item.findViewById(R.id.iv_delete).performClick();
        assertEquals(0, strip.getAdapter().getItemCount());
        assertFalse(f.exists());
        // Pausing and resuming reopens the camera; main-looper tasks run one at a time until
        // cameraDevice is set again.
        a.onPause();
        a.onResume();
        while (ReflectionHelpers.getField(a, "cameraDevice") == null) ShadowLooper.runMainLooperOneTask();
        // Pressed while no capture session exists yet; the press must not fail, and the idle and
        // sleep that follow get past the 700 ms same-type debounce before the real shot.
        touch(a.findViewById(R.id.iv_takePhoto), MotionEvent.ACTION_UP, 0); // no session
        idle();
        Thread.sleep(750);
        shoot(a);
        // After the reopen, the still request carries no crop region, unlike the zoomed preview
        // earlier.
        assertNull(Session.still.get(CaptureRequest.SCALER_CROP_REGION));
    }

    // Three paths with "current" at 1, so the counter starts at "2/3".
    private PreviewPhotoActivity preview() {
        Intent in = new Intent(app, PreviewPhotoActivity.class).putExtra("current", 1)
                .putStringArrayListExtra("photoList", new ArrayList<>(Arrays.asList("/a.jpg", "/b.jpg", "/c.jpg")));
        return Robolectric.buildActivity(PreviewPhotoActivity.class, in).setup().get();
    }

    /** J14: opens at "current", counter follows the page; short drag stays, drag-out, tap, back close. */
    @Test
    public void previewPagesAndCloses() {
        PreviewPhotoActivity p = preview();
        TextView page = p.findViewById(R.id.tv_page);
        MyViewPager pager = p.findViewById(R.id.vp_pic);
        assertEquals("2/3", page.getText().toString());
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        assertEquals("3/3", page.getText().toString());

        View photo = pager.getChildAt(0);
        // A 100 px drag leaves the screen open and the photo's translation returns to 0; a 400 px
        // drag closes it.
        drag(photo, 100);
        assertFalse(p.isFinishing());
        assertEquals(0, photo.getTranslationY(), 0);
        drag(photo, 400);
        assertTrue(p.isFinishing());

        p = preview();
        photo = ((MyViewPager) p.findViewById(R.id.vp_pic)).getChildAt(0);
        // A drag of 0 px counts as a tap and closes the screen.
        drag(photo, 0);
        assertTrue(p.isFinishing());

        p = preview();
        p.findViewById(R.id.iv_back).performClick();
        assertTrue(p.isFinishing());
    }

    /** Back leaves; debounce: a new type passes, the same type once per 700 ms. */
    @Test
    public void backAndDebounce() throws Exception {
        // Launched without extras or camera permission; the flash click must do nothing harmful
        // without a camera.
        Camera2RecordActivity a = Robolectric.buildActivity(Camera2RecordActivity.class).setup().get();
        a.findViewById(R.id.iv_lightOn).performClick(); // no camera
        a.findViewById(R.id.iv_back).performClick();
        assertTrue(a.isFinishing());

        // Traced: type 1 passes twice and is then ignored; type 2 passes; type 1 passes again
        // after the type change, and a repeat within 700 ms is ignored.
        assertFalse(a.shouldIgnoreClick(1));
        assertFalse(a.shouldIgnoreClick(1));
        assertTrue(a.shouldIgnoreClick(1));
        assertFalse(a.shouldIgnoreClick(2));
        assertFalse(a.shouldIgnoreClick(1));
        assertTrue(a.shouldIgnoreClick(1));
        Thread.sleep(750); // the app reads the wall clock
        assertFalse(a.shouldIgnoreClick(1));
    }
}
