package app.download.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dratelio.downloader.DownloadActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import model.DownloadInfo;

/**
 * A Runnable task that updates the downloader UI from the resolved download metadata.
 *
 * It handles:
 * 1. Error handling: Shows the error and finishes the activity if resolution failed.
 * 2. Metadata display: Sets title, channel and how long ago the VOD was created.
 * 3. Live stream handling: Disables the time fields for live streams and clips.
 * 4. UI setup: Updates the resolution list and sets the default save path.
 * 5. Button interactions: Registers the click listener for starting the download
 *    and, on device models containing "72", a long-click that shares the selected link.
 */
public final class DownloadInfoUpdater implements Runnable {

    public final DownloadActivity activity;
    public final DownloadInfo state;

    public DownloadInfoUpdater(DownloadActivity activity, DownloadInfo state) {
        this.activity = activity;
        this.state = state;
    }

    @Override
    public void run() {
        // Assigned to the static field first. The toast, the date, the duration hint and the
        // long-click below all read sharedState, so the long-click uses whatever sharedState holds
        // when pressed, not necessarily this.state.
        DownloadActivity.sharedState = this.state;

        if (this.state.error != null) {
            Toast.makeText(this.activity.getApplicationContext(), DownloadActivity.sharedState.error, Toast.LENGTH_LONG).show();
            this.activity.finish();
        } else {
            this.activity.titleView.setText(this.state.title);
            this.activity.channelView.setText(DownloadActivity.sharedState.channelName);

            // Calculates and formats how long ago the VOD was streamed if it is not a live stream
            String dateText = "";

            DownloadInfo downloadInfo = DownloadActivity.sharedState;
            if (!downloadInfo.isLive) {
                String dateStr = downloadInfo.createdAt;
                // Units run from largest to smallest: a year is 365 days and a month 30 days. The
                // loop keeps only the first unit whose whole count is above zero, so 90,000,000 ms
                // gives "1 day ago" (one 86,400,000 ms day) with no plural "s".
                final Long[] durationsInMillis = {
                        31536000000L, //年 year
                        2592000000L, //月 month
                        86400000L, //日 day
                        3600000L, //时 hour
                        60000L, //分 minute
                        1000L //秒 second
                };
                final String[] units = {"year", "month", "day", "hour", "minute", "second"};

                try {
                    // The 'Z' is a literal, so parsing reads the time in the default zone; adding
                    // the zone's offset at that time, daylight saving included, shifts it back to
                    // the UTC instant. A null or malformed createdAt throws into the empty catch
                    // and leaves the date text empty.
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    Date createdDate = fmt.parse(dateStr);
                    Date current = new Date();
                    TimeZone tz = TimeZone.getDefault();
                    long adjustedCreatedTime = createdDate.getTime() + tz.getOffset(createdDate.getTime());
                    long duration = current.getTime() - adjustedCreatedTime;

                    StringBuilder res = new StringBuilder(32);

                    for (int i = 0; i < durationsInMillis.length; ++i) {
                        long count = duration / durationsInMillis[i];
                        if (count > 0) {
                            res.append(count).append(" ").append(units[i]).append(count > 1L ? "s" : "").append(" ago");
                            break;
                        }
                    }

                    // A gap under one second, or a creation time in the future (negative
                    // duration), matches no unit and shows "0 seconds ago".
                    dateText = res.length() == 0 ? "0 seconds ago" : res.toString();
                } catch (Exception ignored) {
                }
            }
            // Live streams skip the calculation and get an empty date.
            this.activity.dateView.setText(dateText);
            this.activity.startTimeEdit.setHint("00:00:00");
            // Sets the end time hint corresponding to the total video duration
            this.activity.endTimeEdit.setHint((new SimpleDateFormat("HH:mm:ss") {
                {
                    // GMT keeps any zone offset out, so seconds format as elapsed time: 5400
                    // becomes 01:30:00. HH wraps after 24 hours.
                    this.setTimeZone(TimeZone.getTimeZone("GMT"));
                }
            }).format(DownloadActivity.sharedState.duration * 1000));
            // Pre-fills the download directory
            this.activity.directoryEdit.setText(
                    Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            .getPath()
            );
            // Disables the time fields for clips or live streams
            if (DownloadActivity.sharedState.isClip || DownloadActivity.sharedState.isLive) {
                this.activity.startTimeEdit.setEnabled(false);
                this.activity.endTimeEdit.setEnabled(false);
            }
            this.activity.selectedDuration = DownloadActivity.sharedState.duration;
            this.activity.updateResolutionList();

            // Registers the download button click handler
            this.activity.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A failure hiding the keyboard is only logged; the click still goes on to the
                    // permission check.
                    try {
                        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(activity.bottomSheet.getWindowToken(), 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Check for permissions depending on Android Version
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 1001);
                            return;
                        }
                    } else if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1000);
                        return;
                    }
                    activity.startDownload();
                }
            });
            // On device models containing "72", a long click shares the URL of the selected resolution
            if (android.os.Build.MODEL.contains("72")) {
                this.activity.downloadButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The key is the resolution text up to its first space; with no matching
                        // entry the shared text is null. The activity finishes right after the
                        // chooser is launched.
                        String selected = activity.resolutionEdit.getText().toString().split(" ")[0];
                        String url = DownloadActivity.sharedState.resolutions.get(selected);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, url);
                        intent.setType("text/plain");
                        activity.startActivity(Intent.createChooser(intent, null));
                        activity.finish();
                        return true;
                    }
                });
            }
            this.activity.downloadButton.show();
        }
    }
}
