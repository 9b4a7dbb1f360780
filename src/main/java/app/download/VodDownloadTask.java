/*
 * Builds the DownloadInfo for one past video and calls the callback once. It takes the video id
 * from the link, reads the title, channel, date and length through a GraphQL query, then fetches a
 * video playback token and the master playlist and lets parseMasterPlaylist fill in the qualities.
 * ChannelLatestVodTask also uses this class, with a video link it builds from the latest video id.
 */
package app.download;

import com.dratelio.downloader.DownloadActivity;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.DownloadInfo;

import org.json.JSONObject;

public final class VodDownloadTask implements Runnable {
    public final String url;
    public final DownloadActivity.DownloadCallback callback;

    public VodDownloadTask(String url, DownloadActivity.DownloadCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public final void run() {
        DownloadInfo info = new DownloadInfo();
        try {
            String videoId = null;
            try {
                // The id is normally the text after the last slash, up to the last question mark
                // if there is one.
                videoId = url.substring(url.lastIndexOf("/") + 1,
                        url.lastIndexOf("?") == -1 ? url.length() : url.lastIndexOf("?"));
            } catch (Exception ex) {
                // substring throws only when the last question mark comes before the last slash.
                // Then the last run of at least seven digits that does not start with 0 is used,
                // and videoId stays null if there is no such run.
                Pattern pattern = Pattern.compile("[1-9]\\d{6,}");
                Matcher matcher = pattern.matcher(url);
                while (matcher.find()) {
                    videoId = matcher.group();
                }
            }

            String jsonBody = String.format(
                    "{\"operationName\":\"VodModelQuery\","
                            + "\"variables\":{\"vodId\":\"%s\"},"
                            + "\"extensions\":{\"persistedQuery\":{\"version\":1,"
                            + "\"sha256Hash\":\"bf49c71b6c80042a82476464fe6fba978a2e73045215a83ccbbddf1639cec469\"}}}",
                    videoId);
            RequestBody body = RequestBody.create(MediaType.get("application/json"), jsonBody);

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url("https://gql.twitch.tv/gql");
            requestBuilder.method("POST", body);
            requestBuilder.addHeader("Client-ID", "YOUR_CLIENT_ID");
            requestBuilder.addHeader("Content-Type", "application/json");
            Request request = requestBuilder.build();
            String responseText = TwitchHttpClient.client.newCall(request).execute().body().string();
            JSONObject json = new JSONObject(responseText);
            // getJSONObject throws when data or video is missing or null, as for an unknown id,
            // and that leads to the invalid-link error.
            JSONObject videoData = json.getJSONObject("data").getJSONObject("video");

            info.title = videoData.optString("vodTitle");
            info.channelName = videoData.getJSONObject("owner").optString("displayName");
            info.createdAt = videoData.optString("vodDate");
            // optInt gives 0 when lengthSeconds is missing. SegmentDownloader compares this
            // duration with endTime to decide whether to trim the end.
            info.duration = videoData.optInt("lengthSeconds");
            // The file is named channel - title, after sanitizing.
            info.fileName = NotificationHelper.sanitizeFileName(info.channelName + " - " + info.title);

            String[] tokens = TwitchApi.fetchPlaybackToken(videoId, true);
            String playlistResponse = TwitchHttpClient.fetchText(String.format(
                    "https://usher.ttvnw.net/vod/%s?nauth=%s&nauthsig=%s&allow_source=true&player=twitchweb&allow_spectre=true&allow_audio_only=true",
                    videoId, tokens[0], tokens[1]));
            TwitchApi.parseMasterPlaylist(playlistResponse, info);

            // An empty resolution map, which also results from an empty or unparseable playlist
            // response, is reported as a subscriber-only video.
            if (info.resolutions.isEmpty()) {
                info.error = "Subscriber only videos can't be downloaded";
            }
        } catch (Exception ex) {
            // Any exception from the network or from parsing replaces info.error with the
            // invalid-link message; fields set before the failure stay in place.
            info.error = "Invalid Twitch link";
        }
        callback.onInfoLoaded(info);
    }
}
