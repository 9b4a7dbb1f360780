package app.download.tasks;

import com.dratelio.downloader.DownloadService;

import java.io.File;

import app.download.CommandRunner;
import app.download.NotificationHelper;

/**
 * Callback implementation for the FFmpeg live stream recording process started
 * by the DownloadTask.
 *
 * It handles:
 * 1. Output lines: Parses the "time=" value from FFmpeg progress lines to update
 *    the recorded duration and the Notification.
 * 2. Completion: Shows the finished notification, scans the output file and
 *    stops the service.
 * 3. Failure: Shows the failure notification and stops the service.
 */
public final class FfmpegCallback implements CommandRunner.CommandCallback {

    public final DownloadService service;

    public FfmpegCallback(DownloadService service) {
        this.service = service;
    }

    @Override
    public void onLine(String line) {
        try {
            // Only progress lines containing "size=" are parsed, and none at all once cancelled.
            if (!this.service.cancelled
                    && line.contains("size=")) {
                int startIndex = line.indexOf("time=");
                // Ending 3 characters before " bitrate=" drops the fraction: "time=00:01:23.45
                // bitrate=" yields "00:01:23". A line lacking either marker makes substring throw;
                // the exception is logged and the line is skipped.
                int endIndex = line.indexOf(" bitrate=") - 3;
                String timeStr = line.substring(startIndex + 5, endIndex);
                this.service.downloadInfo.elapsedSeconds = NotificationHelper.parseTime(timeStr);
                DownloadService.updateNotification(this.service, false, line);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onComplete() {
        DownloadService.showCompletedNotification(this.service);
        NotificationHelper.scanMediaFile(this.service.getApplicationContext(), new File(this.service.downloadInfo.outputPath));
        this.service.stopSelf();
    }

    @Override
    public void onError(String error) {
        DownloadService.showFailedNotification(this.service, error);
        this.service.stopSelf();
    }
}
