/*
 * Settles each finished command's outcome on the main thread and then drives CommandRunner's
 * queue, so queued commands start strictly one after another. It reads the session's result and
 * error text, applies the live-download and storage rules, and calls the command's own callback.
 */
package app.download;

import app.download.CommandRunner.CommandCompleteCallback;

/**
 * Runs after a command finishes and turns its result into onComplete or onError, then, whatever
 * the result, starts the next queued command.
 */
public final class FinishHandler implements Runnable {

    public final CommandCompleteCallback listener;
    public final s0.a_2 task;

    public FinishHandler(CommandCompleteCallback listener, s0.a_2 task) {
        this.listener = listener;
        this.task = task;
    }

    @Override
    public final void run() {
        boolean success = false;
        s0.g_2 result = task.j;
        // A null result or any code other than 0 goes to the failure branch.
        if (result != null && result.a == 0) {
            success = true;
        }
        if (success) {
            listener.callback.onComplete();
        } else {
            boolean cancelled = false;
            // For a live download, a result code of 255 is reported as completion instead of an
            // error; for any other download it is still a failure.
            if (result != null && result.a == 255) {
                cancelled = true;
            }

            if (cancelled && listener.info.isLive) {
                listener.callback.onComplete();
            } else {
                String msg = null;
                // The error text is searched for two known messages. Any other text leaves msg
                // null, so onError then receives null.
                final String errorLine = task.f();
                if (errorLine.contains("No space left on device")) {
                    msg = "Download failed - No storage space left";
                } else if (errorLine.contains("Permission denied")) {
                    msg = "Download failed - Downloading to SD card not supported";
                }

                listener.callback.onError(msg);
            }
        }
        // The flag is cleared after the callback, so the execute call below starts at once instead
        // of queuing again. This happens for every outcome.
        listener.runner.running = false;
        if (!listener.runner.pendingQueue.isEmpty()) {
            // Only one command is taken. The rest wait until that one finishes and its own
            // FinishHandler runs.
            CommandRunner.PendingCommand pending = (CommandRunner.PendingCommand) listener.runner.pendingQueue.poll();
            listener.runner.execute(pending.args, pending.callback, pending.info);
        }
    }
}
