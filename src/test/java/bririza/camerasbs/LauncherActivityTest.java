/*
 * Robolectric tests for LauncherActivity cover four things: that the package's launch intent opens
 * it, its starting screen, its permission-request loop, and its choice of camera screen. The
 * activity's permission requests and the screens it starts are read back through its shadow.
 * Device.grantAll grants permissions, and the radio choice outlives a test, so a test that changes
 * it sets it back before it ends.
 */
package bririza.camerasbs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest
{
    @Test
    public void startShowsNameVersionAndChoice()
    {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launcher entry must resolve to LauncherActivity, or the app opens on
        // another screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());

        // The activity is built from the launch intent itself, as a tap on the home-screen icon
        // would start it.
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();

        assertEquals("CameraSBS\nv1.0", ((TextView) activity.findViewById(R.id.txt_version)).getText().toString());
        assertTrue(((RadioButton) activity.findViewById(R.id.rbts_camera)).isChecked());
        assertTrue(activity.findViewById(R.id.rbtn_camera2).isEnabled());
        assertTrue(activity.findViewById(R.id.go_launch_camera).isShown());
    }

    @Test
    public void asksForAllPermissionsAgainOnDenialThenMakesFolders()
    {
        // the DCIM/ folder that a device has
        new File(LauncherActivity.CameraSBSdirectory).getParentFile().mkdirs();
        // setup runs create, start and resume, and that is where the activity asks for every
        // permission in Device.PERMISSIONS at once.
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(Device.PERMISSIONS, request.requestedPermissions);

        // Only the second of the three results is a denial, and the rationale call below ties that
        // entry to WRITE_EXTERNAL_STORAGE.
        int[] writeDenied = {
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED
        };
        // denied for good (never ask again): a new request would be refused at once, in a loop
        activity.onRequestPermissionsResult(request.requestCode, Device.PERMISSIONS, writeDenied);
        // The shadow reports no rationale by default, so the denial counts as permanent, and the
        // same request object shows that nothing new was asked.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        // With a rationale to show, the denial is no longer permanent, so the same result must
        // trigger a fresh request.
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(request.requestCode, Device.PERMISSIONS, writeDenied);
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        Device.grantAll();
        // Resuming after every permission is granted is what creates both camera folders under the
        // DCIM parent made above.
        controller.pause().resume();
        assertTrue(new File(LauncherActivity.Cameradirectory).isDirectory());
        assertTrue(new File(LauncherActivity.Camera2directory).isDirectory());
    }

    @Test
    public void launchOpensTheChosenCameraScreen()
    {
        // Permissions are granted first, because launch does nothing while one is missing, as the
        // last test shows.
        Device.grantAll();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        activity.findViewById(R.id.go_launch_camera).performClick();
        assertEquals(CameraActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.anim.slide_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());

        activity.findViewById(R.id.rbtn_camera2).performClick();
        activity.findViewById(R.id.go_launch_camera).performClick();
        assertEquals(Camera2Activity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // back to the default choice for the other tests of this process
        activity.findViewById(R.id.rbts_camera).performClick();
    }

    @Test
    public void launchDoesNothingWhileAPermissionIsMissing()
    {
        // Only CAMERA is granted, so at least one permission in the request stays missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // the permission dialog
        shadowOf(activity).getNextStartedActivity();

        activity.findViewById(R.id.go_launch_camera).performClick();

        // A null here means the click started no camera screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
