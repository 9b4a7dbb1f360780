package com.dratelio.downloader;

import model.DownloadInfo;

/**
 * Stores the live info; without an error it proceeds at once, otherwise it waits for the
 * channel's latest video unless that has already arrived.
 */
public final class PendingInfoListener implements DownloadActivity.DownloadCallback {
    public final DownloadActivity activity;

    public PendingInfoListener(DownloadActivity downloadActivity) {
        this.activity = downloadActivity;
    }

    @Override
    public final void onInfoLoaded(DownloadInfo downloadInfo) {
        this.activity.liveInfo = downloadInfo;
        if (downloadInfo.error == null) {
            DownloadActivity.onDownloadReady(this.activity, downloadInfo);
        } else if (this.activity.latestVodInfo != null) {
            DownloadActivity.onDownloadReady(this.activity, this.activity.latestVodInfo);
        }
    }
}
