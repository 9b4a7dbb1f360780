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
        SegmentDownloader.ResponseHandler handler = this.owner;
        SegmentDownloader.DownloadCallback listener = handler.outer.callback;
        int index = handler.index;
        File file = this.segmentFile;
        DownloadTask.SegmentListener aVar = (DownloadTask.SegmentListener) listener;
        aVar.getClass();
        try {
            aVar.outer.service.downloadInfo.segmentFiles.put(index, file);
            aVar.outer.service.downloadInfo.downloadedBytes += file.length();
            DownloadService service = aVar.outer.service;
            DownloadService.updateNotification(service, service.downloadInfo.segmentFiles.size() == aVar.outer.service.downloadInfo.segmentUrls.size(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SegmentDownloader segmentDownloader = this.owner.outer;
        int completed = segmentDownloader.attempts + 1;
        segmentDownloader.attempts = completed;
        if (completed == segmentDownloader.info.segmentUrls.size()) {
            DownloadService service2 = ((DownloadTask.SegmentListener) this.owner.outer.callback).outer.service;
            String str = "concat:";
            for (int i = 0; i < service2.downloadInfo.segmentFiles.size(); i++) {
                try {
                    str = str + ((File) service2.downloadInfo.segmentFiles.get(i)).getCanonicalPath();
                    if (i < service2.downloadInfo.segmentFiles.size() - 1) {
                        str = str + "|";
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            service2.downloadQueue.execute(new String[]{"-y", "-i", str, "-c", "copy", new StringBuilder("\"").append(service2.downloadInfo.outputPath).append("\"").toString()}, new TrimCallback(service2), service2.downloadInfo);
            return;
        }
        this.owner.outer.downloadNext();
    }

    public SegmentMergeTask(SegmentDownloader.ResponseHandler handler, File file) {
        this.owner = handler;
        this.segmentFile = file;
    }
}
