package app.download.tasks;

import com.dratelio.downloader.DownloadService;

import java.io.File;

import app.download.CommandRunner;
import app.download.NotificationHelper;

/**
 * Final step callback in the pipeline. It:
 * 1. Updates the completion notification.
 * 2. Notifies the media scanner of the new file.
 * 3. Deletes the intermediate combined file (the temporarily named "-" file).
 * 4. Stops the service.
 */
public final class CleanupCallback implements CommandRunner.CommandCallback {

    public final DownloadService service;
    /**
     * This is the intermediate input of the trim, not the final output; the final path comes from
     * downloadInfo.
     */
    public final File outputFile;

    public CleanupCallback(DownloadService service, File outputFile) {
        this.service = service;
        this.outputFile = outputFile;
    }

    @Override
    public void onComplete() {
        DownloadService.showCompletedNotification(this.service);
        NotificationHelper.scanMediaFile(this.service.getApplicationContext(), new File(this.service.downloadInfo.outputPath));
        // Deleted only on success and after the scan; onError leaves this file on disk.
        this.outputFile.delete();
        this.service.stopSelf();
    }

    @Override
    public void onError(String error) {
        DownloadService.showFailedNotification(this.service, error);
        this.service.stopSelf();
    }

    @Override
    public void onLine(String line) {
        // No line processing needed
    }
}
