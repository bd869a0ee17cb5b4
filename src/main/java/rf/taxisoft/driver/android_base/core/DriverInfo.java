/*
 * Holds the driver profile and car list from a DriverInfoResponse. It also holds one process-wide
 * base URL used to turn relative avatar paths into full URLs. That base comes from the manifest
 * meta-data key BaseImageUrl when initializeBaseImageUrl() has run. Otherwise it falls back to a
 * built-in default the first time any accessor finds it null. Cars are kept in a SparseArray keyed
 * by car id, and the current car is looked up there by id.
 */
package rf.taxisoft.driver.android_base.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

public class DriverInfo {
    private static final String TAG = "DriverInfo";
    private static String baseImageUrl = null;

    public static void initializeBaseImageUrl(Context context) {
        // Runs only once; after the first call the cached value is kept even if the manifest later
        // differs.
        if(baseImageUrl == null) {
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), 
                    PackageManager.GET_META_DATA
                );
                
                Bundle bundle = appInfo.metaData;
                baseImageUrl = bundle != null ? bundle.getString("BaseImageUrl") : null;
                
                // A missing or empty meta-data value gets the same default as a failed package
                // lookup.
                if(baseImageUrl == null || baseImageUrl.isEmpty()) {
                    baseImageUrl = "http://192.168.3.153:5810/files/";
                }
                
                Log.d(TAG, "Инициализирован BaseImageUrl из манифеста: " + baseImageUrl);
            } catch (PackageManager.NameNotFoundException e) {
                baseImageUrl = "http://192.168.3.153:5810/files/";
                Log.d(TAG, "Ошибка чтения манифеста, используется fallback: " + baseImageUrl);
            }
        }
    }

    public static String getBaseImageUrl() {
        // Lazily applies the default, so callers get a non-null base even if initialization never
        // ran.
        if(baseImageUrl == null) {
            baseImageUrl = "http://192.168.3.153:5810/files/"; 
        }
        return baseImageUrl;
    }

    public String getName() {
        return _name;
    }

    public String getLicense() {
        return _license;
    }

    public String getAvatarUrl() {
        Log.d(TAG, "Запрошен URL аватара: " + _avatarUrl);
        
        if(_avatarUrl == null || _avatarUrl.isEmpty()) {
            Log.d(TAG, "URL аватара пустой или null");
            // Null or empty is passed through unchanged rather than being prefixed.
            return _avatarUrl;
        }
        
        // Absolute http and https URLs are returned as given. Anything else counts as relative to
        // the base.
        if(_avatarUrl.startsWith("http://") || _avatarUrl.startsWith("https://")) {
            Log.d(TAG, "URL аватара уже полный: " + _avatarUrl);
            return _avatarUrl;
        }
        
        if(baseImageUrl == null) {
            baseImageUrl = "http://192.168.3.153:5810/files/"; 
            Log.d(TAG, "Используется BASE_IMAGE_URL из StaticConfig: " + baseImageUrl);
        }
        
        // No separator is added, so the base must end with a slash. For example, a base ending in
        // "/files/" and avatar "7/a.png" give ".../files/7/a.png".
        String fullUrl = baseImageUrl + _avatarUrl;
        Log.d(TAG, "Сформирован полный URL аватара: " + fullUrl);
        return fullUrl;
    }
    
    public String getRate() {
        return _rate;
    }

    public SparseArray<CarInfo> getCars() {
        // Returns the held SparseArray itself, so changes made by a caller show up in this object.
        return _cars;
    }

    public CarInfo getCurrentCar() {
        CarInfo car = _cars.get(_current_car);
        Log.d(TAG, "Запрошен текущий автомобиль с ID: " + _current_car);
        // Returns null when the current car id is not among the received cars.
        if (car == null) {
            Log.d(TAG, "Автомобиль с ID " + _current_car + " не найден");
        }
        return car;
    }

    public int getCurrentCarId() {
        return _current_car;
    }

    public int getDriverId() {
        return _id;
    }
    
    public String getEmail() { return _email; }


    public DriverInfo(Packages.DriverInfoResponse rsp) {
        _name = rsp.getName();
        _license = rsp.getLicense();
        _avatarUrl = rsp.getAvatar();
        _rate = rsp.getRate();
        _current_car = rsp.getCurrentCarId();
        Log.d(TAG, "Инициализация DriverInfo: имя=" + _name + ", ID текущего авто=" + _current_car + ", URL аватара=" + _avatarUrl);
        _cars = new SparseArray<CarInfo>(rsp.getCarsCount());
        for(Objects.CarInfo c : rsp.getCarsList()) {
            // Keyed by car id; if two cars share an id, the later one replaces the earlier.
            _cars.put(c.getId(), new CarInfo(c));
            Log.d(TAG, "Добавлен автомобиль: ID=" + c.getId() + ", название=" + c.getName() + ", номер=" + c.getNumber() + ", изображение=" + c.getImage());
        }
        
        // Optional fields: without them, email stays null and the driver id stays 0.
        if(rsp.hasEmail()) { _email = rsp.getEmail(); }
        if(rsp.hasDriverId()) { _id = rsp.getDriverId(); }
    }

    private String _name;
    private String _license;
    private String _avatarUrl;
    private String _rate;
    private int _current_car;
    private int _id;
    private SparseArray<CarInfo> _cars;
    private String _email;
}
