/*
 * Drives the app through its real screens on Robolectric, with SiteServer started before each
 * screen, and gives the tests their shared steps: open types a link and returns the download
 * screen, choose picks a quality, tapDownload starts the service the button asked for, and
 * runToEnd collects notifications until the service stops. The start test chains these steps from
 * system properties and prints what the screens showed.
 */
package com.dratelio.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import site.SiteServer;

/**
 * Starts the app as a person would, on Robolectric against the site stand-in:
 * mvn -q test -Dtest=AppStart -Dlink=LINK [-Dquality=Q] [-Dstart=HH:MM:SS] [-Dend=HH:MM:SS] [-Dcatalog=FILE]
 * Its steps are also the tests' way through the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Runs the main looper until done holds; fails after the given seconds. */
    public static void await(BooleanSupplier done, int seconds) throws InterruptedException {
        // Deadline in real time, since work off the main thread runs on the real clock, not looper
        // time.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            // The main looper's clock moves with the real one, so throttled updates still post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checked after idling, so results just posted to the main thread count in this round.
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Sleeping gives background threads time before the next idle.
            Thread.sleep(20);
        }
    }

    /** Types the link on the start screen, taps Download and waits for the download screen's details. */
    public static DownloadActivity open(String link) throws Exception {
        SiteServer.start();
        // Start then point runs before the activity is built, here and again in show, so either
        // entry point works alone.
        SiteServer.point();
        // setup runs create, start, resume and visible, so the views can be clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.url_edit_text)).setText(link);
        main.findViewById(R.id.download_button).performClick();
        // The click starts the download screen by intent; show builds it from that intent.
        return show(shadowOf(main).getNextStartedActivity());
    }

    /** Builds the download screen from its intent, against the site stand-in, and waits for its details. */
    public static DownloadActivity show(Intent intent) throws Exception {
        SiteServer.start();
        SiteServer.point();
        // Cleared first so the wait below ends only when this screen has stored its own details,
        // not an earlier test's.
        DownloadActivity.sharedState = null;
        DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        await(() -> DownloadActivity.sharedState != null, 60);
        return a;
    }

    /** Picks a quality from the popup the quality field opens. */
    public static void choose(DownloadActivity a, String quality) {
        a.resolutionEdit.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's content is either the list itself or a view holding it as android.R.id.list.
        ListView list = popup.getContentView() instanceof ListView ? (ListView) popup.getContentView()
                : (ListView) popup.getContentView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().split(" ")[0].equals(quality)) {
                // Position and id are both i.
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        throw new AssertionError("no quality " + quality);
    }

    /** Taps the download button with the notification permission granted and starts the service it asked for. */
    public static ServiceController<? extends Service> tapDownload(DownloadActivity a) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the click so the button starts the service directly instead of asking for
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        a.downloadButton.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        // Null when the click started nothing, such as after a validation toast.
        if (started == null) return null;
        // Clip intents build ClipDownloadService; every other started service is built as
        // DownloadService.
        Class<? extends Service> type = started.getComponent().getClassName().equals(ClipDownloadService.class.getName())
                ? ClipDownloadService.class : DownloadService.class;
        ServiceController<? extends Service> service = Robolectric.buildService(type, started);
        // startCommand with no flags and start id 1 runs the download the intent describes.
        service.create().startCommand(0, 1);
        return service;
    }

    public static NotificationManager nm() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A notification as "title: text". */
    public static String line(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** Runs the service until it stops itself; returns each notification it posted, as "title: text". */
    public static List<String> runToEnd(ServiceController<? extends Service> service, int seconds) throws Exception {
        // Kept in first-seen order; a notification updated in place adds an entry each time its
        // title or text changes.
        List<String> shown = new ArrayList<>();
        await(() -> {
            List<Notification> all = new ArrayList<>(shadowOf(nm()).getAllNotifications());
            Notification fg = shadowOf(service.get()).getLastForegroundNotification();
            // The foreground notification goes first, ahead of those in the notification manager.
            if (fg != null) all.add(0, fg);
            for (Notification n : all) {
                if (!shown.contains(line(n))) shown.add(line(n));
            }
            // The wait ends only once the service has stopped itself.
            return shadowOf(service.get()).isStoppedBySelf();
        }, seconds);
        // Destroyed only after the last notifications are read.
        service.destroy();
        return shown;
    }

    @Test
    public void start() throws Exception {
        // Only the link is required; quality, start and end are applied when given.
        String link = System.getProperty("link");
        if (link == null) throw new IllegalArgumentException("give -Dlink=LINK");
        DownloadActivity a = open(link);
        // The screen closed itself instead of showing details; the latest toast is printed as the
        // reason.
        if (a.isFinishing()) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        System.out.println("Title:    " + a.titleView.getText());
        System.out.println("Channel:  " + a.channelView.getText());
        System.out.println("Date:     " + a.dateView.getText());
        // The hints show the default times; (off) marks a disabled field.
        System.out.println("Start:    " + a.startTimeEdit.getHint() + (a.startTimeEdit.isEnabled() ? "" : " (off)"));
        System.out.println("End:      " + a.endTimeEdit.getHint() + (a.endTimeEdit.isEnabled() ? "" : " (off)"));
        System.out.println("Folder:   " + a.directoryEdit.getText());
        for (CharSequence q : a.resolutionItems) System.out.println("Quality:  " + q);
        if (System.getProperty("quality") != null) choose(a, System.getProperty("quality"));
        if (System.getProperty("start") != null) a.startTimeEdit.setText(System.getProperty("start"));
        if (System.getProperty("end") != null) a.endTimeEdit.setText(System.getProperty("end"));
        System.out.println("Chosen:   " + a.resolutionEdit.getText() + " " + a.startTimeEdit.getText() + " - " + a.endTimeEdit.getText());
        ServiceController<? extends Service> service = tapDownload(a);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        // No service means the tap was refused, and the toast above says why.
        if (service == null) return;
        for (String n : runToEnd(service, 300)) System.out.println("Notification: " + n);
        File saved = new File(DownloadActivity.sharedState.outputPath);
        File copy = new File("target", saved.getName());
        // The output named in sharedState is copied into target, replacing any earlier copy.
        if (saved.exists()) Files.copy(saved.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("Saved:    " + (saved.exists() ? copy.getAbsolutePath() + " (" + saved.length() + " bytes)" : "nothing"));
    }
}
