package com.dratelio.downloader;

import model.DownloadInfo;

/**
 * Stores the channel's latest video and proceeds only if the live info arrived first with an error
 * and the activity is not yet ready; otherwise PendingInfoListener will pick it up.
 */
public final class ResolvedInfoListener implements DownloadActivity.DownloadCallback {
    public final DownloadActivity activity;

    public ResolvedInfoListener(DownloadActivity downloadActivity) {
        this.activity = downloadActivity;
    }

    @Override
    public final void onInfoLoaded(DownloadInfo downloadInfo) {
        this.activity.latestVodInfo = downloadInfo;
        if (this.activity.ready || this.activity.liveInfo == null || this.activity.liveInfo.error == null) {
            return;
        }
        DownloadActivity.onDownloadReady(this.activity, downloadInfo);
    }
}
