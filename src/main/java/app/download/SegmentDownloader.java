package app.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dratelio.downloader.DownloadService;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import model.DownloadInfo;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Downloads the chosen range of HLS segments one at a time into the app's files directory and
 * posts each saved file back to the main thread.
 */
public final class SegmentDownloader {

    public interface DownloadCallback {
    }

    // The callback of one segment's request, knowing its downloader and the segment's index.
    public static abstract class ResponseHandler implements Callback {
        public final SegmentDownloader outer;
        public final int index;

        public ResponseHandler(SegmentDownloader outer, int index) {
            this.outer = outer;
            this.index = index;
        }
    }

    public int savedSegments;
    public Context context;
    public DownloadInfo info;
    public DownloadCallback callback;
    public Handler handler;
    public LinkedList pendingUrls;

    /**
     * Trims info.segmentUrls to the segments that overlap startTime..endTime and records in
     * trimStart and trimEnd how far into the first and last kept segments the range begins and
     * ends.
     */
    public SegmentDownloader(DownloadService svc, DownloadInfo info, DownloadCallback callback) {
        this.context = svc;
        this.info = info;
        this.callback = callback;
        this.handler = new Handler(Looper.getMainLooper());

        int fragStart = 0;
        int fragEnd = info.segmentUrls.size();

        // Skip the segments that end before the requested start time
        if (info.startTime != 0) {
            // With durations 10, 10, 10 and startTime 15, the total first passes 15 at index 1,
            // so fragStart is 1 and trimStart is 15 - 10 = 5.
            double total = 0;
            for (int i = 0; i < info.segmentDurations.size(); i++) {
                double curr = (Double) info.segmentDurations.get(i);
                total += curr;
                // Strictly greater, so a start exactly on a segment boundary begins at the next
                // segment with an offset of 0.
                if (total > info.startTime) {
                    info.trimStart = info.startTime - (total - curr);
                    fragStart = i;
                    break;
                }
            }
        }

        // Drop the segments that start after the requested end time
        if (info.endTime != info.duration) {
            // With durations 10, 10, 10 and endTime 25, the total reaches 25 at index 2, so
            // fragEnd is 3 and trimEnd is 10 - (30 - 25) = 5.
            double total = 0;
            for (int i = 0; i < info.segmentDurations.size(); i++) {
                double curr = (Double) info.segmentDurations.get(i);
                total += curr;
                if (total >= info.endTime) {
                    fragEnd = i + 1;
                    info.trimEnd = curr - (total - info.endTime);
                    break;
                }
            }
        }

        // The sublist is a view of the old list, and the constructor reads it again on the next
        // line.
        info.segmentUrls = info.segmentUrls.subList(fragStart, fragEnd);
        // A separate queue, so polling it leaves info.segmentUrls whole; the difference in sizes
        // gives the count already taken.
        pendingUrls = new LinkedList(info.segmentUrls);
    }

    // Cancels every queued and running HTTP call of the shared client
    public static void stopAllDownloads() {
        Dispatcher dispatcher = TwitchHttpClient.client.dispatcher();
        // Holding the dispatcher's monitor keeps its call lists from changing while they are
        // walked.
        synchronized (dispatcher) {
            for (Call call : dispatcher.queuedCalls()) {
                call.cancel();
            }
            for (Call call : dispatcher.runningCalls()) {
                call.cancel();
            }
        }
    }

    /**
     * Takes the next queued URL and fetches it asynchronously. When the queue is empty it does
     * nothing.
     */
    public final void downloadNext() {
        int unfinished = info.segmentUrls.size() - pendingUrls.size();
        final String url = (String) pendingUrls.poll();
        if (url != null) {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            Request request = requestBuilder.build();
            OkHttpClient client = TwitchHttpClient.client;

            client.newCall(request).enqueue(new ResponseHandler(this, unfinished) {

                @Override
                public final void onFailure(Call call, IOException e) {
                    // Retry unless the call was cancelled
                    if (!call.isCanceled()) {
                        // Re-issues the same request on failure, and keeps retrying until the call
                        // is cancelled.
                        call.clone().enqueue(this);
                        return;
                    }
                }

                @Override
                public final void onResponse(Call call, Response response) {
                    // The response is closed however the copy ends, and an error status is
                    // retried like a failed request.
                    try (response) {
                        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                        // Every segment goes into the same subdirectory of the app's private files
                        // directory.
                        String dir = String.valueOf(context.getFilesDir()) + "/299572";
                        // The file takes the last path part of the URL. A segment with the same
                        // name overwrites the earlier file, because append is false.
                        String filename = url.substring(url.lastIndexOf("/") + 1);
                        File dest = new File(dir, filename);
                        FileOutputStream stream = new FileOutputStream(dest, false);
                        try (BufferedSink sink = Okio.buffer(Okio.sink(stream))) {
                            Source source = response.body().source();
                            // Copies the body in chunks of at most 8192 bytes until the source
                            // reports end of stream with -1.
                            while (source.read(sink.getBuffer(), 8192) != -1L) {
                                sink.emitCompleteSegments();
                            }
                        }
                        // The callback runs on the main looper, not on the HTTP thread.
                        handler.post(new SegmentMergeTask(this, dest));
                    } catch (Exception ex) {
                        // A failed write is retried like a failed request, unless the call was
                        // cancelled.
                        if (!call.isCanceled()) {
                            call.clone().enqueue(this);
                            return;
                        }
                    }
                }
            });
        }
    }
}
