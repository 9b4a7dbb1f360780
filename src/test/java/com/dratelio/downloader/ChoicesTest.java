/*
 * Tests the download screen's choices through AppStart: quality picks and refusals, time field
 * formatting and validation, the folder field, the notification permission flow, output file
 * naming, and which downloads may start while one runs. Each test opens a screen with
 * AppStart.open, acts on its views or calls its result callbacks, then checks toasts, field text
 * and started intents.
 */
package com.dratelio.downloader;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.List;

/** The choices on the download screen: quality, time range, folder, permission, and the start. */
@RunWith(RobolectricTestRunner.class)
public class ChoicesTest {
    /**
     * A video, a live channel and a clip link, each opened through the start screen.
     */
    static final String VIDEO = "https://www.twitch.tv/videos/2051330001";
    static final String LIVE = "https://www.twitch.tv/nightowlcast";
    static final String CLIP = "https://clips.twitch.tv/BraveTinyOtterWave-k3Xb9QzR";
    final Application app = RuntimeEnvironment.getApplication();

    /** Taps the download button with the notification permission granted; the service intent sent, or null. */
    Intent tap(DownloadActivity a) {
        // Granting first makes the click go straight to starting a service, so a null result means
        // the screen refused.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        a.downloadButton.performClick();
        // Takes the started intent off the queue, so each call sees only its own.
        return shadowOf(app).getNextStartedService();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void qualityListRefusesProAndFillsTheRange() throws Exception {
        DownloadActivity a = AppStart.open(VIDEO);
        // The default pick is 720p60, followed by more text after a space.
        String first = a.resolutionEdit.getText().toString();
        assertTrue(first, first.startsWith("720p60 "));
        // original is PRO and refused: the field keeps 720p60 and the start stays empty.
        AppStart.choose(a, "original");
        assertEquals(first, a.resolutionEdit.getText().toString());
        assertEquals("", a.startTimeEdit.getText().toString());
        // A non-PRO pick fills the range from 00:00:00 to 00:00:14.
        AppStart.choose(a, "480p30");
        assertTrue(a.resolutionEdit.getText().toString().startsWith("480p30 "));
        assertEquals("00:00:00", a.startTimeEdit.getText().toString());
        assertEquals("00:00:14", a.endTimeEdit.getText().toString());
    }

    @Test
    public void timeFieldsFormatEstimateAndValidate() throws Exception {
        DownloadActivity a = AppStart.open(VIDEO);
        String full = a.resolutionEdit.getText().toString();
        assertTrue(a.startTimeEdit.requestFocus());
        // Typing the six digits one at a time at the cursor inserts the colons.
        for (char c : "010203".toCharArray()) a.startTimeEdit.getText().insert(a.startTimeEdit.getSelectionStart(), "" + c);
        assertEquals("01:02:03", a.startTimeEdit.getText().toString());
        // A new start changes the text after 720p60, so that text depends on the range.
        a.startTimeEdit.setText("00:00:07");
        assertTrue(a.resolutionEdit.getText().toString().startsWith("720p60 "));
        assertNotEquals(full, a.resolutionEdit.getText().toString());

        // Each invalid entry blocks the start with its own toast and sends no service intent.
        a.startTimeEdit.setText("x");
        assertNull(tap(a));
        assertEquals("Invalid start time", toast());
        a.startTimeEdit.setText("00:00:02");
        a.endTimeEdit.setText("x");
        assertNull(tap(a));
        assertEquals("Invalid end time", toast());
        // With start at 00:00:02, an end before or equal to it is refused; the toast is reset so
        // each check sees a fresh one.
        for (String end : new String[]{"00:00:01", "00:00:02"}) {
            a.endTimeEdit.setText(end);
            ShadowToast.reset();
            assertNull(tap(a));
            assertEquals("Invalid time selection", toast());
        }
    }

    @Test
    public void folderCannotChangeButAPickedTreeBecomesAPath() throws Exception {
        DownloadActivity a = AppStart.open(VIDEO);
        // The folder can't be changed from here: only a toast, and no picker is started.
        a.directoryEdit.performClick();
        assertEquals("Changing download folder is not supported on Android 11+ devices due to Android limitation", toast());
        assertNull(shadowOf(a).getNextStartedActivity());

        File root = new File("/storage/emulated/0");
        // Registers a primary volume at /storage/emulated/0 so the picked tree's primary: id can
        // resolve to a path.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("emulated;0", root, "Internal storage", UserHandle.of(0), "mounted").setIsPrimary(true).build());
        Intent picked = new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:Download/Videos"));
        // 2000 is the request code the screen answers; primary:Download/Videos becomes that folder
        // under the primary volume's root.
        a.onActivityResult(2000, Activity.RESULT_OK, picked);
        assertEquals("/storage/emulated/0/Download/Videos", a.directoryEdit.getText().toString());
    }

    @Test
    public void downloadAsksForNotificationPermissionFirst() throws Exception {
        DownloadActivity a = AppStart.open(VIDEO);
        // Without the permission the click asks for it with request code 1001 and starts nothing.
        a.downloadButton.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(1001, asked.requestCode);
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, asked.requestedPermissions);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(a).getNextStartedActivity(); // the system's permission dialog

        int[] denied = {PackageManager.PERMISSION_DENIED};
        // With a rationale to show, a denial only toasts.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true);
        a.onRequestPermissionsResult(1001, asked.requestedPermissions, denied);
        assertEquals("Notification permission is required to download videos", toast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Without a rationale the user can no longer be asked, so the toast points to settings and
        // the app's details page opens.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, false);
        a.onRequestPermissionsResult(1001, asked.requestedPermissions, denied);
        assertEquals("Notification permission is required to download videos, please enable it from app settings", toast());
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        // Once granted, the same callback starts DownloadService.
        a.onRequestPermissionsResult(1001, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Download started, check notification for progress", toast());
    }

    @Test
    public void startNamesTheFileWithoutOverwritingAndStartsTheService() throws Exception {
        DownloadActivity a = AppStart.open(VIDEO);
        // The range appears in the file name as (1s - 5s).
        a.startTimeEdit.setText("00:00:01");
        a.endTimeEdit.setText("00:00:05");
        File dir = new File(a.directoryEdit.getText().toString());
        // Channel, title and quality, as the screen builds the file name.
        String name = "PixelHarbor - Harbor build part 1_720p60";
        dir.mkdirs();
        // With the plain name and _1 taken, the next free suffix _2 is chosen.
        assertTrue(new File(dir, name + " (1s - 5s).mp4").createNewFile());
        assertTrue(new File(dir, name + "_1 (1s - 5s).mp4").createNewFile());
        assertEquals(DownloadService.class.getName(), tap(a).getComponent().getClassName());
        assertEquals("Download started, check notification for progress", toast());
        assertEquals(new File(dir, name + "_2 (1s - 5s).mp4").getPath(), DownloadActivity.sharedState.outputPath);
        // Starting a download closes the screen.
        assertTrue(a.isFinishing());

        // A live link starts the same service but is worded as a recording.
        a = AppStart.open(LIVE);
        assertEquals(DownloadService.class.getName(), tap(a).getComponent().getClassName());
        assertEquals("Recording started, check notification for progress", toast());
    }

    @Test
    public void onlyClipsStartWhileADownloadRuns() throws Exception {
        // Reports a DownloadService as already running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DownloadService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        // Video and live links are both refused while it runs.
        for (String link : new String[]{VIDEO, LIVE}) {
            ShadowToast.reset();
            assertNull(link, tap(AppStart.open(link)));
            assertEquals(link, "A download is already in progress", toast());
        }
        // A clip still starts, in its own ClipDownloadService.
        assertEquals(ClipDownloadService.class.getName(), tap(AppStart.open(CLIP)).getComponent().getClassName());
        assertEquals("Download started, check notification for progress", toast());
    }
}
