package rf.taxisoft.driver.android_base.navigation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import org.lansania.navigation.NavigationSession;
import org.lansania.navigation.NavigationSnapshot;

import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.Ui;

/**
 * Foreground service that shows the turn-by-turn navigation notification, with Mute and Exit
 * actions and an optional button that reopens the active guidance step.
 *
 * <p>Started and updated by {@link TripNavigation}. When it is destroyed, the same notification id
 * is reused for the idle "online" status notification.
 */
public class NavigationService extends Service {

    /** Channel of the guidance notification. */
    static final String CHANNEL = "navigation_guidance";

    /** Channel of the idle status notification. */
    static final String CORE_CHANNEL = "default";

    /** Old channel, deleted when the guidance channel is created. */
    static final String OLD_CHANNEL = "navigation";

    /** Id shared by the guidance notification and the idle status notification. */
    static final int NOTIFICATION_ID = 1001;

    /** Toggles the speech mute. */
    private static final String ACTION_MUTE = "rf.taxisoft.driver.navigation.MUTE";
    /** Stops navigation. */
    private static final String ACTION_EXIT = "rf.taxisoft.driver.navigation.EXIT";
    private static final String EXTRA_TITLE = "title";
    /** Run id of the live guidance step, passed to {@link MainActivity} when its button is tapped. */
    public static final String EXTRA_STEP_RUN = "rf.taxisoft.driver.navigation.STEP_RUN";

    // Last snapshot + title cached so a rebuild (e.g. after a Mute tap) has them handy.
    private static NavigationSnapshot last;
    /**
     * Starts empty rather than null because build calls isEmpty on it.
     */
    private static String lastTitle = "";

    // The live guidance step's run id + display label, shown as an extra action on the notification.
    private static volatile String stepLabel = "";
    /**
     * volatile so the 64-bit id is read whole from any thread.
     */
    private static volatile long stepRun;

    @Override public IBinder onBind(Intent intent) { return null; }

    /** Uses the application context's resources when available. */
    @Override public Resources getResources() {
        // Before attachBaseContext, getApplicationContext would fail on the missing base. The c !=
        // this check keeps this call from recursing into itself.
        Context c = getBaseContext() != null ? getApplicationContext() : null;
        return (c != null && c != this) ? c.getResources() : super.getResources();
    }

    /**
     * Starts the service with {@code title}, before any navigation snapshot exists.
     */
    static void start(Context ctx, String title) {
        lastTitle = title;
        last = null; // no route yet — show the "building" form
        Intent i = new Intent(ctx, NavigationService.class).putExtra(EXTRA_TITLE, lastTitle);
        try {
            ContextCompat.startForegroundService(ctx, i);
        } catch (RuntimeException ignored) {
            // Can't start a foreground service — skip the notification rather than crash.
        }
    }

    /**
     * Sets the live guidance step's {@code run} id and display {@code title}. No-op unless either
     * changed; then rebuilds the notification if a snapshot exists and navigation is running.
     */
    public static void setStep(Context ctx, long run, String title) {
        String label = title == null ? "" : title;
        if (label.equals(stepLabel) && run == stepRun) return;
        stepLabel = label;
        stepRun = run;
        // With no snapshot yet the "building" form stays, and the step button appears with the
        // next update.
        if (last != null && TripNavigation.get(ctx).isRunning()) update(ctx, lastTitle, last);
    }

    /**
     * Stops the service if {@code session} is no longer running. Posted to the main looper, so the
     * check runs after anything already queued there.
     */
    static void stopIfIdle(Context ctx, NavigationSession session) {
        // Stops the service only if the session is still idle when the posted check finally runs.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!session.isRunning()) ctx.stopService(new Intent(ctx, NavigationService.class));
        });
    }

    /**
     * Caches {@code title} and {@code snapshot} and, if there is a snapshot, re-posts the guidance
     * notification in place.
     */
    static void update(Context ctx, String title, NavigationSnapshot snapshot) {
        last = snapshot;
        lastTitle = title;
        // A null snapshot is cached but not posted. The "building" form comes from onStartCommand.
        if (snapshot == null) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIFICATION_ID, build(ctx));
    }

    /**
     * Handles plain starts and Mute/Exit taps. START_NOT_STICKY means the system does not recreate
     * the service after its process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        TripNavigation nav = TripNavigation.get(this);
        // Exit: stop navigation and the service.
        if (ACTION_EXIT.equals(action)) {
            nav.stop();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Mute / unmute the voice guidance.
        if (ACTION_MUTE.equals(action)) nav.setMuted(!nav.isMuted());
        Notification note = build(this);
        // startForegroundService obliges the service to call startForeground on every start, so
        // this runs for Mute taps and plain starts alike, even when the service stops itself right
        // after. 8 declares a location-type foreground service.
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION_ID, note, 8); // 8 = FOREGROUND_SERVICE_TYPE_LOCATION
        else startForeground(NOTIFICATION_ID, note);
        // Only a plain start stops itself when no session runs. A Mute tap still leaves the
        // service running.
        if (!nav.isRunning() && action == null) stopSelf();   // no active session and no explicit action → stop
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Detach the notification and, where channels exist, replace it in place with the idle status one.
        if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_DETACH);
        else stopForeground(false);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            if (Build.VERSION.SDK_INT > 25) nm.notify(NOTIFICATION_ID, coreNotification(this));
            else nm.cancel(NOTIFICATION_ID);
        }
        // Clearing the snapshot drops the finished route.
        last = null;
        super.onDestroy();
    }

    /** Text of the idle status notification, null when unset. */
    private static volatile String status;

    /**
     * Updates the idle status notification's text. No-op unless it changed; re-posts the status
     * notification only when no guidance is shown.
     */
    public static void setStatus(Context ctx, String statusText) {
        String v = (statusText == null || statusText.isEmpty()) ? null : statusText;
        // Equality that tolerates null. Empty and null count as the same "unset" value.
        if ((v == null ? status == null : v.equals(status))) return;
        status = v;
        // Guidance and status share NOTIFICATION_ID. Posting here while guidance is up would
        // overwrite it, so the new text waits until the service is destroyed.
        if (Build.VERSION.SDK_INT > 25 && !TripNavigation.get(ctx).isRunning()) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                try { nm.notify(NOTIFICATION_ID, coreNotification(ctx)); }
                catch (RuntimeException ignored) {} // never crash a status update
            }
        }
    }

    /**
     * The idle status notification: ongoing and silent, on the low-importance core channel.
     */
    private static Notification coreNotification(Context ctx) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CORE_CHANNEL) == null) {
                nm.createNotificationChannel(
                        new NotificationChannel(CORE_CHANNEL, "Channel", NotificationManager.IMPORTANCE_LOW));
            }
        }
        PendingIntent open = PendingIntent.getActivity(ctx, 4712,
                new Intent(ctx, MainActivity.class).setFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        return new NotificationCompat.Builder(ctx, CORE_CHANNEL)
                .setSmallIcon(R.drawable.ic_nav_notification)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(status != null ? status : ctx.getString(R.string.nav_status_online))
                .setOngoing(true).setSilent(true).setShowWhen(false)
                .setContentIntent(open)
                .build();
    }

    /** Creates the guidance channel (default importance, no sound, vibration, lights or badge)
     *  and deletes the old channel. */
    private static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first call creates the channel. After that the user owns its settings, so
        // changing the values below has no effect on devices that already have the channel.
        if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
        nm.deleteNotificationChannel(OLD_CHANNEL);
        NotificationChannel ch = new NotificationChannel(
                CHANNEL, ctx.getString(R.string.navigation_channel), NotificationManager.IMPORTANCE_DEFAULT);
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.enableLights(false);
        ch.setShowBadge(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    /** PendingIntent that routes a button tap back to this service with {@code action}. */
    private static PendingIntent self(Context ctx, String action, int req) {
        // FLAG_IMMUTABLE exists only from API 23, and newer releases reject PendingIntents that
        // give no mutability flag.
        int f = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getService(ctx, req, new Intent(ctx, NavigationService.class).setAction(action), f);
    }

    /** The maneuver icon tinted {@link Ui#ON_ACCENT} on a solid {@link Ui#PURPLE} circle.
     *  Returns null if the icon can't be resolved. */
    private static android.graphics.Bitmap maneuverBitmap(Context ctx, int iconId) {
        Drawable d = ContextCompat.getDrawable(ctx, iconId);
        if (d == null) return null;
        // At density 2.0 the icon is 128 px, the padding is 21 px and the glyph is 86 px square.
        int size = (int) (64f * ctx.getResources().getDisplayMetrics().density); // 64dp
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(
                size, size, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(bm);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(Ui.PURPLE);
        c.drawCircle(size / 2f, size / 2f, size / 2f, p);
        // mutate keeps the tint from leaking into other users of the same drawable's shared state.
        Drawable icon = d.mutate();
        icon.setTint(Ui.ON_ACCENT);
        int pad = size / 6;
        icon.setBounds(pad, pad, size - pad, size - pad);
        icon.draw(c);
        return bm;
    }

    /**
     * Builds either the "building" form, when no snapshot exists, or the live guidance form. The
     * Mute, step and Exit buttons are added in that order.
     */
    static Notification build(Context ctx) {
        ensureChannel(ctx);
        // The static is read once, so the whole notification is built from one snapshot.
        NavigationSnapshot s = last;
        Intent open = new Intent(ctx, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pi = PendingIntent.getActivity(ctx, 4711, open, piFlags);
        // onStartCommand toggles mute before building, so the label shows the new state.
        boolean muted = TripNavigation.get(ctx).isMuted();
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_nav_notification)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setSubText("Navigation")
                .setColorized(true)
                .setColor(Ui.PURPLE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pi)
                .addAction(0, muted ? "Unmute" : "Mute", self(ctx, ACTION_MUTE, 1));
        // Button that opens the active guidance step; shown only while that step is being guided.
        if (!stepLabel.isEmpty() && TripNavigation.get(ctx).isGuiding(stepRun)) {
            Intent viewNav = new Intent(ctx, MainActivity.class)
                    .putExtra(EXTRA_STEP_RUN, stepRun)
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // 4711 and this intent differ only in extras, which PendingIntent matching ignores.
            // The distinct request code keeps FLAG_UPDATE_CURRENT from giving the plain tap this
            // step's extra.
            PendingIntent ppi = PendingIntent.getActivity(ctx, 4713, viewNav, piFlags);
            b.addAction(0, stepLabel + "…", ppi);
        }
        b.addAction(0, ctx.getString(R.string.nav_exit), self(ctx, ACTION_EXIT, 2));

        if (s == null) {
            // When no title was given, the channel name stands in.
            b.setContentTitle(lastTitle.isEmpty() ? ctx.getString(R.string.navigation_channel) : lastTitle)
             .setContentText(ctx.getString(R.string.nav_building));
            return b.build();
        }

        String head = NavigationFormat.distance(ctx, s.getDistanceToManeuverM());
        String eta = NavigationFormat.arrival(s.getEtaMs());
        String rest = NavigationFormat.distance(ctx, s.getRemainingM())
                + " · " + NavigationFormat.duration(ctx, s.getRemainingSec())
                + (eta.isEmpty() ? "" : " · " + ctx.getString(R.string.nav_arrive, eta));
        // Transliterate the instruction, then split it into the headline part and the cue.
        String[] ins = NavigationFormat.splitInstruction(Latin.of(s.getInstruction()));
        String title = head + " · " + ins[0];
        String cue = ins[1];
        // Rerouting is put in front so it shows even when the line is cut off.
        if (s.getOffRoute()) rest = ctx.getString(R.string.nav_rerouting) + " · " + rest;

        b.setContentTitle(title)
         .setContentText(cue.isEmpty() ? rest : cue)
         // Cue on the first line, distance · time · ETA on the second.
         .setStyle(new NotificationCompat.BigTextStyle().bigText(cue.isEmpty() ? rest : cue + "\n" + rest))
         // Large icon = the maneuver.
         .setLargeIcon(maneuverBitmap(ctx, NavigationFormat.icon(s.getSymbol())));
        return b.build();
    }
}
