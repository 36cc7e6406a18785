package com.bratafen.androidplugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The start, run by `mvn -q test -Dtest=CameraExample`: it plays the host under Robolectric. A plain
 * Activity stands in for the game's activity, answer() for the system's permission dialog and
 * shoot() for the camera app.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraExample {
    /**
     * Four bytes written by shoot() and compared byte for byte against the reported file.
     */
    static final byte[] IMAGE = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};

    @Test
    public void run() throws Exception {
        final ActivityController<CameraActivity> camera = start(path -> {
            System.out.println("listener got \"" + path + "\", " + new File(path).length() + " bytes");
        });
        // Nothing was granted beforehand, so the activity asks first and starts the camera only
        // after this answer.
        answer(camera.get(), true);
        shoot(camera.get(), Activity.RESULT_OK);
    }

    /** The host's call, and the system running the intent that it starts as CameraActivity. */
    static ActivityController<CameraActivity> start(final ResultListener listener) {
        // setup() brings the host to resumed, as a caller would be when it starts the plugin.
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CameraActivity.StartActivity(host, listener);
        // Builds CameraActivity from exactly the intent the host started.
        return Robolectric.buildActivity(CameraActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    /** The permission dialog: the user allows or denies; returns the permission that was asked. */
    static String answer(final Activity activity, final boolean allow) {
        final IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        final String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (allow) {
            // The grant or denial is applied before the result arrives, so a permission check in
            // the callback agrees with it.
            shadowOf(activity.getApplication()).grantPermissions(names);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(names);
        }
        final Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{allow ? 0 : -1});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        return names[0];
    }

    /** The camera app: writes a small image through EXTRA_OUTPUT and answers with resultCode. */
    static Uri shoot(final Activity activity, final int resultCode) throws Exception {
        final Intent request = shadowOf(activity).getNextStartedActivity();
        final Uri uri = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing through the content resolver puts the bytes in the file behind the provider URI.
        // It also writes on cancel, so an empty report doesn't rely on a missing file.
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            out.write(IMAGE);
        }
        // Null data: the photo reaches the activity only through the EXTRA_OUTPUT file.
        shadowOf(activity).receiveResult(request, resultCode, null);
        return uri;
    }
}
