package app.download.tasks;

import com.dratelio.downloader.DownloadService;

import java.io.File;

import app.download.SegmentDownloader;
import app.download.TwitchApi;
import app.download.TwitchHttpClient;

/**
 * A Runnable that starts the download work of the service.
 *
 * It resolves two distinct paths:
 * 1. Live Streams: Fetches the playlist URL and records the stream with an FFmpeg
 *    command into an MPEG-TS output file, reporting to a [FfmpegCallback].
 * 2. VOD Segments: Creates a local working directory, parses the playlist and
 *    starts five segment downloads on a new [SegmentDownloader].
 */
public final class DownloadTask implements Runnable {

    public final DownloadService service;

    public DownloadTask(DownloadService service) {
        this.service = service;
    }

    /**
     * Hands each saved segment back to this task's service.
     */
    public static final class SegmentListener implements SegmentDownloader.DownloadCallback {
        public final DownloadTask outer;

        public SegmentListener(DownloadTask outer) {
            this.outer = outer;
        }
    }

    @Override
    public void run() {
        if (this.service.downloadInfo.isLive) {
            TwitchHttpClient.fetchText(this.service.downloadInfo.url);
            DownloadService svc = this.service;
            // -y overwrites an existing file; -c copy remuxes the stream into the MPEG-TS
            // container without re-encoding.
            String[] cmd = new String[]{"-y", "-i", svc.downloadInfo.url, "-c", "copy", "-f", "mpegts", "\"" + svc.downloadInfo.outputPath + "\""};
            svc.downloadQueue.execute(cmd, new FfmpegCallback(svc), svc.downloadInfo);
        } else {
            try {
                // Working directory in the app's private files dir, created only when absent.
                File dir = new File(this.service.getFilesDir() + "/" + 299572);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                TwitchApi.parsePlaylist(this.service.downloadInfo);

                this.service.worker = new SegmentDownloader(this.service, this.service.downloadInfo, new SegmentListener(this));
                SegmentDownloader worker = this.service.worker;
                // downloadNext is called exactly five times to begin; the worker is stored on the
                // service before the first call.
                for (int i = 0; i < 5; ++i) {
                    worker.downloadNext();
                }
            } catch (Exception ex) {
                // Any failure in directory creation, playlist parsing or worker setup stops the
                // service and is only logged.
                this.service.stopSelf();
                ex.printStackTrace();
            }
        }
    }
}
