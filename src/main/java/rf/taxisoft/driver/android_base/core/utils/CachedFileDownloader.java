/*
 * Downloads a URL into a named file in the app's cache directory on a background task, and skips
 * the download when that file already exists. getCurrentCache picks the directory. downloadAsync
 * returns a task whose result pairs the file with a value the caller supplies, which is passed
 * through unchanged.
 */
package rf.taxisoft.driver.android_base.core.utils;

import android.content.Context;

import java.io.File;

import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.net.HttpClient;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskFactory;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

public class CachedFileDownloader {
    private static final Logger logger = Logger.getForCurrentClass();

    public static class FileWithInfo<T> {
        private File _file;
        private T _info;

        public FileWithInfo(File file, T info) {
            _file = file;
            _info = info;
        }

        public File getFile() {
            return _file;
        }

        public T getInfo() {
            return _info;
        }
    }

    public static File getCurrentCache(Context context) {
        // The external cache is preferred; it is null when external storage is unavailable, so the
        // internal cache serves as the fallback.
        File cacheDir = context.getExternalCacheDir();

        if (cacheDir != null) return cacheDir;

        return context.getCacheDir();
    }

    public static <T> ITask<FileWithInfo<T>> downloadAsync(Context context, String url, final String fileName, final T info) {
        return TaskFactory.RunAsync(context, new TaskRunnable<Context, FileWithInfo<T>>() {
            @Override
            protected FileWithInfo<T> run(Context context) throws Exception {
                File file;
                File cacheDir = getCurrentCache(context);
                file = new File(cacheDir.getAbsoluteFile() + "/" + fileName);
                logger.debug("Check file %s", file.getAbsoluteFile());
                // The cache is keyed only by file name: an existing file with that name is
                // returned as it is, whatever URL first produced it.
                if (!file.exists()) {
                    logger.debug("Download file %s", file.getAbsoluteFile());
                    HttpClient.getFile(url, file);
                }
                return new FileWithInfo<>(file, info);
            }
        });
    }
}
