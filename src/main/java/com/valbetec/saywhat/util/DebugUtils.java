package com.valbetec.saywhat.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.valbetec.saywhat.R;
import com.valbetec.saywhat.app.Consts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * Debug utilities that can be used during development and testing.
 */
public final class DebugUtils {

    public static final boolean DEBUGGABLE = false;

    public static final boolean COLLECT_LOGS = false;

    public static int LOG_LEVEL = 6;

    private DebugUtils() {}

    /**
     * Always returns false, so every branch gated on it is skipped: no crash handler is installed
     * and getJabberHost never tries local_jabber_host.
     */
    public static boolean isDebuggable(Context context) {
        return false;
    }

    public static void showDebugToast(Context context, String message) {
    }

    /**
     * The app might crash in debug test and there needs a way to report the crash stacktrace for debugging.<br/><br/>
     *
     * After each activity crash, the replaced UnCaughtExceptionHandler writes the stacktrace to a log file,
     * and the next time the app runs it will read the log file and send an email with the stacktrace.
     * Developers can then use the email crash log to investigate the crash.
     */
    public static void replaceUncaughtExceptionHandler(Context context) {
        if(DebugUtils.isDebuggable(context)) {
            final Context ctx = context.getApplicationContext();
            // Read before installing the handler, because readFromFile deletes the log after a
            // successful read, so each crash is offered for sending only once.
            final String stackTrace = DebugUncaughtExceptionHandler.readFromFile(ctx);
            if(stackTrace != null) {
                final String appName = ctx.getString(R.string.app_name);
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_SUBJECT, appName + ": Uncaught Exception Details");
                intent.putExtra(Intent.EXTRA_TEXT, stackTrace);
                // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK.
                ctx.startActivity(Intent.createChooser(intent, appName + ": Send Uncaught Exception Details to Developer...").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Toast.makeText(ctx, String.format("You are using a debug version of the %s app." +
                        " There was an app crash last time." +
                        " Please send crash details to the developer's email", appName), Toast.LENGTH_LONG).show();
            }
            // Call this once per process; a second call finds its own handler already installed
            // and throws.
            Thread.UncaughtExceptionHandler defHandler = Thread.getDefaultUncaughtExceptionHandler();
            if(!(defHandler instanceof DebugUncaughtExceptionHandler))
                Thread.setDefaultUncaughtExceptionHandler(new DebugUncaughtExceptionHandler(ctx, defHandler));
            else
                throw new RuntimeException("UncaughtExceptionHandler is already replaced");
        }
    }

    /**
     * An exception handler that, when it receives an uncaught exception from any thread,
     * writes the stacktrace into a designated file in {@link Context#MODE_PRIVATE} internal storage
     * and then passes the exception on to the previous default handler.<br/><br/>
     *
     * The next time the app runs, it checks if there is an error file that was not processed from last time.
     * If it is the case, it offers to email the error log report to the developer.<br/><br/>
     */
    private static final class DebugUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

        private static final String STACK_TRACE_LOG_FILE = "stacktrace.log";
        private final Thread.UncaughtExceptionHandler mDefHandler;
        private final Context mAppContext;
        DebugUncaughtExceptionHandler(Context appCtx, Thread.UncaughtExceptionHandler defHandler) {
            mAppContext = appCtx;
            mDefHandler = defHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            //write the error to the internal log file so it can be sent the next time the app runs,
            //then let the default handler deal with the exception
            writeToFile(mAppContext, ex);
            // Passes the crash on to the previous handler so the usual crash handling and process
            // termination still happen after the log is written.
            mDefHandler.uncaughtException(thread, ex);
        }

        /**
         * MODE_PRIVATE without append overwrites the file, so only the latest crash is kept.
         * Failures are only printed, so uncaughtException still reaches the previous handler.
         */
        static void writeToFile(Context appContext, Throwable ex) {
            PrintStream ps = null;
            try {
                //MODE_PRIVATE indicating only this app can have access to this file
                ps = new PrintStream(appContext.openFileOutput(STACK_TRACE_LOG_FILE, Context.MODE_PRIVATE), true, "UTF-8");
                ex.printStackTrace(ps);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(ps != null)
                    ps.close();
            }
        }

        /**
         * Returns null when no log exists or reading fails. On failure the file is kept and read
         * again on the next launch. readLine strips line breaks, so the stack trace comes back as
         * one joined line.
         */
        static String readFromFile(Context appContext) {
            File forRemoval = appContext.getFileStreamPath(STACK_TRACE_LOG_FILE);
            if(forRemoval.exists()) {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(appContext.openFileInput(STACK_TRACE_LOG_FILE), "UTF-8"));
                    final StringBuilder content = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        content.append(line);
                    }
                    reader.close();
                    // Cleared so the finally block does not close the reader a second time.
                    reader = null;
                    forRemoval.delete();
                    return content.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if(reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Email the latest system information logs to whoever wants the logs<br/>
     */
    public static void sendSystemLogs(Context context) {
        try {
            // -d dumps the current log buffer and exits, which lets the read loop end. threadtime
            // adds date, time, pid and tid to each line.
            final Process process = Runtime.getRuntime().exec(
                    new String[]{"/system/bin/logcat", "-v", "threadtime", "-d"});
            final BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line;
            final StringBuilder log=new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append('\n');
            }
            bufferedReader.close();
            // The contents of Log.MY_LOGS come first, followed by the logcat dump.
            final String forErrorEmail = "SayWhat Logs:\n\n" +Log.MY_LOGS.toString() + "\n\n\n"+log.toString();
            final String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() +"/logs.txt";
            FileOutputStream out = new FileOutputStream(fileName);
			/*
			 * This logic will make sure that the file
			 * is overwritten and the whole content of the old FILE
			 * is replaced with the new content
			 *
			 */
            Writer writer = new OutputStreamWriter(out, "UTF-8");
            writer.write(forErrorEmail);
            writer.flush();
            writer.close();
            out.close();
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Device logs");
            intent.putExtra(Intent.EXTRA_TEXT, "The logs are attached.");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fileName));
            context.startActivity(Intent.createChooser(intent, ": Send Logs...").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns jabber_host unless the app is debuggable and local_jabber_host resolves, and
     * resolving may do a network lookup. Returns null when jabber_host is missing.
     */
    public static String getJabberHost(Context context, Properties properties) {
        String jabberHost = properties.getProperty(Consts.CONFIG_JABBER_HOST);
        if (DebugUtils.isDebuggable(context))
            try {
                String localJabberHost = properties.getProperty(Consts.CONFIG_JABBER_LOCAL_HOST);
                InetAddress.getByName(localJabberHost);
                jabberHost = localJabberHost;
            } catch (UnknownHostException e) {
            }
        return jabberHost;
    }

}
