/*
 * Builds the DownloadInfo for a channel's current live stream and calls the callback once, either
 * with the filled-in info or with an error. It takes the username from the link, names the file
 * after the channel and the current time, fetches a stream playback token and the master playlist,
 * and lets TwitchApi.parseMasterPlaylist fill in the available qualities.
 */
package app.download;

import com.dratelio.downloader.DownloadActivity;
import com.dratelio.downloader.PendingInfoListener;

import java.text.SimpleDateFormat;
import java.util.Date;

import model.DownloadInfo;

public final class LiveDownloadTask implements Runnable {
    public final String url;
    public final DownloadActivity.DownloadCallback callback;

    public LiveDownloadTask(String url, PendingInfoListener callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public final void run() {
        DownloadInfo info = new DownloadInfo();
        try {
            int idx = url.lastIndexOf("/");
            int endIdx = url.lastIndexOf("?") == -1 ? url.length() : url.lastIndexOf("?");
            String username = url.substring(idx + 1, endIdx);

            // isLive is what FinishHandler checks when it decides whether a result code of 255
            // counts as completion.
            info.isLive = true;
            info.title = username;
            info.channelName = "LIVE";

            // The timestamp has 14 digits, from year down to second, so recordings of the same
            // channel started in different seconds get different file names.
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            info.fileName = NotificationHelper.sanitizeFileName(info.title + " - LIVE_" + timestamp);

            String[] tokens = TwitchApi.fetchPlaybackToken(username, false);
            // fetchText returns an empty string on any failure. That parses to no resolutions, so
            // it ends in the not-live error.
            String playlistResponse = TwitchHttpClient.fetchText(String.format(
                    "https://usher.ttvnw.net/api/channel/hls/%s.m3u8?client_id=%s&token=%s&sig=%s&allow_source=true&allow_audio_only=true",
                    username, "YOUR_CLIENT_ID", tokens[0], tokens[1]));
            TwitchApi.parseMasterPlaylist(playlistResponse, info);

            if (info.resolutions.isEmpty()) {
                info.error = "Twitch user is not live";
            }
        } catch (Exception ex) {
            info.error = "Invalid Twitch link";
        }
        callback.onInfoLoaded(info);
    }
}
