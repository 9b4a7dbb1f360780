package cleanup;

import android.content.Context;

import com.dratelio.downloader.DownloadService;

import java.io.File;

/**
 * Deletes the segment files a VOD download leaves in the app's private files directory.
 */
public final class DownloadCleaner {

    public static void cleanUp(Context context) {
        File[] files = new File(context.getFilesDir() + "/299572").listFiles();
        if (files == null) return;
        for (File file : files) file.delete();
    }

    public static void clean(DownloadService service) {
        cleanUp(service);
    }
}
