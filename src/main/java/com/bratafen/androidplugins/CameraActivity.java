/*
 * Runs one photo capture with the system camera app and reports the saved file's path to a
 * listener. StartActivity stores the listener in a static field and starts the activity. The first
 * onStart asks for storage permission (only below Android 13) and then camera permission, one
 * request at a time, before launching the camera. Each permission grant reruns the same checks.
 * The capture result, or a denial, reaches the listener as a path or an empty string, and then the
 * activity finishes. isShown and photoFile survive recreation through the saved state bundle.
 */
package com.bratafen.androidplugins;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

public class CameraActivity extends Activity {
    /**
     * The listener must be stored before the activity starts, because the new instance only reads
     * it from the static field. A later call replaces any earlier listener.
     */
    public static void StartActivity(final Activity context, final ResultListener listener) {
        resultListener = listener;
        final Intent intent = new Intent(context, CameraActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks the screen to its current orientation, so rotating the device does not change this
        // activity's orientation during capture.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        // Restoring isShown keeps onStart from launching the camera again after recreation.
        // Restoring photoFile lets onActivityResult report the path.
        if (savedInstanceState != null) {
            isShown = savedInstanceState.getBoolean(IS_SHOWN_KEY);
            // The path is only saved once a photo file has been chosen
            final String photoPath = savedInstanceState.getString(PHOTO_PATH_KEY);
            if (photoPath != null) {
                photoFile = new File(photoPath);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        if (photoFile != null) {
            outState.putString(PHOTO_PATH_KEY, photoFile.getPath());
            outState.putBoolean(IS_SHOWN_KEY, isShown);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!isShown) {
            startCameraIntent();
            isShown = true;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The listener gets exactly one callback here: the photo path on RESULT_OK, and an empty
        // string on cancel or failure.
        if (requestCode == IMAGE_CAPTURE_CODE) {
            if (resultListener != null) {
                if (resultCode == RESULT_OK) {
                    resultListener.onResult(photoFile.getPath());
                } else {
                    resultListener.onResult("");
                }
            }
            isShown = false;
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Both requests share this handler. A grant reruns startCameraIntent, which then checks
        // the next permission, so storage and camera are requested in turn. An empty grant array
        // counts as a denial.
        if (requestCode == REQUEST_WRITE_PERMISSION_CODE || requestCode == REQUEST_CAMERA_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCameraIntent();
            } else {
                if (resultListener != null) {
                    resultListener.onResult("");
                }
                finish();
            }
        }
    }

    private void startCameraIntent() {
        // The app's own files need no storage permission, which Android 13 and later never grant
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_PERMISSION_CODE);
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION_CODE);
            return;
        }

        // Every capture uses the same name in the app's external files directory, so a new photo
        // overwrites the previous one.
        photoFile = new File(getExternalFilesDir(null), "camera_photo.jpg");
        // The authority must match the FileProvider registered for this package, or getUriForFile
        // throws.
        Uri photoUri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".fileprovider", photoFile);
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        this.startActivityForResult(intent, IMAGE_CAPTURE_CODE);
    }

    /**
     * Static so the listener set before the activity exists reaches the instance.
     */
    private static ResultListener resultListener = null;

    /**
     * Set once a launch has been attempted, so returning from the camera or from a permission
     * dialog does not start another capture.
     */
    private boolean isShown = false;
    private File photoFile = null;

    private static final int IMAGE_CAPTURE_CODE = 1;
    private static final int REQUEST_WRITE_PERMISSION_CODE = 2;
    private static final int REQUEST_CAMERA_PERMISSION_CODE = 3;

    private static final String IS_SHOWN_KEY = "IS_SHOWN";
    private static final String PHOTO_PATH_KEY = "PHOTO_PATH";
}
