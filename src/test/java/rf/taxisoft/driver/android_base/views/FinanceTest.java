/*
 * Exercises the modern finance screens against the host's server. setUp signs in and goes through
 * Menu, the profile and its balance tile, then waits for the history's "Weekly fee" row, so every
 * test starts on the finance screen. Results are checked in the server's worker and driver records
 * keyed by IVAN. The host is closed after each test.
 */
package rf.taxisoft.driver.android_base.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.driver;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.see;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.server;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.tap;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.tapDescribed;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.tapStarting;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.type;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.worker;

import android.content.Intent;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rf.taxisoft.driver.android_base.AppHost;
import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.shifts.ModernHost;

/** The driver's money on the modern screens: history, accounts, sharing and withdrawal. */
@RunWith(RobolectricTestRunner.class)
public class FinanceTest {
    private static final String IVAN = "79001234567";
    private AppHost host;
    private MainActivity app;

    @Before
    public void setUp() throws Exception {
        host = ModernHost.start();
        app = ModernHost.signIn(host, "9001234567", "12345");
        tapDescribed(app, "Menu");
        tap(app, "Ivan Petrov");    // the profile
        // The tile is found by its text, a starting balance of 1,500.00; moneyIsWithdrawn expects
        // it to fall to 1000.
        tap(app, "1,500.00 ₽");     // its balance tile: finance
        see(app, "Weekly fee");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private JSONArray accounts() throws Exception {
        // The account list from the server's worker record; tests index it in the order the record
        // keeps it.
        return worker(host, IVAN).getJSONArray("bank_accounts");
    }

    @Test
    public void anOperationOfTheHistoryOpens() {
        tap(app, "Weekly fee");
        see(app, "Operation");      // its detail lines
    }

    @Test
    public void anAccountIsAddedAndEdited() {
        tap(app, "Account or card");
        tap(app, "Second Bank");
        type(app, "4276 0000 0000 0000", "4000 1234 5678 9010");
        type(app, "IVAN PETROV", "IVAN PETROV");
        tap(app, "Add account");
        // One account already exists (its card ends in 2222), so a length of 2 means the new one
        // was stored.
        server(app, "a second account", () -> accounts().length() == 2);
        ModernHost.back(app);       // to finance
        // The new card is picked by the last four digits of the number typed above.
        tap(app, "•••• 9010");      // its card in the strip
        tap(app, "Details");
        type(app, "IVAN PETROV", "I PETROV");
        tap(app, "Save");
        // The edited holder must land on index 1, the second entry, which is the account added
        // above.
        server(app, "the holder changed", () -> "I PETROV".equals(accounts().getJSONObject(1).getString("holder")));
    }

    @Test
    public void anAccountIsShared() {
        tap(app, "•••• 2222");      // the account's card
        tap(app, "QR code");        // the share sheet
        tap(app, "Send");
        // Send must start an ACTION_CHOOSER intent; the activity's shadow records the intent, and
        // the test only reads its action.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void moneyIsWithdrawn() {
        tapDescribed(app, "Withdraw");
        type(app, "0", "500");
        tapStarting(app, "Withdraw 500");
        // 1,500 less the 500 typed gives 1000, compared exactly as a double.
        server(app, "the balance less 500", () -> driver(host, IVAN).getDouble("balance") == 1000);
    }
}
