/*
 * Resolves a channel link to that channel's most recent archived video and starts a
 * VodDownloadTask for it on a new thread. The username is the text between the last slash and the
 * last question mark, and it is looked up through TwitchApi in two blocking steps. Any failure
 * reports a DownloadInfo that carries only an error to the callback.
 */
package app.download;

import com.dratelio.downloader.DownloadActivity;
import com.dratelio.downloader.ResolvedInfoListener;

import model.DownloadInfo;

public final class ChannelLatestVodTask implements Runnable {
    public final String url;
    public final DownloadActivity.DownloadCallback callback;

    public ChannelLatestVodTask(String url, ResolvedInfoListener callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public final void run() {
        DownloadInfo info = new DownloadInfo();
        try {
            int idx = url.lastIndexOf("/");
            // Without a question mark the username runs to the end of the link, so a link ending
            // in /name?x=1 and one ending in /name both give name.
            int endIdx = url.lastIndexOf("?") == -1 ? url.length() : url.lastIndexOf("?");
            String username = url.substring(idx + 1, endIdx);

            // A null id covers both an unknown login and any request or parsing failure, so both
            // show the same invalid-link message.
            String userId = TwitchApi.fetchUserId(username);
            if (userId == null) {
                info.error = "Invalid Twitch link";
                callback.onInfoLoaded(info);
                return;
            }

            String vodId = TwitchApi.fetchLatestVodId(userId);
            if (vodId == null) {
                info.error = "Twitch user does not have any videos";
                callback.onInfoLoaded(info);
                return;
            }

            String vodUrl = "https://www.twitch.tv/videos/" + vodId;
            // On success nothing is reported here; the callback is called later by the
            // VodDownloadTask on its own thread.
            new Thread(new VodDownloadTask(vodUrl, callback)).start();
        } catch (Exception ex) {
            info.error = "Invalid Twitch link";
            callback.onInfoLoaded(info);
        }
    }
}
