package rf.taxisoft.driver.android_base;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import rf.taxisoft.driver.android_base.shifts.ModernHost;
import rf.taxisoft.driver.android_base.views.MainView;

/**
 * The README's start: the stand-in servers on the manifest's ports, then the app as Android starts
 * it. Prints the visible screen's texts and saves its screenshot to target/screen.png. With the
 * system properties start.login and start.password it signs in on the start screen first and shows
 * the main screen. The app runs its modern screens against the stand-in's worker API (port 4443),
 * or with -Dstart.classic=true its classic ones, without it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        boolean classic = Boolean.getBoolean("start.classic");
        try (AppHost host = classic ? AppHost.start(4005, 4080) : ModernHost.start(4005, 4080, 4443)) {
            String login = System.getProperty("start.login", "");
            MainActivity activity = classic || login.isEmpty() ? host.launch()
                    : ModernHost.signIn(host, login, System.getProperty("start.password", ""));
            if (classic && !login.isEmpty()) {
                ((EditText) activity.findViewById(R.id.frg_auth_phone)).setText(login);
                ((EditText) activity.findViewById(R.id.frg_auth_pass)).setText(System.getProperty("start.password", ""));
                activity.findViewById(R.id.frg_auth_enter).performClick();
                AppHost.waitFor("the main screen", 30000, () -> TaxiSoftApp.getApp(activity).getCoreState() >= 30
                        && activity.getSupportFragmentManager().findFragmentById(R.id.act_main_frame) instanceof MainView);
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("== visible texts ==");
            for (String text : AppHost.texts(root)) System.out.println(text);
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            File file = new File(System.getProperty("start.screenshot", "target/screen.png"));
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + file.getAbsolutePath());
        }
    }
}
