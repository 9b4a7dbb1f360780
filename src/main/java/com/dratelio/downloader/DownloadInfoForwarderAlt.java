/*
 * Does the same forwarding as DownloadInfoForwarder: each loaded info goes unchanged to
 * DownloadActivity.onDownloadReady for the held activity, whatever its error holds.
 */
package com.dratelio.downloader;

import model.DownloadInfo;

public final class DownloadInfoForwarderAlt implements DownloadActivity.DownloadCallback {
    public final DownloadActivity activity;

    public DownloadInfoForwarderAlt(DownloadActivity downloadActivity) {
        activity = downloadActivity;
    }

    @Override
    public final void onInfoLoaded(DownloadInfo downloadInfo) {
        DownloadActivity.onDownloadReady(activity, downloadInfo);
    }
}
