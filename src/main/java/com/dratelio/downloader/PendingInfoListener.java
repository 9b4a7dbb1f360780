package com.dratelio.downloader;

import model.DownloadInfo;

/**
 * Stores the primary info; without an alternate source it proceeds at once, otherwise it waits for
 * the recording info unless that has already arrived.
 */
public final class PendingInfoListener implements DownloadActivity.FetchCallback {
    public final DownloadActivity activity;

    public PendingInfoListener(DownloadActivity downloadActivity) {
        this.activity = downloadActivity;
    }

    @Override
    public final void onInfoLoaded(DownloadInfo downloadInfo) {
        this.activity.pendingDownload = downloadInfo;
        if (downloadInfo.alternateSource == null) {
            DownloadActivity.onDownloadReady(this.activity, downloadInfo);
        } else if (this.activity.pendingRecording != null) {
            DownloadActivity.onDownloadReady(this.activity, this.activity.pendingRecording);
        }
    }
}
