/*
 * Runs clip downloads as an Android foreground service. Each start command turns the activity's
 * shared URL and output path into a DownloadTask, fetches it asynchronously with OkHttp and copies
 * the body into the file. An interceptor wraps each response body in a counting source, so every
 * read updates the task's state, progress and byte count and refreshes its notification through
 * the shared NotificationState throttle. Once the copy ends, the callbacks mark the task completed
 * or failed, post a final notice and call stopIfIdle. The wake and Wi-Fi locks taken in onCreate
 * are held until onDestroy.
 */
package com.dratelio.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.ThumbnailUtils;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.format.Formatter;

import androidx.core.content.FileProvider;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import app.download.NotificationHelper;
import app.download.NotificationState;

public class ClipDownloadService extends Service {
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;
    public NotificationManager notificationManager;
    /**
     * Shared by every task's progress reads, so its lastUpdate throttle limits progress notices
     * across all downloads together rather than per task.
     */
    public NotificationState progressNotifier;
    /**
     * Tasks are only ever added here, so finished ones stay in the list. Copy-on-write iteration
     * in stopIfIdle, which runs on OkHttp callback threads, works on a snapshot while
     * startDownload adds to the list.
     */
    public CopyOnWriteArrayList<DownloadTask> activeDownloads;

    // Interceptor that wraps each response body so the download progress can be reported.
    static final class ProgressInterceptor implements Interceptor {
        /**
         * Each client gets its own interceptor bound to one task, which is how a progress read
         * knows which task and notification to update.
         */
        final DownloadTask task;
        final ClipDownloadService service;

        ProgressInterceptor(DownloadTask task, ClipDownloadService service) {
            this.task = task;
            this.service = service;
        }

        @Override
        public final Response intercept(Interceptor.Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());
            Response.Builder builder = response.newBuilder();
            // The listener carries this interceptor, so the counting source can reach the task and
            // the service through clipListener.interceptor.
            builder.body(new ProgressResponseBody(response.body(), new ClipDownloadListener(this)));
            return builder.build();
        }
    }

    public static final class DownloadTask {
        /**
         * State codes: 1 queued, 2 downloading, 3 completed, 4 failed. buildNotification and
         * stopIfIdle both depend on these numbers.
         */
        public int state;
        public double progress;
        public long downloadedBytes;
        /**
         * The clock value is cast to int. The finished notice uses this id plus one.
         */
        public int notificationId = (int) System.currentTimeMillis();
        public String url;
        public File file;

        public DownloadTask(String url, File file) {
            this.url = url;
            this.file = file;
        }
    }

    public interface ProgressCallback {}

    public static final class ProgressResponseBody extends ResponseBody {
        public ProgressCallback listener;
        public ResponseBody delegate;
        public BufferedSource source;

        @Override
        public final BufferedSource source() {
            if (source == null) {
                // Built lazily and cached in the source field, so repeated source() calls share
                // one byte count.
                ForwardingSource countingSource = new ForwardingSource(this.delegate.source()) {
                    private long totalRead = 0L;

                    @Override
                    public final long read(Buffer sink, long byteCount) throws IOException {
                        long bytesRead = super.read(sink, byteCount);
                        // At end of stream read returns -1, which adds nothing, so the total stays
                        // equal to the bytes actually delivered.
                        this.totalRead += bytesRead != -1L ? bytesRead : 0L;
                        ProgressCallback listener = ProgressResponseBody.this.listener;
                        // For example, 500,000 bytes read of a 2,000,000-byte body gives 0.25,
                        // which the notification shows as 25%.
                        double progress = (double) this.totalRead / ProgressResponseBody.this.delegate.contentLength();
                        long downloaded = totalRead;
                        ClipDownloadListener clipListener = (ClipDownloadListener) listener;
                        DownloadTask task = clipListener.interceptor.task;
                        task.state = 2;
                        task.progress = progress;
                        task.downloadedBytes = downloaded;
                        ClipDownloadService service = clipListener.interceptor.service;
                        NotificationState notifier = service.progressNotifier;
                        int notificationId = task.notificationId;
                        // The notification is built on every read, even when the throttle below
                        // drops it.
                        Notification notification = service.buildNotification(task);
                        // Only an exact ratio of 1.0, when every declared byte has been read,
                        // counts as finished and bypasses the throttle.
                        boolean completed = progress == 1.0D;
                        long now = SystemClock.elapsedRealtime();
                        // Update the notification at most once per second, except for the final one.
                        if (completed || now - notifier.lastUpdate > 1000L) {
                            notifier.manager.notify(notificationId, notification);
                            notifier.lastUpdate = now;
                        }
                        return bytesRead;
                    }
                };
                this.source = Okio.buffer(countingSource);
            }
            return this.source;
        }

        @Override
        public final long contentLength() {
            return this.delegate.contentLength();
        }

        @Override
        public final MediaType contentType() {
            return this.delegate.contentType();
        }

        public ProgressResponseBody(ResponseBody delegate, ClipDownloadListener listener) {
            this.delegate = delegate;
            this.listener = listener;
        }
    }

    // Stops the service once no download is queued or running.
    public static void stopIfIdle(ClipDownloadService service) {
        // Finished tasks in states 3 and 4 stay in the list but do not keep the service alive.
        for (DownloadTask task : service.activeDownloads) {
            int state = task.state;
            if (state == 1 || state == 2) {
                return;
            }
        }
        service.stopSelf();
    }

    public final void startDownload(final DownloadTask task) {
        task.state = 1;
        // The list is never emptied, so only the first task in the service's lifetime is promoted
        // with startForeground; later tasks only post their own notification.
        if (activeDownloads.isEmpty()) {
            startForeground(task.notificationId, buildNotification(task));
        } else {
            notificationManager.notify(task.notificationId, buildNotification(task));
        }
        // Added only after its queued notice is shown, so stopIfIdle called from another task's
        // callback sees this task as state 1 and keeps the service running.
        activeDownloads.add(task);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        Interceptor interceptor = new ProgressInterceptor(task, this);
        builder.addInterceptor(interceptor);
        OkHttpClient progressClient = builder.build();

        Request request = new Request.Builder().url(task.url).build();

        progressClient.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public final void onFailure(Call call, IOException e) {
                        // The progress notice is cancelled and the failure is posted under
                        // notificationId + 1, a separate notification from the ongoing one.
                        task.state = 4;
                        notificationManager.cancel(task.notificationId);
                        notificationManager.notify(task.notificationId + 1, buildNotification(task));
                        stopIfIdle(ClipDownloadService.this);
                    }

                    @Override
                    public final void onResponse(Call call, Response response) {
                        // The response is closed however the copy ends, and an error status fails
                        // the task before its file is touched.
                        try (response) {
                            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                            // The false flag truncates any existing file, so a new download
                            // replaces it rather than appending.
                            FileOutputStream outputStream = new FileOutputStream(task.file, false);
                            try (BufferedSink sink = Okio.buffer(Okio.sink(outputStream))) {
                                Source source = response.body().source();
                                while (source.read(sink.getBuffer(), 8192L) != -1L) sink.emitCompleteSegments();
                            }

                            // Set only after the copy has fully succeeded. Any exception,
                            // including the HTTP status check, is wrapped and routed through
                            // onFailure, which marks the task failed.
                            task.state = 3;
                            notificationManager.cancel(task.notificationId);
                            notificationManager.notify(task.notificationId + 1, buildNotification(task));
                            // Runs only after the file is complete, so the media scan sees the
                            // finished file.
                            NotificationHelper.scanMediaFile(getApplicationContext(), task.file);
                            stopIfIdle(ClipDownloadService.this);
                        } catch (Exception e) {onFailure(call, new IOException(e));}
                    }
                });
    }

    public final Notification buildNotification(DownloadTask task) {
        final Notification.Builder builder = new Notification.Builder(this);
        builder.setColor(0xff6441a4);
        // Shifting by one maps states 1 to 4 onto cases 0 to 3. Any other state leaves the builder
        // with only the color and the shared defaults.
        switch (task.state - 1) {
            case 0:
                builder.setContentTitle(NotificationHelper.formatTitle("Downloading", task.file.getName()));
                builder.setContentText("0%");
                builder.setSmallIcon(R.drawable.downloading);
                // Queued tasks show an indeterminate bar, because no length is known yet.
                builder.setProgress(0, 0, true);
                builder.setOngoing(true);
                break;
            case 1:
                builder.setContentTitle(NotificationHelper.formatTitle("Downloading", task.file.getName()));
                // Rounding differs between text and bar: progress 0.425 shows 43% here but fills
                // the bar to 42, since the cast below truncates.
                builder.setContentText(Math.round(100.0 * task.progress) + "%");
                builder.setSubText(Formatter.formatFileSize(this, task.downloadedBytes));
                builder.setSmallIcon(R.drawable.downloading);
                builder.setProgress(100, (int) (100.0 * task.progress), false);
                builder.setOngoing(true);
                break;
            case 2:
                builder.setContentTitle(NotificationHelper.formatTitle(null, task.file.getName()));
                builder.setContentText("Download completed");
                builder.setSubText(Formatter.formatFileSize(this, task.downloadedBytes));
                builder.setSmallIcon(R.drawable.completed);
                builder.setLargeIcon(ThumbnailUtils.createVideoThumbnail(task.file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND));
                // Tapping opens the saved video through a FileProvider URI and grants the viewer
                // read access. The PendingIntent is immutable, so its intent cannot be altered by
                // whoever receives it.
                builder.setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent("android.intent.action.VIEW").setDataAndType(FileProvider.getUriForFile(this, "com.dratelio.downloader.files", task.file), "video/*")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), PendingIntent.FLAG_IMMUTABLE));
                builder.setAutoCancel(true);
                break;
            case 3:
                builder.setContentTitle(NotificationHelper.formatTitle(null, task.file.getName()));
                builder.setContentText("Download failed");
                builder.setSubText(Formatter.formatFileSize(this, task.downloadedBytes));
                builder.setSmallIcon(R.drawable.downloading);
                builder.setAutoCancel(true);
                break;
        }
        NotificationHelper.applyDefaults(builder);
        return builder.build();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Holds the CPU awake for the whole service lifetime, not per task, so downloads continue
        // with the screen off.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "clipdl:tag");
        wakeLock.acquire();
        // High-performance mode keeps Wi-Fi from throttling while the service runs. It is obtained
        // from the application context.
        wifiLock = ((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL_HIGH_PERF, "clipdl:wifi-tag");
        wifiLock.acquire();
        notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        progressNotifier = new NotificationState(notificationManager);
        // The channel is created before any task can post a notification, because onStartCommand
        // runs only after onCreate.
        NotificationHelper.createDownloadChannel(notificationManager);
        activeDownloads = new CopyOnWriteArrayList<>();
    }

    @Override
    public final void onDestroy() {
        try {
            // Any exception is swallowed so that super.onDestroy always runs. If the wake lock
            // release throws, the Wi-Fi lock release is skipped.
            wakeLock.release();
            wifiLock.release();
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // URL and path come from the activity's shared state at the moment of the call, so one
            // download is started per start command. Any exception, for example a null output
            // path, stops the service instead.
            startDownload(new DownloadTask(DownloadActivity.sharedState.url, new File(DownloadActivity.sharedState.outputPath)));
        } catch (Exception e) {stopSelf();}
        // Not sticky, so the system does not restart the service after killing it unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }
}
