/*
 * Tests in-app calls on the modern screens. The app signs in through ModernHost and either calls
 * or is called. The other end is a Peer: it joins the call server's room over Socket.IO and
 * negotiates WebRTC with the app by exchanging offers, answers and ICE candidates as
 * external_group_signal events. Pushes are delivered by building MessagingService and calling
 * onMessageReceived directly, and started activities are built from the intents recorded by the
 * application's shadow. The static helpers started, press and screen are also used by
 * CallReminderTest, and tearDown ends any active SozvTenantCall before closing the host.
 */
package rf.taxisoft.driver.android_base.chats;

import static org.robolectric.Shadows.shadowOf;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.see;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.shows;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.tap;
import static rf.taxisoft.driver.android_base.shifts.ModernHost.waitFor;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import one.sozv.chatkit.SozvMinimizedCall;
import one.sozv.chatkit.call.NativeCallActivity;
import one.sozv.chatkit.call.NativeCallScreenSnapshot;
import one.sozv.chatkit.call.NativeCallScreenStore;
import one.sozv.chatkit.call.NativeOngoingCallSource;
import one.sozv.chatkit.call.SozvTenantCall;
import rf.taxisoft.driver.android_base.AppHost;
import rf.taxisoft.driver.android_base.Drive;
import rf.taxisoft.driver.android_base.MainActivity;
import rf.taxisoft.driver.android_base.MessagingService;
import rf.taxisoft.driver.android_base.shifts.ModernHost;
import rf.taxisoft.standin.CallRooms;
import rf.taxisoft.standin.chat.ChatServer;
import rf.taxisoft.standin.chat.Room;

/**
 * In-app calls of the modern screens: through the Worker API stand-in, the stand-in call server
 * (stubs/server .../chat, joined to it by CallRooms) and WebRTC's stand-in (stubs/host), the other
 * end being a {@link Peer} of the test.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * Driver key used by the dispatcher, the call rooms and the Worker API reads.
     */
    private static final String IVAN = "79001234567";
    private AppHost host;
    /**
     * The host server's call server, set by start; its rooms and hold state are read directly.
     */
    private ChatServer chat;

    @After
    public void tearDown() {
        // SozvTenantCall keeps its call in static state, so a call left open is ended before the
        // next test runs.
        if (SozvTenantCall.isActive())
            SozvTenantCall.end();
        if (host != null)
            host.close();
    }

    /** The stand-ins: the taxi server with its Worker API, and the call server its rooms are on. */
    private void start() throws Exception {
        host = ModernHost.start();
        chat = host.server.chat;
    }

    /** Delivers a data push as FCM hands it to the app's service. */
    private static void push(Map<String, String> data) {
        // Each data entry becomes a string extra, the Bundle form from which RemoteMessage reads
        // its data.
        Bundle bundle = new Bundle();
        data.forEach(bundle::putString);
        // A new service instance is created for each push.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    /** The activity of the class that the app started last, brought up as Android does. */
    static <T extends Activity> T started(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName(), 20000, () -> {
            // Every poll drains all recorded starts, discarding those of other classes and starts
            // without a component, and keeps the last match, so the activity built is the newest
            // start of the type.
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity())
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
                    found[0] = i;
            return found[0] != null;
        }, null);
        // setup runs the activity through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    /** Taps the view with the description (the call screens' icon buttons). */
    static void press(Activity activity, String description) {
        View[] button = new View[1];
        // Polls for the view until it appears, passing the activity as waitFor's last argument,
        // and then clicks it.
        waitFor("\"" + description + "\"", 20000, () -> (button[0] = find(activity.getWindow().getDecorView(), description)) != null, activity);
        button[0].performClick();
        // Lets the app run briefly after the click before the caller goes on.
        ModernHost.pass(100);
    }

    private static View find(View view, String description) {
        // An invisible view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return null;
        // Exact match against the description, with a missing description treated as empty, so a
        // blank description never matches a non-empty one.
        if (description.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), description);
                if (found != null)
                    return found;
            }
        return null;
    }

    static NativeCallScreenSnapshot screen() {
        // The call store's current screen state; callers check it for null before reading its
        // flags.
        return NativeCallScreenStore.INSTANCE.current();
    }

    @Test
    public void callToTheClientOfAnAcceptedOrderConnectsHoldsMutesRoutesMinimizesAndHangsUp() throws Exception {
        start();
        MainActivity app = ModernHost.signIn(host, "9001234567", "12345");
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Offers an earpiece and a speaker so the Speaker button has a device to route the call
        // to.
        shadowOf(audio).setAvailableCommunicationDevices(List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        ModernHost.dispatcher(host, "order", "from", "place/kremlin", "to", "airport/svo", "driver", IVAN,
                "client", "12|Anna|+79005550101");
        see(app, "Order assigned");
        tap(app, "OK");
        press(app, "Unfold");             // the sheet of the accepted order
        press(app, "Call the client");
        NativeCallActivity call = started(NativeCallActivity.class);
        // The room appears on the call server once the app dials; with a fresh host, the first
        // room is this call's.
        waitFor("the room", 20000, () -> !chat.rooms().isEmpty(), call);
        Room room = chat.rooms().get(0);
        // The client joins the room as the callee.
        Peer client = new Peer(chat.origin(), room, "callee");
        // Both ends must report the connection: the peer's ICE state and the app's call screen.
        waitFor("the call connected", 20000, () -> client.connected && screen().isConnected(), call);

        tap(call, "2 participants  ›");   // the roster: the driver holds the client and takes her back
        tap(call, "Hold");
        // Hold is checked on the server, which records the held participant per room and role.
        waitFor("the client on hold", 20000, () -> chat.calls.held(room, "callee"), call);
        tap(call, "Resume");
        waitFor("the client back", 20000, () -> !chat.calls.held(room, "callee"), call);
        tap(call, "Close");

        // A positive inbound audio level shows that the driver's audio reaches the client before
        // Mute is pressed, so the drop to 0 afterwards is meaningful.
        waitFor("the client hears the driver", 20000, () -> client.heard() > 0, call);
        press(call, "Mute");
        waitFor("muted", 20000, () -> client.heard() == 0 && screen().isMuted(), call);
        press(call, "Speaker");
        // The speaker counts as routed only when the current communication device is the built-in
        // speaker.
        waitFor("the speaker", 20000, () -> audio.getCommunicationDevice() != null
                && audio.getCommunicationDevice().getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, call);

        press(call, "Minimize");
        // The minimized call shows as a strip on the main screen containing "Anna ·".
        waitFor("the call strip", 20000, () -> shows(app, "Anna ·"), app);
        press(app, "End");
        // The client must receive external_room_ended, which proves the hang-up from the strip
        // reached the call server.
        waitFor("the client told", 20000, () -> client.events.contains("external_room_ended"), app);
        waitFor("the strip gone", 20000, () -> !shows(app, "Anna ·"), app);
        client.close();
    }

    @Test
    public void aPassengerOfARunIsCalledInTheApp() throws Exception {
        callAPassengerOfTheRun();
    }

    @Test
    public void theCallStripShowsAgainWhenItsScreenResumes() throws Exception {
        MainActivity app = callAPassengerOfTheRun();
        // The strip is attached to the activity's content view and fed by the ongoing call source.
        SozvMinimizedCall strip = new SozvMinimizedCall(app, app.findViewById(android.R.id.content), NativeOngoingCallSource.INSTANCE);
        strip.start();
        strip.stop();    // as a host's onPause does
        strip.start();   // and its onResume
        View bar = strip.getStrip().getView();
        // After the stop and restart, the strip's view must be attached again and still name the
        // passenger.
        waitFor("the strip again", 20000, () -> bar.isAttachedToWindow() && AppHost.texts(bar).toString().contains("Anna K. ·"), app);
        strip.stop();
    }

    /** Signs in with run 7001 and calls its passenger from the run's actions; the call screen shows her. */
    private MainActivity callAPassengerOfTheRun() throws Exception {
        start();
        // The run is dispatched before sign-in so that it is already there when the modern screen
        // loads.
        ModernHost.dispatcher(host, "run", "driver", IVAN, "run", "7001", "start", "600");
        MainActivity app = ModernHost.signIn(host, "9001234567", "12345");
        see(app, "Leningradsky");
        ModernHost.tapDescribed(app, "More");   // the run's actions
        tap(app, "Call a passenger");
        see(app, "Anna K. · Leningradsky station");
        // The passenger row is tapped in the first of the activity's window roots, where the run's
        // action list shows.
        Drive.tap(ModernHost.roots(app).get(0), "Anna K. · Leningradsky station");
        see(started(NativeCallActivity.class), "Anna K.");
        return app;
    }

    @Test
    public void anEndedCallGivesTheDeviceAudioModeBack() throws Exception {
        start();
        ModernHost.dispatcher(host, "run", "driver", IVAN, "run", "7001", "start", "600");
        MainActivity app = ModernHost.signIn(host, "9001234567", "12345");
        AudioManager audio = app.getSystemService(AudioManager.class);
        see(app, "Leningradsky");
        ModernHost.tapDescribed(app, "More");   // the run's actions
        tap(app, "Call a passenger");
        see(app, "Anna K. · Leningradsky station");
        Drive.tap(ModernHost.roots(app).get(0), "Anna K. · Leningradsky station");
        NativeCallActivity call = started(NativeCallActivity.class);
        // The call puts the device into communication mode while it runs.
        waitFor("the call's audio mode", 20000, () -> audio.getMode() == AudioManager.MODE_IN_COMMUNICATION, call);
        press(call, "End");
        // Ending the call must set the audio mode back to normal.
        waitFor("the normal audio mode", 20000, () -> audio.getMode() == AudioManager.MODE_NORMAL, null);
    }

    @Test
    public void incomingCallPushRingsOnItsScreenAndAnswerJoinsTheCall() throws Exception {
        start();
        CallRooms.transport(host.server, IVAN, "own");
        ModernHost.signIn(host, "9001234567", "12345");
        // Creates the client's call on the server and returns the push data, including the
        // room_token used below.
        Map<String, String> call = CallRooms.clientCalls(host.server, IVAN, 7, "Anna");
        push(call);
        // The ringing notification is the one carrying a full-screen intent; its saved intent is
        // then used to build IncomingCallActivity as the system would.
        Notification ringing = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications().stream().filter(n -> n.fullScreenIntent != null).findFirst().orElseThrow();
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(ringing.fullScreenIntent).getSavedIntent()).setup().get();
        see(screen, "Anna");
        // The client joins the pushed room as the caller.
        Peer client = new Peer(chat.origin(), chat.room(call.get("room_token")), "caller");
        client.ignoresCandidates = true;    // connects only through the client's candidate that the app takes
        press(screen, "Answer");
        // The call screen may not exist yet, so it is checked for null before its connected flag
        // is read.
        waitFor("the call connected", 20000, () -> client.connected && screen() != null && screen().isConnected(), null);
        client.close();
    }

    @Test
    public void incomingCallPushRingsAndDeclineTellsTheServer() throws Exception {
        start();
        ModernHost.signIn(host, "9001234567", "12345");
        push(CallRooms.clientCalls(host.server, IVAN, 7, "Anna"));
        NativeCallActivity ringing = started(NativeCallActivity.class);
        see(ringing, "Incoming audio call…");
        see(ringing, "Anna");
        press(ringing, "Decline");
        waitFor("the room declined", 20000, () -> {
            try {
                // The Worker API's first room must reach the "declined" state.
                JSONArray rooms = ModernHost.worker(host, IVAN).getJSONArray("rooms");
                return "declined".equals(rooms.getJSONObject(0).optString("state"));
            } catch (Exception e) {
                // JSON or network errors fail the test at once instead of being polled again.
                throw new AssertionError(e);
            }
        }, null);
    }

    @Test
    public void declineInTheNotificationWhileTheCallRingsOnItsScreenTellsTheServer() throws Exception {
        start();
        ModernHost.signIn(host, "9001234567", "12345");
        Map<String, String> call = CallRooms.clientCalls(host.server, IVAN, 7, "Anna");
        push(call);
        see(started(NativeCallActivity.class), "Incoming audio call…");
        // The trampoline is built with the call id and the decline action, as the notification's
        // decline action carries them.
        Robolectric.buildActivity(IncomingCallTrampoline.class, new Intent(RuntimeEnvironment.getApplication(), IncomingCallTrampoline.class)
                .putExtra(IncomingCalls.EXTRA_CALL_ID, "room-" + call.get("room_token"))
                .putExtra(IncomingCalls.EXTRA_ACTION, IncomingCalls.ACTION_DECLINE)).setup();
        waitFor("the room declined", 20000, () -> {
            try {
                JSONArray rooms = ModernHost.worker(host, IVAN).getJSONArray("rooms");
                return "declined".equals(rooms.getJSONObject(0).optString("state"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, null);
    }

    /** The other end of a call: a Socket.IO participant of a stand-in room with a WebRTC stand-in connection. */
    static final class Peer implements PeerConnection.Observer {
        /**
         * Names of every incoming Socket.IO event; a copy-on-write list because socket callbacks
         * add while the test thread reads.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Set from the WebRTC observer and read by the test thread.
         */
        volatile boolean connected;
        /**
         * Written by the stats callback and returned by heard.
         */
        private volatile double level;
        /**
         * Candidates kept until addIceCandidate accepts them, which can fail before the remote
         * description is set.
         */
        private final List<IceCandidate> pending = new CopyOnWriteArrayList<>();
        /** Whether this end drops the candidates that the app sends, so the call connects only through the app taking this end's. */
        volatile boolean ignoresCandidates;
        private final Socket socket;
        private final String token;
        private final String other;
        private final PeerConnection pc;

        Peer(String origin, Room room, String role) throws Exception {
            token = room.token;
            // The opposite role; every signal this end sends is addressed to it.
            other = role.equals("caller") ? "callee" : "caller";
            // An empty ICE server list, so connections form from the candidates the two ends
            // exchange.
            pc = PeerConnectionFactory.builder().createPeerConnectionFactory()
                    .createPeerConnection(new PeerConnection.RTCConfiguration(Collections.emptyList()), this);
            IO.Options options = new IO.Options();
            options.transports = new String[] {"websocket"};
            // forceNew gives each Peer its own connection instead of sharing one with other
            // sockets to the same origin.
            options.forceNew = true;
            socket = IO.socket(origin, options);
            // onAnyIncoming sees every event; args[0] is the event name and args[1] its payload,
            // if any.
            socket.onAnyIncoming(args -> {
                events.add((String) args[0]);
                // A missing or non-object payload is treated as an empty object, so the checks
                // below read defaults.
                JSONObject data = args.length > 1 && args[1] instanceof JSONObject ? (JSONObject) args[1] : new JSONObject();
                if ("external_group_signal".equals(args[0]))
                    signal(data);
                // The server decides which end offers; this end creates an offer only when
                // shouldOffer is true.
                if ("external_peer_ready".equals(args[0]) && data.optBoolean("shouldOffer"))
                    offer();
            });
            // Joins the room on every connect with this role's participant token and group flags.
            socket.on(Socket.EVENT_CONNECT, args -> socket.emit("external_join_room", json("roomToken", token,
                    "participantToken", room.tokenOf(role), "role", role, "group", true, "group_role", role)));
            socket.connect();
        }

        private void signal(JSONObject data) {
            JSONObject sdp = data.optJSONObject("sdp");
            JSONObject candidate = data.optJSONObject("candidate");
            // A candidate is queued, then all queued ones are retried; removeIf drops those that
            // addIceCandidate accepted. With ignoresCandidates set, the candidate is not queued at
            // all.
            if (candidate != null && !ignoresCandidates) {
                pending.add(new IceCandidate(candidate.optString("sdpMid"), candidate.optInt("sdpMLineIndex"),
                        candidate.optString("candidate")));
                pending.removeIf(pc::addIceCandidate);
            } else if (sdp != null && "answer".equals(data.optString("type"))) {
                // Once the app's answer is applied, the candidates held back for lack of a remote
                // description are retried.
                pc.setRemoteDescription(new Sdp() {
                    @Override
                    public void onSetSuccess() {
                        pending.removeIf(pc::addIceCandidate);
                    }
                }, new SessionDescription(SessionDescription.Type.ANSWER, sdp.optString("sdp")));
            } else if (sdp != null && "offer".equals(data.optString("type"))) {
                // A local audio track is added before answering, so the answer carries audio.
                addAudio();
                pc.setRemoteDescription(new Sdp() {
                    @Override
                    public void onSetSuccess() {
                        pending.removeIf(pc::addIceCandidate);
                        // The answer is created only after the remote offer is set, since
                        // createAnswer needs it.
                        pc.createAnswer(new Sdp() {
                            @Override
                            public void onCreateSuccess(SessionDescription answer) {
                                pc.setLocalDescription(new Sdp(), answer);
                                send("answer", json("sdp", json("type", "answer", "sdp", answer.description)));
                            }
                        }, new MediaConstraints());
                    }
                }, new SessionDescription(SessionDescription.Type.OFFER, sdp.optString("sdp")));
            }
        }

        private void addAudio() {
            // Adds the track only when there are no transceivers yet, so repeated offers or
            // answers do not add a second track.
            if (pc.getTransceivers().isEmpty())
                pc.addTrack(PeerConnectionFactory.builder().createPeerConnectionFactory()
                        .createAudioTrack("peer-audio", null), Collections.singletonList("peer"));
        }

        private void offer() {
            addAudio();
            pc.createOffer(new Sdp() {
                @Override
                public void onCreateSuccess(SessionDescription offer) {
                    pc.setLocalDescription(new Sdp(), offer);
                    send("offer", json("sdp", json("type", "offer", "sdp", offer.description)));
                }
            }, new MediaConstraints());
        }

        private void send(String type, JSONObject body) {
            try {
                // put returns the same object, so the body gains roomToken, to and type before it
                // is sent.
                socket.emit("external_group_signal", body.put("roomToken", token).put("to", other).put("type", type));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /** The audio level of the other end this end hears, as its statistics last gave it. */
        double heard() {
            // The stats callback stores the inbound-rtp audioLevel in level; the return value is
            // the latest stored level, which may come from an earlier report if this one has not
            // arrived yet.
            pc.getStats(report -> report.getStatsMap().values().stream().filter(s -> s.getType().equals("inbound-rtp"))
                    .forEach(s -> level = ((Number) s.getMembers().get("audioLevel")).doubleValue()));
            return level;
        }

        void close() {
            socket.disconnect();
            // Disconnects the socket, then closes the WebRTC connection.
            pc.close();
        }

        @Override public void onIceCandidate(IceCandidate c) {
            // Candidates are sent with an empty type; the receiving side in signal branches on the
            // candidate's presence, not on type.
            send("", json("candidate", json("candidate", c.sdp, "sdpMid", c.sdpMid, "sdpMLineIndex", c.sdpMLineIndex)));
        }
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            // true only while the last reported ICE state is CONNECTED.
            connected = state == PeerConnection.IceConnectionState.CONNECTED;
        }
        @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
        @Override public void onIceConnectionReceivingChange(boolean receiving) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
        @Override public void onAddStream(MediaStream stream) {}
        @Override public void onRemoveStream(MediaStream stream) {}
        @Override public void onDataChannel(DataChannel channel) {}
        @Override public void onRenegotiationNeeded() {}
    }

    /**
     * Base SDP observer: successes do nothing unless overridden, and failures throw AssertionError
     * so that a failed negotiation step is not silently ignored.
     */
    private static class Sdp implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription d) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String e) { throw new AssertionError(e); }
        @Override public void onSetFailure(String e) { throw new AssertionError(e); }
    }

    /**
     * Builds an object from alternating keys and values; for example, json("type", "answer",
     * "sdp", x) gives {"type":"answer","sdp":x}. An odd count or a non-string key throws, and the
     * error is wrapped as AssertionError.
     */
    private static JSONObject json(Object... pairs) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2)
                o.put((String) pairs[i], pairs[i + 1]);
            return o;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
