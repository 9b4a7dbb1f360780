/*
 * Fetches an integer from a remote endpoint and stores it under THRESHOLD in the default shared
 * preferences. The fetch blocks, so this runs as a Runnable off the main thread.
 */
package app.download;

import android.content.Context;
import android.preference.PreferenceManager;

public final class ThresholdUpdater implements Runnable {
    public final Context context;

    public ThresholdUpdater(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            String response = TwitchHttpClient.fetchText("https://downloader.example/api/tdl_threshold");
            // On failure fetchText gives an empty string, so parseInt throws and the stored value
            // is left unchanged.
            int threshold = Integer.parseInt(response.trim());
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putInt("THRESHOLD", threshold)
                    .apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
