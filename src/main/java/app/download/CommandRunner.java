/*
 * Runs FFmpegKit command lines one at a time. execute either starts a command at once or, while
 * the running flag is set, adds it to pendingQueue. A started command is re-split into arguments
 * that respect quoting, wrapped with a line adapter and a completion listener, and handed to
 * FFmpegKitConfig.f. When the command ends, the listener posts a FinishHandler to the main thread,
 * which reports the outcome, clears the flag and starts the next queued command.
 */
package app.download;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.arthenica.ffmpegkit.FFmpegKitConfig;

import java.util.ArrayList;
import java.util.LinkedList;

import model.DownloadInfo;

import r0.t;

public final class CommandRunner {

    /**
     * Receives a command's output lines, then exactly one outcome, either onComplete or onError.
     */
    public interface CommandCallback {
        void onLine(String line);

        void onComplete();

        void onError(String message);
    }

    /**
     * The completion hook attached to each command. It keeps the runner, callback and info so
     * FinishHandler can report the outcome and move the queue forward.
     */
    public final class CommandCompleteCallback implements s0.c_2 {

        public final CommandRunner runner;
        public final CommandCallback callback;
        public final DownloadInfo info;

        public CommandCompleteCallback(CommandRunner runner, CommandCallback callback, DownloadInfo info) {
            this.runner = runner;
            this.callback = callback;
            this.info = info;
        }

        @Override
        public void a(s0.a_2 session) {
            // Posting to the main looper moves outcome handling, and the next queued execute call,
            // onto the main thread.
            new Handler(Looper.getMainLooper()).post(new FinishHandler(this, session));
        }
    }

    /**
     * Forwards each output line to the command's own callback.
     */
    public final class CallbackAdapter implements s0.d_2 {

            public final CommandCallback callback;

            public CallbackAdapter(CommandCallback callback) {
                this.callback = callback;
            }

            @Override
            public void a(String line) {
                callback.onLine(line);
            }
    }

    /**
     * A command that arrived while another was running, held until FinishHandler polls it and
     * passes it back to execute.
     */
    public final class PendingCommand {

        public String[] args;
        public CommandCallback callback;
        public DownloadInfo info;

        public PendingCommand(String[] args, CommandCallback callback, DownloadInfo info) {
            this.args = args;
            this.callback = callback;
            this.info = info;
        }
    }

    /**
     * Set when a command starts and cleared only by FinishHandler. It is volatile so a value
     * written on one thread is seen on another.
     */
    public volatile boolean running = false;
    /**
     * A first-in, first-out list of PendingCommand objects: execute adds to the end and
     * FinishHandler polls from the front.
     */
    public LinkedList pendingQueue = new LinkedList();

    public final void execute(String[] args, CommandCallback callback, DownloadInfo info) {
            if (!running) {
                running = true;
                // The arguments are joined with spaces and split again below, so an argument that
                // contains a space survives only if it carries its own quotes. For example, args
                // -i and 'a b.mp4' join to -i 'a b.mp4' and split back into -i and a b.mp4, with
                // the quotes removed.
                String commandString = TextUtils.join(" ", args);

                s0.b_2 options = new s0.b_2() {
                };
                CallbackAdapter adapter = new CallbackAdapter(callback);
                CommandCompleteCallback listener = new CommandCompleteCallback(this, callback, info);

                // Split the command line on spaces, keeping quoted parts together
                ArrayList list = new ArrayList();
                StringBuilder builder = new StringBuilder();
                boolean inSingleQuote = false;
                boolean inDoubleQuote = false;
                // One pass over the characters. A space outside quotes ends a token, an unescaped
                // quote character toggles quoting and is dropped, and every other character is
                // appended. A quote of one kind inside a quote of the other kind is kept as a
                // literal character.
                for (int i = 0; i < commandString.length(); i++) {
                    Character previous;
                    if (i > 0) {
                        previous = commandString.charAt(i - 1);
                    } else {
                        previous = null;
                    }
                    char current = commandString.charAt(i);
                    if (current == ' ') {
                        if (!inSingleQuote && !inDoubleQuote) {
                            // Runs of spaces produce no empty tokens, because only a non-empty
                            // builder is added.
                            if (builder.length() > 0) {
                                list.add(builder.toString());
                                builder = new StringBuilder();
                            }
                            continue;
                        }
                    } else if (current == '\'' && (previous == null || previous.charValue() != '\\')) {
                        if (inSingleQuote) {
                            inSingleQuote = false;
                            continue;
                        }
                        if (!inDoubleQuote) {
                            inSingleQuote = true;
                            continue;
                        }
                    } else if (current == '"' && (previous == null || previous.charValue() != '\\')) {
                        if (inDoubleQuote) {
                            inDoubleQuote = false;
                            continue;
                        }
                        if (!inSingleQuote) {
                            inDoubleQuote = true;
                            continue;
                        }
                    }
                    builder.append(current);
                }
                // Adds the last token, since the string need not end with a space.
                if (builder.length() > 0) {
                    list.add(builder.toString());
                }
                String[] parsedArgs = (String[]) list.toArray(new String[0]);

                s0.a_2 session = new s0.a_2(parsedArgs, options, adapter, listener);
                t task = new t(session);
                FFmpegKitConfig.f.submit(task);
                return;
            }

            // While a command is running, this call only queues. Its arguments are parsed when
            // FinishHandler calls execute again.
            pendingQueue.add(new PendingCommand(args, callback, info));
        }
}
