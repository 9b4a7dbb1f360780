package app.download;

import com.dratelio.downloader.DownloadActivity;
import com.dratelio.downloader.DownloadInfoForwarder;

import http.ContentType;
import http.HttpBodies;
import http.HttpBody;
import http.HttpClient;
import http.HttpRequest;
import httpcall.HttpCall;

import org.json.JSONObject;

import model.DownloadInfo;

public final class VodLoader implements Runnable {
    public final DownloadActivity.DownloadCallback callback;
    public final String clipUrl;

    public VodLoader(String str, DownloadInfoForwarder forwarder) {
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
            ContentType.Companion.getClass();
            HttpBody body = HttpBodies.create(ContentType.Companion.parse("application/json"), String.format("{\"query\":\"{clip(slug: \\\"%s\\\") {   broadcaster { displayName }   createdAt   durationSeconds   title   videoQualities { frameRate quality sourceURL }}}\"}", new Object[]{substring}));
            HttpRequest.Builder builder = new HttpRequest.Builder();
            builder.url("https://gql.twitch.tv/gql");
            builder.method("POST", body);
            builder.header("Client-ID", "YOUR_TWITCH_CLIENT_ID");
            builder.header("Content-Type", "application/json");
            HttpRequest request = builder.build();
            HttpClient client = TwitchHttpClient.client;
            client.getClass();
            String response = new HttpCall(client, request, false).execute().body.string();
            JSONObject jSONObject = new JSONObject(response).getJSONObject("data").getJSONObject("clip");
            downloadInfo.valid = true;
            downloadInfo.title = jSONObject.optString("title");
            downloadInfo.channelName = jSONObject.getJSONObject("broadcaster").optString("displayName");
            downloadInfo.createdAt = jSONObject.optString("createdAt");
            downloadInfo.durationSeconds = jSONObject.optInt("durationSeconds");
            downloadInfo.qualityUrls = TwitchClipApi.buildQualityUrls(jSONObject.getJSONArray("videoQualities"), TwitchClipApi.fetchPlaybackToken(substring));
            downloadInfo.fileName = FileNames.sanitizeFileName(downloadInfo.channelName + " - " + downloadInfo.title);
            this.callback.onInfoLoaded(downloadInfo);
        } catch (Exception e) {
            downloadInfo.errorMessage = "Invalid Twitch clip link";
            this.callback.onInfoLoaded(downloadInfo);
        }
    }
}
