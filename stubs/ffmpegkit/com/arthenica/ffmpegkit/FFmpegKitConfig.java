// Stand-in for FFmpegKit (its native library does not load here): sessions run Debian's ffmpeg program.
package com.arthenica.ffmpegkit;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import r0.t;

public class FFmpegKitConfig {

    /** Runs the sessions (r0.t). Its threads are daemons, so an idle pool keeps no program alive. */
    public static final ExecutorService f = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ffmpeg");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Stops the ffmpeg of every running session (0 names them all; this stand-in gives sessions no
     * ids of their own). Each stopped session ends with return code 255.
     */
    public static void nativeFFmpegCancel(long sessionId) {
        t.cancelAll();
    }
}
