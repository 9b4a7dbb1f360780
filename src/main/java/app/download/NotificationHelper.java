/*
 * Static helpers for download notifications: cleaning file names, building bold shortened titles
 * and size subtexts, converting clock strings to seconds and back, creating a silent channel,
 * keeping builders from sounding or vibrating, checking whether DownloadService runs, and asking
 * the media scanner to index a file. No state is kept, but formatSubText writes the parsed size
 * back into the DownloadInfo it receives.
 */
package app.download;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.style.StyleSpan;

import com.dratelio.downloader.DownloadService;

import compat.NotificationApi26;

import model.DownloadInfo;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class NotificationHelper {

	public static String sanitizeFileName(String name) {
		// Every character other than letters, digits, underscore, dot and hyphen becomes a space,
		// whitespace runs shrink to one, and ends are trimmed, so "a/b: c" gives "a b c"; a name
		// with nothing left falls back to a timestamp.
		name = name.replaceAll("[^\\w.-]", " ").replaceAll("\\s+", " ").trim();
		if (name.isEmpty()) {
			name = "video-" + System.currentTimeMillis();
		}
		return name;
	}

	public static SpannableString formatTitle(String prefix, String title) {
		if (prefix != null)
			title = prefix + ' ' + title;

		// Titles over 40 characters keep their first 28 and last 12 characters around "...",
		// giving 43.
		if (title.length() > 40)
			title = title.replaceFirst("(.{28}).+(.{12})", "$1...$2");

		SpannableString titleSpan = new SpannableString(title);
		// Bolding starts at the prefix length, so the joining space and title are bold while the
		// prefix is not.
		titleSpan.setSpan(new StyleSpan(Typeface.BOLD), prefix == null ? 0 : prefix.length(), titleSpan.length(), 0);
		return titleSpan;
	}

	public static void scanMediaFile(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
		context.sendBroadcast(intent);
	}

	public static void createDownloadChannel(NotificationManager manager) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("notification_channel_id", "Download notifications", NotificationManager.IMPORTANCE_DEFAULT);
			channel.setSound(null, null);
			channel.enableVibration(false);
			channel.enableLights(false);
			manager.createNotificationChannel(channel);
		}
	}

	public static int parseTime(String duration) throws ParseException {
		// One trailing colon is dropped, then colons are counted to pick the pattern; "1:02:03"
		// has two, reads as HH:mm:ss and yields 3723.
		if (duration.endsWith(":")) duration = duration.substring(0, duration.length() - 1);
		int count = duration.length() - duration.replaceAll(":", "").length();
		SimpleDateFormat format;
		switch (count) {
			case 0:
				format = new SimpleDateFormat("ss");
				break;
			case 1:
				format = new SimpleDateFormat("mm:ss");
				break;
			case 2:
				format = new SimpleDateFormat("HH:mm:ss");
				break;
			default:
				throw new ParseException("", 0);
		}
		// GMT makes the parsed time an offset from the epoch, so milliseconds divided by 1000 are
		// seconds.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return (int) (format.parse(duration).getTime() / 1000L);
	}

	public static void applyDefaults(Notification.Builder builder) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			NotificationApi26.disableAlerts(builder);
		else {
			builder.setSound(null, null);
			builder.setVibrate(null);
		}
	}

	@SuppressWarnings("deprecation")
	public static boolean isDownloadRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
			if (service.service.getClassName().equals(DownloadService.class.getName())) return true;
		return false;
	}

	// Reads the size from a progress line of the form "...size=<n>kB..."
	public static String formatSubText(Context context, DownloadInfo info, String last) {
		// Without a progress line, the size already stored is shown.
		if (last == null) return Formatter.formatShortFileSize(context, info.size);
		try {
			int index = last.indexOf("size=");
			String kilobytes = last.substring(index + 5, last.indexOf("kB")).trim();
			// The text between "size=" and "kB" is read as kilobytes and stored in bytes, so
			// "size= 2048kB" sets 2048000; any parse failure returns an empty string.
			info.size = Long.parseLong(kilobytes) * 1000;
			return Formatter.formatShortFileSize(context, info.size);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String formatDuration(int duration) {
		int hours = duration / 3600, minutes = (duration % 3600) / 60, seconds = duration % 60;
		// Zero hours or minutes are left out but seconds always show: 3723 gives "1h2m3s", 3600
		// gives "1h0s".
		return (hours != 0 ? hours + "h" : "") + (minutes != 0 ? minutes + "m" : "") + seconds + "s";
	}
}
