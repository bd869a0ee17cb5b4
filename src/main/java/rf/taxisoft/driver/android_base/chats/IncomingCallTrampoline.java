/*
 * Short-lived Activity that shows over the lock screen, hands its intent to
 * IncomingCalls.onTrampoline and finishes at once. onNewIntent does the same for an instance that
 * is still open. Passing zeros to overridePendingTransition suppresses the closing animation.
 */
package rf.taxisoft.driver.android_base.chats;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Промежуточная Activity: показывается поверх экрана блокировки, передаёт свой интент в
 * {@link IncomingCalls#onTrampoline} и сразу закрывается.
 */
public class IncomingCallTrampoline extends Activity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        overLockScreen();
        IncomingCalls.onTrampoline(this, getIntent());
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        IncomingCalls.onTrampoline(this, intent);
        finish();
    }

    // Показ поверх экрана блокировки и включение экрана.
    private void overLockScreen() {
        // API 27 (O_MR1) added these setters; older versions use the matching window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }
}
