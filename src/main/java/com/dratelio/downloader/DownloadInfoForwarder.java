/*
 * Passes loaded download info straight to DownloadActivity.onDownloadReady for the activity it
 * holds, with no checks on the info or its error.
 */
package com.dratelio.downloader;

import model.DownloadInfo;

public final class DownloadInfoForwarder implements DownloadActivity.DownloadCallback {
    public final DownloadActivity activity;

    public DownloadInfoForwarder(DownloadActivity downloadActivity) {
        this.activity = downloadActivity;
    }

    @Override
    public final void onInfoLoaded(DownloadInfo downloadInfo) {
        DownloadActivity.onDownloadReady(this.activity, downloadInfo);
    }
}
