package bririza.camerasbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import bririza.camerasbs.Device.DeviceCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
public class CameraActivityTest
{
    private final File folder = new File(LauncherActivity.Cameradirectory);

    @Before
    public void setUp()
    {
        DeviceCamera.previews.clear();
        Device.emptyFolder(folder);
    }

    /** A CameraActivity whose surfaces exist, with both cameras previewing. */
    private static CameraActivity previewing()
    {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        Device.surfacesCreated(activity);
        Device.idleFor(150);
        return activity;
    }

    /** Robolectric keeps each camera id's parameters for the process, as a device keeps its sizes. */
    private static void supportSizes(int cameraId, String sizes)
    {
        Camera camera = Camera.open(cameraId);
        Camera.Parameters params = camera.getParameters();
        params.set("preview-size-values", sizes);
        params.set("picture-size-values", sizes);
        camera.setParameters(params);
        camera.release();
    }

    @Test
    public void surfacesPreviewCameraZeroLeftAndOneRightUntilDestroyed()
    {
        // camera 0 has sizes wider than 1280, camera 1 has none, so it gets the closest height
        supportSizes(0, "640x480,1920x1080,1440x1080");
        supportSizes(1, "640x480,800x600");
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();

        Device.surfacesCreated(activity);
        assertEquals(1, DeviceCamera.previews.size());
        Device.idleFor(150);

        DeviceCamera left = DeviceCamera.previews.get(0);
        DeviceCamera right = DeviceCamera.previews.get(1);
        assertEquals(0, left.cameraId);
        assertSame(Device.holder(activity, R.id.surfaceLeft), left.getPreviewDisplay());
        assertEquals(1, right.cameraId);
        assertSame(Device.holder(activity, R.id.surfaceright), right.getPreviewDisplay());
        assertEquals("1440x1080 1440x1080", left.camera.getParameters().get("preview-size") + " "
                + left.camera.getParameters().get("picture-size"));
        assertEquals("800x600 800x600", right.camera.getParameters().get("preview-size") + " "
                + right.camera.getParameters().get("picture-size"));
        for (DeviceCamera camera : DeviceCamera.previews)
        {
            assertEquals(100, camera.camera.getParameters().getJpegQuality());
            assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera.camera.getParameters().getFocusMode());
        }

        Device.surface(activity, R.id.surfaceLeft, false);
        assertTrue(left.isReleased());
        assertFalse(right.isReleased());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void captureSavesLeftAndRightJpegsAndPreviewsAgain() throws InterruptedException, IOException
    {
        DeviceCamera.picture = Device.jpeg(16);
        CameraActivity activity = previewing();

        activity.findViewById(R.id.btn_click_camera).performClick();
        assertEquals("Capturing Image", ShadowToast.getTextOfLatestToast());
        Device.idleUntil(() -> folder.list().length == 2);
        Device.idleFor(150);

        for (File saved : Device.leftAndRightSaved(activity, folder))
        {
            assertNotNull(ImageIO.read(saved));
        }
        // each camera is started again after its picture
        assertEquals(4, DeviceCamera.previews.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureThatDoesNotDecodeIsNotSaved() throws InterruptedException
    {
        DeviceCamera.picture = new byte[] {1, 2, 3};
        CameraActivity activity = previewing();

        activity.findViewById(R.id.btn_click_camera).performClick();
        Device.idleUntil(() -> ShadowToast.shownToastCount() == 3);

        assertTrue(ShadowToast.showedToast("Captured image Left is empty"));
        assertTrue(ShadowToast.showedToast("Captured image Right is empty"));
        assertEquals(0, folder.list().length);
    }

    @Test
    public void swapPutsEachCameraOnTheOtherSideForThisAndTheNextScreen()
    {
        CameraActivity activity = previewing();
        DeviceCamera.previews.clear();

        activity.findViewById(R.id.btn_swap).performClick();
        assertEquals(1, DeviceCamera.previews.get(0).cameraId);
        assertEquals(1, DeviceCamera.previews.size());
        Device.idleFor(150);
        assertEquals(0, DeviceCamera.previews.get(1).cameraId);
        assertSame(Device.holder(activity, R.id.surfaceright), DeviceCamera.previews.get(1).getPreviewDisplay());

        DeviceCamera.previews.clear();
        CameraActivity next = previewing();
        assertEquals(1, DeviceCamera.previews.get(0).cameraId);
        assertSame(Device.holder(next, R.id.surfaceLeft), DeviceCamera.previews.get(0).getPreviewDisplay());
        // back to camera 0 on the left for the other tests of this process
        next.findViewById(R.id.btn_swap).performClick();
    }

    @Test
    public void galleryOpensImagesInNewTask()
    {
        Device.galleryOpensImagesInNewTask(previewing());
    }

    @Test
    public void bannerLoadsOneSecondAfterCreateAndEachResume()
    {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).create();

        Device.idleFor(999);
        assertEquals(0, ShadowLog.getLogsForTag("AdView").size());
        Device.idleFor(1);
        assertEquals(1, ShadowLog.getLogsForTag("AdView").size());

        controller.start().resume();
        Device.idleFor(999);
        assertEquals(1, ShadowLog.getLogsForTag("AdView").size());
        Device.idleFor(1);
        assertEquals(2, ShadowLog.getLogsForTag("AdView").size());
    }

    @Test
    public void backFinishesWithBackAnimation()
    {
        Device.backFinishesWithBackAnimation(previewing());
    }
}
