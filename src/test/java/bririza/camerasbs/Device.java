package bririza.camerasbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test-only: the parts of a phone that Robolectric leaves to a test. The user answers the
 * permission dialog, the surfaces get created, and the cameras hand over a real JPEG, as a
 * device's do.
 */
final class Device
{
    /**
     * Granted before the launcher runs, so it goes on to the camera screen.
     */
    static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    static void grantAll()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** The launcher's folder, under the DCIM/ that a device has, made and emptied. */
    static void emptyFolder(File folder)
    {
        folder.mkdirs();
        for (File file : folder.listFiles())
        {
            file.delete();
        }
    }

    /** A real JPEG, width pixels wide, so that each camera's picture can be told apart. */
    static byte[] jpeg(int width)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            // An all-black picture 8 pixels high; only the width tells the cameras apart.
            ImageIO.write(new BufferedImage(width, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * Checks that folder holds just one LEFT_ and one RIGHT_ picture, each entered in MediaStore
     * with its path, date taken and type, and gives them back in that order.
     */
    static File[] leftAndRightSaved(Activity activity, File folder)
    {
        String[] names = folder.list();
        // Sorted so LEFT_ comes before RIGHT_.
        Arrays.sort(names);
        // The name is the side, then the yyyyMMdd_HHmmss timestamp.
        assertTrue(names[0], names[0].matches("LEFT_\\d{8}_\\d{6}\\.jpg"));
        assertTrue(names[1], names[1].matches("RIGHT_\\d{8}_\\d{6}\\.jpg"));
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(activity.getContentResolver()).getInsertStatements();
        // One MediaStore insert per side, no more.
        assertEquals(2, inserts.size());
        for (ShadowContentResolver.InsertStatement insert : inserts)
        {
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
            assertEquals("image/jpeg", insert.getContentValues().get(MediaStore.Images.Media.MIME_TYPE));
            assertNotNull(insert.getContentValues().get(MediaStore.Images.Media.DATE_TAKEN));
            File saved = new File(insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
            // The entered path must be in folder and be a file there.
            assertTrue(saved.getPath(), saved.getParentFile().equals(folder) && saved.isFile());
        }
        return new File[] {new File(folder, names[0]), new File(folder, names[1])};
    }

    /** Presses the gallery button: an ACTION_VIEW of image/* opens in a new task. */
    static void galleryOpensImagesInNewTask(Activity activity)
    {
        activity.findViewById(R.id.btn_gallery).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("image/*", intent.getType());
        // assertEquals, so no flag other than NEW_TASK may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    /** Presses back: the screen finishes with back_in/back_out. */
    static void backFinishesWithBackAnimation(Activity activity)
    {
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(R.anim.back_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.back_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    static ShadowSurfaceView.FakeSurfaceHolder holder(Activity activity, int surfaceId)
    {
        return shadowOf((SurfaceView) activity.findViewById(surfaceId)).getFakeSurfaceHolder();
    }

    /** What the system does when a surface is made (created true) or goes (false). */
    static void surface(Activity activity, int surfaceId, boolean created)
    {
        ShadowSurfaceView.FakeSurfaceHolder holder = holder(activity, surfaceId);
        // Iterates a copy, so a callback that adds or removes callbacks does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
        {
            if (created)
            {
                callback.surfaceCreated(holder);
            }
            else
            {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    static void surfacesCreated(Activity activity)
    {
        // Left before right, as the activity's 0 ms and 150 ms opens expect.
        surface(activity, R.id.surfaceLeft, true);
        surface(activity, R.id.surfaceright, true);
    }

    static void idleFor(long millis)
    {
        // Advances the looper's fake clock and runs every task due within millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until done holds, for pictures that other threads hand over. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException
    {
        // Gives up after 500 x 10 ms = 5 s without failing; the caller's asserts then report what
        // is missing.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * An android.hardware.Camera as a device's: it refuses an id that is still open, a focus mode
     * that it does not list and a picture while it is not previewing, and its takePicture stops the
     * preview and hands picture over on the main looper.
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera
    {
        /**
         * Handed over by every camera; tests set it before taking a picture.
         */
        static byte[] picture;
        /** Each camera that started previewing, in order. */
        static final List<DeviceCamera> previews = new ArrayList<>();
        /**
         * Every opened camera is kept, released ones too; only an unreleased one blocks its id.
         */
        static final List<DeviceCamera> opened = new ArrayList<>();
        /**
         * Atomic, since takePicture may be called from threads other than the test's.
         */
        static final AtomicInteger takePictureCalls = new AtomicInteger();

        @RealObject
        Camera camera;
        int cameraId;

        @Implementation
        protected static Camera open(int cameraId)
        {
            for (DeviceCamera held : opened)
            {
                if (held.cameraId == cameraId && !held.isReleased())
                {
                    throw new RuntimeException("Fail to connect to camera service");
                }
            }
            Camera camera = ShadowCamera.open(cameraId);
            DeviceCamera device = Shadow.extract(camera);
            device.cameraId = cameraId;
            opened.add(device);
            return camera;
        }

        @Override
        @Implementation
        protected void setParameters(Camera.Parameters params)
        {
            // Checked only when a focus mode is set; one missing from the supported list is
            // refused.
            if (params.getFocusMode() != null && !params.getSupportedFocusModes().contains(params.getFocusMode()))
            {
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(params);
        }

        @Override
        @Implementation
        protected void startPreview()
        {
            super.startPreview();
            previews.add(this);
        }

        @Override
        @Implementation
        protected synchronized void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                                Camera.PictureCallback jpeg)
        {
            takePictureCalls.incrementAndGet();
            if (!isPreviewing())
            {
                throw new RuntimeException("takePicture failed");
            }
            // Stops before handing over, so a second takePicture fails until the activity restarts
            // the preview.
            stopPreview();
            // Delivered only when the main looper next runs, never inside this call.
            new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(picture, camera));
        }
    }

    /**
     * A camera2 capture session: it notes which camera previews, with its focus mode, and a still
     * capture puts that camera's JPEG, jpeg(100 + id), into each target ImageReader.
     */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class DeviceCaptureSession extends ShadowCameraCaptureSessionImpl
    {
        /**
         * Static: previews is cleared by Camera2ActivityTest, and stills is keyed by each reader's
         * surface.
         */
        static final List<String> previews = new ArrayList<>();
        static final Map<Surface, byte[]> stills = new HashMap<>();

        @RealObject
        CameraCaptureSessionImpl session;

        private String cameraId()
        {
            return ((CameraDevice) ReflectionHelpers.getField(session, "mDeviceImpl")).getId();
        }

        @Override
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                          Handler handler)
        {
            // Recorded as id + " AF " + mode, the form Camera2ActivityTest compares against.
            previews.add(cameraId() + " AF " + request.get(CaptureRequest.CONTROL_AF_MODE));
            // Returned as the request's sequence id.
            return 1;
        }

        @Override
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                              Handler handler)
        {
            for (Surface target : request.getTargets())
            {
                // jpeg(100 + id): camera "0" gives 100 pixels wide, "1" gives 101.
                stills.put(target, jpeg(100 + Integer.parseInt(cameraId())));
                // Posting a frame on the reader's surface gives the reader an image to hand its
                // listener.
                target.unlockCanvasAndPost(target.lockCanvas(null));
            }
            return 1;
        }
    }

    /** An ImageReader's image whose one plane holds the JPEG that was captured into the reader. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class DeviceImage extends ShadowImageReader.ShadowSurfaceImage
    {
        @RealObject
        Image image;

        @Implementation
        protected Image.Plane[] getPlanes() throws ClassNotFoundException
        {
            // this$0 is the enclosing ImageReader that Java keeps in an inner class instance.
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            ByteBuffer buffer = ByteBuffer.wrap(DeviceCaptureSession.stills.get(reader.getSurface()));
            // One SurfacePlane over the captured bytes, with row and pixel stride 0, as JPEG
            // planes have.
            return new Image.Plane[] {ReflectionHelpers.callConstructor(
                    Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane").asSubclass(Image.Plane.class),
                    ClassParameter.from(image.getClass(), image), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(ByteBuffer.class, buffer))};
        }
    }
}
