/*
 * Holds the single OkHttpClient shared by the download code, plus a helper that fetches a URL as
 * text. The client's hostname verifier passes every check to HttpsURLConnection's default
 * verifier. fetchText blocks and turns any failure into an empty string, so callers see a failure
 * only as empty or unparseable text.
 */
package app.download;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class TwitchHttpClient {

    public static OkHttpClient client;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HostnameVerifier verifier = new HostnameVerifier() {
            @Override
            public final boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
        builder.hostnameVerifier(verifier);
        client = builder.build();
    }

    public static String fetchText(String url) {
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            // Every request made through this helper carries the v5 Accept header.
            requestBuilder.addHeader("Accept", "application/vnd.twitchtv.v5+json");
            Request request = requestBuilder.build();
            // A non-success HTTP status does not count as a failure here; its body is returned
            // like any other.
            return client.newCall(request).execute().body().string();
        } catch (Exception e) {
            return "";
        }
    }
}
