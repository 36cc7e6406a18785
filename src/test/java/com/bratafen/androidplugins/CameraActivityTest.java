/*
 * Robolectric tests for CameraActivity that use CameraExample's start, answer and shoot helpers to
 * play the host, the permission dialog and the camera app. Each test captures what the listener
 * reports in the shared result field. It then checks the written image bytes, the empty string on
 * cancel or denial, and that the activity finishes.
 */
package com.bratafen.androidplugins;

import static com.bratafen.androidplugins.CameraExample.answer;
import static com.bratafen.androidplugins.CameraExample.shoot;
import static com.bratafen.androidplugins.CameraExample.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    /**
     * Last path handed to the listener; it starts null in each test instance and is read after
     * shoot or answer.
     */
    private String result;

    @Before
    public void forgetTheLastTestsFilesDir() {
        // FileProvider caches its roots in a static, which outlives Robolectric's per-test folders
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Grants CAMERA before the activity starts, so no permission request comes first and the
     * capture intent is the next one started.
     */
    private ActivityController<CameraActivity> startGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return start(path -> result = path);
    }

    @Test
    public void photoIsSavedThroughTheProviderAndItsPathReported() throws Exception {
        final CameraActivity activity = startGranted().get();
        // Peeks rather than takes, so shoot() can still pull this same capture intent.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).peekNextStartedActivity().getAction());
        final Uri uri = shoot(activity, Activity.RESULT_OK);
        assertEquals("com.bratafen.androidplugins.fileprovider", uri.getAuthority());
        // The reported path must be the file the fake camera wrote through the provider URI, so
        // its bytes equal IMAGE.
        assertArrayEquals(CameraExample.IMAGE, Files.readAllBytes(Paths.get(result)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelReportsEmpty() throws Exception {
        final CameraActivity activity = startGranted().get();
        shoot(activity, Activity.RESULT_CANCELED);
        // A cancel reports the empty string, not null.
        assertEquals("", result);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyTheCameraIsAskedAndADenialReportsEmpty() {
        final CameraActivity activity = start(path -> result = path).get();
        // Without a grant, the first started-for-result intent is the permission request; answer()
        // denies it and returns the first name asked.
        assertEquals(Manifest.permission.CAMERA, answer(activity, false));
        assertEquals("", result);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsTheCameraRequestAndPath() throws Exception {
        // Recreation from saved state must keep the pending capture, and the null check below
        // shows that no further intent was left.
        final ActivityController<CameraActivity> controller = startGranted().recreate();
        shoot(controller.get(), Activity.RESULT_OK);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertTrue(result.endsWith("camera_photo.jpg"));
    }
}
