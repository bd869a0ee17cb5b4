/*
 * Receives Firebase Cloud Messaging traffic for the driver app and routes each push to the first
 * handler that claims it: location-request answers, token checks, incoming calls, chat messages,
 * and otherwise a generic notification. Raw receive intents are inspected first in handleIntent,
 * so call and chat pushes claimed there never reach the base class. Static helpers wrap the
 * Firebase token calls as ITask results through TaskSource. ReplaceToken deletes the current
 * token, or failing that the whole Firebase installation and its cached token preferences, and
 * then fetches a fresh token through GetToken.
 */
package rf.taxisoft.driver.android_base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import rf.taxisoft.driver.android_base.chats.IncomingCalls;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.tasks.TaskSource;
import rf.taxisoft.driver.android_base.push.ChatPushes;
import rf.taxisoft.driver.android_base.push.LocationRequestAnswer;
import rf.taxisoft.driver.android_base.push.PushNavigation;
import rf.taxisoft.driver.android_base.push.PushNotifier;

public class MessagingService extends FirebaseMessagingService {
    /**
     * Static so the static token helpers below can log through the same logger as the service
     * callbacks.
     */
    private static Logger logger = Logger.getForCurrentClass();

    @Override
    public Resources getResources() {
        // Prefer the application's resources once a base context is attached.
        Context ctx = null;
        // getApplicationContext delegates to the base context, so it is only asked once a base
        // context is attached.
        if (getBaseContext() != null)
            ctx = getApplicationContext();
        // The identity check keeps the method from asking itself for resources if the application
        // context is this service.
        if (ctx != null && ctx != this) {
            return ctx.getResources();
        }
        return super.getResources();
    }

    @Override
    public void onNewToken(String token) {
        // Only the token's length is logged, never its value.
        logger.debug("onNewToken (len %d)", token.length());
        // The cast assumes the application is TaxiSoftApp; any failure there is logged and
        // swallowed so the token callback never throws.
        try {
            ((TaxiSoftApp) getApplication()).onPushTokenRefreshed(token);
        } catch (Exception e) {
            logger.error(e, "onNewToken");
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        try {
            Bundle extras = intent != null ? intent.getExtras() : null;
            String action = intent != null ? intent.getAction() : null;
            // Only intents with extras and the FCM receive action are inspected here; every other
            // intent goes straight to the base class.
            if (extras != null && "com.google.android.c2dm.intent.RECEIVE".equals(action)) {
                RemoteMessage msg = new RemoteMessage(extras);
                Map<String, String> data = msg.getData();
                RemoteMessage.Notification n = msg.getNotification();
                // A data-only push has no notification part, so null is passed and PushNavigation
                // works from the data map.
                String title = PushNavigation.title(n != null ? n.getTitle() : null, data);
                String body = PushNavigation.body(n != null ? n.getBody() : null, data);
                // Calls are checked before chats; returning here skips super.handleIntent, so
                // onMessageReceived is not invoked for a claimed push.
                if (IncomingCalls.handle(this, data, title, body)) {
                    logger.debug("handleIntent: incoming call");
                    return;
                }
                if (ChatPushes.handle(this, data, title, body)) {
                    logger.debug("handleIntent: chat message");
                    return;
                }
            }
        } catch (Exception e) {
            // A failure while parsing falls through to the base class, so the push still gets
            // default handling.
            logger.error(e, "handleIntent");
        }
        super.handleIntent(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            Map<String, String> data = message.getData();
            // Checks run in a fixed order and the first match wins; a location answer never
            // produces a notification.
            if (LocationRequestAnswer.matches(data)) {
                LocationRequestAnswer.handle(this, data);
                return;
            }
            // Token-check pushes are consumed silently, leaving only a log entry with their check
            // id.
            if (data != null && "push_token_check".equals(data.get("type"))) {
                logger.debug("push check received (%s)", data.get("check_id"));
                return;
            }
            RemoteMessage.Notification n = message.getNotification();
            String title = PushNavigation.title(n != null ? n.getTitle() : null, data);
            String body = PushNavigation.body(n != null ? n.getBody() : null, data);
            logger.debug("onMessageReceived target=%s trip=%s title=%s",
                    PushNavigation.targetOf(data),
                    PushNavigation.tripId(data),
                    title);
            // These repeat the handleIntent checks for messages the base class delivers here.
            if (IncomingCalls.handle(this, data, title, body)) return;
            if (ChatPushes.handle(this, data, title, body)) return;
            // Anything no handler claimed is shown as a plain notification.
            PushNotifier.show(this, title, body, data);
        } catch (Exception e) {
            logger.error(e, "onMessageReceived");
        }
    }

    /**
     * The returned task completes only after the asynchronous delete and fetch chain finishes,
     * with the new token or an error.
     */
    public static ITask<String> ReplaceToken(Context context) {
        TaskSource<String> ts = new TaskSource<String>();
        FirebaseMessaging.getInstance().deleteToken()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            fetchInto(ts);
                            return;
                        }
                        // A failed token delete is recovered by deleting the Firebase installation
                        // instead of failing the task.
                        logger.debug("deleteToken failed (%s) — new Firebase installation",
                                task.getException() != null ? task.getException().getMessage() : "?");
                        FirebaseInstallations.getInstance().delete()
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> t2) {
                                        // If the installation delete fails too, its exception ends
                                        // the task and no fetch is attempted.
                                        if (!t2.isSuccessful()) {
                                            ts.setError(t2.getException());
                                            return;
                                        }
                                        // The cached token entries are removed before fetching, so
                                        // they are already gone when the new token is requested.
                                        forgetCachedFcmToken(context);
                                        fetchInto(ts);
                                    }
                                });
                    }
                });
        return ts;
    }

    private static void fetchInto(final TaskSource<String> ts) {
        GetToken().Next(new TaskRunnable<TaskResult<String>, Void>() {
            @Override
            protected Void run(TaskResult<String> result) throws Exception {
                // A null or empty token counts as failure; for an empty result with no exception
                // the task fails with IllegalStateException "empty FCM token".
                if (result.isComplete() && result.getResult() != null && !result.getResult().isEmpty())
                    ts.setResult(result.getResult());
                else
                    ts.setError(result.getException() != null
                            ? result.getException()
                            : new IllegalStateException("empty FCM token"));
                return null;
            }
        });
    }

    /**
     * Removes cached FCM tokens (keys containing "|T|") from the GMS app id preferences.
     */
    static void forgetCachedFcmToken(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int removed = 0;
        // getAll returns a snapshot to iterate, while removals wait in the editor until commit.
        for (String key : prefs.getAll().keySet()) {
            if (key != null && key.contains("|T|")) {
                editor.remove(key);
                removed++;
            }
        }
        // commit writes synchronously, so the entries are gone before ReplaceToken calls
        // fetchInto.
        editor.commit();
        logger.debug("FCM token cache cleared (%d)", removed);
    }

    public static ITask<String> GetToken() {
        TaskSource<String> ts = new TaskSource<String>();
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            // The task's exception is passed on as is, even when it is null.
                            ts.setError(task.getException());
                            return;
                        }
                        String token = task.getResult();
                        logger.debug("GetToken (len %d)", token == null ? 0 : token.length());
                        // Unlike fetchInto, this passes a null token through as a successful
                        // result.
                        ts.setResult(token);
                    }
                });
        return ts;
    }
}
