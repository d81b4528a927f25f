/*
 * Static logger that sends messages at or below the chosen level to Logcat and appends them to a
 * log file under AppSession.cacheRoot. Nothing is written until Start sets enabled; End turns
 * output off and closes the file writer.
 */
package de.pelnevan.comuniodroid;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class Logging {
    private static OutputStreamWriter logWriter;
    private static boolean enabled;
    private static int level;

    public static final int LevelError = 0;
    public static final int LevelDebug = 1;
    public static final int LevelVerbose = 2;

    public static void End() {
        enabled = false;
        if(logWriter != null)
        {
            try {
                logWriter.close();
            } catch (IOException e) {
                // ist eh egal in dem fall
            }
        }
    }

    /**
     * Opens the file in append mode at cacheRoot followed by "comdroid-log.txt"; if it can't be
     * opened, messages still reach Logcat and logWriter keeps its previous value.
     */
    public static void Start(int level, Context c) {
        enabled = true;
        Logging.level = level;

        if(AppSession.cacheRoot == null)
            AppSession.initCacheDirectory(c);

        String logDir = AppSession.cacheRoot;
        FileOutputStream logfile;
        String logfilePath = logDir + "comdroid-log.txt";
        try {
            logfile = new FileOutputStream(logfilePath, true);
            logWriter = new OutputStreamWriter(logfile);
        } catch (FileNotFoundException e) {
            // ignored
        }
    }

    public static void Write(String message) {
        Write("default", message, LevelDebug);
    }

    public static void Write(String tag, String message) {
        Write(tag, message, LevelDebug);
    }

    public static void Write(String tag, String message, int messagelevel) {
        // Lower numbers are more severe: with level LevelDebug (1), LevelError (0) and LevelDebug
        // messages pass while LevelVerbose (2) messages are dropped.
        if (!enabled || messagelevel > level)
            return;

        // Every message that passes goes to Logcat at warning priority, whatever its level.
        Log.w(tag, message + "\n");

        if (logWriter != null) {
            try {
                logWriter.write(tag + ": " + message + "\n");
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Reports only whether a file writer was ever opened; End doesn't clear logWriter, so this
     * stays true after End.
     */
    public static boolean isRunning() {
        return logWriter != null;
    }
}
