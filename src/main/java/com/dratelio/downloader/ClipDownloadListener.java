package com.dratelio.downloader;

/**
 * Carries the progress interceptor (its task and service) to ProgressResponseBody, whose counting
 * source reports the clip's progress through it.
 */
public final class ClipDownloadListener implements ClipDownloadService.ProgressCallback {
    public final ClipDownloadService.ProgressInterceptor interceptor;

    public ClipDownloadListener(ClipDownloadService.ProgressInterceptor interceptor) {
        this.interceptor = interceptor;
    }
}
