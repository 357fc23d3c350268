/*
 * Runs a full-screen Camera2 screen that shows a live preview on a TextureView, takes up to
 * maxCount JPEG stills, rotates and optionally watermarks each one, saves it and returns the file
 * paths to the caller. Opening is a chain: the texture listener set in onCreate calls
 * setUpCameraOutputs (preview size, ImageReader) and openCamera, and openCamera's onOpened
 * callback builds the preview session with the texture and the reader as outputs. A shutter
 * release sends a still request to the reader. The reader's listener writes the file and posts a
 * message, and that message's handler appends the path to photoPaths, which the thumbnail list
 * shows. Pinch zoom stores a crop region shared by the preview builder and later stills, onStop
 * releases the camera and onResume reopens it.
 */
package com.renvevex.tzapp.camera2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.elvishew.xlog.XLog;
import com.renvevex.tzapp.R;
import com.renvevex.tzapp.util.LogUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class Camera2RecordActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener {
    /**
     * Holds saved file paths in capture order. This list is handed to PhotoAdapter, grows only in
     * the message handler built in setUpImageReader, and is returned as the photoList extra.
     */
    private ArrayList<String> photoPaths = new ArrayList<>();
    /**
     * Path of the most recent still. It is written in onImageAvailable and read both by
     * saveWatermarkedPhoto and by the message handler that adds it to photoPaths.
     */
    private String photoPath;

    private boolean watermarkEnabled = false;
    private String watermarkText1 = "";
    private String watermarkText2 = "";

    /**
     * Read from the maxCount extra, default 9. takePicture refuses a shot once photoPaths holds
     * exactly this many.
     */
    private int maxCount;
    private PhotoAdapter photoAdapter;

    private ImageView switchCameraButton;
    private ImageView lightButton;
    private RecyclerView photoListView;
    private TextureView textureView;
    private ImageView takePhotoButton;

    private String frontCameraId;
    private String backCameraId;

    /**
     * Decides whose characteristics setUpCameraOutputs loads. onResume resets it to false and
     * switchCamera flips it.
     */
    private boolean useFrontCamera = false;

    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewRequestBuilder;
    private CaptureRequest previewRequest;

    private ImageReader imageReader;
    /**
     * Starts as a handler on cameraThread. setUpImageReader replaces it with a handler on the
     * calling thread's looper, and later requests and messages use whichever handler the field
     * holds at that time.
     */
    private Handler cameraHandler;

    private HandlerThread cameraThread;

    private Size previewSize;
    private CameraCharacteristics cameraCharacteristics;

    private int viewWidth;
    private int viewHeight;

    /**
     * Set by toggleFlash and read by takePicture, which asks for torch during the still when this
     * is true. onResume resets it to false.
     */
    private boolean flashOn = false;

    /**
     * Together with lastActionTime, this is the state behind the 700 ms debounce in
     * shouldIgnoreClick.
     */
    private int lastActionType;
    private long lastActionTime;

    private boolean capturing = false;

    private OrientationListener orientationListener;

    /**
     * Routes the four clickable views: camera switch, flash toggle, commit through returnResult,
     * and back, which finishes without setting a result.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.iv_switchCamera) {
                switchCamera();
            } else if (id == R.id.iv_lightOn) {
                toggleFlash();
            } else if (id == R.id.tv_commit) {
                returnResult();
            } else if (id == R.id.iv_back) {
                finish();
            }
        }
    };

    /**
     * Sends one still-capture request to the ImageReader surface, using the current crop region
     * and torch if flashOn. Nothing is sent when the limit is reached, when the camera, session,
     * texture or preview size is not ready, or while a capture is pending.
     */
    @SuppressLint("DefaultLocale")
    private void takePicture() {
        // This is an equality test: with maxCount 9 and nine paths saved, the toast shows and no
        // request is sent.
        if (photoPaths.size() == maxCount) {
            ToastUtils.showShort(String.format("最多能拍%d张照片", maxCount));
            return;
        }
        if (cameraDevice == null || null == captureSession || !textureView.isAvailable() || null == previewSize || capturing) {
            return;
        }
        // capturing is set before the request and cleared at the end of onImageAvailable, after
        // the file is written, or when the request fails, so only one still is in flight at a time.
        capturing = true;
        try {
            CaptureRequest.Builder captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureRequestBuilder.addTarget(imageReader.getSurface());
            // 自动对焦
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            if (flashOn) {
                // 如果闪光灯开启 立即闪光
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            } else {
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }

            // Reuses the pinch-zoom crop so the still matches the zoomed preview. It stays null
            // until onZoomTouch sets a region after a resume.
            captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);

            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    // After a success, the preview request is resent with the focus trigger
                    // cancelled and flash off. capturing stays true until the reader listener has
                    // saved the file.
                    resumePreview();
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    capturing = false;
                }
            };
            // Capture callbacks arrive on cameraHandler as it stands when this call runs.
            captureSession.capture(captureRequestBuilder.build(), captureCallback, cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            capturing = false;
        }
    }

    private void closeCaptureSession() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    /**
     * Finishes with RESULT_OK and the paths under photoList, but only when at least one photo
     * exists. Otherwise a toast shows and the screen stays open.
     */
    private void returnResult() {
        if (photoPaths.size() == 0) {
            ToastUtils.showShort("请至少拍摄一张照片");
            return;
        }
        Intent intent = new Intent();
        intent.putStringArrayListExtra("photoList", photoPaths);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Fires once the texture is ready. It records the texture's size for later reopen and switch
     * calls, then sets up outputs and opens the back camera id, regardless of useFrontCamera.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        setUpCameraOutputs(width, height);
        openCamera(backCameraId);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // Only the matrix is refitted here; the preview size and the reader keep the values chosen
        // earlier.
        configureTransform(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the view release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    /**
     * 根据textureView的裁剪大小以及预览图像大小 调整显示边界
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        // Leaves the identity matrix in natural and upside-down rotations. In ROTATION_90 and
        // ROTATION_270, it maps the view onto the swapped preview buffer centred in the view and
        // scales so the buffer covers the view. It then rotates by 90 * (rotation - 2):
        // ROTATION_90 (1) gives -90 degrees and ROTATION_270 (3) gives 90.
        if (null == textureView || null == previewSize) {
            return;
        }
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // 交换
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            // 中心调整
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // This is a cover scale. A 1920x1080 view with a 1920x1080 preview gives
            // max(1080/1080, 1920/1920) = 1, and a 1280x720 preview gives 1.5.
            float scale = Math.max(
                    (float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    /**
     * 获取两点间距离
     */
    private float getPinchDistance(MotionEvent event) {
        // Euclidean distance between pointers 0 and 1. Callers must ensure at least two pointers
        // are down, as onZoomTouch does.
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    // 拍照按钮抬起后
    private void onShutterClick() {
        // Debounced under type 1, and a shot is taken only while CameraConfig.enabled is true.
        if (shouldIgnoreClick(1)) {
            return;
        }
        if (CameraConfig.enabled) {
            takePicture();
        }
    }

    /**
     * Creates the background looper thread and its handler before registering the texture
     * listener, so cameraHandler exists by the time onSurfaceTextureAvailable reaches
     * setUpImageReader. onDestroy quits the thread.
     */
    private void startCameraThread() {
        cameraThread = new HandlerThread("CameraThread");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());

        textureView.setSurfaceTextureListener(this);
    }

    private void initViews() {
        textureView = findViewById(R.id.textureView);
        takePhotoButton = findViewById(R.id.iv_takePhoto);
        photoListView = findViewById(R.id.rv_pics);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        photoListView.setLayoutManager(layoutManager);
        // The adapter gets photoPaths itself, so the handler's add followed by
        // notifyDataSetChanged is enough to show a new thumbnail.
        photoAdapter = new PhotoAdapter(this, photoPaths);
        photoListView.setAdapter(photoAdapter);
        switchCameraButton = findViewById(R.id.iv_switchCamera);
        lightButton = findViewById(R.id.iv_lightOn);
        findViewById(R.id.tv_commit).setOnClickListener(clickListener);
        findViewById(R.id.iv_back).setOnClickListener(clickListener);
        switchCameraButton.setOnClickListener(clickListener);
        lightButton.setOnClickListener(clickListener);

        // 设置触摸监听
        setTouchListeners();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setTouchListeners() {
        // 拍摄按钮触摸事件
        takePhotoButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        onShutterClick();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        // 变焦
        textureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onZoomTouch(event);
                return true;
            }
        });
    }

    /**
     * Opens the camera only if CAMERA permission is already granted; no request is made here, so
     * without the permission nothing opens. With a null handler, cameraStateCallback runs on the
     * calling thread's looper.
     */
    private void openCamera(String cameraId) {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            manager.openCamera(cameraId, cameraStateCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rotates the decoded still about the centre of its original size. When the watermark is
     * enabled, it draws watermarkText1 and watermarkText2 in red, with text size padding, at x =
     * padding and at y = padding and 2 * padding. It then saves the image as JPEG at photoPath and
     * asks the media scanner to index the file.
     */
    private void saveWatermarkedPhoto(Bitmap bitmap, int rotation, int width, int height) {
        if (0 != rotation) {
            bitmap = ImageUtils.rotate(bitmap, rotation, width / 2, height / 2);
        }

        int padding;
        // padding is one twentieth of the shorter side. A 4000x3000 still gives 150, so the two
        // lines sit at y = 150 and y = 300.
        if (width > height) {
            padding = height / 20;
        } else {
            padding = width / 20;
        }
        int heightPadding = padding * 2;
        if (watermarkEnabled) {
            bitmap = ImageUtils.addTextWatermark(bitmap, watermarkText1, padding, getColor(R.color.red_traffic), padding, padding);
            bitmap = ImageUtils.addTextWatermark(bitmap, watermarkText2, padding, getColor(R.color.red_traffic), padding, heightPadding);
        }
        ImageUtils.save(bitmap, photoPath, Bitmap.CompressFormat.JPEG);
        LogUtil.log("通知系统相册更新");
        Uri data = Uri.fromFile(new File(photoPath));
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data);
        sendBroadcast(intent);
    }

    /**
     * Resolves the camera ids and loads characteristics for the side chosen by useFrontCamera. It
     * picks previewSize through CameraUtils.chooseSize from the SurfaceTexture output sizes and
     * the configured sizes, refits the transform and rebuilds the ImageReader. It must run before
     * openCamera, since the preview session needs previewSize and imageReader.
     */
    private void setUpCameraOutputs(int width, int height) {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // Index 0 is used as the back camera and index 1 as the front; a single camera serves
            // as both. With no camera, the exception is caught below and the rest of the setup is
            // skipped.
            String[] cameraIds = manager.getCameraIdList();
            backCameraId = cameraIds[0];
            frontCameraId = cameraIds.length > 1 ? cameraIds[1] : backCameraId;

            if (useFrontCamera) {
                cameraCharacteristics = manager.getCameraCharacteristics(frontCameraId);
            } else {
                cameraCharacteristics = manager.getCameraCharacteristics(backCameraId);
            }

            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizeArray = map.getOutputSizes(SurfaceTexture.class);
            previewSize = CameraUtils.chooseSize(sizeArray,width, height,CameraConfig.picSize, CameraConfig.videoWidth);

            XLog.d("预览尺寸 w = " + previewSize.getWidth());
            XLog.d("预览尺寸 h = " + previewSize.getHeight());

            // 根据选取的预览大小来调整预览组件(控件)的长宽比
            // 因为相机分辨率是相对于相机传感器的横屏模式而言的
            // 因此交换宽高来匹配我们竖屏方向
            configureTransform(width, height);
            setUpImageReader();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a JPEG reader whose listener decodes each still, picks a rotation from
     * orientationValues, saves the file and posts a what == 0 message. The listener is bound to
     * cameraHandler as it is at this call. The field is then replaced by a handler on the calling
     * thread's looper, which appends photoPath to photoPaths and refreshes the thumbnails.
     */
    @SuppressLint("HandlerLeak")
    private void setUpImageReader() {
        // The reader is sized to the preview and holds at most two images; each one must be closed
        // after reading to free a slot. A reader left from an earlier setup is closed first.
        if (imageReader != null) {
            imageReader.close();
        }
        imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.JPEG, 2);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                // A JPEG image has a single plane, and its bytes are the compressed file, which is
                // decoded below into a Bitmap.
                Image image = imageReader.acquireNextImage();
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] byteArray = new byte[buffer.remaining()];
                buffer.get(byteArray);

                // The millisecond timestamp keeps names distinct for shots taken within the same
                // second. The path is CameraConfig.savePath followed directly by the file name, so
                // savePath must end with a separator.
                String timestampString = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
                CameraUtils.ensureDirectory(CameraConfig.savePath);
                photoPath = String.format("%sIMG_%s.jpg", CameraConfig.savePath, timestampString);

                Bitmap bitmap = ImageUtils.getBitmap(byteArray, 0);

                float orientation = orientationValues[1];
                float diffOrientation = orientationValues[2];

                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                LogUtil.log("图片 w = " + width);
                LogUtil.log("图片 h = " + height);

                // Chooses the rotation from orientationValues[1] and [2], which
                // OrientationListener fills. Values 10 and 90 match the first branch and rotate
                // 180. Values 10 and -90 keep the still unrotated. A value of 60 in [1] rotates
                // 270 whatever [2] is. Values 0 and 0 fall to the last branch and rotate 90.
                if (Math.abs(orientation) < 45 && diffOrientation > 45 && diffOrientation < 135) {
                    LogUtil.log("++横屏");
                    saveWatermarkedPhoto(bitmap, 180, width, height);
                } else if (Math.abs(orientation) < 45 && diffOrientation > -135 && diffOrientation < -45) {
                    LogUtil.log("--横屏");
                    saveWatermarkedPhoto(bitmap, 0, width, height);
                } else if (orientation > 45) {
                    LogUtil.log("--竖屏");
                    saveWatermarkedPhoto(bitmap, 270, width, height);
                } else {
                    LogUtil.log("++竖屏");
                    saveWatermarkedPhoto(bitmap, 90, width, height);
                }
                // The handler adds the current value of the photoPath field, not message.obj.
                Message message = new Message();
                message.what = 0;
                message.obj = photoPath;
                cameraHandler.sendMessage(message);
                // Closing the image frees one of the reader's two slots.
                image.close();
                bitmap.recycle();
                capturing = false;
            }
        }, cameraHandler);
        cameraHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    photoPaths.add(photoPath);
                    photoAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Restarts the repeating preview from the shared builder, so the current crop region is kept.
     * Flash is set off in the builder while flashOn keeps its value, so the next still still
     * requests torch.
     */
    private void resumePreview() {
        try {
            // 重置自动对焦
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);

            // 关闭闪光灯
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, cameraHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Current zoom crop in sensor active-array coordinates. onZoomTouch sets it, takePicture uses
     * it, and onResume clears it.
     */
    Rect cropRegion;

    /**
     * Finger distance from the previous multi-touch event, where 0 means nothing has been measured
     * yet. It keeps its value after the fingers lift.
     */
    float lastPinchDistance;

    /**
     * Moves zoomLevel by one step per multi-touch event, depending on whether the fingers moved
     * apart or together. It turns the level into a centred crop rectangle and resends the preview.
     * The level steps up only while below maxZoom and down only while above 1.
     */
    public void onZoomTouch(MotionEvent event) {
        try {
            // 缩放上限为最大数字变焦倍数的4倍
            float maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) * 4;

            // 传感器有效像素区域
            Rect rect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            if (event.getPointerCount() > 1) {
                float pinchDistance = getPinchDistance(event);
                // 第一次测得两指距离时只记录，不缩放
                if (lastPinchDistance != 0) {
                    if (pinchDistance > lastPinchDistance) {
                        // 放大手势
                        if (maxZoom > zoomLevel) {
                            zoomLevel++;
                        }
                    } else if (pinchDistance < lastPinchDistance) {
                        // 缩小手势
                        if (zoomLevel > 1) {
                            zoomLevel--;
                        }
                    }

                    // With a 4000x3000 active array and maxZoom 16, the crop is 250x187 and the
                    // step is 37x28 per level. Level 10 gives insets of 370 and 280, trimmed to
                    // multiples of 4 as 368 and 280, so the region is (368, 280, 3632, 2720).
                    int cropW = (int) (rect.width() / maxZoom);
                    int cropH = (int) (rect.height() / maxZoom);
                    int outsideW = (rect.width() - cropW) / 100;
                    int outsideH = (rect.height() - cropH) / 100;

                    // 区域
                    int currentWidth = zoomLevel * outsideW;
                    int currentHeight = zoomLevel * outsideH;

                    // Subtracting the low two bits rounds down to a multiple of 4, so 370 becomes
                    // 368.
                    currentWidth = currentWidth - (currentWidth & 3);
                    currentHeight = currentHeight - (currentHeight & 3);

                    // 只需要一个区域就可以了
                    Rect region = new Rect(currentWidth, currentHeight, rect.width() - currentWidth, rect.height() - currentHeight);
                    cropRegion = region;
                    previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, region);
                }
                lastPinchDistance = pinchDistance;
            }

            // Runs for every touch, including single-finger ones, and resends whatever the builder
            // holds.
            try {
                captureSession.setRepeatingRequest(previewRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                        super.onCaptureCompleted(session, request, result);
                    }
                }, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Debounces per action type. A type different from the last one always passes and records the
     * type without updating the time. A repeat of the same type is ignored within 700 ms of
     * lastActionTime; otherwise it passes and stamps the time. For taps at T, T+300 and T+600, the
     * first two pass, because lastActionTime was still 0 at T+300, and the third is ignored.
     */
    public synchronized boolean shouldIgnoreClick(int type) {
        if (lastActionType != type) {
            lastActionType = type;
            return false;
        }

        long timeNow = System.currentTimeMillis();
        if (timeNow - lastActionTime < 700L) {
            return true;
        } else {
            lastActionTime = timeNow;
            return false;
        }
    }

    /**
     * Closes the session, then the device, then the reader, and drops pending handler work. The
     * thread stays alive for a later restart, and previewRequestBuilder is kept.
     */
    public void releaseCamera() {
        try {
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
            if (null != cameraHandler) {
                cameraHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Camera2RecordActivity", e.toString() + "onFinish2()");
        }
    }

    public void toggleFlash() {
        // lightButton's selected state mirrors flashOn, and the preview is resent only if a
        // session exists. Before the first preview request is built, a tap does nothing.
        if (null == previewRequestBuilder) {
            return;
        }
        if (flashOn) {
            lightButton.setSelected(false);
            flashOn = false;
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        } else {
            lightButton.setSelected(true);
            flashOn = true;
            // In the preview, the on state uses FLASH_MODE_SINGLE; torch comes only with the still
            // request in takePicture.
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
        }
        // 更新预览
        try {
            if (null != captureSession) {
                captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, cameraHandler);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the device, redoes the setup with the saved view size, and then opens the back id.
     * The early return covers a resume that comes before the first surface callback, which does
     * this setup itself.
     */
    public void reopenCamera() {
        // 如果相机没有被打开过，那么就不会打开
        if (TextUtils.isEmpty(backCameraId)) {
            return;
        }
        if (null != cameraDevice) {
            cameraDevice.close();
            cameraDevice = null;
        }
        setUpCameraOutputs(viewWidth, viewHeight);
        openCamera(backCameraId);
    }

    /**
     * Filled by OrientationListener, which receives this array in onResume. The reader listener
     * reads it to choose each still's rotation.
     */
    private float[] orientationValues = new float[3];

    /**
     * Entry point from onResume; it only delegates to reopenCamera.
     */
    public void restartCamera() {
        reopenCamera();
    }

    /**
     * Needs an open device, an available texture and previewSize. It closes any old session, sizes
     * the texture buffer to previewSize, and builds a session with both the texture surface and
     * the reader surface as outputs, so stills can target the reader within the same session.
     * Session callbacks run on the calling thread's looper, since the handler is null.
     */
    public void createCameraPreviewSession() {
        if (cameraDevice == null || !textureView.isAvailable() || null == previewSize) {
            return;
        }

        SurfaceTexture texture = textureView.getSurfaceTexture();
        if (texture == null) {
            return;
        }

        try {
            closeCaptureSession();
            // 配置我们手动创建的CaptureRequest对象默认大小
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            // 构建请求预览的请求对象
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // 构建TextureView作为预览Surface
            Surface previewSurface = new Surface(texture);
            // 指定使用TextureView作为目标输出
            previewRequestBuilder.addTarget(previewSurface);
            // 关闭闪光灯
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);

            // 启用人脸检测
            previewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE);

            // 配置textureView和imageReader的作为预览和拍摄的输出，创建预览会话
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                // 配置失败
                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {

                }

                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    try {
                        // previewRequest is built once per session; resumePreview builds a new one
                        // from the builder, so zoom set since then is kept.
                        previewRequest = previewRequestBuilder.build();
                        captureSession = session;
                        // 发送请求，反复显示预览图片
                        session.setRepeatingRequest(previewRequest, null, cameraHandler);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Camera2RecordActivity", "捕获的异常" + e.toString());
        }
    }

    /**
     * On open, the device is stored and the preview session and transform are set up. On
     * disconnect or error, the device is closed and the field is cleared, so takePicture and
     * createCameraPreviewSession then do nothing.
     */
    private CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            cameraDevice = camera;
            createCameraPreviewSession();
            if (null != textureView) {
                configureTransform(textureView.getWidth(), textureView.getHeight());
            }
        }
    };

    // 切换摄像头
    public void switchCamera() {
        // Closes the current device, flips useFrontCamera, and reloads characteristics, preview
        // size and reader for the new side before opening its id. With a single camera, both ids
        // are the same.
        if (null != cameraDevice) {
            cameraDevice.close();
            cameraDevice = null;
        }

        if (useFrontCamera) {
            useFrontCamera = false;
            setUpCameraOutputs(viewWidth, viewHeight);
            openCamera(backCameraId);
        } else {
            useFrontCamera = true;
            setUpCameraOutputs(viewWidth, viewHeight);
            openCamera(frontCameraId);
        }
    }

    /**
     * Pinch zoom step, starting at 0 for the full sensor. onZoomTouch moves it by one per event
     * and onResume resets it.
     */
    int zoomLevel = 0;

    /**
     * Reads the limit and watermark extras, builds the views and starts the camera thread. The
     * camera itself opens later, from the texture listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 定义全屏参数
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // 设置当前窗体为全屏显示
        getWindow().setFlags(flag, flag);

        setContentView(R.layout.activity_camera2_record);
        Intent intent = getIntent();

        maxCount = intent.getIntExtra("maxCount", 9);
        watermarkEnabled = intent.getBooleanExtra("watermark_onoff", false);
        if (watermarkEnabled) {
            watermarkText1 = intent.getStringExtra("watermark1");
            watermarkText2 = intent.getStringExtra("watermark2");
        }

        initViews();

        startCameraThread();
    }

    /**
     * Quits the camera looper after its pending messages are handled; camera objects were already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        cameraThread.quitSafely();
        super.onDestroy();
    }

    /**
     * Applies a new request's limit and watermark settings, and photos already in photoPaths stay.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.log("onNewIntent--Camera2RecordActivity");
        setIntent(intent);
        maxCount = intent.getIntExtra("maxCount", 9);

        watermarkEnabled = intent.getBooleanExtra("watermark_onoff", false);
        if (watermarkEnabled) {
            watermarkText1 = intent.getStringExtra("watermark1");
            watermarkText2 = intent.getStringExtra("watermark2");
        }
    }

    /**
     * Stops orientation updates, and orientationValues keeps its last readings.
     */
    @Override
    protected void onPause() {
        if (null != orientationListener) {
            orientationListener.stop();
        }
        super.onPause();
    }

    /**
     * Resets flash to off and the selection to the back camera, then reopens the camera. It
     * restarts orientation updates into the shared orientationValues array that the reader
     * listener reads.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Zoom resets on every resume: the crop region is dropped, so stills use the full sensor,
        // and the level is set to 0.
        if (null != cropRegion) {
            cropRegion = null;
            zoomLevel = 0;
        }

        flashOn = false;
        lightButton.setSelected(false);

        // 重启相机资源
        useFrontCamera = false;
        restartCamera();

        if (null == orientationListener) {
            orientationListener = new OrientationListener(this, orientationValues);
        }
        orientationListener.start();
    }

    /**
     * Frees the camera, session and reader whenever the screen stops being visible. onResume
     * rebuilds them through restartCamera.
     */
    @Override
    protected void onStop() {
        releaseCamera();
        super.onStop();
    }
}
