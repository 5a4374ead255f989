/*
 * Shows two camera previews side by side, one per SurfaceView, and takes a picture from both at
 * once. Creating a surface opens that side's camera by id, sizes it and starts its preview, and
 * destroying the surface stops and releases it; the right side's start runs 150 ms later through a
 * Handler. The camera objects, the previewing flags and the two static ids are shared by the
 * surface callbacks, the swap button and the picture callbacks. A capture tap starts one thread
 * per side to call takePicture, and each picture callback writes a JPEG into LauncherActivity's
 * Camera directory, adds it to MediaStore and reopens that camera so its preview resumes. A banner
 * ad is loaded one second after creation and after each resume.
 */
package bririza.camerasbs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraActivity extends Activity
{

    /**
     * Each is null while no camera is open on that side; startPreview sets it, and stopPreview or
     * a failed preview setup releases it and clears it.
     */
    private Camera cameraLeft, cameraRight;
    private SurfaceHolder msurfaceHolderLeft, msurfaceHolderRight;

    private FloatingActionButton captureImage, galleryOpen, swapCamera;
    private SurfaceView mSurfaceLeft, mSurfaceRight;

    /**
     * Each becomes true only after startPreview has finished, and goes back to false only in
     * stopPreview; the start guard, the stop guard and the capture threads all read it.
     */
    private boolean previewingLeft = false;
    private boolean previewingRight = false;

    /**
     * Static, so a swap carries over to later instances of this activity; the ids start as 0 and
     * 1, and each swap flips both, so the two sides never share an id.
     */
    private static int CameraID_LEFT = 0;
    private static int CameraID_RIGHT = 1;

    private String TAG = "##### CameraActivity";

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // hide title and status bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // The window feature and flags above must come before the content view, since
        // requestWindowFeature throws once content has been set.
        setContentView(R.layout.activity_camera);


        captureImage = findViewById(R.id.btn_click_camera);
        galleryOpen = findViewById(R.id.btn_gallery);
        swapCamera = findViewById(R.id.btn_swap);

        mSurfaceLeft = findViewById(R.id.surfaceLeft);
        // No camera is opened here; the holder callback opens it once the surface exists, because
        // setPreviewDisplay needs a created surface.
        msurfaceHolderLeft = mSurfaceLeft.getHolder();
        msurfaceHolderLeft.addCallback(mSurfaceHolderLeftCallback);
        // Camera preview needed this type on Android before 3.0; later versions set it themselves
        // and ignore the call.
        msurfaceHolderLeft.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mSurfaceRight = findViewById(R.id.surfaceright);
        msurfaceHolderRight = mSurfaceRight.getHolder();
        msurfaceHolderRight.addCallback(mSurfaceHolderRightCallback);
        msurfaceHolderRight.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);


        // Add a listener to the Capture button
        captureImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                captureImage();
            }
        });

        galleryOpen.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // open photo gallery
                OpenGallery(CameraActivity.this);
            }
        });

        swapCamera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Starting from 0 and 1, the first swap gives left 1 and right 0, and the next
                // swap restores 0 and 1.
                if (CameraID_LEFT == 0)
                {
                    CameraID_LEFT = 1;
                }
                else
                {
                    CameraID_LEFT = 0;
                }

                if (CameraID_RIGHT == 1)
                {
                    CameraID_RIGHT = 0;
                }
                else
                {
                    CameraID_RIGHT = 1;
                }

                // Both cameras are released before either opens again, so a camera changing sides
                // is free when the other side asks for it; the right side also opens 150 ms after
                // the left.
                CameraActivity.this.stopPreviewLeft();
                CameraActivity.this.stopPreviewRight();

                startPreviewLeft(CameraID_LEFT);
                startPreviewRight(CameraID_RIGHT);

            }
        });


        // Load an ad into the AdMob banner view.
        Handler handler = new Handler();
        // onResume schedules the same call, and onResume always follows onCreate, so a fresh start
        // loads the banner twice, one second after each.
        handler.postDelayed(new Runnable()
        {

            @Override
            public void run()
            {

                initAdvt();
            }
        }, 1000);



    }

    /**
     * initializes google admob banner ad
     */
    private void initAdvt()
    {
        Log.d(TAG, "initAdvt: ");
        MobileAds.initialize(this,
                "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        // Runs on the main thread through the Handler, so the view lookup and loadAd happen on the
        // UI thread.
        mAdView = findViewById(R.id.adView_camera);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        // The listener only logs, so a failed ad load leaves the camera screen working as before.
        mAdView.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                // Code to be executed when an ad finishes loading.
                Log.d(TAG, "onAdLoaded: ");
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                // Code to be executed when an ad request fails.
                Log.d(TAG, "onAdFailedToLoad: " + errorCode);
            }

            @Override
            public void onAdOpened()
            {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                Log.d(TAG, "onAdOpened: ");
            }

            @Override
            public void onAdLeftApplication()
            {
                // Code to be executed when the user has left the app.
                Log.d(TAG, "onAdLeftApplication: ");
            }

            @Override
            public void onAdClosed()
            {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                Log.d(TAG, "onAdClosed: ");
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void startPreviewLeft(int Id)
    {
        if (!previewingLeft)
        {
            // Camera.open throws a RuntimeException if the id does not exist or is busy; this side
            // then stays empty.
            try
            {
                cameraLeft = Camera.open(Id);
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }

            // After a failed open this reads whatever cameraLeft held before, and stopPreviewLeft
            // and the IOException path both leave it null.
            if (cameraLeft != null)
            {
                try
                {
                    Camera.Parameters params = cameraLeft.getParameters();

                    // set additional params if needed
                    Camera.Size selectedPreviewSize = getBestPreviewSize(1280, 720, cameraLeft);
                    params.setPreviewSize(selectedPreviewSize.width, selectedPreviewSize.height);

                    Camera.Size selectedPictureSize = getBestPictureSize(1280, 720, cameraLeft);
                    params.setPictureSize(selectedPictureSize.width, selectedPictureSize.height);

                    // 100 is the top of the 1 to 100 JPEG quality range.
                    params.setJpegQuality(100);
                    // Continuous-picture focus is set only where the camera lists it, since
                    // setParameters rejects a mode that the camera does not support.
                    if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                    {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    }

                    cameraLeft.setParameters(params);
                    // setPreviewDisplay is the call that can throw the IOException caught below,
                    // after the parameters are already applied.
                    cameraLeft.setPreviewDisplay(msurfaceHolderLeft);
                    cameraLeft.startPreview();
                    // Set only once startPreview has returned, so a failure above leaves the flag
                    // false and the guard lets a later call try again.
                    previewingLeft = true;


                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // The camera opened, so it is released here for the next open of this id.
                    cameraLeft.release();
                    cameraLeft = null;
                }

            }
        }


    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Load an ad into the AdMob banner view.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {

            @Override
            public void run()
            {

                initAdvt();
            }
        }, 1000);
    }


    @SuppressWarnings("deprecation")
    private void stopPreviewLeft()
    {
        // A camera whose setup failed is not held here, since the IOException path has already
        // released it and cleared the field.
        if (cameraLeft != null && previewingLeft)
        {
            cameraLeft.stopPreview();
            cameraLeft.release();
            cameraLeft = null;
            previewingLeft = false;
        }
    }


    @SuppressWarnings("deprecation")
    private void startPreviewRight(int Id)
    {
        // a handler for delay
        Handler handler = new Handler();
        // The Handler is bound to the looper of the thread that calls this, and the delayed task
        // captures Id, so the id used is the one passed in, even if a swap changes the static
        // fields in the meantime.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The check happens inside the delayed task, so of two calls within 150 ms the
                // second opens only if the first could not.
                if (!previewingRight)
                {
                    try
                    {
                        // Same open, setup and failure handling as startPreviewLeft, applied to
                        // the right camera and its surface.
                        cameraRight = Camera.open(Id);
                    }
                    catch (RuntimeException e)
                    {
                        e.printStackTrace();
                    }

                    if (cameraRight != null)
                    {
                        try
                        {
                            Camera.Parameters params = cameraRight.getParameters();

                            // set additional params if needed
                            Camera.Size selectedPreviewSize = getBestPreviewSize(1280, 720, cameraRight);
                            params.setPreviewSize(selectedPreviewSize.width, selectedPreviewSize.height);

                            Camera.Size selectedPictureSize = getBestPictureSize(1280, 720, cameraRight);
                            params.setPictureSize(selectedPictureSize.width, selectedPictureSize.height);


                            params.setJpegQuality(100);
                            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                            {
                                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            }

                            cameraRight.setParameters(params);
                            cameraRight.setPreviewDisplay(msurfaceHolderRight);
                            cameraRight.startPreview();
                            previewingRight = true;


                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            cameraRight.release();
                            cameraRight = null;
                        }

                    }
                }
            }
        }, 150);
    }


    @SuppressWarnings("deprecation")
    private void stopPreviewRight()
    {
        if (cameraRight != null && previewingRight)
        {

            cameraRight.stopPreview();
            cameraRight.release();
            cameraRight = null;
            previewingRight = false;
        }
    }


    /**
     * Picks the supported size just wider than the requested width,
     * otherwise the one with the closest height.
     */
    @SuppressWarnings("deprecation")
    private Camera.Size getBestPreviewSize(int width, int height, Camera camera)
    {

        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        Camera.Size result = null;

        // Returns null when the camera gives no list, and an empty list ends with null too, since
        // neither loop sets a result.
        if (sizes == null)
        {
            return result;
        }

        boolean found = false;

        if (!found)
        {
            double minDiff = Double.MAX_VALUE;
            int minWDiff = 0;

            for (Camera.Size size : sizes)
            {
                Log.i(TAG, "getSupportedPreviewSizes: " + size.width + " " + size.height);
                // Only strictly wider sizes count, and minDiff and minWDiff move together, so the
                // result is the narrowest size wider than the request, with the first listed kept
                // on equal widths. For 1280 and the list 1920x1080, 1280x720, 1440x1080: 1920 is
                // taken with a gap of 640, 1280 is skipped because it is not wider, and 1440
                // replaces it with a gap of 160.
                if (Math.abs(size.width - width) < minDiff && size.width > width)
                {
                    if (minWDiff == 0)
                    {
                        result = size;
                        minWDiff = size.width - width;
                    }
                    else if (Math.abs(size.width - width) < minWDiff)
                    {
                        result = size;
                        minWDiff = size.width - width;
                    }

                    minDiff = Math.abs(size.width - width);
                }
            }
        }

        if (result == null)
        {
            // Reached only when no size is wider than the request; the smallest height gap then
            // wins, with the first listed kept on ties. For 640x480 and 1280x720 with a request of
            // 1280x720, the gaps are 240 and 0, so 1280x720 is chosen.
            double minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes)
            {
                if (Math.abs(size.height - height) < minDiff)
                {
                    result = size;
                    minDiff = Math.abs(size.height - height);
                }
            }
        }

        return result;
    }


    /**
     * Picks the supported size just wider than the requested width,
     * otherwise the one with the closest height.
     */
    @SuppressWarnings("deprecation")
    private Camera.Size getBestPictureSize(int width, int height, Camera camera)
    {

        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        Camera.Size result = null;

        if (sizes == null)
        {
            return result;
        }


        boolean found = false;

        if (!found)
        {
            double minDiff = Double.MAX_VALUE;
            int minWDiff = 0;

            for (Camera.Size size : sizes)
            {
                Log.i(TAG, "getBestPictureSize: " + size.width + " " + size.height);
                // Same selection as getBestPreviewSize, applied to the picture sizes, so the saved
                // image and the preview may differ in size.
                if (Math.abs(size.width - width) < minDiff && size.width > width)
                {
                    if (minWDiff == 0)
                    {
                        result = size;
                        minWDiff = size.width - width;
                    }
                    else if (Math.abs(size.width - width) < minWDiff)
                    {
                        result = size;
                        minWDiff = size.width - width;
                    }

                    minDiff = Math.abs(size.width - width);
                }
            }
        }

        if (result == null)
        {
            double minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes)
            {
                if (Math.abs(size.height - height) < minDiff)
                {
                    result = size;
                    minDiff = Math.abs(size.height - height);
                }
            }
        }

        return result;
    }


    /**
     * The camera is held only while its surface exists: surfaceCreated opens it and starts its
     * preview, and surfaceDestroyed stops and releases it.
     */
    @SuppressWarnings("deprecation")
    SurfaceHolder.Callback mSurfaceHolderLeftCallback = new SurfaceHolder.Callback()
    {
        @SuppressWarnings("deprecation")
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            // The Surface has been created, now tell the camera where to draw
            // the preview.
            startPreviewLeft(CameraID_LEFT);
        }

        // Changes in surface size are ignored, so the preview keeps the size chosen when it
        // started.
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w,
                                   int h)
        {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // Take care of releasing the Camera preview in your activity.
            stopPreviewLeft();
        }
    };

    @SuppressWarnings("deprecation")
    SurfaceHolder.Callback mSurfaceHolderRightCallback = new SurfaceHolder.Callback()
    {
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            // The Surface has been created, now tell the camera where to draw
            // the preview.
            startPreviewRight(CameraID_RIGHT);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w,
                                   int h)
        {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // Take care of releasing the Camera preview in your activity.
            stopPreviewRight();
        }
    };


    private void captureImage()
    {
        Toast.makeText(CameraActivity.this, "Capturing Image", Toast.LENGTH_SHORT).show();

        // Each side takes its picture on its own thread, so neither waits for the other; each
        // thread checks the fields as they stand when it runs.
        new Thread(new Runnable()
        {
            @SuppressWarnings("deprecation")
            public void run()
            {
                if (cameraLeft != null && previewingLeft)
                {
                    // A tap before the last picture has previewed again makes takePicture throw,
                    // and that tap is skipped.
                    try
                    {
                        cameraLeft.takePicture(null, null, pictureCallbackLeft);
                    }
                    catch (RuntimeException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        new Thread(new Runnable()
        {
            @SuppressWarnings("deprecation")
            public void run()
            {
                if (cameraRight != null && previewingRight)
                {
                    try
                    {
                        cameraRight.takePicture(null, null, pictureCallbackRight);
                    }
                    catch (RuntimeException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }).start();



    }


    /**
     * takePicture stops the preview, so after saving, the camera is released and opened again to
     * resume it. The stop works because previewingLeft is still true at that point, and that reset
     * lets the start guard pass.
     */
    Camera.PictureCallback pictureCallbackLeft = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            // When the JPEG bytes do not decode, nothing is saved and the camera is not reopened.
            if (bitmap == null)
            {
                Toast.makeText(CameraActivity.this,
                        "Captured image Left is empty",
                        Toast.LENGTH_LONG).show();
            }
            else
            {
                saveImageLeft(bitmap);
                stopPreviewLeft();
                startPreviewLeft(CameraID_LEFT);
            }

        }

    };


    /**
     * Mirrors pictureCallbackLeft for the right camera, except that its reopen goes through the
     * 150 ms delayed start.
     */
    Camera.PictureCallback pictureCallbackRight = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            if (bitmap == null)
            {
                Toast.makeText(CameraActivity.this,
                        "Captured image Right is empty",
                        Toast.LENGTH_LONG).show();
            }
            else
            {
                saveImageRight(bitmap);
                stopPreviewRight();
                startPreviewRight(CameraID_RIGHT);
            }

        }
    };


    private void saveImageLeft(Bitmap bmp)
    {
        Calendar c = Calendar.getInstance();
        // The name changes once per second, so two pictures from one side within the same second
        // get the same name, and the later one overwrites the file.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String formattedDate = df.format(c.getTime());

        String filename = "LEFT_" + formattedDate + ".jpg";

        Log.d(TAG, "Image is saving ...");

        FileOutputStream out = null;

        try
        {

            // The directory comes from LauncherActivity and is created there once permissions are
            // granted; if it is missing, this constructor throws, the catch below logs it, and
            // nothing is saved.
            out = new FileOutputStream(LauncherActivity.Cameradirectory + "/" + filename);

            // The decoded bitmap is encoded again as JPEG at the top quality of 100, not written
            // as the camera's original bytes.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // The MediaStore row is added only if the stream opened and compress returned without
            // throwing.
            addImageToGallery(LauncherActivity.Cameradirectory + "/" + filename, this);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The stream is closed here on both success and failure, and a failing close is logged
            // and then ignored.
            try
            {
                if (out != null)
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

    }


    private void saveImageRight(Bitmap bmp)
    {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String formattedDate = df.format(c.getTime());

        // Same steps as saveImageLeft; only the RIGHT_ prefix tells the two sides apart in the
        // same folder.
        String filename = "RIGHT_" + formattedDate + ".jpg";

        Log.d(TAG, "Image is saving ...");

        FileOutputStream out = null;

        try
        {

            out = new FileOutputStream(LauncherActivity.Cameradirectory + "/" + filename);

            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            addImageToGallery(LauncherActivity.Cameradirectory + "/" + filename, this);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (out != null)
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

    }


    /**
     * Adds a MediaStore row whose DATA column points at the saved path, so gallery apps list the
     * file. DATE_TAKEN is the time of this insert in milliseconds, not the time of capture.
     */
    static void addImageToGallery(final String filePath, final Context context)
    {

        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATA, filePath);

        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }


    static void OpenGallery(Activity activity)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setType("image/*");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The transition set just after super has finished the activity sets the exit animation
        // for that finish.
        overridePendingTransition(R.anim.back_in, R.anim.back_out);
    }


}
