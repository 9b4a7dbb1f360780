// Stand-in for FFmpegKit's session runner: instead of the native library it runs Debian's ffmpeg program.
package r0;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import s0.a_2;
import s0.g_2;

/**
 * Runs one session: ffmpeg with the session's arguments, each printed line to the line callback,
 * then the return code and the completion callback.
 */
public class t implements Runnable {

    /** The tasks whose ffmpeg has started and not yet been waited for; also the lock of their state. */
    private static final Set<t> running = new HashSet<>();

    private final a_2 session;
    private Process process;
    private boolean cancelled;

    public t(a_2 session) {
        this.session = session;
    }

    /** Stops every running ffmpeg (SIGTERM, so it closes its output file); each ends with 255. */
    public static void cancelAll() {
        synchronized (running) {
            for (t task : running) {
                if (task.process.isAlive()) {
                    task.cancelled = true;
                    task.process.destroy();
                }
            }
        }
    }

    @Override
    public void run() {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(session.args));
        Integer exitCode = null;
        try {
            synchronized (running) {
                process = new ProcessBuilder(command).redirectErrorStream(true).start();
                running.add(this);
            }
            // ffmpeg reads keys from its input; it gets none.
            process.getOutputStream().close();
            Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder();
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                session.output.append(buffer, 0, count);
                for (int i = 0; i < count; i++) {
                    // Progress lines end with '\r', the others with '\n'.
                    if (buffer[i] == '\r' || buffer[i] == '\n') {
                        deliver(line);
                    } else {
                        line.append(buffer[i]);
                    }
                }
            }
            deliver(line);
            exitCode = process.waitFor();
        } catch (IOException | InterruptedException e) {
            session.output.append(e).append('\n');
        } finally {
            synchronized (running) {
                running.remove(this);
            }
        }
        if (cancelled) {
            exitCode = 255;
        }
        if (exitCode != null) {
            session.j = new g_2(exitCode);
        }
        session.completeCallback.a(session);
    }

    private void deliver(StringBuilder line) {
        if (line.length() > 0) {
            session.lineCallback.a(line.toString());
            line.setLength(0);
        }
    }
}
