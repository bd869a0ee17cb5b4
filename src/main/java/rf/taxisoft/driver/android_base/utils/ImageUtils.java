/*
 * Loads bitmaps over HTTP as asynchronous tasks and shows them in CircleImageView controls.
 * LoadImage normalizes the URL and asks an LRU cache whose create hook starts a background
 * download on a miss, so requests for one URL share one task. LoadImageToCircleImageView stores
 * that task in the view's tag and, on the UI thread, applies the bitmap or a fallback resource
 * only if the tag still holds the same task. CancelLoadImageToCircleImageView clears the tag and
 * cancels the task only once the cache no longer holds it, since a cached task may serve other
 * views.
 */
package rf.taxisoft.driver.android_base.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.collection.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import rf.taxisoft.driver.android_base.controls.CircleImageView;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskFactory;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;

public class ImageUtils {
    private static final String TAG = "ImageUtils";
    
    /**
     * Holds up to 20 tasks, one per normalized URL; LruCache stores what create returns, so a task
     * that failed or yielded null stays cached and is handed out again for that URL until evicted.
     */
    private static LruCache<String, ITask<Bitmap>> _cache = new LruCache<String, ITask<Bitmap>>(20) {
        @Override
        protected ITask<Bitmap> create(String key) {
            // The cache key doubles as the task input, so run receives the URL.
            return TaskFactory.RunAsync(key, new TaskRunnable<String, Bitmap>() {
                @Override
                protected Bitmap run(String url) throws Exception {
                    if (url == null) {
                        throw new Exception("Url is null");
                    }
                    
                    // Нормализуем URL
                    String normalizedUrl = normalizeUrl(url);
                    Log.d(TAG, "Начинаю загрузку изображения: " + normalizedUrl);
                    
                    InputStream inputStream = null;
                    HttpURLConnection connection = null;
                    try {
                        URL realUrl = new URL(normalizedUrl);
                        connection = (HttpURLConnection) realUrl.openConnection();
                        connection.setDoInput(true);
                        // Connecting and reading each give up after 15 seconds, raising an
                        // IOException that is logged and rethrown below.
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(15000);
                        connection.connect();
                        
                        int responseCode = connection.getResponseCode();
                        Log.d(TAG, "Код ответа: " + responseCode);
                        
                        // Any status other than 200 yields a null result instead of an exception,
                        // so the task completes and listeners see a null bitmap.
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            Log.e(TAG, "Error HTTP: " + responseCode);
                            return null;
                        }
                        
                        inputStream = connection.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        
                        inputStream.close();
                        connection.disconnect();
                        
                        // decodeStream returns null for data it cannot decode, which is reported
                        // the same way as a bad status.
                        if (bitmap == null) {
                            Log.e(TAG, "Не удалось декодировать изображение из потока");
                            return null;
                        }
                        
                        Log.d(TAG, "Изображение успешно загружено: " + normalizedUrl);
                        return bitmap;
                    } catch (IOException e) {
                        Log.e(TAG, "Ошибка загрузки изображения: " + e.getMessage(), e);
                        throw e; // переброс исключения в TaskRunnable
                    } catch (Exception e) {
                        // Обработка других исключений
                        Log.e(TAG, "Неизвестная ошибка: " + e.getMessage(), e);
                        throw e;
                    } finally {
                        if (inputStream != null) {
                            try { inputStream.close(); } catch (IOException ignored) { }
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            });
        }
    };
    
    /**
     * Нормализует URL, исправляя проблемы с двойными слешами
     * @param url Исходный URL
     * @return Нормализованный URL
     */
    private static String normalizeUrl(String url) {
        if (url == null) return null;
        
        // Исправляем проблему с двойными слешами перед files
        if (url.contains("//files/")) {
            url = url.replace("//files/", "/files/");
            Log.d(TAG, "Нормализованный URL: " + url);
        }
        
        return url;
    }

    public static ITask<Bitmap> LoadImage(String url) {
        Log.d(TAG, "Запрос загрузки изображения по URL: " + url);
        // Null and empty URLs never reach the cache; they get an already finished task with a null
        // result.
        if (url == null || url.isEmpty()) {
            Log.w(TAG, "Пустой URL для загрузки");
            return TaskFactory.ReturnAsTask(null);
        }
        
        // Нормализуем URL для кэширования
        String normalizedUrl = normalizeUrl(url);
        return _cache.get(normalizedUrl);
    }

    public static void LoadImageToCircleImageViewThemed(CircleImageView v, String url, int defaultImage) {
        // Resolves defaultImage through the context theme before delegating.
        LoadImageToCircleImageView(v, url, ViewUtils.getThemedResId(v.getContext(), defaultImage));
    }

    public static void LoadImageToCircleImageView(final CircleImageView v, String url, final int defaultImage) {
        // Drops the task an earlier call left in the view's tag before this load replaces it.
        CancelLoadImageToCircleImageView(v);
        if (url == null || url.isEmpty()) {
            Log.d(TAG, "URL пустой или null, использую дефолтное изображение");
            v.setImageResource(defaultImage);
            return;
        }
        
        // Нормализуем URL
        final String normalizedUrl = normalizeUrl(url);
        Log.d(TAG, "Загрузка изображения в CircleImageView по URL: " + normalizedUrl);

        final ITask<Bitmap> task = LoadImage(normalizedUrl);
        // The tag records which load the view currently expects; the callback compares against it.
        v.setTag(task);
        task.NextOnUI(new TaskRunnable<TaskResult<Bitmap>, Void>() {
            @Override
            protected Void run(TaskResult<Bitmap> input) throws Exception {
                // A later call or a cancel has replaced the tag, so this result belongs to an
                // earlier load and must not overwrite the view.
                if (v.getTag() != task) {
                    return null;
                }
                try {
                    // Falls back to defaultImage when the task did not complete, completed with a
                    // null bitmap, or setting the bitmap throws.
                    if (input.isComplete() && input.getResult() != null) {
                        Log.d(TAG, "Изображение успешно загружено в CircleImageView по URL: " + normalizedUrl);
                        v.setImageBitmap(input.getResult());
                    } else {
                        Log.e(TAG, "Ошибка загрузки изображения: " + 
                                (input.isComplete() ? "null результат" : 
                                        (input.getException() != null ? input.getException().getMessage() : "неизвестная ошибка")));
                        v.setImageResource(defaultImage);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Ошибка при установке изображения: " + e.getMessage(), e);
                    v.setImageResource(defaultImage);
                }
                return null;
            }
        });
    }

    public static void CancelLoadImageToCircleImageView(CircleImageView v) {
        ITask<?> task = (ITask<?>) v.getTag();
        // A task still in the cache may be shared with other views loading the same URL, so it is
        // cancelled only after eviction; either way the view stops tracking it.
        if (task != null && !_cache.snapshot().containsValue(task)) {
            task.cancel();
        }
        v.setTag(null);
    }
}
