/*
 * Robolectric tests for CameraActivity on android.hardware.Camera, using the DeviceCamera shadow.
 * That shadow refuses an id that is still open, a focus mode it does not list, and a picture while
 * not previewing. It also posts each picture to the main looper. Robolectric keeps each id's
 * parameters for the whole process, so setUp restores the focus modes, and the swap tests swap
 * back at the end. The tests cover size and focus choice, a busy camera, capture, a double tap, an
 * undecodable picture, swap, banner timing, gallery and back.
 */
package bririza.camerasbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        // Static lists and the counter from the previous test are cleared.
        DeviceCamera.previews.clear();
        DeviceCamera.opened.clear();
        DeviceCamera.takePictureCalls.set(0);
        Device.emptyFolder(folder);
        // Puts back the focus list that cameraWithoutContinuousFocusStillPreviews replaces with
        // "fixed".
        supports(0, "auto,continuous-picture", "focus-mode-values");
        supports(1, "auto,continuous-picture", "focus-mode-values");
    }

    /** A CameraActivity whose surfaces exist, with both cameras previewing. */
    private static CameraActivity previewing()
    {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        Device.surfacesCreated(activity);
        // Lets the right side's delayed open run.
        Device.idleFor(150);
        return activity;
    }

    /**
     * Robolectric keeps each camera id's parameters for the process, as a device keeps what it
     * supports.
     */
    private static void supports(int cameraId, String values, String... keys)
    {
        // Goes through DeviceCamera.open, so the camera is released at the end; otherwise the
        // activity's own open of this id would be refused.
        Camera camera = Camera.open(cameraId);
        Camera.Parameters params = camera.getParameters();
        for (String key : keys)
        {
            // Every key given gets the same comma-separated list.
            params.set(key, values);
        }
        camera.setParameters(params);
        camera.release();
    }

    @Test
    public void surfacesPreviewCameraZeroLeftAndOneRightUntilDestroyed()
    {
        // camera 0 has sizes wider than 1280, camera 1 has none, so it gets the closest height
        supports(0, "640x480,1920x1080,1440x1080", "preview-size-values", "picture-size-values");
        supports(1, "640x480,800x600", "preview-size-values", "picture-size-values");
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();

        Device.surfacesCreated(activity);
        // Right after the surfaces appear, only the left camera has started, because the right
        // waits 150 ms.
        assertEquals(1, DeviceCamera.previews.size());
        Device.idleFor(150);

        DeviceCamera left = DeviceCamera.previews.get(0);
        DeviceCamera right = DeviceCamera.previews.get(1);
        assertEquals(0, left.cameraId);
        assertSame(Device.holder(activity, R.id.surfaceLeft), left.getPreviewDisplay());
        assertEquals(1, right.cameraId);
        assertSame(Device.holder(activity, R.id.surfaceright), right.getPreviewDisplay());
        // Preview and picture size are expected to be the same chosen size.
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
        // Only the camera of the destroyed surface is released.
        assertTrue(left.isReleased());
        assertFalse(right.isReleased());
    }

    @Test
    public void cameraWithoutContinuousFocusStillPreviews()
    {
        // a front camera with a fixed focus
        supports(1, "fixed", "focus-mode-values", "focus-mode");
        // Setting continuous-picture on this camera would make DeviceCamera throw, so the test
        // passes only if the activity keeps the listed mode.
        previewing();

        assertEquals(1, DeviceCamera.previews.get(1).cameraId);
    }

    @Test
    public void cameraHeldByAnotherAppLeavesItsSideEmpty()
    {
        // Never released, so id 0 stays held. The activity's open of camera 0 then fails, and
        // camera 1 becomes the first and only preview.
        Camera.open(0);
        previewing();

        assertEquals(1, DeviceCamera.previews.size());
        assertEquals(1, DeviceCamera.previews.get(0).cameraId);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void captureSavesLeftAndRightJpegsAndPreviewsAgain() throws InterruptedException, IOException
    {
        // Both cameras hand over this 16-pixel-wide JPEG.
        DeviceCamera.picture = Device.jpeg(16);
        CameraActivity activity = previewing();

        activity.findViewById(R.id.btn_click_camera).performClick();
        assertEquals("Capturing Image", ShadowToast.getTextOfLatestToast());
        // The pictures are saved off the main thread, so the test polls the folder while idling
        // the looper.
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
    public void secondTapBeforeThePreviewIsBackIsSkipped() throws InterruptedException
    {
        DeviceCamera.picture = Device.jpeg(16);
        CameraActivity activity = previewing();
        // Safe for additions from other threads, where the handler is called.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // as on a device, where an exception that no thread catches ends the app
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try
        {
            activity.findViewById(R.id.btn_click_camera).performClick();
            activity.findViewById(R.id.btn_click_camera).performClick();
            // both taps have reached the cameras before any picture is handed over
            for (int i = 0; i < 500 && DeviceCamera.takePictureCalls.get() < 4; i++)
            {
                Thread.sleep(10);
            }
            Device.idleUntil(() -> folder.list().length == 2);
        }
        finally
        {
            // Restored even on failure, so later tests keep the default handler.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }

        assertEquals(Collections.emptyList(), crashes);
        Device.leftAndRightSaved(activity, folder);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureThatDoesNotDecodeIsNotSaved() throws InterruptedException
    {
        // Three bytes are not a JPEG, so neither side should save a file.
        DeviceCamera.picture = new byte[] {1, 2, 3};
        CameraActivity activity = previewing();

        activity.findViewById(R.id.btn_click_camera).performClick();
        // 3 toasts in all: "Capturing Image" and one empty-image message per side.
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
        // Left reopens at once with camera 1, while the right side is still waiting.
        assertEquals(1, DeviceCamera.previews.get(0).cameraId);
        assertEquals(1, DeviceCamera.previews.size());
        Device.idleFor(150);
        assertEquals(0, DeviceCamera.previews.get(1).cameraId);
        assertSame(Device.holder(activity, R.id.surfaceright), DeviceCamera.previews.get(1).getPreviewDisplay());

        // the screen goes, and its cameras with it
        Device.surface(activity, R.id.surfaceLeft, false);
        Device.surface(activity, R.id.surfaceright, false);
        DeviceCamera.previews.clear();
        // CameraActivity's ids also outlive the screen, so camera 1 starts on the left.
        CameraActivity next = previewing();
        assertEquals(1, DeviceCamera.previews.get(0).cameraId);
        assertSame(Device.holder(next, R.id.surfaceLeft), DeviceCamera.previews.get(0).getPreviewDisplay());
        // back to camera 0 on the left for the other tests of this process
        next.findViewById(R.id.btn_swap).performClick();
    }

    @Test
    public void swapBeforeTheRightCameraOpensStillSwaps()
    {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        Device.surfacesCreated(activity);

        // the right side's first open, still waiting, then finds camera 1 taken by the left
        activity.findViewById(R.id.btn_swap).performClick();
        Device.idleFor(150);

        // The 3 starts, in order: camera 0 on the left, then camera 1 on the left after the swap,
        // then camera 0 on the right.
        assertEquals(3, DeviceCamera.previews.size());
        assertEquals(1, DeviceCamera.previews.get(1).cameraId);
        assertEquals(0, DeviceCamera.previews.get(2).cameraId);
        assertSame(Device.holder(activity, R.id.surfaceright), DeviceCamera.previews.get(2).getPreviewDisplay());
        // back to camera 0 on the left for the other tests of this process
        activity.findViewById(R.id.btn_swap).performClick();
    }

    @Test
    public void galleryOpensImagesInNewTask()
    {
        Device.galleryOpensImagesInNewTask(previewing());
    }

    @Test
    public void bannerLoadsOneSecondAfterCreateAndEachResume()
    {
        // Only created, not started, so just the load posted at create is pending.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).create();

        // Nothing is logged under the "AdView" tag at 999 ms, and one entry appears at 1000 ms.
        Device.idleFor(999);
        assertEquals(0, ShadowLog.getLogsForTag("AdView").size());
        Device.idleFor(1);
        assertEquals(1, ShadowLog.getLogsForTag("AdView").size());

        // Resuming posts one more load, which again takes 1000 ms.
        controller.start().resume();
        Device.idleFor(999);
        assertEquals(1, ShadowLog.getLogsForTag("AdView").size());
        Device.idleFor(1);
        assertEquals(2, ShadowLog.getLogsForTag("AdView").size());
    }

    @Test
    public void backFinishesWithBackAnimation()
    {
        // Uses the same back check as Camera2ActivityTest.
        Device.backFinishesWithBackAnimation(previewing());
    }
}
