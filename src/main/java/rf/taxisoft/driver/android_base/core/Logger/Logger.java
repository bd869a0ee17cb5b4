/*
 * Static front end for logging. Each Logger instance carries a name, usually the caller's class
 * found by walking the stack. Its debug, warning and error methods format the message, redact
 * secrets, stamp it with time and thread, and pass it both to one shared asynchronous file writer
 * and to Android logcat. Static helpers flush, purge or zip the log files when the writer is a
 * FileLogger, and format byte arrays and back stacks for messages.
 */
package rf.taxisoft.driver.android_base.core.Logger;

import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Logger
{
    private static final boolean LOG_FILE_ENABLED = true;
    private static final boolean LOG_ENABLED = true;
    private static final String _myName = "rf.taxisoft.driver.android_base.core.Logger.Logger";
    /**
     * SimpleDateFormat is not thread-safe, so logMessage formats under a lock on this instance.
     */
    private static final SimpleDateFormat _dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Created on class load, which starts the writer thread once for the whole process.
     */
    private static final ILogWriter _file = LOG_FILE_ENABLED ? new AsyncFileLogger() : null;
    private String _name;

    public Logger(String name)
    {
        _name = name;
    }

    public static Logger getForCurrentClass()
    {
        // Takes the first frame after Logger's own frames, i.e. the class whose code called this,
        // such as a static field initializer.
        StackTraceElement el = getStackElementBeforeClass(_myName);
        if (el != null)
        {
            return new Logger(el.getClassName());
        }

        return new Logger("NotFoundClass");
    }

    public static boolean makeArchivedLogsAvailable()
    {
        return _file instanceof FileLogger;
    }

    public static File makeArchivedLogs(boolean byUser)
    {
        return makeArchivedLogsAvailable() ? ((FileLogger) _file).makeArchivedLogs(byUser) : null;
    }

    public static void flush()
    {
        if (_file != null)
        {
            _file.Flush();
        }
    }

    public static void purgeFiles()
    {
        if (_file instanceof FileLogger)
        {
            ((FileLogger) _file).purge();
        }
    }

    private static StackTraceElement getStackElementBeforeClass(String className)
    {
        StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();
        boolean prevElementFound = false;
        // element 0 is the getStackTrace call itself
        for (int i = 1; i < stackElements.length; i++)
        {
            StackTraceElement stackElement = stackElements[i];
            // Logger's own frames are skipped, and the first frame after them is returned. Returns
            // null if no Logger frame appears.
            if (stackElement.getClassName().equals(className))
            {
                prevElementFound = true;
            }
            else if (prevElementFound)
            {
                return stackElement;
            }
        }
        return null;
    }

    private static List<StackTraceElement> getStackElementsBeforeClass(String className, int counter)
    {
        StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();
        boolean prevElementFound = false;
        List<StackTraceElement> result = new ArrayList<StackTraceElement>(0);
        // element 0 is the getStackTrace call itself
        for (int i = 1; i < stackElements.length; i++)
        {
            StackTraceElement stackElement = stackElements[i];
            if (stackElement.getClassName().equals(className))
            {
                prevElementFound = true;
            }
            else if (prevElementFound)
            {
                result.add(stackElement);
                counter--;
                // The counter is checked after adding, so a counter of 0 or less still yields one
                // frame.
                if (counter <= 0)
                {
                    break;
                }
            }
        }
        return result;
    }

    private static String formatString(String format, Object... args)
    {
        try
        {
            return String.format(format, args);
        }
        catch (Exception ex)
        {
            // A malformed format or a mismatched argument, e.g. "%d" with a String, yields an
            // error line instead of throwing from the log call.
            return String.format("Logger.formatString(\"%s\") error %s", format == null ? "null" : format, ex.getMessage());
        }
    }

    private static String formatException(Throwable ex)
    {
        if (ex == null)
        {
            return "null";
        }

        StringWriter strw = new StringWriter();
        // Yields "Exception:<canonical class name> Message:<message>" followed directly by the
        // printed stack trace.
        strw.append("Exception:")
                .append(ex.getClass().getCanonicalName())
                .append(" Message:").append(ex.getMessage());

        ex.printStackTrace(new PrintWriter(strw));
        return strw.toString();
    }

    private static void logMessage(LogType logType, String logName, String message)
    {
        // A null message is logged as the text "null"; redaction runs before both file and logcat
        // output.
        message = LogRedactor.redact(message == null ? "null" : message);

        Thread t = Thread.currentThread();
        String timeStamp;
        synchronized (_dateTimeFormat)
        {
            timeStamp = _dateTimeFormat.format(new Date());
        }
        // The entry is handed to the file writer before logcat; with AsyncFileLogger this only
        // queues it.
        _file.Message(timeStamp, t.getId(), t.getName(), logType, logName, message);

        if (LOG_ENABLED)
        {
            // The log type chooses the logcat level: Debug uses d, Warning uses w, Error uses e.
            switch (logType)
            {
                case Debug:
                {
                    Log.d(logName, message);
                    break;
                }
                case Warning:
                {
                    Log.w(logName, message);
                    break;
                }
                case Error:
                {
                    Log.e(logName, message);
                    break;
                }
            }
        }
    }

    public void debug(String message)
    {
        logMessage(LogType.Debug, _name, message);
    }

    public void debug(String format, Object... args)
    {
        debug(formatString(format, args));
    }

    public void warning(String message)
    {
        logMessage(LogType.Warning, _name, message);
    }

    public void warning(String format, Object... args)
    {
        warning(formatString(format, args));
    }

    public void error(String message)
    {
        logMessage(LogType.Error, _name, message);
    }

    public void error(String format, Object... args)
    {
        error(formatString(format, args));
    }

    public void error(Throwable ex, String message)
    {
        // The caller's message and the formatted exception are joined with one space.
        error(formatString("%s %s", message, formatException(ex)));
    }

    public void error(Throwable ex, String format, Object... args)
    {
        error(ex, formatString(format, args));
    }

    public static String byteArrayToString(byte[] data)
    {
        StringBuilder sb = new StringBuilder();
        for (byte datum : data)
        {
            if (sb.length() > 0)
            {
                sb.append("-");
            }
            // For example, {0x0A, (byte) 0xFF} gives "0A-FF", and an empty array gives "".
            sb.append(String.format("%02X", datum));
        }
        return sb.toString();
    }

    public static String logBackStack(int counter)
    {
        // counter limits how many caller frames are listed, one per line.
        List<StackTraceElement> stackElements = getStackElementsBeforeClass(_myName, counter);
        if (stackElements.size() == 0)
        {
            return "No BackStack";
        }

        StringBuilder sb = new StringBuilder();
        for (StackTraceElement stackElement : stackElements)
        {
            sb.append(stackElement.toString()).append("\n");
        }
        return sb.toString();
    }

    enum LogType
    {
        Debug,
        Warning,
        Error
    }

    /**
     * Implemented by FileLogger; Logger sends every redacted, timestamped entry through Message.
     */
    public interface ILogWriter
    {
        public void Message(String timeStamp, long threadId, String threadName, LogType logType, String logName, String message);

        public void Flush();
    }
}
