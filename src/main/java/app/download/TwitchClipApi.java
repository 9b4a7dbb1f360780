/*
 * Talks to the Twitch GraphQL endpoint for clips. fetchPlaybackToken gets a clip's playback
 * signature and token, and buildQualityUrls appends them to each quality's source URL. Both
 * methods are static and hold no state.
 */
package app.download;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TwitchClipApi {
    public static String[] fetchPlaybackToken(String slug) throws IOException, JSONException {
        // Blocks the calling thread until the reply arrives. Any missing object along
        // data.clip.playbackAccessToken throws JSONException.
        RequestBody body = RequestBody.create(MediaType.Companion.parse("application/json"), String.format("[{\"operationName\":\"VideoAccessToken_Clip\",\"variables\":{\"slug\":\"%s\"},\"extensions\":{\"persistedQuery\":{\"version\":1,\"sha256Hash\":\"36b89d2507fce29e5ca551df756d27c1cfe079e2609642b4390aa4c35796eb11\"}}}]", slug));
        Request.Builder builder = new Request.Builder();
        builder.url("https://gql.twitch.tv/gql");
        builder.method("POST", body);
        builder.header("Client-ID", "YOUR_TWITCH_CLIENT_ID");
        builder.header("Content-Type", "application/json");
        Request request = builder.build();
        String response = TwitchHttpClient.client.newCall(request).execute().body().string();
        JSONObject token = new JSONArray(response).getJSONObject(0).getJSONObject("data").getJSONObject("clip").getJSONObject("playbackAccessToken");
        // Index 0 is the signature and index 1 the token value, the order buildQualityUrls reads.
        return new String[]{token.getString("signature"), token.getString("value")};
    }

    public static LinkedHashMap buildQualityUrls(JSONArray qualities, String[] token) {
        LinkedHashMap urls = new LinkedHashMap();
        try {
            for (int i = 0; i < qualities.length(); i++) {
                JSONObject quality = qualities.getJSONObject(i);
                // Keys join quality, p and frame rate, so 720 and 60 give 720p60; a later
                // duplicate key replaces the earlier URL. Any exception ends the loop, and the
                // entries built so far are returned.
                urls.put(quality.optString("quality") + "p" + quality.optInt("frameRate"), quality.optString("sourceURL") + "?sig=" + token[0] + "&token=" + URLEncoder.encode(token[1], "UTF-8"));
            }
        } catch (Exception e) {
        }
        return urls;
    }
}
