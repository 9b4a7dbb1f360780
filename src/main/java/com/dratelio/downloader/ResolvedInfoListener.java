package com.dratelio.downloader;

import model.DownloadInfo;

/**
 * Stores the recording info and proceeds only if the primary info arrived first with an alternate
 * source and the activity is not yet ready; otherwise PendingInfoListener will pick it up.
 */
public final class ResolvedInfoListener implements DownloadActivity.FetchCallback {
    public final DownloadActivity activity;

    public ResolvedInfoListener(DownloadActivity downloadActivity) {
        this.activity = downloadActivity;
    }

    @Override
    public final void onInfoLoaded(DownloadInfo downloadInfo) {
        this.activity.pendingRecording = downloadInfo;
        if (this.activity.ready || this.activity.pendingDownload == null || this.activity.pendingDownload.alternateSource == null) {
            return;
        }
        DownloadActivity.onDownloadReady(this.activity, downloadInfo);
    }
}
