/*
 * Loads a Twitch clip's details on whatever thread runs it. It takes the slug from the link,
 * queries the clip's title, channel, date, duration and qualities, adds playback URLs from
 * TwitchClipApi, and hands the filled DownloadInfo to the callback. On any failure, it hands the
 * same object back with an error message instead.
 */
package app.download;

import com.dratelio.downloader.DownloadActivity;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import model.DownloadInfo;

public final class VodLoader implements Runnable {
    public final DownloadActivity.DownloadCallback callback;
    public final String clipUrl;

    public VodLoader(String clipUrl, DownloadActivity.DownloadCallback callback) {
        this.clipUrl = clipUrl;
        this.callback = callback;
    }

    @Override
    public final void run() {
        DownloadInfo downloadInfo = new DownloadInfo();
        try {
            // The slug runs from after the last / to the last ?, or to the end if there is none:
            // a/b/Slug?x=1 gives Slug. A ? before the last / makes substring throw, which leads to
            // the error path.
            int slugStart = clipUrl.lastIndexOf("/") + 1;
            int queryStart = clipUrl.lastIndexOf("?");
            String slug = queryStart == -1 ? clipUrl.substring(slugStart) : clipUrl.substring(slugStart, queryStart);
            RequestBody body = RequestBody.create(MediaType.Companion.parse("application/json"), String.format("{\"query\":\"{clip(slug: \\\"%s\\\") {   broadcaster { displayName }   createdAt   durationSeconds   title   videoQualities { frameRate quality sourceURL }}}\"}", slug));
            Request.Builder builder = new Request.Builder();
            builder.url("https://gql.twitch.tv/gql");
            builder.method("POST", body);
            builder.header("Client-ID", "YOUR_TWITCH_CLIENT_ID");
            builder.header("Content-Type", "application/json");
            Request request = builder.build();
            // Blocks until the reply arrives; a second blocking request in fetchPlaybackToken
            // follows.
            String response = TwitchHttpClient.client.newCall(request).execute().body().string();
            JSONObject clip = new JSONObject(response).getJSONObject("data").getJSONObject("clip");
            downloadInfo.isClip = true;
            downloadInfo.title = clip.optString("title");
            downloadInfo.channelName = clip.getJSONObject("broadcaster").optString("displayName");
            downloadInfo.createdAt = clip.optString("createdAt");
            downloadInfo.duration = clip.optInt("durationSeconds");
            downloadInfo.resolutions = TwitchClipApi.buildQualityUrls(clip.getJSONArray("videoQualities"), TwitchClipApi.fetchPlaybackToken(slug));
            downloadInfo.fileName = NotificationHelper.sanitizeFileName(downloadInfo.channelName + " - " + downloadInfo.title);
            this.callback.onInfoLoaded(downloadInfo);
        } catch (Exception e) {
            downloadInfo.error = "Invalid Twitch clip link";
            this.callback.onInfoLoaded(downloadInfo);
        }
    }
}
