/*
 * Exercises the app's chats under Robolectric against a host from ModernHost, whose ChatServer
 * holds the rooms and their messages. Each test gets a fresh host and a signed-in MainActivity
 * from setUp, and tearDown closes the host. A dispatcher call creates a room as a client writing
 * first, and openChats reaches the chats list through the drawer. Tapping a chat starts
 * SozvChatActivity, and chatScreen builds that started activity so the test can read and send in
 * it. Other tests reach a chat through an order's sheet, through a push notification, or through
 * the assistant's card, by text and by voice.
 */
package rf.taxisoft.driver.android_base.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.dispatcher;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.see;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.tap;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.waitFor;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import one.sozv.chatkit.SozvChatActivity;
import rf.taxisoft.driver.android_base.AppHost;
import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.MessagingService;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.navigation.NavigatorChoice;
import rf.taxisoft.driver.android_base.shifts.ModernHost;
import rf.taxisoft.standin.chat.ChatServer;
import rf.taxisoft.standin.chat.Room;

/** Chats of the modern screens: rooms of the Worker API stand-in, talked in at the chat stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp") // room for the chats list below the trip's passengers
public class ChatsTest {
    /**
     * Driver number that the dispatcher calls attach rooms and orders to.
     */
    private static final String IVAN = "79001234567";
    private final Application context = RuntimeEnvironment.getApplication();
    private AppHost host;
    private ChatServer chat;
    private MainActivity app;
    /**
     * Worker API room id from the last clientWrites, later sent as room_id in the push test.
     */
    private String roomId;

    @Before
    public void setUp() throws Exception {
        host = ModernHost.start();
        chat = host.server.chat;
        app = ModernHost.signIn(host, "9001234567", "12345");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** A client writes first: the stand-ins hold the room (the Worker API's id in roomId) and the message. */
    private Room clientWrites(String name, String text) throws Exception {
        // The dispatcher answers with JSON that holds the room's id under room and its chat token
        // under room_token.
        JSONObject made = new JSONObject(dispatcher(host, "room", "driver", IVAN, "name", name, "text", text));
        roomId = made.getString("room");
        // ChatServer keys its rooms by token, not by the id kept in roomId.
        return chat.room(made.getString("room_token"));
    }

    /** The chat screen the app started last, running. */
    private Activity chatScreen() {
        // A one-slot array, so the lambda below can store the intent it finds.
        Intent[] started = {null};
        waitFor("the chat screen", 20000, () -> {
            // Each poll drains every started intent; the last SozvChatActivity intent wins, and
            // intents for other screens are dropped.
            for (Intent i; (i = shadowOf(context).getNextStartedActivity()) != null; )
                if (SozvChatActivity.class.getName().equals(i.getComponent().getClassName())) started[0] = i;
            return started[0] != null;
        }, app);
        // Robolectric records the start but runs nothing, so the activity is built from that
        // intent and taken through setup to resumed.
        return Robolectric.buildActivity(SozvChatActivity.class, started[0]).setup().get();
    }

    @Test
    public void chatsListShowsTheRoomsOfTheStandIn() throws Exception {
        clientWrites("Maria", "I am at the gate");
        openChats();
        see(app, "Maria");
        see(app, "I am at the gate");
    }

    @Test
    public void aSentMessageReachesTheStandInAndTheOthersAppears() throws Exception {
        Room room = clientWrites("Maria", "Hello");
        openChats();
        see(app, "Maria");
        tap(app, "Maria");
        Activity screen = chatScreen();
        see(screen, "Hello");
        send(screen, "On my way");
        // Two messages: the client's Hello and the one just sent.
        waitFor("the message at the stand-in", 20000, () -> room.messages().size() == 2, screen);
        // The app's messages are stored with the role caller; the reply below is posted as callee,
        // the client's side.
        assertEquals("caller On my way", room.last().role + " " + room.last().content);
        room.post("callee", "See you");
        see(screen, "See you");
    }

    @Test
    public void theClientOfAnOrderWritesAndTheOrderOpensItsChat() throws Exception {
        NavigatorChoice.setStartWithRide(context, false); // no navigation over the order's sheet
        String order = new JSONObject(dispatcher(host, "order", "from", "airport/svo", "to", "station/kazansky",
                "client", "7|Anna|+79990001122", "driver", IVAN)).getString("order");
        see(app, "Order assigned");
        tap(app, "OK");
        // The room is tied to the order by its id, so its message is expected on the order's
        // sheet.
        dispatcher(host, "room", "driver", IVAN, "order", order, "name", "Anna", "text", "I am at exit 3");
        // the order's sheet asks for its rooms every 15 s
        waitFor("the message on the order's sheet", 40000, () -> ModernHost.shows(app, "I am at exit 3"), app);
        tap(app, "Reply");
        see(chatScreen(), "I am at exit 3"); // the history of the order's room
    }

    @Test
    public void aChatPushShowsItsNotificationAndItsTapOpensThatChat() throws Exception {
        Room room = clientWrites("Maria", "Where are you?");
        // Waits until CallTransport.sdk(context) holds before the push is delivered.
        waitFor("the call transport", 20000, () -> CallTransport.sdk(context), app);
        Bundle data = new Bundle();
        // room_id carries the Worker API id from clientWrites, yet the opened chat must carry the
        // room's token (asserted below).
        data.putString("room_id", roomId);
        data.putString("message_id", "1");
        data.putString("sender_name", "Maria");
        data.putString("message_content", "Where are you?");
        // Delivers the push straight to a built MessagingService, as Firebase would.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Picks the notification whose text is the message; any other notifications are ignored.
        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> "Where are you?".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                .findFirst().orElseThrow(() -> new AssertionError("no notification of the message"));
        // Hands the notification's saved content intent to the running activity, as tapping it
        // would.
        host.activity.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals(room.token, chatScreen().getIntent().getStringExtra(SozvChatActivity.EXTRA_CHAT_ID));
    }

    @Test
    public void theAssistantAnswersInItsChat() throws Exception {
        openChats();
        tap(app, "Question about my shift"); // a suggestion of the assistant's card, sent in its chat
        Activity screen = chatScreen();
        see(screen, "Question about my shift");
        see(screen, "Received: Question about my shift"); // the agent's answer from the chat stand-in
    }

    @Test
    public void aVoiceSessionWithTheAssistantSendsThePhraseAndSpeaksTheAnswer() throws Exception {
        // The first try runs without on-device recognition: the voice screen must say so, and End
        // closes it before the second try.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        openChats();
        tap(app, "Voice"); // the voice start of the assistant's card
        Activity first = chatScreen();
        see(first, "Speech recognition is not available on this device");
        tap(first, "End");
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        tap(app, "Voice");
        Activity screen = chatScreen();
        see(screen, "Listening");
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("Where is my next order?")));
        // Feeds the recognized phrase to the recognizer the voice screen created last.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        see(screen, "Received: Where is my next order?"); // the voice screen (the chat is hidden under it)
        // The assistant's room is the one ChatServer flags as agent; the phrase must have reached
        // it.
        Room agent = chat.rooms().stream().filter(r -> r.agent).findFirst().orElseThrow();
        assertTrue(agent.messages().stream().anyMatch(m -> m.content.equals("Where is my next order?")));
        // The answer must also be spoken through text-to-speech.
        assertEquals("Received: Where is my next order?",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        tap(screen, "End");
    }

    @Test
    public void aVoicePhraseThatCannotBeSentListensAgain() throws Exception {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        openChats();
        tap(app, "Voice");
        Activity screen = chatScreen();
        see(screen, "Listening");
        chat.close(); // the chat's socket drops and the screen keeps reconnecting
        // Waits until a TextView reading "Reconnecting…" is in the screen's view tree.
        waitFor("reconnecting", 20000, () -> find(screen.getWindow().getDecorView(),
                v -> v instanceof TextView && "Reconnecting…".contentEquals(((TextView) v).getText())) != null, screen);
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("Where is my next order?")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        see(screen, "Listening"); // the phrase is marked not sent and the session takes the next one
        tap(screen, "End");
    }

    /** The drawer from the home's menu button, then its chats row. */
    private void openChats() {
        // The first shown view described as Menu, found depth first from the window's root.
        find(app.getWindow().getDecorView(), v -> v.isShown() && "Menu".contentEquals(String.valueOf(v.getContentDescription())))
                .performClick();
        View drawer = app.findViewById(R.id.frg_main_drawer);
        // Thirty rounds of computeScroll and ModernHost.pass(20) let the drawer finish opening
        // before its row is tapped.
        for (int i = 0; i < 30; i++) {
            drawer.computeScroll(); // the slide runs while drawing, which Robolectric does not do
            ModernHost.pass(20);
        }
        tap(app, "Support chat");
    }

    /**
     * Types into the first EditText found in the screen, then taps Send.
     */
    private static void send(Activity screen, String text) {
        ((EditText) find(screen.getWindow().getDecorView(), v -> v instanceof EditText)).setText(text);
        tap(screen, "Send");
    }

    /**
     * Depth-first, pre-order search: the view itself is tested first, then each child in order.
     * Returns the first match, or null when none matches.
     */
    private static View find(View view, Predicate<View> what) {
        if (what.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), what);
                if (found != null) return found;
            }
        return null;
    }
}
