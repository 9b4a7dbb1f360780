/*
 * Checks the download rules directly: master and media playlist parsing into DownloadInfo, how a
 * start and end time cut the segment list and set trims, how CommandRunner queues ffmpeg commands
 * and maps failures and cancellations to callbacks, which qualities count as PRO, the relative
 * date text, and the helpers for file names, titles, times, durations and sizes.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.dratelio.downloader.AppStart;
import com.dratelio.downloader.DownloadActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import app.download.tasks.DownloadInfoUpdater;
import model.DownloadInfo;

/** The rules the downloads rest on: playlists, the range cut, commands, PRO qualities, texts. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void masterPlaylistRenamesQualitiesPutsAudioLastAndSortsBitrates() {
        DownloadInfo info = new DownloadInfo();
        // Group ids, not NAME values, become keys: chunked is renamed original, audio_only becomes
        // audio and moves last, 720p60 stays; each key maps to the URL line after its STREAM-INF.
        TwitchApi.parseMasterPlaylist("#EXT-X-MEDIA:TYPE=VIDEO,GROUP-ID=\"chunked\",NAME=\"1080p\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=5000,\nhttp://h/src.m3u8\n"
                + "#EXT-X-MEDIA:TYPE=VIDEO,GROUP-ID=\"audio_only\",NAME=\"audio\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=100,\nhttp://h/audio.m3u8\n"
                + "#EXT-X-MEDIA:TYPE=VIDEO,GROUP-ID=\"720p60\",NAME=\"720p\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=3000,\nhttp://h/720.m3u8\n", info);
        assertEquals(Arrays.asList("original", "720p60", "audio"), new ArrayList<>(info.resolutions.keySet()));
        assertEquals("http://h/src.m3u8", info.resolutions.get("original"));
        assertEquals("http://h/audio.m3u8", info.resolutions.get("audio"));
        // Bandwidths are kept in descending order: 5000, 3000, 100.
        assertEquals(Arrays.asList(5000L, 3000L, 100L), info.bitrates);
    }

    @Test
    public void mediaPlaylistResolvesRelativeUrlsAndMergesRepeats() throws Exception {
        // Port 0 picks a free port; the context answers any path under /v/ with the same playlist.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v/", exchange -> {
            // a.ts is listed twice, 2.0 and 4.0 seconds long.
            byte[] body = "#EXTM3U\n#EXTINF:2.000,\na.ts\n#EXTINF:3.500,\nb.ts\n#EXTINF:4.000,\na.ts\n#EXT-X-ENDLIST\n"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            DownloadInfo info = new DownloadInfo();
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/v/";
            info.url = base + "index.m3u8";
            // parsePlaylist fetches info.url over HTTP, so the server must already be running.
            TwitchApi.parsePlaylist(info);
            // Relative names resolve against the playlist's folder; the repeat of a.ts merges into
            // its first entry, whose duration becomes 2.0 + 4.0 = 6.0.
            assertEquals(Arrays.asList(base + "a.ts", base + "b.ts"), info.segmentUrls);
            assertEquals(Arrays.asList(6.0, 3.5), info.segmentDurations);
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }

    /**
     * Three 10 s segments spanning 0..30; the SegmentDownloader constructor alone, with null for
     * its other arguments, applies startTime and endTime to info.
     */
    static DownloadInfo cut(int start, int end) {
        DownloadInfo info = new DownloadInfo();
        info.segmentUrls = new ArrayList<>(Arrays.asList("a", "b", "c"));
        info.segmentDurations = new ArrayList<>(Arrays.asList(10.0, 10.0, 10.0));
        info.duration = 30;
        info.startTime = start;
        info.endTime = end;
        new SegmentDownloader(null, info, null);
        return info;
    }

    @Test
    public void rangeKeepsOverlappingSegmentsWithOffsets() {
        // 15..25 overlaps b (10..20) and c (20..30); trimStart is 15 - 10 = 5 from b's start,
        // trimEnd is 30 - 25 = 5.
        DownloadInfo inside = cut(15, 25);
        assertEquals(Arrays.asList("b", "c"), inside.segmentUrls);
        assertEquals(5.0, inside.trimStart, 0);
        assertEquals(5.0, inside.trimEnd, 0);
        // Segments that only touch the range are dropped: a ends at 10 and c starts at 20, leaving
        // b; trimStart is 10 - 10 = 0 and trimEnd equals duration minus end, 30 - 20 = 10.
        DownloadInfo boundary = cut(10, 20);
        assertEquals(Arrays.asList("b"), boundary.segmentUrls);
        assertEquals(0.0, boundary.trimStart, 0);
        assertEquals(10.0, boundary.trimEnd, 0);
        // The full range keeps every segment with no trim at either end.
        DownloadInfo whole = cut(0, 30);
        assertEquals(Arrays.asList("a", "b", "c"), whole.segmentUrls);
        assertEquals(0.0, whole.trimStart + whole.trimEnd, 0);
    }

    /**
     * Logs each outcome as name:done or name:message so the test can check which callback fired
     * and in what order; output lines are ignored.
     */
    static final class Outcome implements CommandRunner.CommandCallback {
        final List<String> log;
        final String name;

        Outcome(List<String> log, String name) {
            this.log = log;
            this.name = name;
        }

        public void onLine(String line) {
        }

        public void onComplete() {
            log.add(name + ":done");
        }

        public void onError(String message) {
            log.add(name + ":" + message);
        }
    }

    /**
     * Arguments that render a 0.5 s, 32x32 lavfi test pattern into an mp4 at out, a quick real
     * encode.
     */
    static String[] make(String out) {
        return new String[]{"-y", "-f", "lavfi", "-i", "testsrc=duration=0.5:size=32x32:rate=5", "-f", "mp4", out};
    }

    @Test
    public void commandsKeepQuotedPathsQueueAndReportOutcomes() throws Exception {
        File dir = Files.createTempDirectory("cmd").toFile();
        List<String> log = new ArrayList<>();
        DownloadInfo info = new DownloadInfo();
        CommandRunner runner = new CommandRunner();
        // The quoted path holds a space; the file a b.mp4 must still appear, so the quotes are
        // removed and the space kept.
        runner.execute(make("\"" + dir + "/a b.mp4\""), new Outcome(log, "quoted"), info);
        // A second command on the same runner waits in pendingQueue while the first runs.
        runner.execute(make(dir + "/b.mp4"), new Outcome(log, "queued"), info);
        assertEquals(1, runner.pendingQueue.size());
        // Separate runners run these apart; /dev/full fails writes for lack of space and /sys
        // refuses new files, each mapped to its own message.
        new CommandRunner().execute(make("/dev/full"), new Outcome(log, "full"), info);
        new CommandRunner().execute(make("/sys/x.mp4"), new Outcome(log, "denied"), info);
        CommandRunner failing = new CommandRunner();
        // A missing input reports onError with a null message, logged as missing:null, and the
        // runner still goes on to the queued command.
        failing.execute(new String[]{"-i", dir + "/none.ts", dir + "/o.mp4"}, new Outcome(log, "missing"), info);
        failing.execute(make(dir + "/c.mp4"), new Outcome(log, "after failure"), info);
        // Six callbacks in all, one per command.
        AppStart.await(() -> log.size() == 6, 60);
        assertTrue(new File(dir, "a b.mp4").length() > 0);
        // Commands on one runner finish in the order given.
        assertTrue(log.indexOf("quoted:done") < log.indexOf("queued:done"));
        assertTrue(log.contains("full:Download failed - No storage space left"));
        assertTrue(log.contains("denied:Download failed - Downloading to SD card not supported"));
        assertTrue(log.indexOf("missing:null") < log.indexOf("after failure:done"));
    }

    @Test
    public void cancelledRecordingCompletesAndCancelledDownloadFails() throws Exception {
        List<String> log = new ArrayList<>();
        DownloadInfo live = new DownloadInfo();
        live.isLive = true;
        // -re reads input at its native rate and no duration is set, so the command runs until
        // cancelled; output is discarded.
        String[] endless = {"-y", "-re", "-f", "lavfi", "-i", "testsrc=size=32x32:rate=5", "-f", "null", "-"};
        // The live and VOD runs share the log one after the other, so the awaited size is
        // cumulative: 1, then 2.
        for (DownloadInfo info : new DownloadInfo[]{live, new DownloadInfo()}) {
            new CommandRunner().execute(endless, new Outcome(log, info.isLive ? "live" : "vod"), info);
            Thread.sleep(1000);
            FFmpegKitConfig.nativeFFmpegCancel(0);
            AppStart.await(() -> log.size() == (info.isLive ? 1 : 2), 30);
        }
        // A cancelled recording counts as complete, while a cancelled download reports an error
        // with a null message.
        assertEquals(Arrays.asList("live:done", "vod:null"), log);
    }

    @Test
    public void proQualitiesAndTimeAgo() throws Exception {
        // Opens the download screen through the start screen; sharedState then holds the video's
        // details.
        DownloadActivity a = AppStart.open("https://www.twitch.tv/videos/2051330001");
        DownloadInfo info = DownloadActivity.sharedState;
        // original and 936p60 count as PRO; 800p60, audio and source do not.
        assertTrue(a.isProQuality("original"));
        assertTrue(a.isProQuality("936p60"));
        assertFalse(a.isProQuality("800p60"));
        assertFalse(a.isProQuality("audio"));
        assertFalse(a.isProQuality("source"));
        LinkedHashMap<String, String> one = new LinkedHashMap<>();
        one.put("1080p60", "u");
        one.put("audio", "u");
        info.resolutions = one;
        // With one video quality left in resolutions, even 1080p60 is not PRO, so the answer
        // depends on the current list and not the name alone.
        assertFalse(a.isProQuality("1080p60"));

        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // 90,000,000 ms is 25 hours and reads as 1 day; 3 hours and 5 seconds reads as 3 hours; a
        // time a minute ahead reads 0 seconds ago; unparsable text gives an empty date.
        String[][] cases = {
                {utc.format(new Date(now - 90_000_000L)), "1 day ago"},
                {utc.format(new Date(now - 3 * 3_600_000L - 5000)), "3 hours ago"},
                {utc.format(new Date(now + 60_000L)), "0 seconds ago"},
                {"yesterday", ""}};
        for (String[] c : cases) {
            info.createdAt = c[0];
            // Run synchronously so dateView is written from createdAt before the check.
            new DownloadInfoUpdater(a, info).run();
            assertEquals(c[1], a.dateView.getText().toString());
        }
    }

    @Test
    public void texts() throws Exception {
        // Slashes and colons turn into spaces, doubled spaces collapse, ends are trimmed and ? is
        // dropped.
        assertEquals("a b c d.mp4", NotificationHelper.sanitizeFileName(" a/b:c  d.mp4?"));
        // A name with nothing usable left falls back to one starting with video-.
        assertTrue(NotificationHelper.sanitizeFileName("/?*").startsWith("video-"));

        // A 50-character name keeps its first 16 and last 12 characters around an ellipsis; the
        // bold span starts where the label ends, at the space before the name.
        SpannableString title = NotificationHelper.formatTitle("Downloading", "x".repeat(50));
        assertEquals("Downloading " + "x".repeat(16) + "..." + "x".repeat(12), title.toString());
        StyleSpan bold = title.getSpans(0, title.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("Downloading".length(), title.getSpanStart(bold));
        // Without a label the name comes back alone.
        assertEquals("short", NotificationHelper.formatTitle(null, "short").toString());

        // 1*3600 + 2*60 + 3 = 3723; 01:05: reads as 65, so a trailing empty part is ignored and
        // two parts are minutes and seconds; a bare number is seconds; four parts throw
        // ParseException.
        assertEquals(3723, NotificationHelper.parseTime("1:02:03"));
        assertEquals(65, NotificationHelper.parseTime("01:05:"));
        assertEquals(7, NotificationHelper.parseTime("7"));
        try {
            NotificationHelper.parseTime("1:2:3:4");
            throw new AssertionError("parsed");
        } catch (ParseException expected) {
        }

        // 3725 s is 1 h 2 m 5 s; zero hours are left out, zero seconds are not.
        assertEquals("1h2m5s", NotificationHelper.formatDuration(3725));
        assertEquals("1m0s", NotificationHelper.formatDuration(60));

        DownloadInfo info = new DownloadInfo();
        info.size = 2000;
        android.content.Context c = RuntimeEnvironment.getApplication();
        // With no ffmpeg line the stored size is shown: 2000 bytes as 2.0 kB.
        assertEquals("2.0 kB", NotificationHelper.formatSubText(c, info, null));
        // A stats line's size=512kB replaces the stored size with 512 * 1000 = 512000 bytes.
        assertEquals("512 kB", NotificationHelper.formatSubText(c, info, "frame=  9 size=     512kB time=00:00:01.00 bitrate=1.0"));
        assertEquals(512000, info.size);
        // size=N/A gives empty text and keeps the last known size.
        assertEquals("", NotificationHelper.formatSubText(c, info, "size=N/A time=00:00:01.00"));
        assertEquals(512000, info.size);
    }
}
