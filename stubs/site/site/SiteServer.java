// Stand-in, for tests, for the stream site (its GraphQL API on gql.twitch.tv, its playlist server
// usher.ttvnw.net and its media hosts) and for the app's own server (downloader.example): one HTTP
// server on the loopback address, answering from a catalogue (stubs/site/catalog.json, or the file
// named by the system property "catalog") and from media made at start by Debian's ffmpeg from
// lavfi test sources. point() sends the app's shared client here.
package site;

import app.download.TwitchHttpClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SiteServer {
    static final List<String> HOSTS = List.of("gql.twitch.tv", "usher.ttvnw.net", "downloader.example");
    /** The catalogue as read; a test may change it (e.g. "threshold") while the server runs. */
    public static JSONObject cat;
    /** "http://address:port" of the running server. */
    public static String base;
    static HttpServer server;
    static File media;
    static final byte[] secret = new byte[20];
    // "v/<video id>/<group>", "l/<login>/<group>" -> segments {EXTINF value, file name}
    static final Map<String, List<String[]>> renditions = new ConcurrentHashMap<>();
    static final Map<String, Long> onAir = new ConcurrentHashMap<>();

    record Reply(int code, byte[] body) {
    }

    static Reply say(int code, String body) {
        return new Reply(code, body.getBytes(StandardCharsets.UTF_8));
    }

    public static String start() throws Exception {
        return start(new File(System.getProperty("catalog", "stubs/site/catalog.json")));
    }

    /** Reads the catalogue, makes the media and starts serving; while running, returns base. */
    public static synchronized String start(File catalog) throws Exception {
        if (server != null) return base;
        cat = new JSONObject(Files.readString(catalog.toPath()));
        new SecureRandom().nextBytes(secret);
        media = Files.createTempDirectory("site").toFile();
        Runtime.getRuntime().addShutdownHook(new Thread(SiteServer::stop));
        List<Callable<Object>> jobs = new ArrayList<>();
        for (JSONObject u : SiteServer.<JSONObject>list(cat, "users")) {
            for (JSONObject v : SiteServer.<JSONObject>list(u, "videos"))
                if (!v.optBoolean("subOnly")) hls(jobs, "v/" + v.getString("id"), v);
            for (JSONObject c : SiteServer.<JSONObject>list(u, "clips"))
                for (String q : SiteServer.<String>list(c, "qualities")) {
                    File f = new File(media, "c/" + c.getString("slug") + "/" + q + ".mp4");
                    f.getParentFile().mkdirs();
                    jobs.add(() -> ffmpeg(q, c.getInt("length"), "-movflags", "+faststart", f.getPath()));
                }
            if (u.has("live")) hls(jobs, "l/" + u.getString("login"), u.getJSONObject("live"));
        }
        ExecutorService pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        try {
            for (Future<Object> f : pool.invokeAll(jobs)) f.get();
        } catch (Exception e) {
            stop();
            throw e;
        } finally {
            pool.shutdown();
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", SiteServer::handle);
        server.start();
        return base = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        if (media == null) return;
        try (Stream<Path> w = Files.walk(media.toPath())) {
            w.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException ignored) {
        }
        media = null;
        renditions.clear();
        onAir.clear();
    }

    static final Interceptor REWRITE = chain -> {
        Request r = chain.request();
        if (HOSTS.contains(r.url().host())) {
            URI b = URI.create(base);
            // Requests for the three hosts go to this loopback server over plain http on the port
            // taken from base, keeping path and query; the real hosts answer only over https.
            r = r.newBuilder().url(r.url().newBuilder().scheme("http").host(b.getHost()).port(b.getPort()).build()).build();
        }
        return chain.proceed(r);
    };

    /** Points TwitchHttpClient.client at this server (the three fixed hosts; path and query kept). */
    public static void point() {
        if (!TwitchHttpClient.client.interceptors().contains(REWRITE))
            TwitchHttpClient.client = TwitchHttpClient.client.newBuilder().addInterceptor(REWRITE).build();
    }

    // One HLS rendition per quality ("chunked" for the first, the source) plus "audio_only".
    static void hls(List<Callable<Object>> jobs, String dir, JSONObject item) throws Exception {
        List<String> qs = list(item, "qualities");
        for (int i = 0; i <= qs.size(); i++) {
            String q = i < qs.size() ? qs.get(i) : "audio_only", key = dir + "/" + (i == 0 ? "chunked" : q);
            File d = new File(media, key);
            d.mkdirs();
            jobs.add(() -> {
                ffmpeg(q, item.getInt("length"), "-f", "hls", "-hls_time", "2", "-hls_list_size", "0",
                        "-hls_segment_filename", d + "/%d.ts", d + "/index.m3u8");
                List<String[]> segs = new ArrayList<>();
                Matcher m = Pattern.compile("#EXTINF:(.*),\\s+(\\S+)").matcher(Files.readString(new File(d, "index.m3u8").toPath()));
                while (m.find()) segs.add(new String[]{m.group(1), m.group(2)});
                return renditions.put(key, segs);
            });
        }
    }

    // Tiny picture sizes from the quality name: "720p30" -> 128x72 at 30 fps.
    static int[] size(String q) {
        int h = Integer.parseInt(q.split("p")[0]) / 20 * 2;
        return new int[]{(h * 16 / 9 + 1) / 2 * 2, h, Integer.parseInt(q.split("p")[1])};
    }

    static Object ffmpeg(String q, int seconds, String... out) throws Exception {
        List<String> a = new ArrayList<>(List.of("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=f=440:r=22050:d=" + seconds));
        if (!q.equals("audio_only")) {
            int[] s = size(q);
            a.addAll(List.of("-f", "lavfi", "-i", "testsrc2=s=" + s[0] + "x" + s[1] + ":r=" + s[2] + ":d=" + seconds,
                    "-c:v", "libx264", "-preset", "veryfast", "-crf", "40", "-pix_fmt", "yuv420p",
                    "-force_key_frames", "expr:gte(t,n_forced*2)"));
        }
        a.addAll(List.of("-c:a", "aac", "-b:a", "32k"));
        a.addAll(List.of(out));
        Process p = new ProcessBuilder(a).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) throw new IOException("ffmpeg failed: " + a);
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> list(JSONObject o, String key) {
        List<T> l = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) l.add((T) a.opt(i));
        return l;
    }

    /** {user, item} for the first item of users[].list (or the user when list is null) whose key is value. */
    static JSONObject[] find(String list, String key, String value) {
        for (JSONObject u : SiteServer.<JSONObject>list(cat, "users"))
            for (JSONObject o : list == null ? List.of(u) : SiteServer.<JSONObject>list(u, list))
                if (o.optString(key).equals(value)) return new JSONObject[]{u, o};
        return null;
    }

    static String sign(String value) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret, "HmacSHA1"));
        return HexFormat.of().formatHex(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    static JSONObject token(String kind, String id) throws Exception {
        String value = kind + ":" + id + ":" + (System.currentTimeMillis() / 1000 + 86400);
        return new JSONObject().put("value", value).put("signature", sign(value));
    }

    static boolean signed(String value, String sig, String kind, String id) throws Exception {
        return value != null && sign(value).equals(sig) && value.startsWith(kind + ":" + id + ":");
    }

    static void handle(HttpExchange x) throws IOException {
        Reply r;
        try {
            r = answer(x);
        } catch (Exception e) {
            r = say(500, String.valueOf(e));
        }
        String path = x.getRequestURI().getPath();
        x.getResponseHeaders().set("Content-Type", r.code() != 200 || path.startsWith("/api/t") ? "text/plain" : path.equals("/gql")
                ? "application/json" : path.endsWith(".mp4") ? "video/mp4" : path.endsWith(".ts") ? "video/mp2t" : "application/vnd.apple.mpegurl");
        x.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
        x.getResponseBody().write(r.body());
        x.close();
    }

    static Reply answer(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath(), raw = x.getRequestURI().getRawQuery();
        Map<String, String> qs = new HashMap<>();
        for (String p : raw == null ? new String[0] : raw.split("&"))
            if (p.indexOf('=') > 0)
                qs.put(p.substring(0, p.indexOf('=')), URLDecoder.decode(p.substring(p.indexOf('=') + 1), StandardCharsets.UTF_8));
        Matcher m;
        if (path.equals("/gql") && x.getRequestMethod().equals("POST")) {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!body.startsWith("[")) return say(200, gql(new JSONObject(body)).toString());
            JSONArray in = new JSONArray(body), out = new JSONArray();
            for (int i = 0; i < in.length(); i++) out.put(gql(in.getJSONObject(i)));
            return say(200, out.toString());
        }
        if (path.equals("/api/tdl_threshold")) return say(200, String.valueOf(cat.getInt("threshold")));
        if ((m = Pattern.compile("/vod/(\\w+)").matcher(path)).matches()) {
            JSONObject[] f = find("videos", "id", m.group(1));
            if (!signed(qs.get("nauth"), qs.get("nauthsig"), "vod", m.group(1))) return say(403, "[{\"error\":\"Bad token\"}]");
            if (f == null) return say(404, "[{\"error\":\"No such video\"}]");
            if (f[1].optBoolean("subOnly")) return say(403, "[{\"error\":\"Manifest is restricted\"}]");
            return master("v/" + m.group(1), list(f[1], "qualities"));
        }
        if ((m = Pattern.compile("/api/channel/hls/(\\w+)\\.m3u8").matcher(path)).matches()) {
            JSONObject[] f = find(null, "login", m.group(1));
            if (!signed(qs.get("token"), qs.get("sig"), "live", m.group(1))) return say(403, "[{\"error\":\"Bad token\"}]");
            if (f == null || !f[0].has("live")) return say(404, "[{\"error\":\"Can not find channel\"}]");
            // A broadcast runs for live.length seconds from the first master request after the last one ended.
            Long t0 = onAir.get(m.group(1));
            if (t0 == null || System.currentTimeMillis() - t0 >= f[0].getJSONObject("live").getInt("length") * 1000L)
                onAir.put(m.group(1), System.currentTimeMillis());
            return master("l/" + m.group(1), list(f[0].getJSONObject("live"), "qualities"));
        }
        if (path.startsWith("/media/") && !path.contains("..")) return media(path.substring(7), qs);
        return say(404, "Not found");
    }

    static Reply master(String dir, List<String> qs) throws Exception {
        StringBuilder s = new StringBuilder("#EXTM3U\n");
        for (int i = 0; i <= qs.size(); i++) {
            String q = i < qs.size() ? qs.get(i) : "audio_only", g = i == 0 ? "chunked" : q;
            double bits = 0, seconds = 0;
            for (String[] seg : renditions.get(dir + "/" + g)) {
                bits += new File(media, dir + "/" + g + "/" + seg[1]).length() * 8;
                seconds += Double.parseDouble(seg[0]);
            }
            // RESOLUTION gives the tiny picture size made by size(), so a "720p30" rendition
            // reports 128x72 rather than the 1280x720 a real 720p stream reports, and BANDWIDTH is
            // the measured rate of these small test files.
            s.append("#EXT-X-MEDIA:TYPE=VIDEO,GROUP-ID=\"").append(g).append("\",NAME=\"").append(i == 0 ? q + " (source)" : q)
                    .append("\",AUTOSELECT=YES,DEFAULT=").append(i == 0 ? "YES" : "NO").append("\n#EXT-X-STREAM-INF:BANDWIDTH=").append((long) (bits / seconds))
                    .append(q.equals("audio_only") ? "" : ",RESOLUTION=" + size(q)[0] + "x" + size(q)[1])
                    .append(",CODECS=\"").append(q.equals("audio_only") ? "" : "avc1.64000C,").append("mp4a.40.2\",VIDEO=\"").append(g)
                    .append("\"\n").append(base).append("/media/").append(dir).append("/").append(g).append("/index.m3u8\n");
        }
        return say(200, s.toString());
    }

    static Reply media(String rel, Map<String, String> qs) throws Exception {
        if (rel.endsWith("/index.m3u8")) {
            String dir = rel.substring(0, rel.length() - 11);
            List<String[]> segs = renditions.get(dir);
            if (segs == null) return say(404, "Not found");
            // A live rendition shows the segments begun by now, and its end once the broadcast is over.
            Long t0 = dir.startsWith("l/") ? onAir.get(dir.split("/")[1]) : Long.valueOf(0);
            if (t0 == null) return say(404, "Not found");
            double elapsed = (System.currentTimeMillis() - t0) / 1000.0, at = 0, target = 0;
            StringBuilder s = new StringBuilder();
            for (String[] seg : segs) {
                if (at > elapsed) break;
                s.append("#EXTINF:").append(seg[0]).append(",\n").append(seg[1]).append("\n");
                at += Double.parseDouble(seg[0]);
                target = Math.max(target, Double.parseDouble(seg[0]));
            }
            // Every segment stays listed from media sequence 0 while a broadcast runs, so the
            // playlist only grows until the end tag is added once the elapsed time passes the
            // total duration.
            return say(200, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:"
                    + (int) Math.ceil(target) + "\n#EXT-X-MEDIA-SEQUENCE:0\n" + s + (at <= elapsed ? "#EXT-X-ENDLIST\n" : ""));
        }
        if (rel.startsWith("c/") && !signed(qs.get("token"), qs.get("sig"), "clip", rel.split("/")[1]))
            return say(403, "Forbidden");
        File f = new File(media, rel);
        if (!f.isFile()) return say(404, "Not found");
        return new Reply(200, Files.readAllBytes(f.toPath()));
    }

    // Answers one query: data.<field> is the object made from the catalogue item, or null when there is none.
    static JSONObject gql(JSONObject in) throws Exception {
        JSONObject v = in.optJSONObject("variables") == null ? new JSONObject() : in.getJSONObject("variables"), o = null;
        Matcher m = Pattern.compile("clip\\(slug: *\"([^\"]*)\"").matcher(in.optString("query"));
        String field;
        JSONObject[] f;
        // GraphQL is not parsed here: a query text naming clip(slug: "...") is taken as the clip
        // query and anything else is chosen by operationName alone, so the fields a query selects
        // are ignored and each case sends its own fixed set of fields, whereas a GraphQL server
        // returns exactly the selected fields.
        switch (m.find() ? "clip" : in.optString("operationName")) {
            case "clip":
                field = "clip";
                if ((f = find("clips", "slug", m.group(1))) == null) break;
                JSONArray qualities = new JSONArray();
                for (String q : SiteServer.<String>list(f[1], "qualities"))
                    qualities.put(new JSONObject().put("quality", q.split("p")[0]).put("frameRate", size(q)[2])
                            .put("sourceURL", base + "/media/c/" + m.group(1) + "/" + q + ".mp4"));
                o = new JSONObject().put("broadcaster", new JSONObject().put("displayName", f[0].getString("displayName")))
                        .put("createdAt", f[1].getString("date")).put("durationSeconds", f[1].getInt("length"))
                        .put("title", f[1].getString("title")).put("videoQualities", qualities);
                break;
            case "VideoAccessToken_Clip":
                field = "clip";
                if ((f = find("clips", "slug", v.optString("slug"))) != null)
                    o = new JSONObject().put("playbackAccessToken", token("clip", f[1].getString("slug")));
                break;
            case "VodModelQuery":
                field = "video";
                if ((f = find("videos", "id", v.optString("vodId"))) != null)
                    o = new JSONObject().put("id", f[1].getString("id")).put("vodTitle", f[1].getString("title"))
                            .put("vodDate", f[1].getString("date")).put("lengthSeconds", f[1].getInt("length"))
                            .put("owner", new JSONObject().put("login", f[0].getString("login")).put("displayName", f[0].getString("displayName")));
                break;
            case "PlaybackAccessToken":
                boolean vod = v.optBoolean("isVod");
                field = vod ? "videoPlaybackAccessToken" : "streamPlaybackAccessToken";
                if ((f = vod ? find("videos", "id", v.optString("vodID")) : find(null, "login", v.optString("login"))) != null)
                    o = vod ? token("vod", f[1].getString("id")) : token("live", f[0].getString("login"));
                break;
            case "UserbyLoginQuery":
                field = "user";
                if ((f = find(null, "login", v.optString("login"))) != null)
                    o = new JSONObject().put("id", f[0].getString("id")).put("login", f[0].getString("login"))
                            .put("displayName", f[0].getString("displayName"));
                break;
            case "ChannelVodsQuery":
                field = "user";
                if ((f = find(null, "id", v.optString("channelId"))) == null) break;
                JSONArray edges = new JSONArray();
                List<JSONObject> videos = list(f[0], "videos");
                videos.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
                for (JSONObject video : videos.subList(0, Math.min(videos.size(), v.optInt("vodCount", 20))))
                    edges.put(new JSONObject().put("node", new JSONObject().put("id", video.getString("id"))));
                o = new JSONObject().put("id", f[0].getString("id")).put("videos", new JSONObject().put("edges", edges));
                break;
            default:
                // Only the six operation names above and the clip query are answered; any other
                // query gets this error, even one the real API would serve.
                return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", "unknown operation")));
        }
        return new JSONObject().put("data", new JSONObject().put(field, o == null ? JSONObject.NULL : o));
    }
}
