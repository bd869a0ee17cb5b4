/*
 * Starts the core service after the device boots, after a quick-boot power-on action, or when this
 * app's package is replaced; it ignores any other broadcast. From Android 8 (O) it uses
 * startForegroundService and before that plain startService. A failure is logged and swallowed, so
 * the receiver always returns normally.
 */
package rf.taxisoft.driver.android_base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.TaxiCoreService;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";
    private static final Logger logger = Logger.getForCurrentClass();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action fails every equals check below and returns early.
        String action = intent.getAction();
        
        // Проверяем, что это событие загрузки устройства или обновления приложения
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) &&
            !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) &&
            !"android.intent.action.QUICKBOOT_POWERON".equals(action) &&
            !"com.htc.intent.action.QUICKBOOT_POWERON".equals(action)) {
            return;
        }
        
        logger.debug("Устройство загружено, запускаем сервис");
        
        try {
            // Запускаем основной сервис
            Intent serviceIntent = new Intent(context, TaxiCoreService.class);
            
            // Для Android 8.0+ запускаем как foreground сервис
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A service started this way must promote itself to the foreground soon after
                // starting, or the system stops it.
                context.startForegroundService(serviceIntent);
                logger.debug("Foreground сервис запущен после загрузки устройства");
            } else {
                // Для более старых версий Android
                context.startService(serviceIntent);
                logger.debug("Сервис запущен после загрузки устройства");
            }
            
        } catch (Exception e) {
            // The error is only logged; there is no retry until the next matching broadcast.
            logger.error(e, "Ошибка при запуске сервиса после загрузки устройства");
        }
    }
}
