package app.download;

import com.dratelio.downloader.DownloadActivity;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import model.DownloadInfo;

public final class VodLoader implements Runnable {
    public final DownloadActivity.DownloadCallback callback;
    public final String clipUrl;

    public VodLoader(String str, DownloadActivity.DownloadCallback forwarder) {
        this.clipUrl = str;
        this.callback = forwarder;
    }

    @Override
    public final void run() {
        DownloadInfo downloadInfo = new DownloadInfo();
        try {
            String str = this.clipUrl;
            int lastIndexOf = str.lastIndexOf("/") + 1;
            int lastIndexOf2 = str.lastIndexOf("?");
            String substring = lastIndexOf2 == -1 ? str.substring(lastIndexOf) : str.substring(lastIndexOf, lastIndexOf2);
            MediaType.Companion.getClass();
            RequestBody body = RequestBody.create(MediaType.Companion.parse("application/json"), String.format("{\"query\":\"{clip(slug: \\\"%s\\\") {   broadcaster { displayName }   createdAt   durationSeconds   title   videoQualities { frameRate quality sourceURL }}}\"}", new Object[]{substring}));
            Request.Builder builder = new Request.Builder();
            builder.url("https://gql.twitch.tv/gql");
            builder.method("POST", body);
            builder.header("Client-ID", "YOUR_TWITCH_CLIENT_ID");
            builder.header("Content-Type", "application/json");
            Request request = builder.build();
            OkHttpClient client = TwitchHttpClient.client;
            client.getClass();
            String response = client.newCall(request).execute().body().string();
            JSONObject jSONObject = new JSONObject(response).getJSONObject("data").getJSONObject("clip");
            downloadInfo.isClip = true;
            downloadInfo.title = jSONObject.optString("title");
            downloadInfo.channelName = jSONObject.getJSONObject("broadcaster").optString("displayName");
            downloadInfo.createdAt = jSONObject.optString("createdAt");
            downloadInfo.duration = jSONObject.optInt("durationSeconds");
            downloadInfo.resolutions = TwitchClipApi.buildQualityUrls(jSONObject.getJSONArray("videoQualities"), TwitchClipApi.fetchPlaybackToken(substring));
            downloadInfo.fileName = NotificationHelper.sanitizeFileName(downloadInfo.channelName + " - " + downloadInfo.title);
            this.callback.onInfoLoaded(downloadInfo);
        } catch (Exception e) {
            downloadInfo.error = "Invalid Twitch clip link";
            this.callback.onInfoLoaded(downloadInfo);
        }
    }
}
