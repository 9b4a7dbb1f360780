package app.download;

import android.app.NotificationManager;

/**
 * Pairs a NotificationManager with a mutable lastUpdate time that callers set themselves.
 */
public final class NotificationState {

    public long lastUpdate;
    public NotificationManager manager;

    public NotificationState(NotificationManager manager) {
        this.manager = manager;
    }
}
