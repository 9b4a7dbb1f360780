/*
 * Runs the download screen. It reads a shared link or numeric id from the launching intent and
 * starts background loaders chosen by the kind of URL. Once info arrives, onDownloadReady posts a
 * DownloadInfoUpdater to the UI thread. The user then picks a quality, a time range and a folder
 * in a bottom sheet. Quality labels come from the static sharedState's resolutions, tagged PRO
 * through isProQuality and the billing manager, and for videos that are neither clips nor live
 * they also carry a size estimate based on selectedDuration. Edits to the start or end field
 * recompute that duration and rebuild the list. startDownload, which also reruns after a
 * permission grant, checks the range, picks a free file name, writes url, fileName and outputPath
 * into sharedState, starts the clip or regular download service and closes the screen.
 */
package com.dratelio.downloader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cleanup.DownloadCleaner;
import app.download.ChannelLatestVodTask;
import app.download.LiveDownloadTask;
import app.download.NotificationHelper;
import app.download.ProductDetailsLoader;
import app.download.ProBillingManager;
import app.download.ThresholdUpdater;
import app.download.VodDownloadTask;
import app.download.VodLoader;
import app.download.tasks.DownloadInfoUpdater;
import model.DownloadInfo;

/**
 * Passes itself to ProBillingManager in onCreate as both the context and the purchase callback.
 */
public class DownloadActivity extends Activity implements ProBillingManager.PurchaseCallback {
    /**
     * Static, so it outlives this activity instance and is shared with other code. No method in
     * this class assigns it. Every method here that reads it, including the text watcher,
     * dereferences it without a null check.
     */
    public static DownloadInfo sharedState;
    /**
     * Volatile, so a value written on one thread is seen on another. onCreate hands this activity
     * to loader tasks that run on their own threads.
     */
    public volatile DownloadInfo liveInfo;
    public volatile DownloadInfo latestVodInfo;
    /**
     * Set by onDownloadReady before the UI update is posted, so a reader on another thread sees
     * true once loading has finished.
     */
    public volatile boolean ready;
    public FloatingActionButton downloadButton;
    public View bottomSheet;
    public TextView titleView;
    public TextView channelView;
    public TextView dateView;
    public EditText resolutionEdit;
    public EditText startTimeEdit;
    public EditText endTimeEdit;
    public EditText directoryEdit;
    /**
     * Display labels rebuilt by updateResolutionList. The same objects fill the resolution popup,
     * and their first space-separated token is the key into sharedState.resolutions.
     */
    public ArrayList<CharSequence> resolutionItems = new ArrayList<>();
    /**
     * Length of the chosen range in the same unit as sharedState.duration (seconds, given how the
     * end time is split into h/m/s), clamped at 0 by the text watcher. A value of 0 makes
     * startDownload refuse any non-live download.
     */
    public int selectedDuration = 0;
    public SharedPreferences prefs;
    public ProBillingManager billingManager;

    /**
     * Static entry point that takes the activity explicitly, so it can be called from any thread.
     * runOnUiThread runs the updater at once if already on the UI thread; otherwise it queues the
     * updater.
     */
    public static void onDownloadReady(DownloadActivity activity, DownloadInfo state) {
        activity.ready = true;
        activity.runOnUiThread(new DownloadInfoUpdater(activity, state));
    }

    /**
     * Returns true when a quality needs PRO. Nothing is PRO when only one resolution exists, or
     * when there are two and one is "audio". Otherwise "audio" is free, labels starting with "or"
     * are always PRO, and any other label is PRO when the number before its first 'p' is above the
     * stored "THRESHOLD" (default 800). For example, "1080p60" gives 1080 > 800, so it is PRO,
     * while "720p" gives 720, so it is free.
     */
    public final boolean isProQuality(String quality) {
        if (sharedState.resolutions.size() == 1
                || (sharedState.resolutions.size() == 2 && sharedState.resolutions.containsKey("audio"))) {
            return false;
        } else {
            if (quality.equals("audio")) return false;
            if (quality.startsWith("or")) return true;
            else
                try {
                    return Integer.parseInt(quality.split("p")[0]) >
                            PreferenceManager.getDefaultSharedPreferences(DownloadActivity.this)
                                    .getInt("THRESHOLD", 800);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reached when the text before the first 'p' is not a number. Since "or"
                    // labels already returned above, this yields false and such a label is treated
                    // as free.
                    return quality.startsWith("or");
                }
        }
    }

    /**
     * Rebuilds the labels from sharedState.resolutions in key-set order. It then restores or picks
     * the current selection and re-binds the popup. The text watcher calls it on every start or
     * end edit, so size estimates follow the selected range.
     */
    public final void updateResolutionList() {
        resolutionItems.clear();
        int index = 0;
        for (String q : sharedState.resolutions.keySet()) {
            // Clips and live streams get no size hint: only the label, plus a bold "PRO" when the
            // user isn't PRO.
            if (sharedState.isClip || sharedState.isLive) {
                if (isProQuality(q) && !billingManager.isPro()) {
                    SpannableString proLabel = new SpannableString("  PRO");
                    proLabel.setSpan(new StyleSpan(Typeface.BOLD), 0, proLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    resolutionItems.add(TextUtils.concat(q, proLabel));
                } else {
                    resolutionItems.add(TextUtils.concat(q));
                }
            } else {
                // Bitrates are read by position, so sharedState.bitrates must be in the same order
                // as the key set of resolutions and at least as long.
                long bitrate = sharedState.bitrates.get(index++);
                // selectedDuration is an int, promoted to long by the multiplication, and bitrate
                // is treated as bits per second. For example, 60 s × 8,000,000 / 8 = 60,000,000
                // bytes, which the formatter shows as about 60 MB.
                long estimatedSize = selectedDuration * bitrate / 8; // Size in Bytes
                String sizeString = Formatter.formatShortFileSize(getApplicationContext(), estimatedSize);
                SpannableString sizeHint = new SpannableString("  ~ " + sizeString);
                sizeHint.setSpan(new ForegroundColorSpan(0xFF999999), 0, sizeHint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sizeHint.setSpan(new RelativeSizeSpan(0.8f), 0, sizeHint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The PRO suffix uses extra leading spaces so it sits apart from the size hint.
                // Its text is what later lines test with contains("PRO").
                if (isProQuality(q) && !billingManager.isPro()) {
                    SpannableString proLabel = new SpannableString("    PRO");
                    proLabel.setSpan(new StyleSpan(Typeface.BOLD), 0, proLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    resolutionItems.add(TextUtils.concat(q, sizeHint, proLabel));
                } else {
                    resolutionItems.add(TextUtils.concat(q, sizeHint));
                }
            }
        }
        // With no selection yet, the first label without "PRO" is chosen. If every label is PRO,
        // the field stays empty.
        if (resolutionEdit.length() == 0) {
            for (CharSequence item : resolutionItems) {
                if (item.toString().contains("PRO")) continue;
                resolutionEdit.setText(item);
                break;
            }
        } else {
            // Keeps the user's quality across rebuilds. The key before the first space is matched
            // by prefix against the new labels, so the shown size refreshes for the new range.
            String quality = resolutionEdit.getText().toString().split(" ")[0];
            for (CharSequence item : resolutionItems)
                if (item.toString().startsWith(quality)) {
                    resolutionEdit.setText(item);
                    break;
                }
        }
        // Replaced on every rebuild, so the popup always lists the current labels.
        resolutionEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(DownloadActivity.this, resolutionEdit);
                for (CharSequence item : resolutionItems)
                    popupMenu.getMenu().add(item);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String title = item.getTitle().toString();
                        // Picking a PRO-tagged entry does nothing, so a locked quality can't
                        // become the selection.
                        if (!title.contains("PRO")) {
                            final Spannable span = new Spannable.Factory().newSpannable(title);
                            span.setSpan(new RelativeSizeSpan(1f), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            item.setTitle(span);
                            resolutionEdit.setText(title);
                            // Fills empty range fields with the full video. For example, a
                            // duration of 3725 s becomes 1 h, 2 m and 5 s, shown as "01:02:05".
                            // Setting the text fires the time watcher, which recomputes
                            // selectedDuration.
                            if (startTimeEdit.length() == 0) startTimeEdit.setText("00:00:00");
                            if (endTimeEdit.length() == 0) {
                                int h = sharedState.duration / 3600;
                                int m = (sharedState.duration / 60) % 60;
                                int s = sharedState.duration % 60;
                                endTimeEdit.setText(String.format("%02d:%02d:%02d", h, m, s));
                                endTimeEdit.setSelection(endTimeEdit.getText().length());
                            }
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
    }

    /**
     * Live recordings skip every time check and never get a range suffix. For other videos, an
     * empty start means 0 and an empty end means the full duration. A start at or past the end of
     * the video resets to 0, and an end past it is clamped. A parse failure shows a toast and
     * aborts without starting anything.
     */
    public final void startDownload() {
        String timeRange = "";
        if (!sharedState.isLive)
            if (selectedDuration <= 0) {
                Toast.makeText(DownloadActivity.this, "Invalid time selection", Toast.LENGTH_SHORT).show();
                return;
            } else {
                if (startTimeEdit.length() == 0) {
                    sharedState.startTime = 0;
                } else
                    try {
                        sharedState.startTime = NotificationHelper.parseTime(startTimeEdit.getText().toString());
                        if (sharedState.startTime >= sharedState.duration) sharedState.startTime = 0;
                    } catch (Exception e) {
                        Toast.makeText(DownloadActivity.this, "Invalid start time", Toast.LENGTH_SHORT).show();
                        return;
                    }
                if (endTimeEdit.length() == 0) {
                    sharedState.endTime = sharedState.duration;
                } else
                    try {
                        sharedState.endTime = NotificationHelper.parseTime(endTimeEdit.getText().toString());
                        if (sharedState.endTime > sharedState.duration) sharedState.endTime = sharedState.duration;
                    } catch (Exception e) {
                        Toast.makeText(DownloadActivity.this, "Invalid end time", Toast.LENGTH_SHORT).show();
                        return;
                    }
                // The range suffix is added only when the selection differs from the whole video,
                // e.g. " (1m0s - 5m0s)".
                if (sharedState.startTime != 0 || sharedState.endTime != sharedState.duration)
                    timeRange = " (" + NotificationHelper.formatDuration(sharedState.startTime) + " - " + NotificationHelper.formatDuration(sharedState.endTime) + ")";
            }
        // The first token of the shown label, such as "720p" from "720p  ~ 60 MB", is used both in
        // the file name and as the key whose URL is sent to the service.
        String quality = resolutionEdit.getText().toString().split(" ")[0];
        String dir = directoryEdit.getText().toString();
        File createdir = new File(dir);
        if (!createdir.exists()) createdir.mkdirs();
        // Finds a free name by adding a counter after the quality. If "name_720p.mp4" exists, the
        // next tries are "name_720p_1.mp4", "name_720p_2.mp4" and so on, with any range suffix
        // kept just before ".mp4".
        int num = 1;
        File out = new File(dir + '/' + sharedState.fileName + "_" + quality + timeRange + ".mp4");
        while (out.exists()) {
            out = new File(dir + '/' + sharedState.fileName + "_" + quality + "_" + num++ + timeRange + ".mp4");
        }
        sharedState.url = sharedState.resolutions.get(quality);
        // fileName is overwritten with the final name, extension and suffixes included, and
        // outputPath joins it to the chosen folder.
        sharedState.fileName = out.getName();
        sharedState.outputPath = dir + '/' + sharedState.fileName;
        String toastMessage;
        // Only non-clip downloads are limited to one at a time. Clips always start their own
        // service.
        if (!sharedState.isClip && NotificationHelper.isDownloadRunning(this)) {
            toastMessage = "A download is already in progress";
        } else {
            Intent download = new Intent(DownloadActivity.this,
                    sharedState.isClip ? ClipDownloadService.class : DownloadService.class);
            // From Android O a service started from here must use startForegroundService and then
            // promote itself to the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(download);
            } else {
                startService(download);
            }
            toastMessage = (sharedState.isLive ? "Recording" : "Download")
                    + " started, check notification for progress";
        }
        Toast.makeText(DownloadActivity.this, toastMessage, Toast.LENGTH_LONG).show();
        // Closes the screen whether a download started or the "already in progress" toast was
        // shown.
        finish();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2000 is the request code the folder click handler passes with ACTION_OPEN_DOCUMENT_TREE.
        if (requestCode == 2000) {
            if (resultCode == RESULT_OK) {
                String basePath = null;
                Uri uri = data.getData();
                if (uri != null) {
                    // A tree document id has the form "volume:relative/path", for example
                    // "primary:Download/Clips". The part before the colon identifies the storage
                    // volume.
                    String[] volumes = DocumentsContract.getTreeDocumentId(uri).split(":");
                    String volumeId = volumes.length > 0 ? volumes[0] : null;
                    // Looks up the volume list and each volume's uuid, path and primary flag
                    // through reflection. Any exception is swallowed and leaves basePath null,
                    // which ends up as the root separator.
                    try {
                        StorageManager storageManager = (StorageManager) getSystemService(STORAGE_SERVICE);
                        Class<?> storeVolClazz = Class.forName("android.os.storage.StorageVolume");
                        Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
                        Method getUuid = storeVolClazz.getMethod("getUuid");
                        Method getPath = storeVolClazz.getMethod("getPath");
                        Method isPrimary = storeVolClazz.getMethod("isPrimary");
                        Object result = getVolumeList.invoke(storageManager);
                        final int length = Array.getLength(result);
                        for (int i = 0; i < length; i++) {
                            Object storageVolumeElement = Array.get(result, i);
                            String uuid = (String) getUuid.invoke(storageVolumeElement);
                            Boolean primary = (Boolean) isPrimary.invoke(storageVolumeElement);
                            // primary volume?
                            if (primary && volumeId.equals("primary")) {
                                basePath = (String) getPath.invoke(storageVolumeElement);
                                break;
                            }

                            // other volumes?
                            if (uuid != null) {
                                if (uuid.equals(volumeId)) {
                                    basePath = (String) getPath.invoke(storageVolumeElement);
                                    break;
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    String separator = File.separator;
                    if (basePath == null) {
                        basePath = separator;
                    } else {
                        // The trailing separator is dropped so that joining with the relative path
                        // doesn't produce a double slash.
                        if (basePath.endsWith(separator)) {
                            basePath = basePath.substring(0, basePath.length() - 1);
                        }

                        String fullPath;
                        String[] split = DocumentsContract.getTreeDocumentId(uri).split(":");
                        // An id with no relative part falls back to the separator, which is then
                        // stripped to empty, so the volume root itself is used.
                        if (split.length >= 2) {
                            fullPath = split[1];
                        } else {
                            fullPath = File.separator;
                        }

                        if (fullPath == null) fullPath = separator;
                        if (fullPath.endsWith(separator))
                            fullPath = fullPath.substring(0, fullPath.length() - 1);


                        // Worked case: "/storage/emulated/0" joined with "Download/Clips" gives
                        // "/storage/emulated/0/Download/Clips".
                        if (fullPath.length() > 0) {
                            if (fullPath.startsWith(separator)) {
                                basePath += fullPath;
                            } else {
                                basePath += separator + fullPath;
                            }
                        }
                    }
                }

                directoryEdit.setText(basePath);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Binds views first, then starts billing and the threshold thread, wires the bottom sheet,
     * time fields and folder picker, parses the incoming link and launches loaders. Last, it runs
     * cleanup only when no download is running.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        downloadButton = findViewById(R.id.fab);
        bottomSheet = findViewById(R.id.bottom_sheet);
        titleView = findViewById(R.id.title_text_view);
        channelView = findViewById(R.id.channel_text_view);
        dateView = findViewById(R.id.date_text_view);
        resolutionEdit = findViewById(R.id.resolution_edit_text);
        startTimeEdit = findViewById(R.id.start_time_edit_text);
        endTimeEdit = findViewById(R.id.end_time_edit_text);
        directoryEdit = findViewById(R.id.directory_edit_text);
        prefs = PreferenceManager.getDefaultSharedPreferences(DownloadActivity.this);
        billingManager = new ProBillingManager(this, this);
        // The client is built with the manager as purchase listener and is stored on the manager
        // before the connection starts, with a ProductDetailsLoader as the connection callback.
        BillingClient billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(billingManager)
                .build();
        billingManager.billingClient = billingClient;
        billingClient.startConnection(new ProductDetailsLoader(billingManager));
        new Thread(new ThresholdUpdater(this)).start();
        ViewGroup.LayoutParams observedParams = bottomSheet.getLayoutParams();
        // The layout must place the bottom sheet in a CoordinatorLayout with a
        // BottomSheetBehavior. Otherwise onCreate throws and the activity never shows.
        if (observedParams instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) observedParams).getBehavior();
            if (behavior instanceof BottomSheetBehavior) {
                BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) behavior;
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(View bottomSheet, int newState) {
                        // The download button shrinks away while the sheet is dragged and grows
                        // back once it settles expanded or collapsed. Hiding the sheet closes the
                        // activity.
                        switch (newState) {
                            case BottomSheetBehavior.STATE_EXPANDED:
                            case BottomSheetBehavior.STATE_COLLAPSED:
                                downloadButton.animate().scaleX(1).scaleY(1).setDuration(300).start();
                                break;
                            case BottomSheetBehavior.STATE_HIDDEN:
                                finish();
                                break;
                            case BottomSheetBehavior.STATE_DRAGGING:
                                downloadButton.animate().scaleX(0).scaleY(0).setDuration(300).start();
                                break;
                        }
                    }

                    @Override
                    public void onSlide(View bottomSheet, float slideOffset) {
                    }
                });
            } else {
                throw new IllegalArgumentException("The view is not associated with BottomSheetBehavior");
            }
        } else {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }

        // A single watcher serves both time fields. Focus decides which field is being edited, and
        // an unfocused start field counts as the end field.
        TextWatcher timeTextWatcher = new TextWatcher() {
            // Length before the change, so afterTextChanged adds colons only when text grew and
            // never while the user deletes.
            int lengthBefore;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                EditText editText = startTimeEdit.isFocused() ? startTimeEdit : endTimeEdit;
                lengthBefore = editText.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputes the range the same way startDownload does. For example, start
                // "00:01:00" and end "00:05:00" give 240. A parse error on partly typed text is
                // logged and leaves selectedDuration at its previous value.
                try {
                    int startTime;
                    if (startTimeEdit.length() == 0) startTime = 0;
                    else
                        startTime = NotificationHelper.parseTime(startTimeEdit.getText().toString());
                    int endTime;
                    if (endTimeEdit.length() == 0) endTime = sharedState.duration;
                    else
                        endTime = NotificationHelper.parseTime(endTimeEdit.getText().toString());
                    if (startTime >= sharedState.duration) {
                        sharedState.startTime = 0;
                    }
                    if (endTime > sharedState.duration) endTime = sharedState.duration;
                    selectedDuration = endTime - startTime;
                    if (selectedDuration <= 0) selectedDuration = 0;
                    updateResolutionList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                EditText editText = startTimeEdit.isFocused() ? startTimeEdit : endTimeEdit;
                // Auto-formatting applies only while typing at the end of the field, so edits in
                // the middle are left alone.
                if (editText.getSelectionStart() != editText.length()) return;
                if (editText.length() > lengthBefore) {
                    String input = editText.getText().toString();
                    // A colon is appended once every group so far is exactly two digits: typing
                    // "01" gives "01:", then "01:02" gives "01:02:". The -1 limit keeps an empty
                    // trailing group, so "01:" itself does not qualify and no second colon is
                    // added. The seconds group is the last, so "01:02:03" gets none.
                    String[] split = input.split(":", -1);
                    if (split.length > 2) return;
                    for (String group : split) {
                        if (group.length() != 2 || !TextUtils.isDigitsOnly(group)) return;
                    }
                    // The watcher is detached around setText so the inserted colon doesn't
                    // re-enter these callbacks recursively.
                    editText.removeTextChangedListener(this);
                    editText.setText(input + ":");
                    editText.setSelection(editText.getText().length());
                    editText.addTextChangedListener(this);
                }
            }
        };
        startTimeEdit.addTextChangedListener(timeTextWatcher);
        endTimeEdit.addTextChangedListener(timeTextWatcher);
        directoryEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On Android 11 and later the folder can't be changed here; only a toast is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Toast.makeText(DownloadActivity.this, "Changing download folder is not supported on Android 11+ devices due to Android limitation",
                            Toast.LENGTH_LONG).show();
                } else if (!prefs.getBoolean("SDCARD_ALERT_SHOWN", false)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DownloadActivity.this);
                    alertDialogBuilder.setMessage("Please select a folder from internal storage only, downloading to SD card is not supported due to Android limitation");
                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            startActivityForResult(intent, 2000);
                        }
                    });
                    // Not cancelable, so OK, which opens the folder picker, is the only way out.
                    // The shown flag is saved as soon as the dialog appears, so the warning
                    // appears at most once.
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.show();
                    prefs.edit().putBoolean("SDCARD_ALERT_SHOWN", true).apply();
                } else {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, 2000);
                }
            }
        });
        // A bare number is turned into a video page URL. Other shared text is scanned for the
        // first URL-like substring, falling back to the trimmed text, and a missing extra becomes
        // "".
        String url = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (url != null && TextUtils.isDigitsOnly(url)) url = "https://www.twitch.tv/videos/" + url;
        else if (url != null) {
            Pattern urlPattern = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                            + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                            + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
                    Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
            Matcher matcher = urlPattern.matcher(url);
            if (matcher.find()) url = matcher.group();
            else url = url.trim();
        } else url = "";
        final String lowerUrl = url.toLowerCase();
        // Routing checks substrings in order. A clip link that also contains "video" still goes to
        // the clip loader, and anything that matches neither rule is treated as a live channel.
        if (lowerUrl.contains("clips.") || lowerUrl.contains("/clip/")) {
            new Thread(new VodLoader(url, new DownloadInfoForwarder(this))).start();
        } else if (lowerUrl.contains("/v/") || lowerUrl.contains("/videos/") || lowerUrl.contains("video")) {
            new Thread(new VodDownloadTask(url, new DownloadInfoForwarderAlt(this))).start();
        } else {
            // a live channel: load the stream itself and the channel's latest video in parallel
            new Thread(new LiveDownloadTask(url, new PendingInfoListener(this))).start();
            new Thread(new ChannelLatestVodTask(url, new ResolvedInfoListener(this))).start();
        }
        // Cleanup is skipped while a download runs, presumably so that download's files are left
        // alone.
        if (!NotificationHelper.isDownloadRunning(this)) DownloadCleaner.cleanUp(this);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Storage-permission result (1000); a grant retries startDownload. On denial, if the
        // platform says a rationale should be shown, only a toast appears. If the permission is
        // still denied without a rationale, the app settings page opens. An empty result array, as
        // when the request is interrupted, counts as a denial.
        if (requestCode == 1000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownload();
            } else if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(DownloadActivity.this, "Storage permission is required to download videos", Toast.LENGTH_LONG).show();
                } else if (ContextCompat.checkSelfPermission(DownloadActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(DownloadActivity.this, "Storage permission is required to download videos, please enable it from app settings", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
                }
            }
        } else if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownload();
            } else if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    Toast.makeText(DownloadActivity.this, "Notification permission is required to download videos", Toast.LENGTH_LONG).show();
                } else if (ContextCompat.checkSelfPermission(DownloadActivity.this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(DownloadActivity.this, "Notification permission is required to download videos, please enable it from app settings", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
                }
            }
        }
    }

    /**
     * Single-method callback for delivering a loaded DownloadInfo.
     */
    public interface DownloadCallback {
        void onInfoLoaded(DownloadInfo info);
    }
}
