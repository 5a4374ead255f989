/*
 * Shows two cameras side by side full screen through camera2 and saves one JPEG from each per tap.
 * Each CameraSide opens its camera when its SurfaceView's surface is created. When the camera
 * opens, it makes a JPEG ImageReader and a capture session that outputs to both the surface and
 * the reader. Once the session is configured, a repeating preview request runs. A capture sends
 * one still request per side, and the reader's listener hands the bytes to saveImage. Swap
 * exchanges the two static camera ids, closes both sides and reopens them. Every open delay and
 * every camera, session and image callback is posted to the one handler field.
 */
package bririza.camerasbs;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

/**
 * CameraActivity's screen through android.hardware.camera2: two cameras at once, each previewing
 * into its own surface and capturing into its own JPEG ImageReader, and one LEFT_ and one RIGHT_
 * JPEG saved per capture into LauncherActivity.Camera2directory.
 */
public class Camera2Activity extends Activity
{

    /**
     * Static, so a swap outlives this activity and also applies to the next Camera2Activity opened
     * in the same process.
     */
    private static String CameraID_LEFT = "0";
    private static String CameraID_RIGHT = "1";

    private CameraManager cameraManager;
    private CameraSide sideLeft, sideRight;
    /**
     * Created with the activity, so it is bound to the looper of the thread that constructs it.
     * The camera, session and image fields are only read and written from callbacks and posts on
     * this handler.
     */
    private Handler handler = new Handler();

    private FloatingActionButton captureImage, galleryOpen, swapCamera;

    private String TAG = "##### Camera2Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // hide title and status bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // Comes after requestWindowFeature, which the platform refuses once content has been set.
        setContentView(R.layout.activity_camera);


        captureImage = findViewById(R.id.btn_click_camera);
        galleryOpen = findViewById(R.id.btn_gallery);
        swapCamera = findViewById(R.id.btn_swap);

        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        // Only registers surface callbacks; no camera opens until each surface reports
        // surfaceCreated.
        sideLeft = new CameraSide(true, R.id.surfaceLeft);
        sideRight = new CameraSide(false, R.id.surfaceright);


        captureImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each side captures on its own, so a side with no configured session is skipped
                // while the other still saves.
                Toast.makeText(Camera2Activity.this, "Capturing Image", Toast.LENGTH_SHORT).show();
                sideLeft.captureImage();
                sideRight.captureImage();
            }
        });

        galleryOpen.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // open photo gallery
                CameraActivity.OpenGallery(Camera2Activity.this);
            }
        });

        swapCamera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Starting with left "0" and right "1", this gives left "1" and right "0".
                // startPreview reads the ids only when its posted runnable runs, so both reopen
                // with the swapped ids.
                String id = CameraID_LEFT;
                CameraID_LEFT = CameraID_RIGHT;
                CameraID_RIGHT = id;

                // Both cameras are closed before either is reopened, so neither open call finds
                // its id still held by the other side.
                sideLeft.stopPreview();
                sideRight.stopPreview();

                // stopPreview has set camera back to null on both sides, so the null check in
                // startPreview lets each open again.
                sideLeft.startPreview();
                sideRight.startPreview();
            }
        });
    }


    /**
     * One side of the screen: its surface, the camera that previews on it and the JPEG ImageReader
     * that the camera's stills go to.
     */
    private class CameraSide implements SurfaceHolder.Callback
    {
        /**
         * Picks this side's camera id, its file prefix and its open delay.
         */
        private final boolean left;
        private final SurfaceHolder holder;

        /**
         * camera and imageReader are set together in onOpened, and session is set in onConfigured;
         * stopPreview clears all three.
         */
        private CameraDevice camera;
        private CameraCaptureSession session;
        private ImageReader imageReader;

        CameraSide(boolean left, int surfaceId)
        {
            this.left = left;
            // findViewById works here only because the sides are built after setContentView.
            holder = ((SurfaceView) findViewById(surfaceId)).getHolder();
            holder.addCallback(this);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            // The holder's surface is valid from here until surfaceDestroyed, so the session can
            // use it as an output.
            startPreview();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
        {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // The session outputs to this surface, so the camera is closed together with it.
            stopPreview();
        }

        /**
         * Opens this side's camera; as in CameraActivity, the right side opens 150 ms after the
         * left.
         */
        private void startPreview()
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // A side that already holds a camera ignores a further start.
                    if (camera == null)
                    {
                        try
                        {
                            // The result arrives through stateCallback on the handler. No opened
                            // callback means no reader and no session for this side.
                            cameraManager.openCamera(left ? CameraID_LEFT : CameraID_RIGHT, stateCallback,
                                    handler);
                        }
                        // IllegalArgumentException: no camera has this id, as on a phone with one camera.
                        catch (CameraAccessException | IllegalArgumentException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }, left ? 0 : 150);
        }

        private void stopPreview()
        {
            // Closing a side that never opened, or closing it twice, does nothing. imageReader is
            // non-null whenever camera is, because onOpened sets both.
            if (camera != null)
            {
                // Closing the camera also closes its capture session.
                camera.close();
                camera = null;
                session = null;
                imageReader.close();
                imageReader = null;
            }
        }

        private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback()
        {
            @Override
            public void onOpened(CameraDevice cameraDevice)
            {
                camera = cameraDevice;
                // 1280x720 JPEG, with at most 2 images acquired at once.
                imageReader = ImageReader.newInstance(1280, 720, ImageFormat.JPEG, 2);
                imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener()
                {
                    @Override
                    public void onImageAvailable(ImageReader reader)
                    {
                        // Takes the newest queued image and closes any older ones still waiting.
                        Image image = reader.acquireLatestImage();
                        // A JPEG image has a single plane holding the compressed bytes. They are
                        // copied out because the buffer belongs to the image and is invalid once
                        // it is closed.
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        byte[] bytes = new byte[buffer.remaining()];
                        buffer.get(bytes);
                        // Frees the image's slot so the reader can take the next still.
                        image.close();
                        // Runs on the handler's thread, and the prefix comes from which side owns
                        // this reader.
                        saveImage(left ? "LEFT_" : "RIGHT_", bytes);
                    }
                }, handler);

                try
                {
                    // Every later request must target a subset of these two outputs: the preview
                    // surface and the reader surface. The result arrives through sessionCallback.
                    camera.createCaptureSession(Arrays.asList(holder.getSurface(), imageReader.getSurface()),
                            sessionCallback, handler);
                }
                catch (CameraAccessException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDisconnected(CameraDevice cameraDevice)
            {
                Log.d(TAG, "onDisconnected: " + cameraDevice.getId());
                // Releases the device; the side's fields keep their values.
                cameraDevice.close();
            }

            @Override
            public void onError(CameraDevice cameraDevice, int error)
            {
                Log.d(TAG, "onError: " + cameraDevice.getId() + " " + error);
                cameraDevice.close();
            }
        };

        private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback()
        {
            @Override
            public void onConfigured(CameraCaptureSession cameraCaptureSession)
            {
                // Storing the session is what lets captureImage run for this side.
                session = cameraCaptureSession;
                try
                {
                    // The preview targets only the screen surface, so the reader receives nothing
                    // but the stills from captureImage.
                    CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    builder.addTarget(holder.getSurface());
                    builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    // No per-frame callback is needed; the request repeats until the session
                    // closes.
                    session.setRepeatingRequest(builder.build(), null, handler);
                }
                catch (CameraAccessException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession cameraCaptureSession)
            {
                Log.d(TAG, "onConfigureFailed: ");
            }
        };

        /**
         * Takes one still into the ImageReader; the repeating preview request goes on after it.
         */
        private void captureImage()
        {
            // session is null before onConfigured and after stopPreview, so a tap during those
            // times does nothing on this side.
            if (session != null)
            {
                try
                {
                    CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                    // Only the reader is a target, so the still produces exactly one
                    // onImageAvailable call and nothing on screen.
                    builder.addTarget(imageReader.getSurface());
                    // JPEG_QUALITY is a byte key from 1 to 100; 100 is the highest quality.
                    builder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);
                    session.capture(builder.build(), null, handler);
                }
                catch (CameraAccessException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }


    private void saveImage(String side, byte[] jpeg)
    {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // The prefix is appended directly, so Camera2directory must end with a path separator. For
        // side "LEFT_" the name reads LEFT_yyyyMMdd_HHmmss.jpg.
        String filePath = LauncherActivity.Camera2directory + side + df.format(Calendar.getInstance().getTime()) + ".jpg";

        Log.d(TAG, "Image is saving ...");

        // The stream is closed on every path. The gallery entry is added only after the write
        // succeeds, and any failure is only printed.
        try (FileOutputStream out = new FileOutputStream(filePath))
        {
            out.write(jpeg);
            CameraActivity.addImageToGallery(filePath, this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Sets the animation for the finish that super.onBackPressed has just started.
        overridePendingTransition(R.anim.back_in, R.anim.back_out);
    }
}
