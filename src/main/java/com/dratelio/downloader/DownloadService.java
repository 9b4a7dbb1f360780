/*
 * Runs one download or live recording as a foreground service and keeps its notifications current.
 * onStartCommand takes the shared DownloadInfo from DownloadActivity, posts the ongoing
 * notification and starts a DownloadTask thread with this service. The static notification methods
 * take the service and read its downloadInfo, so that field must be set before any of them run. A
 * start intent with a nonzero key_cancel extra instead raises the cancelled flag, stops segment
 * downloads and FFmpeg, and stops the service. Wake and Wi-Fi locks are held from onCreate until
 * onDestroy, which also runs the cleaner.
 */
package com.dratelio.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.ThumbnailUtils;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import androidx.core.content.FileProvider;

import com.arthenica.ffmpegkit.FFmpegKitConfig;

import app.download.CommandRunner;
import app.download.NotificationHelper;
import app.download.NotificationState;
import app.download.SegmentDownloader;
import app.download.tasks.DownloadTask;
import cleanup.DownloadCleaner;
import java.io.File;
import model.DownloadInfo;

public class DownloadService extends Service {
    /**
     * The ongoing notification uses this id in both startForeground and updateNotification, so
     * each update replaces the foreground notification instead of adding another.
     */
    private static final int N_SERVICE = 299572;
    /**
     * Completion and failure share this second id, so they stay after the foreground notification
     * goes away, and a later result replaces an earlier one.
     */
    private static final int N_COMPLETED = 299573;

    public CommandRunner downloadQueue;
    public NotificationManager notificationManager;
    public NotificationState progressNotifier;
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;
    /**
     * Set by the cancel action; volatile so that other threads reading it see the change.
     */
    public volatile boolean cancelled;
    public SegmentDownloader worker;
    public DownloadInfo downloadInfo;

    /**
     * Rebuilds the ongoing notification from downloadInfo: live recordings show elapsed time and
     * an indeterminate bar, other downloads show segment progress. isProcessing switches the title
     * to Processing, makes the bar indeterminate and drops the Cancel action.
     */
    public static void updateNotification(DownloadService downloadService, boolean isProcessing, String progressLine) {
        try {
            Notification.Builder builder = new Notification.Builder(downloadService);
            DownloadInfo downloadInfo = downloadService.downloadInfo;
            if (downloadInfo.isLive) {
                builder.setContentTitle(NotificationHelper.formatTitle("Recording", downloadInfo.title));
                builder.setContentText(DateUtils.formatElapsedTime(downloadService.downloadInfo.elapsedSeconds));
                builder.setSubText(NotificationHelper.formatSubText(downloadService, downloadService.downloadInfo, progressLine));
                builder.setProgress(0, 0, true);
                builder.addAction(new Notification.Action.Builder(R.drawable.cancel, "Stop recording", PendingIntent.getService(downloadService, 0, new Intent(downloadService, DownloadService.class).putExtra("key_cancel", N_SERVICE), PendingIntent.FLAG_IMMUTABLE)).build());
            } else {
                builder.setContentTitle(NotificationHelper.formatTitle(isProcessing ? "Processing" : "Downloading", downloadInfo.title));
                // Percent of segments done, e.g. 37 files of 150 URLs gives 3700 / 150 = 24.67,
                // rounded to 25%; with no URLs the division is 0/0, NaN, which Math.round turns
                // into 0%.
                builder.setContentText(Math.round((downloadService.downloadInfo.segmentFiles.size() * 100.0) / downloadService.downloadInfo.segmentUrls.size()) + "%");
                builder.setSubText(Formatter.formatFileSize(downloadService, downloadService.downloadInfo.downloadedBytes));
                builder.setProgress(downloadService.downloadInfo.segmentUrls.size(), downloadService.downloadInfo.segmentFiles.size(), isProcessing);
                if (!isProcessing) {
                    builder.addAction(new Notification.Action.Builder(R.drawable.cancel, "Cancel", PendingIntent.getService(downloadService, 0, new Intent(downloadService, DownloadService.class).putExtra("key_cancel", N_SERVICE), PendingIntent.FLAG_IMMUTABLE)).build());
                }
            }
            builder.setSmallIcon(R.drawable.downloading);
            builder.setColor(0xff6441a4);
            builder.setOngoing(true);
            NotificationHelper.applyDefaults(builder);
            NotificationState notificationState = downloadService.progressNotifier;
            Notification notification = builder.build();
            // From here isProcessing means "force this update": only a non-live download in the
            // processing state skips the throttle, so the switch to Processing shows at once.
            if (downloadService.downloadInfo.isLive || !isProcessing) {
                isProcessing = false;
            }
            // Forced updates bypass the one-second throttle
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // Throttled updates within 1000 ms of the last posted one are dropped, not queued;
            // lastUpdate moves only when a notification is actually posted.
            if (isProcessing || elapsedRealtime - notificationState.lastUpdate > 1000L) {
                notificationState.manager.notify(N_SERVICE, notification);
                notificationState.lastUpdate = elapsedRealtime;
            }
        } catch (Exception e) {
            // A failure while building or posting is only logged, so the download carries on
            // without that update.
            e.printStackTrace();
        }
    }

    /**
     * Posts the tap-to-play result notification; live recordings report elapsed time and the
     * helper's subtext, downloads their byte count.
     */
    public static void showCompletedNotification(DownloadService downloadService) {
        try {
            Notification.Builder builder = new Notification.Builder(downloadService);
            builder.setContentTitle(NotificationHelper.formatTitle(null, downloadService.downloadInfo.title));
            if (downloadService.downloadInfo.isLive) {
                builder.setContentText("Recording completed (" + DateUtils.formatElapsedTime(downloadService.downloadInfo.elapsedSeconds) + ")");
            } else {
                builder.setContentText("Download completed");
            }
            // The view intent wraps outputPath in a FileProvider content URI with read permission
            // granted, so a video player can open the app's file; if getUriForFile rejects the
            // path, the catch below skips the whole notification.
            builder.setContentIntent(PendingIntent.getActivity(downloadService, 0, new Intent("android.intent.action.VIEW").setDataAndType(FileProvider.getUriForFile(downloadService, "com.dratelio.downloader.files", new File(downloadService.downloadInfo.outputPath)), "video/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), PendingIntent.FLAG_IMMUTABLE));
            DownloadInfo downloadInfo = downloadService.downloadInfo;
            builder.setSubText(downloadInfo.isLive ? NotificationHelper.formatSubText(downloadService, downloadInfo, null) : Formatter.formatFileSize(downloadService, downloadInfo.downloadedBytes));
            builder.setSmallIcon(R.drawable.completed);
            // A null thumbnail just leaves no large icon.
            builder.setLargeIcon(ThumbnailUtils.createVideoThumbnail(downloadService.downloadInfo.outputPath, MediaStore.Images.Thumbnails.MINI_KIND));
            builder.setColor(0xff6441a4);
            builder.setAutoCancel(true);
            NotificationHelper.applyDefaults(builder);
            downloadService.notificationManager.notify(N_COMPLETED, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null reason falls back to a generic message chosen by isLive; the byte count shown is
     * whatever was downloaded before the failure.
     */
    public static void showFailedNotification(DownloadService downloadService, String reason) {
        try {
            Notification.Builder builder = new Notification.Builder(downloadService);
            builder.setContentTitle(NotificationHelper.formatTitle(null, downloadService.downloadInfo.title));
            if (reason == null) {
                if (downloadService.downloadInfo.isLive) {
                    reason = "Recording failed";
                } else {
                    reason = "Download failed";
                }
            }
            builder.setContentText(reason);
            builder.setSubText(Formatter.formatFileSize(downloadService, downloadService.downloadInfo.downloadedBytes));
            builder.setSmallIcon(R.drawable.downloading);
            builder.setColor(0xff6441a4);
            builder.setAutoCancel(true);
            NotificationHelper.applyDefaults(builder);
            downloadService.notificationManager.notify(N_COMPLETED, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Start-only service; returning null refuses binding.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // A partial wake lock keeps the CPU running with the screen off; it is taken without a
        // timeout and held until onDestroy.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dl:tag");
        wakeLock.acquire();
        // The Wi-Fi lock keeps Wi-Fi at full speed with the screen off; it is released in
        // onDestroy too.
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "dl:wifi-tag");
        wifiLock.acquire();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        progressNotifier = new NotificationState(notificationManager);
        NotificationHelper.createDownloadChannel(notificationManager);
        downloadQueue = new CommandRunner();
    }

    @Override
    public final void onDestroy() {
        // The catch swallows any exception here, so super.onDestroy still runs.
        try {
            DownloadCleaner.cleanUp(this);
            wakeLock.release();
            wifiLock.release();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel action's intent carries key_cancel = N_SERVICE; ordinary start intents lack
        // the extra, so getIntExtra returns 0 and they take the start branch.
        if (intent.getIntExtra("key_cancel", 0) != 0) {
            // Cancel requested from the notification action
            cancelled = true;
            if (worker != null) {
                // Segment downloads are stopped only once worker is set; the pending queue is
                // cleared and FFmpeg cancelled either way.
                SegmentDownloader.stopAllDownloads();
            }
            downloadQueue.pendingQueue.clear();
            FFmpegKitConfig.nativeFFmpegCancel(0);
            // stopSelf leads to onDestroy, which runs the cleaner and releases both locks.
            stopSelf();
        } else {
            // Assigned before the task thread starts, because every notification method reads it
            // through the service.
            downloadInfo = DownloadActivity.sharedState;
            try {
                Notification.Builder builder = new Notification.Builder(this);
                builder.setContentTitle(NotificationHelper.formatTitle(downloadInfo.isLive ? "Recording" : "Downloading", downloadInfo.title));
                if (downloadInfo.isLive) {
                    builder.setContentText(DateUtils.formatElapsedTime(downloadInfo.elapsedSeconds));
                } else {
                    builder.setContentText("0%");
                }
                builder.setSmallIcon(R.drawable.downloading);
                builder.setColor(0xff6441a4);
                builder.setProgress(0, 0, true);
                builder.setOngoing(true);
                // Every cancel action uses request code 0 and the same intent, so each refers to
                // one shared PendingIntent.
                builder.addAction(new Notification.Action.Builder(R.drawable.cancel, downloadInfo.isLive ? "Stop recording" : "Cancel", PendingIntent.getService(this, 0, new Intent(this, DownloadService.class).putExtra("key_cancel", N_SERVICE), PendingIntent.FLAG_IMMUTABLE)).build());
                NotificationHelper.applyDefaults(builder);
                // If building this notification throws, the catch logs it and the download thread
                // below still starts, without foreground status.
                startForeground(N_SERVICE, builder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
            new Thread(new DownloadTask(this)).start();
        }
        // After the system kills the service it is not recreated, so an interrupted download is
        // not resumed.
        return START_NOT_STICKY;
    }
}
