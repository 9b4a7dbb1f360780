/*
 * Robolectric tests that open DownloadActivity through AppStart, either with a link or with shared
 * text, and check what the screen fills in. They cover the title, channel and date views, the
 * start and end time fields, the folder, and the quality list. They also check that a link which
 * does not resolve shows a toast and closes the screen. Two tests change SiteServer.cat's
 * threshold or the billing state and then check which qualities carry "PRO". Any test that changes
 * the threshold puts it back in a finally block, because the SiteServer data is shared by all
 * tests.
 */
package com.dratelio.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.download.PurchaseClickListener;
import billing.BillingResponse;
import site.SiteServer;

/** The download screen's details: shared, video, clip and channel links, the threshold, billing and cleanup. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    /** Shares the text to DownloadActivity and waits for its details. */
    static DownloadActivity share(String text) throws Exception {
        // The ACTION_SEND action, the text/plain type and the EXTRA_TEXT extra are the form a
        // share from another app takes.
        return AppStart.show(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text).setType("text/plain"));
    }

    /**
     * Joining with "|" lets one regex check every entry and their order at once; for example, the
     * entries "1080p60  PRO" and "720p30" give "1080p60  PRO|720p30".
     */
    static String items(DownloadActivity a) {
        return String.join("|", a.resolutionItems);
    }

    /**
     * This is true only when both fields are disabled, so assertFalse(timeOff(...)) proves only
     * that at least one of them is enabled.
     */
    static boolean timeOff(DownloadActivity a) {
        return !a.startTimeEdit.isEnabled() && !a.endTimeEdit.isEnabled();
    }

    @Test
    public void sharedTextPicksFirstLinkAndItsLoader() throws Exception {
        // The text holds two video links and the title is part 2's, so the first link wins even
        // though part 1's link comes later. A bare number on its own is read as a video id.
        assertEquals("Harbor build, part 2", share("watch this https://www.twitch.tv/videos/2051330002 now, "
                + "or https://www.twitch.tv/videos/2051330001").titleView.getText().toString());
        assertEquals("Harbor build, part 1", share("2051330001").titleView.getText().toString());
        DownloadActivity clip = share("see https://clips.twitch.tv/BraveTinyOtterWave-k3Xb9QzR");
        assertEquals("Crane lifts the roof", clip.titleView.getText().toString());
        assertEquals("LIVE", share("https://www.twitch.tv/nightowlcast").channelView.getText().toString());
    }

    @Test
    public void videoLinkShowsDetailsAndGatedQualities() throws Exception {
        DownloadActivity a = AppStart.open("https://www.twitch.tv/videos/2051330001");
        assertEquals("Harbor build, part 1", a.titleView.getText().toString());
        assertEquals("PixelHarbor", a.channelView.getText().toString());
        // The date is relative, and its count never starts with 0, so the check holds however many
        // years have passed.
        assertTrue(a.dateView.getText().toString().matches("[1-9]\\d* years? ago"));
        // The two hints run from the start to the end of the video, 14 s here.
        assertEquals("00:00:00", a.startTimeEdit.getHint().toString());
        assertEquals("00:00:14", a.endTimeEdit.getHint().toString());
        assertFalse(timeOff(a));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(),
                a.directoryEdit.getText().toString());
        // Each sized entry shows its quality, two spaces, a tilde and a size in kB; gated entries
        // then add four spaces and "PRO".
        String kb = "  ~ \\d+ kB";
        assertTrue(items(a), items(a).matches("original" + kb + "    PRO\\|936p60" + kb + "    PRO\\|720p60" + kb
                + "\\|480p30" + kb + "\\|audio" + kb));
        // The selected quality starts out as 720p60, the highest one that is not marked PRO.
        assertTrue(a.resolutionEdit.getText().toString().startsWith("720p60  ~ "));
    }

    @Test
    public void clipLinkShowsClipQualitiesWithTimeOff() throws Exception {
        DownloadActivity a = AppStart.open("https://clips.twitch.tv/BraveTinyOtterWave-k3Xb9QzR");
        assertEquals("Crane lifts the roof", a.titleView.getText().toString());
        assertEquals("PixelHarbor", a.channelView.getText().toString());
        assertTrue(a.dateView.getText().toString().matches("[1-9]\\d* years? ago"));
        // Clip entries have no size, and the time fields are off because a clip cannot be trimmed.
        assertEquals("1080p60  PRO|720p30", items(a));
        assertTrue(timeOff(a));
    }

    @Test
    public void channelLinkShowsLiveOrNewestVideo() throws Exception {
        DownloadActivity live = AppStart.open("https://www.twitch.tv/nightowlcast");
        assertEquals("nightowlcast", live.titleView.getText().toString());
        // A live channel shows its name as the title and an empty date, and the time fields are
        // disabled.
        assertEquals("", live.dateView.getText().toString());
        assertEquals("original  PRO|480p30|audio", items(live));
        assertTrue(timeOff(live));
        // This channel is not live, so the screen falls back to its newest video, part 2, whose
        // hint ends at 00:00:10.
        DownloadActivity off = AppStart.open("https://www.twitch.tv/pixelharbor");
        assertEquals("Harbor build, part 2", off.titleView.getText().toString());
        assertEquals("PixelHarbor", off.channelView.getText().toString());
        assertEquals("00:00:10", off.endTimeEdit.getHint().toString());
        // At the default threshold only "original" carries PRO; 480p30, 360p30 and audio stay
        // free.
        assertTrue(items(off), items(off).matches("original  ~ \\d+ kB    PRO\\|480p30 .*\\|360p30 .*\\|audio .*"));
        assertFalse(timeOff(off));
    }

    @Test
    public void unresolvedLinksToastAndCloseTheScreen() throws Exception {
        String[][] cases = {
                {"https://www.twitch.tv/videos/2051339999", "Invalid Twitch link"},
                {"https://www.twitch.tv/videos/2051330003", "Subscriber only videos can't be downloaded"},
                {"https://clips.twitch.tv/NoSuchClip-x", "Invalid Twitch clip link"},
                {"https://www.twitch.tv/quietmeadow", "Twitch user does not have any videos"},
                {"https://www.twitch.tv/nobodyhere", "Invalid Twitch link"}};
        for (String[] c : cases) {
            // Resetting the toasts each round makes the latest toast belong to this link only, not
            // to an earlier case.
            ShadowToast.reset();
            DownloadActivity a = AppStart.open(c[0]);
            // The link is passed as the assertion message so that a failure names the case that
            // broke.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
            assertTrue(c[0], a.isFinishing());
        }
    }

    @Test
    public void thresholdFromServerIsKeptAndMovesPro() throws Exception {
        SiteServer.start();
        SiteServer.cat.put("threshold", 400);
        // The finally block restores 800, the same default that getInt uses below, so other tests
        // see the usual threshold.
        try {
            // The first share only triggers the fetch, and the await waits until 400 is stored in
            // the preferences.
            share("2051330002");
            AppStart.await(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .getInt("THRESHOLD", 800) == 400, 30);
            // The second share reads the stored 400. 480p30 is now gated as well, while 360p30
            // stays free; at 800 it was the other way round, as checked for the same video in
            // channelLinkShowsLiveOrNewestVideo.
            String shown = items(share("2051330002"));
            assertTrue(shown, shown.matches("original .* PRO\\|480p30 .* PRO\\|360p30  ~ \\d+ kB\\|audio .*"));
        } finally {
            SiteServer.cat.put("threshold", 800);
        }
    }

    @Test
    public void unpaidStaysGatedAndPurchaseUpdateThanksAndRefreshes() throws Exception {
        DownloadActivity a = AppStart.open("https://www.twitch.tv/videos/2051330002");
        // With no billing connection, the click toasts the failure, and the list keeps PRO on its
        // first entry only.
        new PurchaseClickListener(a.billingManager).onClick(null, 0);
        assertEquals("Failed to connect to Google Play for purchase, please check your internet connection",
                ShadowToast.getTextOfLatestToast());
        // "[^P]*" after the first "|" rejects any later "PRO".
        assertTrue(items(a), items(a).startsWith("original  ~ ") && items(a).matches("[^|]* PRO\\|[^P]*"));
        // Clearing the list first means the count of 4 below can only come from a rebuild that
        // onPurchasesUpdated triggers.
        a.resolutionItems.clear();
        // Response code 0 is success.
        a.billingManager.onPurchasesUpdated(new BillingResponse(0), null);
        assertEquals("Thank you for upgrading to TDL Pro!", ShadowToast.getTextOfLatestToast());
        // The 4 entries are original, 480p30, 360p30 and audio, now all ungated.
        assertEquals(4, a.resolutionItems.size());
    }

    @Test
    public void leftoverSegmentsAreCleanedWhenScreenOpens() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir() + "/299572");
        dir.mkdirs();
        // createNewFile is true only for a new file, so both segments are known to exist before
        // the screen opens.
        assertTrue(new File(dir, "0.ts").createNewFile() && new File(dir, "1.ts").createNewFile());
        share("2051330002");
        // Only the folder's contents are checked; the folder itself may remain.
        assertEquals(0, dir.list().length);
    }
}
