package com.lorvidex.neurozoid.util;

import android.os.Environment;
import android.util.Log;

import com.lorvidex.neurozoid.exception.SessionCancelledException;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

/**
 * Logger class to allow pass log strings to all items of fListeners;
 * @see LoggerListener
 */
public class Logger {

    /**
     * A message is emitted when its level is at most fLogLevel, so LEVEL_DETAIL also passes
     * LEVEL_LITE messages.
     */
    public static final int LEVEL_LITE = 1;

    public static final int LEVEL_DETAIL = 2;

    /**
     * The leading slash is needed because this is appended directly after the package directory
     * name.
     */
    public static final String LOG_FILE = "/log.txt";

    /**
     * Log path is <external storage>/data/<package>/log.txt.
     */
    private static final String LOG_PATH_BASE = "/data/";

    private static final String THREAD_NAME_DEFAULT = "Thread";

    /**
     * Singleton instance of the Logger class
     */
    private static Logger mInstance = null;

    /**
     * Package name of the application (initialized in constructor)
     */
    private static String fPackageName = null;

    /**
     * Flag whether the current build of the application is DEBUG ( or RELEASE )
     */
    private boolean mIsDebuggable = false;

    /**
     * List of the registered log event listeners
     */
    private List<LoggerListener> fListeners = new ArrayList<LoggerListener>();

    /**
     * Current log level, which flushes additional debug information to the log facilities
     */
    private int fLogLevel = LEVEL_DETAIL;

    /**
     * Name of the file for logging
     */
    private String fFileName = null;

    /**
     * Thread which flushes messages ( @see {@link LoggerThread#addLogItem(LogItem)} ) to the log facilities
     */
    private LoggerThread loggerThread = null;

    /**
     * Opens, appends and closes the file for each message, creating parent directories first.
     * Errors go to printStackTrace rather than Logger, so its own failures are not fed back into
     * the queue.
     */
    private LoggerListener fFileListener = new LoggerListener() {

        @Override
        public void onLog(String message) {
            try {

                File f = new File(fFileName);

                if (!f.exists()) {
                    File d = new File(f.getParent());
                    if (!d.exists()) {
                        d.mkdirs();
                    }
                    f.createNewFile();
                }

                FileWriter fw = new FileWriter(f, true);

                // A bare LF becomes CRLF and an existing CRLF is kept; for example, "a\nb\r\nc"
                // becomes "a\r\nb\r\nc".
                try {
                    fw.write(message.replaceAll("(?<!\\r)\\n", "\r\n") + "\r\n");

                    fw.flush();
                } finally {
                    fw.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void rotateLog( Date date ) {
            try {
                // Renames log.txt to log-yyyyMMdd-HHmmss.txt. The next onLog call then starts a
                // new file at the old name.
                String _fileName = Logger.addDateTimeIntoFileName( fFileName, date );
                File f = new File( fFileName );
                f.renameTo( new File(_fileName) );
            } catch (Exception e) {
                Logger.log( e );
            }
        }
    };

    private LoggerListener fLogcatListener = new LoggerListener() {

        @Override
        public void onLog(String message) {
            // The tag is the current package name, so initLogger changes it too.
            Log.i(fPackageName, message);
        }

        @Override
        public void rotateLog(Date date) {
            this.onLog( " ***** Rotate Log ***** " + date.toString() );
        }
    };


    /**
     * Singleton getter method
     *
     * @return Singleton instance of the Logger class
     */
    public static Logger getInstance() {
        // Created on first use; the constructor registers the file and logcat listeners.
        if (mInstance == null) {
            mInstance = new Logger();
        }
        return mInstance;
    }

    /**
     * Singleton private constructor
     */
    private Logger() {
        // Defaults to this class's package until initLogger replaces it.
        fPackageName = this.getClass().getPackage().getName();
        buildFileName();
        fListeners.add(fFileListener);
        fListeners.add(fLogcatListener);
        // Overrides the field default of LEVEL_DETAIL, so logd output is dropped until the level
        // is raised.
        setLogLevel(LEVEL_LITE);
    }

    /**
     * Return flag whether the current build of the application DEBUGGABLE
     *
     * @return True - debuggable build; otherwise - false
     */
    public boolean isDebuggable() {
        return mIsDebuggable;
    }

    /**
     * Set flag whether the current build of the application DEBUGGABLE
     *
     * @param isDebuggable Value of the flag
     */
    public void setDebuggable(boolean isDebuggable) {
        mIsDebuggable = isDebuggable;
    }

    /**
     * Add new listener to the list of the Logger's listeners
     *
     * @param listener Implementation of LoggerListener
     */
    public void addListener(LoggerListener listener) {
        fListeners.add(listener);
    }

    /**
     * Remove listener from the list of Logger's listeners
     *
     * @param listener Implementation of LoggerListener
     */
    public void removeListener(LoggerListener listener) {
        fListeners.remove(listener);
    }

    /**
     * Set log level
     *
     * @param logLevel LEVEL_LITE - 1, LEVEL_DETAIL - 2
     */
    public void setLogLevel(int logLevel) {
        // Other values are ignored, which keeps the level within 1..2.
        if (logLevel == LEVEL_LITE || logLevel == LEVEL_DETAIL) {
            fLogLevel = logLevel;
        }
    }

    /**
     * Get current log level
     *
     * @return Returns current log level ( LEVEL_LITE - 1, LEVEL_DETAIL - 2 )
     */
    public int getLogLevel() {
        return fLogLevel;
    }

    /**
     * Build string for the full path to the file with logs ( external storage )
     */
    @SuppressWarnings("deprecation")
    private void buildFileName() {
        String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        fFileName = externalPath + LOG_PATH_BASE + fPackageName + LOG_FILE;
    }

    /**
     * Initialize Logger with package name of the application
     *
     * @param packageName Package name
     */
    public void initLogger(String packageName) {
        // The file listener reads fFileName for each message, so later messages go to the new
        // path.
        fPackageName = packageName;
        buildFileName();
    }

    /**
     * Return short name of the class and name of the calling method
     *
     * @return Short name of the class and name of the calling method
     */
    private String getCallingMethod() {
        // Skips frames up to and including Logger's own and returns the first frame after them,
        // which is the caller of log or logd, for example "DataSaver.copy".
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        boolean isLoggerFound = false;
        for (int i = 0; i < stackTrace.length; i++) {
            StackTraceElement ste = stackTrace[i];
            if (ste.getClassName().equals(Logger.class.getName())) {
                isLoggerFound = true;
            } else {
                if (isLoggerFound) {
                    String className = ste.getClassName();
                    return className.substring(className.lastIndexOf('.') + 1) + "." + ste.getMethodName();
                }
            }
        }
        return "<unknown>";
    }

    /**
     * Return calculates string with information about thread (id and name)
     *
     * @param thread Thread object
     * @return String with information about thread
     */
    public static String getThreadName(Thread thread) {
        String threadName = thread.getName();
        // A null or empty name falls back to "Thread", giving for example "Thread_12".
        if (threadName == null || "".equals(threadName))
            threadName = THREAD_NAME_DEFAULT;
        return threadName + "_" + thread.getId();
    }

    /**
     * Return string with information about current thread (id and name)
     *
     * @return String with information about current thread
     */
    public static String getCurrentThreadName() {
        return getThreadName(Thread.currentThread());
    }

    /**
     * Add string with info to the log
     *
     * @param msg   String with info
     * @param level Level of message ( 1 - info; 2 - debug )
     */
    private synchronized void addToLog(String msg, int level) {
        // Nothing is queued unless setDebuggable(true) was called; the default is false.
        if (mIsDebuggable && level <= fLogLevel) {
            // The worker starts on the first accepted message. Once it ends it sets itself to
            // null, and the next message starts a new one.
            if (loggerThread == null) {
                loggerThread = new LoggerThread();
                loggerThread.start();
            }
            // Time, caller and thread are captured here on the calling thread, because the worker
            // thread has a different stack.
            Date dt = Calendar.getInstance(Locale.ENGLISH).getTime();
            String mtd = getCallingMethod();
            String thd = getCurrentThreadName();
            loggerThread.addLogItem(new LogItem(dt, mtd, thd, msg));
        }
    }

    /**
     * Is message queue of log facilities empty or not
     *
     * @return True - empty; false - not empty
     */
    public static boolean isQueueEmpty() {
        Logger instance = Logger.getInstance();
        // No worker means nothing has been queued.
        return (instance.loggerThread != null) ? instance.loggerThread.isEmpty() : true;
    }

    /**
     * Write message info to all registered log facilities
     *
     * @param msg Message info
     */
    public static void log(String msg) {
        Logger.getInstance().addToLog(msg, LEVEL_LITE);
    }

    /**
     * Write message info to all registered log facilities only in DEBUG level
     *
     * @param msg Message info
     */
    public static void logd(String msg) {
        Logger.getInstance().addToLog(msg, LEVEL_DETAIL);
    }

    /**
     * Write some useful information about exception to all registered log facilities
     *
     * @param e Exception data
     */
    public static void log(Throwable e) {
        Logger.log(e, null);
    }

    /**
     * Write some useful information about exception to all registered log facilities
     *
     * @param e   Exception data
     * @param msg Additional message info
     */
    public static void log(Throwable e, String msg) {
        if (msg != null && !"".equals(msg)) {
            Logger.log(String.format(" +++++ %s: Exception - %s: %s", msg, e.getClass().getName(), e.getMessage()));
        } else {
            Logger.log(String.format(" +++++ Exception - %s: %s", e.getClass().getName(), e.getMessage()));
        }
        // Stack traces go out at detail level only, and are skipped for cancellation and
        // interruption.
        if (!SessionCancelledException.class.isInstance(e) && !InterruptedException.class.isInstance(e)) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Logger.logd(sw.toString());
        }
    }

    /**
     * Request to all log facilities to rotate flux logs
     */
    public static void rotateLog() {
        Logger.rotateLog( new Date() );
    }
    /**
     * Request to all log facilities to rotate flux logs
     */
    public static void rotateLog( Date date ) {
        try {
            List<LoggerListener> listeners = Logger.getInstance().fListeners;
            // Listeners rotate in registration order, and the first exception stops the rest.
            for( int i = 0; i < listeners.size(); i++ ) {
                listeners.get(i).rotateLog( date );
            }
        } catch( Exception e ) {
            Logger.log(e);
        }
    }

    public static String addDateTimeIntoFileName( String fileName, Date tmSuffix ) {
        SimpleDateFormat sdf = new SimpleDateFormat( "-yyyyMMdd-HHmmss" );
        // 46 is '.', so the suffix goes before the last extension: "log.txt" becomes
        // "log-yyyyMMdd-HHmmss.txt". A name with no dot makes substring throw
        // StringIndexOutOfBoundsException.
        int dotPos = fileName.lastIndexOf(46);
        return fileName.substring( 0, dotPos ) + sdf.format( tmSuffix) + fileName.substring( dotPos );
    }

    public static String addSuffixIntoFileName( String fileName, String suffix ) {
        int dotPos = fileName.lastIndexOf(46);
        return fileName.substring( 0, dotPos ) + suffix + fileName.substring( dotPos );
    }

    public static String getFullPathForExternalStorage( String fileName, Date tmSuffix ) {
        return getFullPathForExternalStorage( fileName, true, tmSuffix );
    }
    public static String getFullPathForExternalStorage( String fileName ) {
        return getFullPathForExternalStorage( fileName, false, new Date() );
    }
    @SuppressWarnings( "deprecation" )
    public static String getFullPathForExternalStorage( String fileName, boolean isAddDateTime, Date tmSuffix )
    {
        String s = ( isAddDateTime ) ? addDateTimeIntoFileName( fileName, tmSuffix ) : fileName;
        String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Same directory as the log file: <external storage>/data/<package>/<name>.
        return externalPath + LOG_PATH_BASE + fPackageName + "/" + s;
    }

    /**
     * Thread which watches log facilities queue and transfers all log messages to all registered log facilities
     */
    private class LoggerThread extends Thread {

        /**
         * Queue of the log log facilities items
         */
        private Queue<LogItem> logItems;

        /**
         * Constructor
         */
        public LoggerThread() {
            logItems = new LinkedList<LogItem>();
        }

        /**
         * Add new log log facilities item to the end of the queue
         *
         * @param logItem Item of the log log facilities queue
         */
        public synchronized void addLogItem(LogItem logItem) {
            logItems.add(logItem);
        }

        /**
         * Pull first log item from the queue (or null if it is empty)
         *
         * @return Log item or null
         */
        private synchronized LogItem pollLogItem() {
            return logItems.poll();
        }

        /**
         * Return if the queue is empty
         *
         * @return True - queue is empty; False - Queue is not empty
         */
        private synchronized boolean isEmpty() {
            return logItems.isEmpty();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    LogItem logItem = pollLogItem();
                    if (logItem != null) {
                        // The formatter is kept local to this thread because SimpleDateFormat is
                        // not thread-safe.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS");
                        String dt = sdf.format(logItem.getTime());
                        String mtd = logItem.getMethodName();
                        String thd = logItem.getThreadName();
                        String msg = logItem.getMessage();
                        // Line layout: "date: thread: method: message".
                        String logMsg = String.format("%s: %s: %s: %s", dt, thd, mtd, msg);
                        for (int i = 0; i < fListeners.size(); i++) {
                            try {
                                LoggerListener l = fListeners.get(i);
                                l.onLog(logMsg);
                            } catch (Exception e) {
                                // A failing listener does not stop delivery to the others.
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Nothing to handle -> sleep 100 mills
                        Thread.sleep(100);
                    }
                }
            } catch (Exception e) {
                // Interruption ends the loop quietly, and other errors are logged.
                if ( !InterruptedException.class.isInstance(e) ) {
                    Logger.log(e);
                }
            } finally {
                // Clearing the field lets addToLog start a fresh worker later.
                synchronized (Logger.this) {
                    loggerThread = null;
                }
            }
        }
    }

}
