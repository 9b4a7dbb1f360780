/*
 * Blocking helpers for Twitch's GraphQL endpoint and HLS playlists, all using
 * TwitchHttpClient.client. Each GraphQL call POSTs a persisted-query body with an id or login
 * formatted into the JSON, then reads one path from the response. The parsers fill a DownloadInfo.
 * parseMasterPlaylist turns a master playlist into a map from quality to URL plus a bitrate list.
 * parsePlaylist turns a media playlist into segment URLs and matching durations, which
 * SegmentDownloader later trims.
 */
package app.download;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.DownloadInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class TwitchApi {
    /**
     * Returns a two-element array: the token value at index 0 and its signature at index 1. isVod
     * decides which variables are filled and which response field is read. Errors propagate to the
     * caller.
     */
    public static String[] fetchPlaybackToken(String id, boolean isVod) throws IOException, JSONException {
        // For a live stream, isLive is true, login holds id and vodID is empty; for a video it is
        // the other way round.
        String jsonBody = String.format("{\"operationName\":\"PlaybackAccessToken\",\"variables\":{\"isLive\":%s,\"login\":\"%s\",\"isVod\":%s,\"vodID\":\"%s\",\"playerType\":\"pulsar\"},\"extensions\":{\"persistedQuery\":{\"version\":1,\"sha256Hash\":\"0828119ded1c13477966434e15800ff57ddacf13ba1911c129dc2200705b0712\"}}}", !isVod, isVod ? "" : id, isVod, !isVod ? "" : id);
        RequestBody body = RequestBody.create(MediaType.get("application/json"), jsonBody);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url("https://gql.twitch.tv/gql");
        requestBuilder.method("POST", body);
        requestBuilder.addHeader("Client-ID", "YOUR_CLIENT_ID");
        requestBuilder.addHeader("Content-Type", "application/json");
        Request request = requestBuilder.build();

        String responseText = TwitchHttpClient.client.newCall(request).execute().body().string();
        JSONObject json = new JSONObject(responseText);
        String fieldName = isVod ? "videoPlaybackAccessToken" : "streamPlaybackAccessToken";
        // getJSONObject throws when data or the token field is missing. Once the token object
        // exists, optString gives empty strings for a missing value or signature.
        JSONObject tokenObj = json.getJSONObject("data").getJSONObject(fieldName);

        return new String[]{
                tokenObj.optString("value"),
                tokenObj.optString("signature")
        };
    }

    /**
     * Returns the user's id string, or null on any failure, including an unknown login, whose user
     * field makes getJSONObject throw.
     */
    public static String fetchUserId(String username) {
        try {
            String jsonBody = String.format("{\"operationName\":\"UserbyLoginQuery\",\"variables\":{\"login\":\"%s\"},\"extensions\":{\"persistedQuery\":{\"version\":1,\"sha256Hash\":\"482693e74d50b2d27696dfe31856933b50eef4ff9218e617dedf656c32ff72f1\"}}}", username);
            RequestBody body = RequestBody.create(MediaType.get("application/json"), jsonBody);

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url("https://gql.twitch.tv/gql");
            requestBuilder.method("POST", body);
            requestBuilder.addHeader("Client-ID", "YOUR_CLIENT_ID");
            requestBuilder.addHeader("Content-Type", "application/json");
            Request request = requestBuilder.build();
            String responseText = TwitchHttpClient.client.newCall(request).execute().body().string();
            JSONObject json = new JSONObject(responseText);
            return json.getJSONObject("data")
                    .getJSONObject("user")
                    .getString("id");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Requests one archived video and returns the id of the first edge. It returns null when the
     * channel has none, because getJSONObject(0) on an empty array throws, and also on any other
     * failure.
     */
    public static String fetchLatestVodId(String userId) {
        try {
            String jsonBody = String.format("{\"operationName\":\"ChannelVodsQuery\",\"variables\":{\"channelId\":\"%s\",\"types\":[\"ARCHIVE\"],\"vodCount\":1},\"extensions\":{\"persistedQuery\":{\"version\":1,\"sha256Hash\":\"1d7c6cbbfaf7344c867619bc5d16980d953013922cd08c9018a56b8f5182aa56\"}}}", userId);
            RequestBody body = RequestBody.create(MediaType.get("application/json"), jsonBody);

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url("https://gql.twitch.tv/gql");
            requestBuilder.method("POST", body);
            requestBuilder.addHeader("Client-ID", "YOUR_CLIENT_ID");
            requestBuilder.addHeader("Content-Type", "application/json");
            Request request = requestBuilder.build();
            String responseText = TwitchHttpClient.client.newCall(request).execute().body().string();
            JSONObject json = new JSONObject(responseText);
            return json.getJSONObject("data")
                    .getJSONObject("user")
                    .getJSONObject("videos")
                    .getJSONArray("edges")
                    .getJSONObject(0)
                    .getJSONObject("node")
                    .getString("id");
        } catch (Exception e) {
            return null;
        }
    }

    public static void parsePlaylist(DownloadInfo info) {
        info.segmentUrls = new ArrayList(4096);
        // Each matched segment line is appended to the playlist URL up to and including its last
        // slash.
        String baseUrl = info.url.substring(0, info.url.lastIndexOf("/") + 1);
        String response = TwitchHttpClient.fetchText(info.url);
        // Each match runs from the start of a line to its last ts, which gives the segment names
        // in playlist order.
        Pattern urlPattern = Pattern.compile(".*.ts");
        Matcher urlMatcher = urlPattern.matcher(response);
        while (urlMatcher.find()) {
            info.segmentUrls.add(new StringBuilder(baseUrl).append(urlMatcher.group()).toString());
        }

        // Sum the durations of repeated segment URLs
        Pattern durationPattern = Pattern.compile("#EXTINF:(.*),");
        Matcher durationMatcher = durationPattern.matcher(response);
        LinkedHashMap durationMap = new LinkedHashMap();
        for (String url : (Iterable<String>) info.segmentUrls) {
            // The n-th EXTINF duration is paired with the n-th matched URL, so the playlist needs
            // one EXTINF entry for each segment line, in the same order.
            durationMatcher.find();
            double duration = Double.parseDouble(durationMatcher.group(1));
            // For example, URLs a, a, b with durations 2, 3, 4 become a mapped to 5 and b mapped
            // to 4. LinkedHashMap keeps first-seen order, so the two lists built below stay
            // aligned by index.
            if (durationMap.containsKey(url)) {
                duration += (Double) durationMap.get(url);
            }
            durationMap.put(url, duration);
        }
        info.segmentUrls = new ArrayList(durationMap.keySet());
        info.segmentDurations = new ArrayList(durationMap.values());
    }

    /**
     * Fills info.resolutions with a map from group id to URL and info.bitrates with bandwidths,
     * highest first. Both fields are always assigned; after a parse failure they hold whatever was
     * collected before it.
     */
    public static void parseMasterPlaylist(String masterPlaylist, DownloadInfo info) {
        LinkedHashMap<String, String> resolutions = new LinkedHashMap<>();
        ArrayList<String> urls = new ArrayList<>();
        ArrayList<String> groupIds = new ArrayList<>();
        ArrayList<Long> bandwidths = new ArrayList<>();
        try {
            Pattern p0 = Pattern.compile("GROUP-ID=\"(.*?)\",");
            Matcher m0 = p0.matcher(masterPlaylist);
            while (m0.find()) {
                String groupId = m0.group(1);
                // The group id chunked is stored as original and audio_only as audio; other ids
                // are kept as they are.
                if (groupId.equals("chunked")) {
                    groupId = "original";
                } else if (groupId.equals("audio_only")) {
                    groupId = "audio";
                }
                groupIds.add(groupId);
            }
            Pattern p1 = Pattern.compile("https?.[^\\s]+");
            Matcher m1 = p1.matcher(masterPlaylist);
            while (m1.find()) {
                urls.add(m1.group());
            }
            Pattern p2 = Pattern.compile("BANDWIDTH=(\\d+),");
            Matcher m2 = p2.matcher(masterPlaylist);
            while (m2.find()) {
                bandwidths.add(Long.valueOf(m2.group(1)));
            }
            // Bitrates are sorted on their own, apart from the resolution map. For example, 1200,
            // 6000, 3000 becomes 6000, 3000, 1200.
            Collections.sort(bandwidths, Collections.reverseOrder());
            // The i-th GROUP-ID is paired with the i-th URL found anywhere in the text. Extra URLs
            // are ignored; too few URLs throw and end the loop early.
            for (int i = 0; i < groupIds.size(); i++) {
                resolutions.put(groupIds.get(i), urls.get(i));
            }
            // Move the audio-only entry to the end
            String value = resolutions.remove("audio");
            if (value != null) {
                resolutions.put("audio", value);
            }
        } catch (Exception e) {
        }
        info.resolutions = resolutions;
        info.bitrates = bandwidths;
    }
}
