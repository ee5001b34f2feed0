/*
 * Records tagged messages both in memory, for display, and in dated text files. log and error
 * build "[tag] message", add a DebuggerLog to a bounded concurrent queue, pass it to the optional
 * UI listener on the event dispatch thread, and append a timestamped line to a per-category file
 * for the day. exception writes the message through error, then writes the full stack trace to a
 * separate exceptions file. setUiListener replays the buffered entries, so a listener registered
 * late still sees earlier messages. The static initializer creates the log directory when the
 * class loads.
 */
package com.fennovio.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

public class Debugger {

    /**
     * Upper bound on in-memory entries; once it is exceeded, the oldest entries are removed first.
     */
    private static final int MAX_QUEUE_SIZE = 1000;

    /**
     * Lock-free queue so log calls from any thread can add entries; its size() walks the whole
     * queue on each call.
     */
    private static final ConcurrentLinkedQueue<DebuggerLog> queue = new ConcurrentLinkedQueue<>();

    /**
     * When null, entries are still queued but nobody is notified.
     */
    private static Consumer<DebuggerLog> uiListener;

    /**
     * SimpleDateFormat is not thread-safe; these shared instances are only used in writeToFile,
     * which is synchronized.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyyMMdd");

    private static final SimpleDateFormat TIME_FORMAT =
            new SimpleDateFormat("HH:mm:ss");

    /**
     * Relative path, so the directory is resolved against the process working directory.
     */
    private static final File LOG_DIR = new File("logs");

    static {
        if (!LOG_DIR.exists()) {
            LOG_DIR.mkdirs();
        }
    }

    /* =========================
       Public API
       ========================= */

    public static void setUiListener(Consumer<DebuggerLog> listener) {

        // Replay runs on the calling thread, not through invokeLater, so the listener sees every
        // buffered entry in order before this method returns.
        uiListener = listener;

        if (uiListener != null) {
            for (DebuggerLog log : queue) {
                uiListener.accept(log);
            }
        }
    }

    public static void log(String tag, String message) {

        // Example: tag "API" and message "ok" give "[API] ok".
        String text = "[" + tag + "] " + message;

        addLog(new DebuggerLog("LOG", text));

        writeToFile("logs", text);
    }

    public static void error(String tag, String message) {

        String text = "[" + tag + "] " + message;

        addLog(new DebuggerLog("ERROR", text));

        writeToFile("errors", text);
    }

    public static void exception(String tag, Throwable e) {
        // A null throwable is ignored entirely, with nothing written to memory or file.
        if (e == null) return;

        // Append the standard error message as a normal error
        error(tag, e.getMessage());

        // Capture the full stack trace
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String exceptionDetails = sw.toString();

        // Normalize line endings of the trace
        String[] lines = exceptionDetails.split("\\r?\\n");
        StringBuilder formattedTrace = new StringBuilder();
        for (String line : lines) {
            formattedTrace.append(line).append("\n");
        }

        // Stack traces go to their own "exceptions" log file
        writeToFile("exceptions", "[" + tag + "]\n" + formattedTrace);
    }

    /* =========================
       Internal
       ========================= */

    private static void addLog(DebuggerLog log) {

        queue.add(log);

        /* Keep only last 1000 logs */
        while (queue.size() > MAX_QUEUE_SIZE) {
            queue.poll();
        }

        if (uiListener != null) {
            // The listener is called on the event dispatch thread, because it may update Swing
            // components.
            SwingUtilities.invokeLater(() -> uiListener.accept(log));
        }
    }

    /* =========================
       File Writing
       ========================= */

    private static synchronized void writeToFile(
            String category,
            String text) {
        String date = DATE_FORMAT.format(new Date());
        String time = TIME_FORMAT.format(new Date());

        // One file per category per day, named like "errors_<yyyyMMdd>.txt", so a new file starts
        // when the date changes.
        File file = new File(
                LOG_DIR,
                category + "_" + date + ".txt");

        // FileWriter with append=true adds to the day's file; try-with-resources closes it after
        // each line.
        try (PrintWriter writer =
                     new PrintWriter(new FileWriter(file, true))) {
            writer.println("[" + time + "] " + text);

        } catch (IOException e) {
            // Write failures go only to standard error; the caller is never told.
            e.printStackTrace();
        }
    }
}
