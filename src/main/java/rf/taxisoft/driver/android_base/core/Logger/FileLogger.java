/*
 * Appends log lines to a main file through one PrintWriter guarded by _fileLock, reopening it
 * lazily whenever it is closed. Every thirtieth write checks the file size. Past the limit, the
 * main file becomes the single archive file and a fresh main file is started. makeArchivedLogs
 * closes the writer and packs the main file, plus the archive on request, into a zip in the same
 * directory; the next write reopens the main file. All paths are rebuilt from the static directory
 * on every call, so changing it redirects later operations.
 */
package rf.taxisoft.driver.android_base.core.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rf.taxisoft.driver.android_base.core.utils.StreamUtils;

public class FileLogger implements Logger.ILogWriter
{
    private static final Logger LOGGER = Logger.getForCurrentClass();
    /**
     * Because the size is checked only every 30 writes, the main file may exceed MAX_SIZE by up to
     * 29 lines before it is rotated.
     */
    private static final int CHECK_SIZE_EVERY_WRITES = 30;
    /**
     * 5 * 1024 * 1024 * 8 = 41,943,040, compared directly against File.length(), which is in
     * bytes.
     */
    private static final int MAX_SIZE = 5 * 1024 * 1024 * 8;
    private static final boolean ARCHIVE_ENABLED = true;
    private static final int BUFFER = 2048;
    private final Object _fileLock;
    private PrintWriter _writer;
    private int _writeCounter;
    /**
     * Static and shared by every instance; it changes only through setDirectory, and purge deletes
     * nothing while it is empty.
     */
    private static String _cachedDir = "";
    private BroadcastReceiver _externalStorageReceiver;

    public FileLogger()
    {
        _fileLock = new Object();
        _writeCounter = 0;
        open();
    }

    public void Message(String timeStamp, long threadId, String threadName, Logger.LogType logType, String logName, String message)
    {
        // Produces e.g. "<timeStamp> ::Warning:: [-12-main] SomeClass :: text". Subclasses may
        // override write to queue the line instead of writing it.
        write(String.format("%s ::%s:: [-%d-%s] %s :: %s", timeStamp, logType.toString(), threadId, threadName, logName, message));
    }

    public void Flush()
    {
        synchronized (_fileLock)
        {
            if (isOpened())
            {
                _writer.flush();
            }
        }
    }

    public static void setDirectory(String path)
    {
        _cachedDir = path;
    }

    private boolean isOpened()
    {
        return _writer != null;
    }

    public File makeArchivedLogs(boolean byUser)
    {
        // Deleted first because zip opens the target in append mode.
        File tmpZip = getTmpZipFile();
        if (tmpZip.exists())
        {
            tmpZip.delete();
        }

        File[] files = new File[2];
        files[0] = getMainFile();
        // The archive is added only for a user-requested export; otherwise slot 1 stays null and
        // is skipped.
        if (ARCHIVE_ENABLED && byUser && getArchiveFile().exists())
        {
            files[1] = getArchiveFile();
        }

        zip(files, tmpZip);
        LOGGER.debug("ZipSize:%db", tmpZip.length());
        return tmpZip;
    }

    private void zip(File[] files, File zipFileName)
    {
        try
        {
            synchronized (_fileLock)
            {
                // Closing flushes pending lines to the main file before it is read. Logging
                // resumes when write next reopens the writer.
                close();
                FileOutputStream dest = new FileOutputStream(zipFileName, true);
                BufferedOutputStream buff = new BufferedOutputStream(dest);
                ZipOutputStream out = new ZipOutputStream(buff);
                try
                {
                    for (int i = 0; i < files.length; i++)
                    {
                        File fileToZip = files[i];
                        // the archive slot may be left empty
                        if (fileToZip == null)
                        {
                            continue;
                        }
                        LOGGER.debug("zip add file %s", fileToZip);

                        FileInputStream fi = new FileInputStream(fileToZip);
                        BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
                        try
                        {
                            // Entries are named by file name only, without the directory.
                            ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
                            out.putNextEntry(zipEntry);

                            StreamUtils.writeStreamToStream(origin, out);
                        }
                        finally
                        {
                            origin.close();
                        }
                    }
                }
                finally
                {
                    out.close();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void write(String s)
    {
        synchronized (_fileLock)
        {
            // If reopening fails, _writer stays null and the line is dropped; the next write tries
            // again.
            if (!isOpened())
            {
                open();
                if (!isOpened())
                {
                    return;
                }
            }

            _writer.println(s);

            _writeCounter++;
            if (_writeCounter % CHECK_SIZE_EVERY_WRITES == 0)
            {
                // Resetting keeps the counter from ever overflowing.
                _writeCounter = 0;
                if (getMainFile().length() >= MAX_SIZE)
                {
                    // Rotation runs inside the lock, so no line is written between closing the old
                    // file and opening the new one.
                    swap();
                }
            }
        }
    }

    private void open()
    {
        synchronized (_fileLock)
        {
            // Closing first means a previous writer is never left open; append mode keeps existing
            // content.
            close();
            try
            {
                _writer = new PrintWriter(new FileOutputStream(getMainFile(), true));
            }
            catch (FileNotFoundException e)
            {
                // On failure _writer stays null, which write and Flush treat as closed.
                e.printStackTrace();
            }
        }
    }

    private void close()
    {
        synchronized (_fileLock)
        {
            if (_writer != null)
            {
                _writer.close();
                _writer = null;
            }
        }
    }

    void purge()
    {
        synchronized (_fileLock)
        {
            // Closing before deleting releases the writer; the next write recreates the main file.
            close();
            if (_cachedDir != null && !_cachedDir.isEmpty())
            {
                getMainFile().delete();
                getArchiveFile().delete();
                getTmpZipFile().delete();
            }
        }
    }

    private void swap()
    {
        synchronized (_fileLock)
        {
            close();
            // Only one generation is kept: the previous archive is discarded before the main file
            // takes its place.
            getArchiveFile().delete();
            getMainFile().renameTo(getArchiveFile());
            open();
        }
    }

    private File getMainFile()
    {
        return new File(getDir(), "taxisoft_main.log");
    }

    private File getArchiveFile()
    {
        return new File(getDir(), "taxisoft_archive.log");
    }

    private File getTmpZipFile()
    {
        return new File(getDir(), "taxisoft.zip");
    }

    private String getDir()
    {
        return _cachedDir;
    }

    private void updateExternalStorageState()
    {
        String state = Environment.getExternalStorageState();
        Environment.MEDIA_MOUNTED.equals(state);
    }

    private void startWatchingExternalStorage(Context context)
    {
        _externalStorageReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.i("test", "Storage: " + intent.getData());
                updateExternalStorageState();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        context.registerReceiver(_externalStorageReceiver, filter);
        updateExternalStorageState();
    }

    private void stopWatchingExternalStorage(Context context)
    {
        context.unregisterReceiver(_externalStorageReceiver);
    }
}
