package app.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dratelio.downloader.DownloadService;

import i2.s_2;
import i2.u_2;
import i2.x_2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;

import model.DownloadInfo;

import u2.y_2;
import u2.z_2;

import worker.DownloadWorker;

/**
 * Downloads the chosen range of HLS segments one at a time into the app's files directory and
 * posts each saved file back to the main thread.
 */
public final class SegmentDownloader {

    public interface DownloadCallback {
    }

    public int attempts;
    public Context context;
    public DownloadInfo info;
    public DownloadCallback callback;
    public Handler handler;
    public LinkedList pendingUrls;

    /**
     * Trims info.segmentUrls to the segments that overlap startSeconds..endSeconds and records in
     * startOffset and endOffset how far into the first and last kept segments the range begins and
     * ends.
     */
    public SegmentDownloader(DownloadService svc, DownloadInfo info, DownloadWorker.SegmentCallback callback) {
        this.context = svc;
        this.info = info;
        this.callback = callback;
        this.handler = new Handler(Looper.getMainLooper());

        int fragStart = 0;
        int fragEnd = info.segmentUrls.size();

        // Skip the segments that end before the requested start time
        if (info.startSeconds != 0) {
            // With durations 10, 10, 10 and startSeconds 15, the total first passes 15 at index 1,
            // so fragStart is 1 and startOffset is 15 - 10 = 5.
            double total = 0;
            for (int i = 0; i < info.segmentDurations.size(); i++) {
                double curr = (Double) info.segmentDurations.get(i);
                total += curr;
                // Strictly greater, so a start exactly on a segment boundary begins at the next
                // segment with an offset of 0.
                if (total > info.startSeconds) {
                    info.startOffset = info.startSeconds - (total - curr);
                    fragStart = i;
                    break;
                }
            }
        }

        // Drop the segments that start after the requested end time
        if (info.endSeconds != info.lengthSeconds) {
            // With durations 10, 10, 10 and endSeconds 25, the total reaches 25 at index 2, so
            // fragEnd is 3 and endOffset is 10 - (30 - 25) = 5.
            double total = 0;
            for (int i = 0; i < info.segmentDurations.size(); i++) {
                double curr = (Double) info.segmentDurations.get(i);
                total += curr;
                if (total >= info.endSeconds) {
                    fragEnd = i + 1;
                    info.endOffset = curr - (total - info.endSeconds);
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
        i2.k_2 dispatcher = TwitchHttpClient.client.b;
        // Holding the dispatcher's monitor keeps its call lists from changing while they are
        // walked.
        synchronized (dispatcher) {
            for (m2.e.a_2 call : dispatcher.b) {
                call.this$0.d();
            }
            for (m2.e.a_2 call : dispatcher.c) {
                call.this$0.d();
            }
            for (m2.e call : dispatcher.d) {
                call.d();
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
            u_2.a_2 requestBuilder = new u_2.a_2();
            requestBuilder.e(url);
            u_2 request = requestBuilder.b();
            s_2 client = TwitchHttpClient.client;

            new m2.e(client, request, false).f(new i2.e() {

                @Override
                public final void a(m2.e call) {
                    // Retry unless the call was cancelled
                    if (!call.n) {
                        // Re-issues the same request on failure, and keeps retrying until the call
                        // is cancelled.
                        call.clone().f(this);
                        return;
                    }
                }

                @Override
                public final void b(m2.e call, x_2 response) {
                    try {
                        // Every segment goes into the same subdirectory of the app's private files
                        // directory.
                        String dir = String.valueOf(context.getFilesDir()) + "/299572";
                        // The file takes the last path part of the URL. A segment with the same
                        // name overwrites the earlier file, because append is false.
                        String filename = url.substring(url.lastIndexOf("/") + 1);
                        File dest = new File(dir, filename);
                        FileOutputStream stream = new FileOutputStream(dest, false);
                        z_2 timeout = new z_2();
                        u2.r sink = a.a_2.m(new u2.q_2(stream, timeout));
                        y_2 source = response.h.r();
                        // Copies the body in chunks of at most 8192 bytes until the source reports
                        // end of stream with -1.
                        while (source.f(sink.b, 8192) != -1L) {
                            sink.p();
                        }
                        sink.close();
                        // The callback runs on the main looper, not on the HTTP thread.
                        handler.post(new SegmentSavedRunnable(this, dest));
                    } catch (Exception ex) {
                        // A failed write is retried like a failed request, unless the call was
                        // cancelled.
                        if (!call.n) {
                            call.clone().f(this);
                            return;
                        }
                    }
                }
            });
        }
    }
}
