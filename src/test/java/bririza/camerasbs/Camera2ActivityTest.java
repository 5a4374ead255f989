/*
 * Robolectric tests for Camera2Activity, run against two registered cameras, "0" and "1".
 * DeviceCaptureSession records each preview request as the camera id plus its AF mode. It also
 * puts a JPEG of width 100 plus the camera id into each still target, and DeviceImage hands that
 * JPEG to the reader listener. Time moves only when the main looper is idled, so idling 0 ms and
 * 150 ms separates the left and right opens. The previews list, the static camera ids and the
 * launcher's choice last for the whole process, so tests reset them before or after use.
 */
package bririza.camerasbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import bririza.camerasbs.Device.DeviceCaptureSession;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceCaptureSession.class, Device.DeviceImage.class})
public class Camera2ActivityTest
{
    // Matches the string that setRepeatingRequest records: the camera id, then " AF ", then the
    // mode.
    private static final String AF = " AF " + CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;

    private final File folder = new File(LauncherActivity.Camera2directory);

    @Before
    public void setUp()
    {
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // A fresh pair of cameras for each test. The previews list and the folder are emptied so
        // each test counts only its own work.
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(manager).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        DeviceCaptureSession.previews.clear();
        Device.emptyFolder(folder);
    }

    /** Camera2Activity as the launcher opens it with "Camera2" chosen, its surfaces made. */
    private static Camera2Activity previewing()
    {
        Device.grantAll();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Choosing camera2 and pressing launch produces the intent that the activity below is
        // built from.
        launcher.findViewById(R.id.rbtn_camera2).performClick();
        launcher.findViewById(R.id.go_launch_camera).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // back to the default choice for the other tests of this process
        launcher.findViewById(R.id.rbts_camera).performClick();

        Camera2Activity activity = Robolectric.buildActivity(Camera2Activity.class, intent).setup().get();
        // Robolectric creates no surfaces itself, so they are reported by hand.
        Device.surfacesCreated(activity);
        return activity;
    }

    @Test
    public void surfacesPreviewCameraZeroLeftAndOneRightUntilDestroyed()
    {
        Camera2Activity activity = previewing();

        // Only the left side's 0 ms open has run so far.
        Device.idleFor(0);
        assertEquals(Arrays.asList("0" + AF), DeviceCaptureSession.previews);
        Device.idleFor(150);
        assertEquals(Arrays.asList("0" + AF, "1" + AF), DeviceCaptureSession.previews);

        // the left camera is closed with its surface, so a capture finds only the right one
        Device.surface(activity, R.id.surfaceLeft, false);
        // The left session has been cleared, so only the right side captures.
        activity.findViewById(R.id.btn_click_camera).performClick();
        // Runs the posted image-available callback that saves the file.
        Device.idleFor(0);
        String[] names = folder.list();
        assertEquals(1, names.length);
        assertTrue(names[0], names[0].startsWith("RIGHT_"));
    }

    @Test
    public void phoneWithOneCameraPreviewsItOnTheLeft()
    {
        // openCamera for "1" now throws, which startPreview catches, so the right side stays
        // empty.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).removeCamera("1");
        previewing();

        Device.idleFor(150);
        assertEquals(Arrays.asList("0" + AF), DeviceCaptureSession.previews);
    }

    @Test
    public void captureSavesLeftAndRightJpegs() throws IOException
    {
        Camera2Activity activity = previewing();
        Device.idleFor(150);

        activity.findViewById(R.id.btn_click_camera).performClick();
        assertEquals("Capturing Image", ShadowToast.getTextOfLatestToast());
        Device.idleFor(0);

        // Sorted, so index 0 is LEFT_ and index 1 is RIGHT_.
        File[] saved = Device.leftAndRightSaved(activity, folder);
        // each camera's own picture: camera 0's is 100 pixels wide, camera 1's 101
        assertEquals(100, ImageIO.read(saved[0]).getWidth());
        assertEquals(101, ImageIO.read(saved[1]).getWidth());
    }

    @Test
    public void swapPutsEachCameraOnTheOtherSideForThisAndTheNextScreen()
    {
        Camera2Activity activity = previewing();
        Device.idleFor(150);
        // Emptied so that only the reopens caused by the swap are counted.
        DeviceCaptureSession.previews.clear();

        activity.findViewById(R.id.btn_swap).performClick();
        Device.idleFor(0);
        // Left reopens at once with camera 1, and right follows 150 ms later with camera 0.
        assertEquals(Arrays.asList("1" + AF), DeviceCaptureSession.previews);
        Device.idleFor(150);
        assertEquals(Arrays.asList("1" + AF, "0" + AF), DeviceCaptureSession.previews);

        DeviceCaptureSession.previews.clear();
        // The ids are static, so a new screen starts already swapped.
        Camera2Activity next = previewing();
        Device.idleFor(150);
        assertEquals(Arrays.asList("1" + AF, "0" + AF), DeviceCaptureSession.previews);
        // back to camera 0 on the left for the other tests of this process
        next.findViewById(R.id.btn_swap).performClick();
    }

    @Test
    public void galleryOpensImagesInNewTask()
    {
        Device.galleryOpensImagesInNewTask(previewing());
    }

    @Test
    public void backFinishesWithBackAnimation()
    {
        Device.backFinishesWithBackAnimation(previewing());
    }
}
