package app.download;

import i2.s_2;
import i2.u_2;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Holds the one HTTP client shared by all downloads and API calls.
 */
public final class TwitchHttpClient {

    public static s_2 client;

    static {
        s_2.a_2 builder = new s_2.a_2();
        // Defers hostname checks to the platform's default HTTPS verifier.
        HostnameVerifier verifier = new HostnameVerifier() {
            @Override
            public final boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
        e2.b_2.a(verifier, builder.p);
        builder.p = verifier;
        client = new s_2(builder);
    }

    /**
     * Returns an empty string on any failure, so callers see "" instead of an exception.
     */
    public static String fetchText(String url) {
        try {
            u_2.a_2 requestBuilder = new u_2.a_2();
            requestBuilder.e(url);
            requestBuilder.a("Accept", "application/vnd.twitchtv.v5+json");
            u_2 request = requestBuilder.b();
            return new m2.e(client, request, false).g().h.s();
        } catch (Exception e) {
            return "";
        }
    }
}
