/*
 * Wraps a car's id, name, number and image path from its protobuf message and logs each value on
 * creation. It turns a relative image path into a full URL when asked.
 */
package rf.taxisoft.driver.android_base.core;

import android.util.Log;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;

public class CarInfo {
    private static final String TAG = "CarInfo";
    
    private String _number;
    private String _name;
    private int _id;
    private String _avatarUrl;

    public CarInfo(Objects.CarInfo car) {
        _id = car.getId();
        _name = car.getName();
        _number = car.getNumber();
        _avatarUrl = car.getImage();
        
        Log.d(TAG, "Создан CarInfo: ID=" + _id + 
                ", название=" + _name + 
                ", номер=" + _number + 
                ", URL изображения=" + _avatarUrl);
    }

    public String getName() {
        return _name;
    }
    public String getNumber() {
        return _number;
    }

    public String getAvatarUrl() {
        Log.d(TAG, "Запрошен URL изображения автомобиля: " + _avatarUrl);
        
        if (_avatarUrl == null || _avatarUrl.isEmpty()) {
            Log.d(TAG, "URL изображения автомобиля пустой или null");
            return _avatarUrl;
        }
        
        // Если URL уже полный (начинается с http:// или https://), возвращаем его как есть
        if (_avatarUrl.startsWith("http://") || _avatarUrl.startsWith("https://")) {
            Log.d(TAG, "URL изображения автомобиля уже полный: " + _avatarUrl);
            return _avatarUrl;
        }
        
        // Если URL относительный, добавляем базовый URL
        String fullUrl = DriverInfo.getBaseImageUrl() + _avatarUrl;
        Log.d(TAG, "Сформирован полный URL изображения автомобиля: " + fullUrl);
        return fullUrl;
    }

    public int getId() {
        return _id;
    }
}
