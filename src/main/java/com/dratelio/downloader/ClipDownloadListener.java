package com.dratelio.downloader;

/**
 * Forwards clip progress updates to the host through ClipDownloadService's static handler.
 */
public final class ClipDownloadListener implements ClipDownloadService.StatusListener {
    public final ClipDownloadService.ClipDownloadHost host;

    public ClipDownloadListener(ClipDownloadService.ClipDownloadHost clipDownloadService) {
        this.host = clipDownloadService;
    }

    @Override // com.dratelio.downloader.ClipDownloadService.StatusListener
    public final void setNotificationInfo(int i, String str) {
        ClipDownloadService.handleProgressUpdate(this.host, i, str);
    }
}
