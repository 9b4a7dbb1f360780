package com.dratelio.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.download.TwitchHttpClient;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import site.SiteServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The download services, each run from the app's start against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    static final String VIDEO = "https://www.twitch.tv/videos/2051330001", CLIP = "https://clips.twitch.tv/BraveTinyOtterWave-k3Xb9QzR";
    static final String CLIP_TITLE = "PixelHarbor - Crane lifts th...f_720p30.mp4";

    /** "title: text" of each notification now shown. */
    static List<String> shown() {
        List<String> l = new ArrayList<>();
        for (Notification n : shadowOf(AppStart.nm()).getAllNotifications()) l.add(AppStart.line(n));
        return l;
    }

    /** ffprobe's answer, one value a line, on the video stream of a media file with the given options. */
    static String ffprobe(File f, String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of("ffprobe", "-v", "error", "-select_streams", "v", "-of", "csv=p=0"));
        command.addAll(List.of(options));
        command.add(f.getPath());
        return new String(new ProcessBuilder(command).start().getInputStream().readAllBytes()).trim();
    }

    /** ffprobe of a media file: the video height first, the duration last. */
    static String[] probe(File f) throws Exception {
        return ffprobe(f, "-show_entries", "stream=height:format=duration").split("\\s+");
    }

    /** The number of video frames in a media file. */
    static int frames(File f) throws Exception {
        return Integer.parseInt(ffprobe(f, "-count_packets", "-show_entries", "stream=nb_read_packets"));
    }

    /** The name and size of the file that the "Download completed" notification lends a viewer. */
    static String openedFromCompleted() throws Exception {
        for (Notification n : shadowOf(AppStart.nm()).getAllNotifications())
            if (AppStart.line(n).endsWith(": Download completed")) {
                Intent view = shadowOf(n.contentIntent).getSavedIntent();
                assertEquals("content", view.getData().getScheme());
                assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
                try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(view.getData(), null, null, null, null)) {
                    assertTrue(c.moveToFirst());
                    return c.getString(0) + " " + c.getLong(1);
                }
            }
        throw new AssertionError("no completed notification");
    }

    /** Runs the steps while each segment request (".ts") of the shared client goes through the given interceptor. */
    static void withSegments(Interceptor first, ThrowingRunnable steps) throws Throwable {
        OkHttpClient before = TwitchHttpClient.client;
        TwitchHttpClient.client = before.newBuilder().addInterceptor(chain -> chain.request().url().encodedPath().endsWith(".ts")
                ? first.intercept(chain) : chain.proceed(chain.request())).build();
        try {
            steps.run();
        } finally {
            TwitchHttpClient.client = before;
        }
    }

    /** Opens the link, picks the quality and taps download; a folder, when given, stands for one picked earlier. */
    static ServiceController<? extends Service> download(String link, String quality, File folder) throws Exception {
        DownloadActivity a = AppStart.open(link);
        AppStart.choose(a, quality);
        if (folder != null) a.directoryEdit.setText(folder.getPath());
        return AppStart.tapDownload(a);
    }

    /** Downloads into a "folder" that is a file, so nothing can be written; returns the notifications seen. */
    static List<String> downloadIntoAFile(String link, String quality) throws Exception {
        File folder = File.createTempFile("folder", null, RuntimeEnvironment.getApplication().getFilesDir());
        return AppStart.runToEnd(download(link, quality, folder), 60);
    }

    @Test
    public void videoDownloadFetchesTheRangeMergesAndTrims() throws Exception {
        DownloadActivity a = AppStart.open(VIDEO);
        AppStart.choose(a, "720p60");
        a.startTimeEdit.setText("00:00:03");
        a.endTimeEdit.setText("00:00:09");
        ServiceController<? extends Service> s = AppStart.tapDownload(a);
        File out = new File(DownloadActivity.sharedState.outputPath);
        Notification[] bar = new Notification[1];
        AppStart.await(() -> (bar[0] = shadowOf(AppStart.nm()).getNotification(299572)) != null
                && bar[0].extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("Processing"), 60);
        List<String> seen = AppStart.runToEnd(s, 60);
        assertTrue(seen.toString(), seen.contains("Downloading Harbor build, part 1: 0%"));
        assertTrue(seen.toString(), seen.contains("Processing Harbor build, part 1: 100%"));
        assertTrue(seen.toString(), seen.contains("Harbor build, part 1: Download completed"));
        // The segments are 2 s long: 3..9 s takes the four from 2 s to 10 s, and the bar counts them.
        assertEquals(4, bar[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(4, bar[0].extras.getInt(Notification.EXTRA_PROGRESS));
        // The site draws 720p60 72 pixels high; trimming leaves the 6 s asked for.
        String[] probed = probe(out);
        assertEquals("72", probed[0]);
        assertEquals(6, Double.parseDouble(probed[probed.length - 1]), 0.5);
        assertEquals(0, new File(s.get().getFilesDir(), "299572").list().length);
        assertEquals(out.getName() + " " + out.length(), openedFromCompleted());
    }

    @Test
    public void videoDownloadFetchesASegmentAnsweredWithAnErrorAgain() throws Throwable {
        DownloadActivity a = AppStart.open(VIDEO);
        AppStart.choose(a, "480p30");
        AtomicInteger tries = new AtomicInteger();
        // The first answer for the second segment is the site's 404 for a path it doesn't have.
        withSegments(chain -> chain.request().url().encodedPath().endsWith("/1.ts") && tries.incrementAndGet() == 1
                ? chain.proceed(chain.request().newBuilder().url(chain.request().url() + "x").build()) : chain.proceed(chain.request()), () -> {
            List<String> seen = AppStart.runToEnd(AppStart.tapDownload(a), 60);
            assertTrue(seen.toString(), seen.contains("Harbor build, part 1: Download completed"));
            // All 14 s at 30 frames a second.
            assertEquals(420, frames(new File(DownloadActivity.sharedState.outputPath)));
        });
    }

    @Test
    public void videoDownloadFailsWhenTheFolderIsAFile() throws Exception {
        assertTrue(downloadIntoAFile(VIDEO, "480p30").contains("Harbor build, part 1: Download failed"));
        assertEquals(0, new File(RuntimeEnvironment.getApplication().getFilesDir(), "299572").list().length);
    }

    @Test
    public void cancelFromTheNotificationStopsTheVideoDownload() throws Throwable {
        DownloadActivity a = AppStart.open(VIDEO);
        AppStart.choose(a, "480p30");
        // A slow network: each segment takes a second to arrive, so the tap comes while they are fetched.
        withSegments(chain -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return chain.proceed(chain.request());
        }, () -> {
            ServiceController<? extends Service> s = AppStart.tapDownload(a);
            File dir = new File(s.get().getFilesDir(), "299572"), out = new File(DownloadActivity.sharedState.outputPath);
            AppStart.await(() -> TwitchHttpClient.client.dispatcher().runningCallsCount() == 5, 10);
            Notification n = shadowOf(s.get()).getLastForegroundNotification();
            assertEquals("Cancel", n.actions[0].title.toString());
            s.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
            assertEquals(List.of("Downloading Harbor build, part 1: 0%"), AppStart.runToEnd(s, 10));
            // The cancelled fetches end without a retry, and nothing is merged.
            Thread.sleep(1500);
            AppStart.await(() -> TwitchHttpClient.client.dispatcher().runningCallsCount() == 0, 10);
            assertEquals(List.of(), shown());
            assertEquals(0, dir.list().length);
            assertFalse(out.exists());
        });
    }

    @Test
    public void liveRecordingShowsTheTimeAndStopsFromTheNotification() throws Exception {
        ServiceController<? extends Service> s = download("https://www.twitch.tv/nightowlcast", "480p30", null);
        File out = new File(DownloadActivity.sharedState.outputPath);
        AppStart.await(() -> shown().stream().anyMatch(t -> t.matches("Recording nightowlcast: 00:(0[3-9]|1.)")), 30);
        Notification n = shadowOf(AppStart.nm()).getNotification(299572);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString().matches("\\d+ kB"));
        assertEquals("Stop recording", n.actions[0].title.toString());
        s.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        // A stopped recording is a complete one.
        AppStart.await(() -> shown().stream().anyMatch(t -> t.matches("nightowlcast: Recording completed \\(00:\\d\\d\\)")), 10);
        AppStart.runToEnd(s, 10);
        String[] probed = probe(out);
        assertEquals("48", probed[0]);
        assertTrue(Double.parseDouble(probed[probed.length - 1]) >= 3);
    }

    @Test
    public void clipDownloadSavesTheClip() throws Exception {
        ServiceController<? extends Service> s = download(CLIP, "720p30", null);
        File out = new File(DownloadActivity.sharedState.outputPath);
        List<String> seen = AppStart.runToEnd(s, 60);
        assertTrue(seen.toString(), seen.contains("Downloading PixelHarbor - Cr...f_720p30.mp4: 0%"));
        assertTrue(seen.toString(), seen.contains(CLIP_TITLE + ": Download completed"));
        assertEquals(List.of("72", "6.000000"), List.of(probe(out)));
        assertEquals(out.getName() + " " + out.length(), openedFromCompleted());
    }

    @Test
    public void clipDownloadFailsWhenTheFolderIsAFileOrTheSiteAnswersAnError() throws Exception {
        assertTrue(downloadIntoAFile(CLIP, "720p30").contains(CLIP_TITLE + ": Download failed"));
        assertFalse(new File(DownloadActivity.sharedState.outputPath).exists());
        // A quality the site lists but has no file for: it answers 404.
        SiteServer.start();
        JSONArray qualities = SiteServer.cat.getJSONArray("users").getJSONObject(0).getJSONArray("clips").getJSONObject(0).getJSONArray("qualities");
        qualities.put("360p30");
        try {
            List<String> seen = AppStart.runToEnd(download(CLIP, "360p30", null), 60);
            assertTrue(seen.toString(), seen.contains(CLIP_TITLE.replace("720p", "360p") + ": Download failed"));
            assertFalse(new File(DownloadActivity.sharedState.outputPath).exists());
        } finally {
            qualities.remove(qualities.length() - 1);
        }
    }
}
