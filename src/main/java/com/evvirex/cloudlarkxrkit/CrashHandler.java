/*
 * Installs itself as the process-wide handler for uncaught exceptions and writes each crash's
 * stack trace to a log file. It then passes the crash to the handler that was installed before it,
 * or ends the process if there was none. init must run first, because it records the previous
 * handler and chooses the log directory: external when storage is mounted, internal otherwise.
 */
package com.evvirex.cloudlarkxrkit;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public Thread.UncaughtExceptionHandler defaultHandler;

    public static CrashHandler instance = new CrashHandler();

    public String logDir = "";

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        // The previous handler has to be read before this one replaces it, or it could not be
        // chained to later.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalFilesDir = context.getExternalFilesDir("/larkxr_crashlog/");
            if (externalFilesDir != null) {
                logDir = externalFilesDir.getAbsolutePath();
            } else {
                logDir = "";
            }
        } else {
            logDir = context.getFilesDir().getAbsolutePath() + "/larkxr_crashlog/";
        }
    }

    public final void dumpCrashLog(Throwable e) {
        try {
            File pathf = new File(logDir);
            if (!pathf.exists()) {
                pathf.mkdirs();
            }
            long timesTamp = System.currentTimeMillis();
            // Files are named by date and hour, so crashes in the same hour share one file name.
            // FileWriter without append keeps only the latest trace.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH");
            String date = simpleDateFormat.format(new Date(timesTamp));
            File logf = new File(logDir + File.separator + "crash-" + date + ".log");
            if (!logf.exists()) {
                logf.createNewFile();
            }
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(logf)));
            pw.println(date);
            pw.println();
            e.printStackTrace(pw);
            pw.close();
        } catch (Exception fex) {
            Log.e("CrashHandler", "dump crash info failed");
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The log is written first because the else branch below ends the process.
        dumpCrashLog(throwable);
        throwable.printStackTrace();
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            Process.killProcess(Process.myPid());
            System.exit(1);
        }
    }
}
