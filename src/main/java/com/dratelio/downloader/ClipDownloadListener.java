package com.dratelio.downloader;

/**
 * Carries the host (its task and service) to ProgressResponseBody, whose counting source reports
 * the clip's progress through it.
 */
public final class ClipDownloadListener implements ClipDownloadService.ProgressCallback {
    public final ClipDownloadService.ClipDownloadHost host;

    public ClipDownloadListener(ClipDownloadService.ClipDownloadHost clipDownloadService) {
        this.host = clipDownloadService;
    }
}
