package app.download.tasks;

import com.dratelio.downloader.DownloadService;

import java.io.File;
import java.util.ArrayList;

import app.download.CommandRunner;
import app.download.NotificationHelper;
import app.download.SegmentDownloader;
import cleanup.DownloadCleaner;

/**
 * Callback implementation for the combining command of the downloaded segments.
 *
 * It handles:
 * 1. Completion evaluation: Checks if trim timestamps (trimStart or trimEnd)
 *    are defined in the download metadata.
 * 2. Trimming phase: If they are set, the combined file is renamed with a "-"
 *    prefix and a second FFmpeg command trims it into the output path.
 * 3. Finalization: Otherwise shows the completion notification, scans the output
 *    file and stops the service.
 * 4. Failure handling: Stops the segment downloads, shows the failure
 *    notification and stops the service.
 */
public final class TrimCallback implements CommandRunner.CommandCallback {

    public final DownloadService service;

    public TrimCallback(DownloadService service) {
        this.service = service;
    }

    @Override
    public void onComplete() {
        // Both trim values exactly zero means no trim, so the combined file already is the final
        // output.
        if (this.service.downloadInfo.trimStart == 0.0
                && this.service.downloadInfo.trimEnd == 0.0) {
            DownloadService.showCompletedNotification(this.service);
            NotificationHelper.scanMediaFile(this.service.getApplicationContext(), new File(this.service.downloadInfo.outputPath));
            this.service.stopSelf();
        } else {
            DownloadCleaner.clean(this.service);
            DownloadService svc = this.service;
            File destFile = new File(svc.downloadInfo.outputPath);
            File tempFile = new File(destFile.getParent(), "-" + destFile.getName());
            // The combined file is moved aside within the same directory, so the trim reads it and
            // writes the result back to outputPath.
            destFile.renameTo(tempFile);

            ArrayList<String> cmd = new ArrayList<>();
            cmd.add("-y");
            // Placing -ss before -i seeks the input before decoding starts.
            if (svc.downloadInfo.trimStart != 0.0) {
                cmd.add("-ss");
                cmd.add(String.valueOf(svc.downloadInfo.trimStart));
            }
            if (svc.downloadInfo.trimEnd != 0.0) {
                cmd.add("-t");
                // Added only when trimEnd is set, but the length is endTime minus startTime:
                // 600 - 120 gives 480 seconds.
                cmd.add(String.valueOf(svc.downloadInfo.endTime - svc.downloadInfo.startTime));
            }
            cmd.add("-i");
            cmd.add("\"" + tempFile.getPath() + "\"");
            cmd.add("-c");
            cmd.add("copy");
            cmd.add("\"" + svc.downloadInfo.outputPath + "\"");

            // CleanupCallback receives the moved-aside file so it can delete it once the trim
            // succeeds.
            svc.downloadQueue.execute(cmd.toArray(new String[0]), new CleanupCallback(svc, tempFile), svc.downloadInfo);
        }
    }

    @Override
    public void onError(String error) {
        // Segment downloads are stopped before the failure is reported.
        SegmentDownloader.stopAllDownloads();
        DownloadService.showFailedNotification(this.service, error);
        this.service.stopSelf();
    }

    @Override
    public void onLine(String line) {

    }
}
