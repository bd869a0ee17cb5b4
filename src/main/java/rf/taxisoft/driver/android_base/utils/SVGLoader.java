package rf.taxisoft.driver.android_base.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskSource;

/**
 * Класс для загрузки и конвертации SVG-файлов в Bitmap
 * Предоставляет асинхронные методы загрузки SVG из URL
 */
public class SVGLoader {
    private static final String TAG = "SVGLoader";
    /**
     * A cached pool runs each load on an idle pooled thread or a new one, so the number of
     * concurrent loads is not capped here.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    
    // Размер по умолчанию для Bitmap, если размеры не переданы
    private static final int DEFAULT_SIZE = 200;
    
    /**
     * Загружает SVG-изображение из указанного URL
     * 
     * @param svgUrl URL SVG-файла
     * @param width Ширина результирующего Bitmap
     * @param height Высота результирующего Bitmap
     * @return Задача, которая вернет Bitmap с отрисованным SVG
     */
    public static ITask<Bitmap> loadSVG(final String svgUrl, final int width, final int height) {
        Log.d(TAG, "Начало загрузки SVG-изображения: " + svgUrl);
        
        // The task is returned at once and its result or error is set later from the pool thread.
        final TaskSource<Bitmap> task = new TaskSource<>();
        
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null or empty URL is reported through the task rather than thrown, so
                    // callers handle it like any other load failure.
                    if (svgUrl == null || svgUrl.isEmpty()) {
                        Log.e(TAG, "Пустой URL для SVG-изображения");
                        task.setError(new Exception("Пустой URL для SVG"));
                        return;
                    }
                    
                    // Добавляем схему https, если она не указана
                    String fullUrl = svgUrl;
                    if (!fullUrl.startsWith("http://") && !fullUrl.startsWith("https://")) {
                        fullUrl = "https://" + fullUrl;
                    }
                    
                    Log.d(TAG, "Загрузка SVG из: " + fullUrl);
                    
                    // Проверка на локальный адрес
                    if (fullUrl.contains("192.168.") || fullUrl.contains("localhost") || fullUrl.contains("127.0.0.1")) {
                        // This is a substring match anywhere in the URL, so a path or query
                        // containing these strings also gets the 3000 ms timeout instead of 10000
                        // ms.
                        Log.w(TAG, "URL содержит локальный IP, который может быть недоступен: " + fullUrl);
                        // Попробуем загрузить с уменьшенным таймаутом
                        loadAndConvertSVG(fullUrl, width, height, 3000, task);
                        return;
                    }
                    
                    // Загрузка и конвертация SVG в Bitmap
                    loadAndConvertSVG(fullUrl, width, height, 10000, task);
                    
                } catch (Exception ex) {
                    Log.e(TAG, "Ошибка при подготовке загрузки SVG: " + ex.getMessage(), ex);
                    task.setError(ex);
                }
            }
        });
        
        return task;
    }
    
    /**
     * Загружает SVG-изображение из указанного URL с размерами по умолчанию
     * 
     * @param svgUrl URL SVG-файла
     * @return Задача, которая вернет Bitmap с отрисованным SVG
     */
    public static ITask<Bitmap> loadSVG(final String svgUrl) {
        return loadSVG(svgUrl, DEFAULT_SIZE, DEFAULT_SIZE);
    }
    
    /**
     * Загружает и конвертирует SVG-изображение в Bitmap
     */
    private static void loadAndConvertSVG(String url, int width, int height, int timeout, TaskSource<Bitmap> task) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        ByteArrayOutputStream buffer = null;
        
        try {
            // Создаем URL соединение
            URL svgUrlObj = new URL(url);
            connection = (HttpURLConnection) svgUrlObj.openConnection();
            // The same timeout in milliseconds limits connecting and each read separately, so a
            // slow but steady download can take longer in total.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("GET");
            
            // Подключаемся и проверяем код ответа
            connection.connect();
            int responseCode = connection.getResponseCode();
            // Any status other than 200 fails the task, including other 2xx codes.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Ошибка HTTP при загрузке SVG: " + responseCode);
                task.setError(new Exception("Ошибка HTTP: " + responseCode));
                return;
            }
            
            // Читаем данные
            inputStream = connection.getInputStream();
            buffer = new ByteArrayOutputStream();
            
            // Чтение потока блоками с использованием ByteArrayOutputStream
            byte[] tmp = new byte[4096];
            int len;
            // The whole body is held in memory before parsing; its size is not limited here.
            while ((len = inputStream.read(tmp)) != -1) {
                buffer.write(tmp, 0, len);
            }
            
            // Получаем данные SVG файла
            byte[] svgData = buffer.toByteArray();
            
            // An empty body is rejected before it reaches the parser.
            if (svgData.length == 0) {
                Log.e(TAG, "Скачано 0 байт");
                task.setError(new Exception("Скачано 0 байт"));
                return;
            }
            
            Log.d(TAG, "Скачано " + svgData.length + " байт SVG-данных");
            
            // Парсинг SVG из данных
            SVG svg = SVG.getFromInputStream(new ByteArrayInputStream(svgData));
            
            // Получаем размеры SVG из документа
            float svgWidth = svg.getDocumentWidth();
            float svgHeight = svg.getDocumentHeight();
            
            // Если не удалось получить размеры из SVG, используем viewBox или указанные размеры
            if (svgWidth <= 0 || svgHeight <= 0) {
                // The size comes from the document first, then from the viewBox, then from the
                // requested width and height.
                RectF viewBox = svg.getDocumentViewBox();
                if (viewBox != null) {
                    svgWidth = viewBox.width();
                    svgHeight = viewBox.height();
                } else {
                    // Используем указанные размеры
                    svgWidth = width;
                    svgHeight = height;
                }
            }
            
            // Выбираем одинаковое значение для сохранения пропорций - берем большее значение
            int outputSize = Math.max(width, height);
            
            // Вычисляем коэффициент масштабирования
            float scale = 1.0f;
            // The output is always square with side max(width, height), and the longer SVG side is
            // scaled to fill it. Example: width 300, height 200 and an SVG of 100x50 give side
            // 300, scale 3 and a drawn area of 300x150.
            if (svgWidth > svgHeight) {
                scale = outputSize / svgWidth;
            } else {
                scale = outputSize / svgHeight;
            }
            
            // Создаем Bitmap для рендеринга
            Bitmap bitmap = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            
            // Создаем Picture для рендеринга SVG
            Picture picture = svg.renderToPicture();
            
            // Вычисляем положение для центрирования изображения
            float renderWidth = svgWidth * scale;
            float renderHeight = svgHeight * scale;
            // This centers the shorter side: in the example posX is 0 and posY is (300 - 150) / 2
            // = 75, and the rest of the new bitmap stays transparent.
            float posX = (outputSize - renderWidth) / 2;
            float posY = (outputSize - renderHeight) / 2;
            
            // Рисуем SVG на Canvas
            canvas.drawPicture(picture, new RectF(posX, posY, posX + renderWidth, posY + renderHeight));
            
            Log.d(TAG, "SVG успешно загружен и конвертирован в Bitmap размером " + 
                    outputSize + "x" + outputSize);
            
            task.setResult(bitmap);
            
        } catch (SVGParseException ex) {
            // Parse errors are logged separately but reach the task the same way as other
            // failures.
            Log.e(TAG, "Ошибка при парсинге SVG: " + ex.getMessage(), ex);
            task.setError(ex);
        } catch (Exception ex) {
            Log.e(TAG, "Ошибка при загрузке или конвертации SVG: " + ex.getMessage(), ex);
            task.setError(ex);
        } finally {
            // Закрываем ресурсы
            try {
                // This runs on every path, including the early returns for a bad status or an
                // empty body.
                if (buffer != null) buffer.close();
                if (inputStream != null) inputStream.close();
                if (connection != null) connection.disconnect();
            } catch (Exception ex) {
                Log.e(TAG, "Ошибка при закрытии ресурсов: " + ex.getMessage(), ex);
            }
        }
    }
}
