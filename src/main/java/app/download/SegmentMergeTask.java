/*
 * Runs after one segment file is saved. It records the file and its size in the service's download
 * info and updates the notification. It then starts the next segment, or, once the count of saved
 * segments reaches the number of segment URLs, it merges all files into the output path through
 * the service's download queue.
 */
package app.download;

import com.dratelio.downloader.DownloadService;

import java.io.File;

import app.download.tasks.DownloadTask;
import app.download.tasks.TrimCallback;

public final class SegmentMergeTask implements Runnable {
    public final SegmentDownloader.ResponseHandler owner;
    public final File segmentFile;

    @Override
    public final void run() {
        DownloadTask.SegmentListener listener = (DownloadTask.SegmentListener) owner.outer.callback;
        try {
            // Files are stored by segment index so the merge below can read them back in order.
            // Failures here are printed, and the count still advances.
            listener.outer.service.downloadInfo.segmentFiles.put(owner.index, segmentFile);
            listener.outer.service.downloadInfo.downloadedBytes += segmentFile.length();
            DownloadService service = listener.outer.service;
            DownloadService.updateNotification(service, service.downloadInfo.segmentFiles.size() == listener.outer.service.downloadInfo.segmentUrls.size(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SegmentDownloader segmentDownloader = this.owner.outer;
        // savedSegments counts finished runs, so the merge starts on the run that brings it up to
        // the URL count; before that, the downloader moves on to the next segment.
        int completed = segmentDownloader.savedSegments + 1;
        segmentDownloader.savedSegments = completed;
        if (completed == segmentDownloader.info.segmentUrls.size()) {
            DownloadService service = listener.outer.service;
            String input = "concat:";
            // Joins canonical paths with |, so files a, b and c give concat:/d/a|/d/b|/d/c. A path
            // whose lookup throws is skipped.
            for (int i = 0; i < service.downloadInfo.segmentFiles.size(); i++) {
                try {
                    input = input + service.downloadInfo.segmentFiles.get(i).getCanonicalPath();
                    if (i < service.downloadInfo.segmentFiles.size() - 1) {
                        input = input + "|";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The arguments ask for a stream copy of the joined input into
            // downloadInfo.outputPath, which is wrapped in literal quote characters.
            service.downloadQueue.execute(new String[]{"-y", "-i", input, "-c", "copy", "\"" + service.downloadInfo.outputPath + "\""}, new TrimCallback(service), service.downloadInfo);
            return;
        }
        this.owner.outer.downloadNext();
    }

    public SegmentMergeTask(SegmentDownloader.ResponseHandler handler, File file) {
        this.owner = handler;
        this.segmentFile = file;
    }
}
