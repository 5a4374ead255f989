/*
 * Start screen that asks for camera and storage permissions, creates the folders for saved
 * pictures once they are granted, and launches one of two camera activities chosen with radio
 * buttons. The permission request in onCreate answers later, so onResume checks again and sets
 * isAllPermission, and the launch button does nothing until that flag is set. The static paths and
 * the CAMERA_API choice are shared state: CameraActivity saves its pictures into Cameradirectory.
 * The screen also shows the app's version name and disables the Camera2 choice before Lollipop.
 */
package bririza.camerasbs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;

public class LauncherActivity extends Activity
{
    private String TAG = "##### LauncherActivity";

    private FloatingActionButton LaunchCamra;
    private RadioButton radioCamera, radioCamera2;
    private RadioGroup radioGroup;
    private TextView txtVersion, txtCamera2NotSupported;

    private static final int REQUEST_APP_PERMISSION = 945;

    /**
     * Built once, when the class loads, from the external storage root; the last two folders sit
     * inside the first, so it has to exist before them.
     */
    public static String CameraSBSdirectory = Environment.getExternalStorageDirectory() + "/DCIM/CameraSBS/";
    public static String Cameradirectory = Environment.getExternalStorageDirectory() + "/DCIM/CameraSBS/Camera/";
    public static String Camera2directory = Environment.getExternalStorageDirectory() + "/DCIM/CameraSBS/Camera2/";

    /**
     * 1 launches CameraActivity and 2 launches Camera2Activity; any other value launches nothing.
     * It is static, so the choice outlives this activity instance.
     */
    private static int CAMERA_API = 1;

    /**
     * Set true once all three permissions are held, and nothing sets it back to false.
     */
    private boolean isAllPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);


        // Initializing all variables
        LaunchCamra = findViewById(R.id.go_launch_camera);
        radioCamera = findViewById(R.id.rbts_camera);
        radioCamera2 = findViewById(R.id.rbtn_camera2);
        radioGroup = findViewById(R.id.radiogroupcamera);
        txtVersion = findViewById(R.id.txt_version);
        txtCamera2NotSupported = findViewById(R.id.txt_camera2_not_supported);

        // request the runtime permissions
        askPermission(REQUEST_APP_PERMISSION);

        // requestPermissions does not wait for an answer, so on a first launch this still sees the
        // permissions missing; onResume repeats the check after the dialog closes.
        if (allPermissionsGiven())
        {
            isAllPermission = true;
            // mkdir creates one level only, so the parent folder has to come before the two
            // folders inside it.
            createDirectory(CameraSBSdirectory);
            createDirectory(Cameradirectory);
            createDirectory(Camera2directory);
        }


        LaunchCamra.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isAllPermission)
                {
                    if (1 == CAMERA_API)
                    {
                        launchCameraActivity();
                    }
                    else if (2 == CAMERA_API)
                    {
                        launchCamera2Activity();
                    }
                }
            }
        });


        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Only these two ids change the choice; until one of them is checked, the earlier
                // value of the static field holds.
                if (checkedId == R.id.rbts_camera)
                {
                    CAMERA_API = 1;
                }
                else if (checkedId == R.id.rbtn_camera2)
                {
                    CAMERA_API = 2;
                }
            }
        });


        // displaying version name
        if (getPackageInfo() != null)
        {
            // Each getPackageInfo call here asks the package manager again; the result is null
            // only when looking up this app's own name throws.
            Log.d(TAG, "PackageName = " + getPackageInfo().packageName + "\nVersionCode = "
                    + getPackageInfo().versionCode + "\nVersionName = "
                    + getPackageInfo().versionName + "\nPermissions = " + getPackageInfo().permissions);

            txtVersion.setText("CameraSBS" + "\n" + "v" + getPackageInfo().versionName);
        }

        // Checking whether using mobile is compatible or not with Camera2 API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // The Camera2 choice needs API level 21; on older devices its button is disabled and a
            // notice is shown.
            radioCamera2.setEnabled(true);
        }
        else
        {
            radioCamera2.setEnabled(false);
            txtCamera2NotSupported.setText("Camera2 API not Supported");
        }

    }


    private PackageInfo getPackageInfo()
    {

        PackageInfo pi = null;
        try
        {
            PackageManager pm = getPackageManager();
            pi = pm.getPackageInfo(getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {

        }
        return pi;

    }




    /**
     * Method is called at runtime, checks whether permission is already given or not
     */
    private boolean allPermissionsGiven()
    {
        // Any one of the three permissions missing gives false; true only when all three are
        // granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {

            return false;
        }

        return true;
    }


    /**
     * Method is called at runtime, asks for permissions if permission not already given
     */
    private void askPermission(int PERMISSION_REQUEST_CODE)
    {
        // Uses the same three checks as allPermissionsGiven, and the request covers all three even
        // when only one is missing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {

            ActivityCompat.requestPermissions(LauncherActivity.this, new String[]
                    {
                            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, PERMISSION_REQUEST_CODE);
        }
    }


    /**
     * asks again, once, when a denied permission may still be asked for
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            case REQUEST_APP_PERMISSION:
                // A permission denied for good (never ask again) is refused at once without a
                // dialog, so asking for it again would loop; it is not asked for again.
                for (int i = 0; i < grantResults.length; i++)
                {
                    // Stops at the first permission that can still be asked for, so one result
                    // leads to at most one new request; an empty grantResults, as when the request
                    // is cancelled, asks nothing.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]))
                    {
                        askPermission(REQUEST_APP_PERMISSION);
                        break;
                    }
                }

                break;

            default:
                break;
        }
    }


    /**
     * once all permissions are granted, creates all the directories
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // This also runs after the permission dialog closes, so it is where a grant made in the
        // first dialog takes effect.
        if (allPermissionsGiven())
        {
            isAllPermission = true;
            createDirectory(CameraSBSdirectory);
            createDirectory(Cameradirectory);
            createDirectory(Camera2directory);
        }

    }


    /**
     * method is called to create directory at runtime
     * <p>
     * also if directory exists, then not create this directory
     */
    private void createDirectory(String Dirname)
    {
        File f = new File(Dirname);
        // A path that already exists, even as a file, is left as it is; mkdir makes only the last
        // part of the path, so it fails when the parent is missing.
        if (!f.exists())
        {
            f.mkdir();

            Log.d(TAG, "createDirectory: " + Dirname);
        }
    }


    /**
     * opens the Camera API activity
     */
    private void launchCameraActivity()
    {
        Intent i = new Intent(LauncherActivity.this, CameraActivity.class);
        startActivity(i);
        // Called right after startActivity so that the slide animations play for this switch.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }


    /**
     * opens the Camera2 API activity
     */
    private void launchCamera2Activity()
    {
        Intent i = new Intent(LauncherActivity.this, Camera2Activity.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

}
