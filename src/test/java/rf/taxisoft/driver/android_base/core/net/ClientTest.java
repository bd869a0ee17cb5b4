/*
 * Exercises the driver app's connection to the taxi server against real loopback sockets. A
 * well-behaved TaxiServer covers normal sign-in, and RawServer covers servers that refuse, send
 * junk, delay or drop the connection, with a Handler scripting its replies. Each test builds
 * clients through client(), which subscribes them to the shared states and pushed lists, pushes
 * their close onto the closing stack and connects. Tests then poll those lists with await() and
 * read request outcomes with outcome(). tearDown closes everything in reverse order of creation.
 */
package rf.taxisoft.driver.android_base.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.Message;
import com.google.protobuf.UnknownFieldSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import rf.taxisoft.driver.android_base.core.StaticConfig;
import rf.taxisoft.driver.android_base.core.TaxiCore;
import rf.taxisoft.driver.android_base.core.net.commands.CallOperatorRequest;
import rf.taxisoft.driver.android_base.core.net.commands.ErrorResponse;
import rf.taxisoft.driver.android_base.core.net.commands.GetSettingsRequest;
import rf.taxisoft.driver.android_base.core.net.commands.GetSettingsResponse;
import rf.taxisoft.driver.android_base.core.net.commands.GoodbyeNotification;
import rf.taxisoft.driver.android_base.core.net.commands.SuccessResponse;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds.ObjectTypeId;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.DeviceMetadata;
import rf.taxisoft.standin.TaxiServer;

/**
 * The connection to the taxi server: choice of server, sign-in outcomes, replies matched to their
 * requests, resends, timeouts and lost connections. Misbehaving servers are small socket servers
 * here; the stand-in server is the well-behaved one.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    /**
     * A stack: clients and servers are pushed as they are made and popped in tearDown, so a client
     * is closed before the server it was made after.
     */
    private final Deque<AutoCloseable> closing = new ArrayDeque<>();
    /** States of the clients made since it was last replaced (an earlier client's late states stay out). */
    private List<Integer> states = new CopyOnWriteArrayList<>();
    /**
     * Every result the clients' message event delivers, including the login reply, pushes and
     * errors that reach listeners.
     */
    private final List<IResponse> pushed = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        new TaxiCore(RuntimeEnvironment.getApplication());  // the app's version, which the login carries
    }

    /**
     * Pops until empty, so an exception from one close leaves the rest of the stack unclosed.
     */
    @After
    public void tearDown() throws Exception {
        while (!closing.isEmpty()) closing.pop().close();
    }

    @Test
    public void hostListParsesPortsAndRotates() {
        ServerSelector servers = new ServerSelector();
        // Three entries are usable: "localhost:5000", bare "localhost" with the default port, and
        // "[::1]:6000". The non-numeric port, the empty string and port 70000, which is above
        // 65535, are dropped.
        servers.update(Arrays.asList("localhost:5000", "localhost", "[::1]:6000", "localhost:port", "", "localhost:70000"));
        assertEquals(3, servers.getServersCount());
        // The IPv6 host comes back without brackets. The fourth entry shows the rotation wrapping
        // from the third server back to the first.
        String[] expected = {"localhost:5000", "localhost:" + StaticConfig.DEFAULT_SERVER_PORT, "::1:6000", "localhost:5000"};
        for (String server : expected) {
            assertEquals(server, servers.getCurrentIPAddress() + ":"
                    + ((InetSocketAddress) servers.getCurrentAsSocketAddress()).getPort());
            servers.NextServer();
        }
        // After four NextServer calls the current server is bare "localhost", with index 0 then 1,
        // 2, 0 and 1. It keeps the default port although the new list puts it second.
        servers.update(Arrays.asList("[::1]:6000", "localhost"));
        assertEquals("the current server stays current", StaticConfig.DEFAULT_SERVER_PORT,
                ((InetSocketAddress) servers.getCurrentAsSocketAddress()).getPort());
    }

    @Test
    public void downServerIsSkippedAndRepliesFindTheirRequests() throws Exception {
        TaxiServer server = new TaxiServer(0, 0).start();
        closing.push(server);
        // The dead address comes first, so the client must record an error there before moving on
        // to the working server.
        Client client = client(Arrays.asList(deadAddress(), server.tcpAddress()));
        await("sign-in", () -> states.contains(Client.STATE_AUTHORIZED));
        assertTrue("the first server failed", states.contains(Client.STATE_ERROR));
        assertEquals("host without port", TaxiServer.host(), client.getCurrentServerIPAddress());
        assertFalse(client.getCurrentSID().isEmpty());

        // A full request and reply after sign-in, checking that the reply is matched back to its
        // request.
        TaskResult<GetSettingsResponse> settings = outcome(client.<GetSettingsResponse, GetSettingsRequest>send(new GetSettingsRequest()));
        assertTrue(String.valueOf(settings.getException()), settings.isComplete());
    }

    @Test
    public void failedSignInEndsWithoutEndlessRetries() throws Exception {
        for (int code : new int[]{3, 2}) {  // 3: app too old, other codes: refused
            // A fresh list, because client() hands collect() the list object itself; states from
            // the previous loop's client land in the old list.
            states = new CopyOnWriteArrayList<>();
            RawServer server = new RawServer((s, op, id, out) -> send(out, error(id, code, "refused")));
            Client client = client(Collections.singletonList(server.address()));
            await("closed after error " + code, () -> states.contains(Client.STATE_CLOSED));
            assertEquals("Error " + code + ": refused", client.getLastErrorDescription());
            // Gives a retrying client time to open a second connection, which the count below
            // would then reveal.
            Thread.sleep(300);
            assertEquals("connections after error " + code, 1, server.connections.get());
        }

        states = new CopyOnWriteArrayList<>();
        Client client = client(Arrays.asList(deadAddress(), deadAddress()));
        await("closed when no server answers", () -> states.contains(Client.STATE_CLOSED));
        // With two dead servers, six errors mean both were tried in each of three rounds before
        // the client closed.
        await("three rounds over both servers", () -> Collections.frequency(states, Client.STATE_ERROR) == 6);
        assertEquals("Connecting error", client.getLastErrorDescription());
    }

    @Test
    public void pushesReachListenersAndResendFlaggedErrorsAreRetried() throws Exception {
        // Answers login with a reply followed by three pushes. Every other request is recorded and
        // answered with an error.
        RawServer server = new RawServer((s, op, id, out) -> {
            if (op == ObjectTypeId.LoginRequestId_VALUE) {
                send(out, login(id));
                frame(out, (short) 999, new byte[]{1, 2});                                   // unknown code
                frame(out, (short) ObjectTypeId.NewMessageNotificationId_VALUE, new byte[]{(byte) 0xFF}); // not protobuf
                send(out, Packages.GoodbyeNotification.newBuilder().setMessage("bye").build());
            } else {
                s.requests.add(id);
                // The code has its top bit set. The assertion on server.requests below shows that
                // the client resends a request that gets this code.
                send(out, error(id, 0x80000000 | 7, "busy"));
            }
        });
        Client client = client(Collections.singletonList(server.address()));
        await("sign-in", () -> states.contains(Client.STATE_AUTHORIZED));

        CallOperatorRequest request = new CallOperatorRequest();
        TaskResult<SuccessResponse> result = outcome(client.<SuccessResponse, CallOperatorRequest>send(request));
        ServerException error = (ServerException) result.getException();
        assertEquals(0x80000007, error.getCode());
        assertEquals("busy", error.getDescription());
        assertFalse(NetErrors.isConnection(error));
        // The id is set on the request by send, so it is read only after the outcome.
        Integer id = request.getRequestId();
        // Each resend reuses the same request id. With NET_RESEND_PROBE_COUNT n, the server
        // records n + 1 copies of one id.
        assertEquals("sent once and resent up to the probe count under one id",
                Collections.nCopies(1 + StaticConfig.NET_RESEND_PROBE_COUNT, id), server.requests);

        await("the push", () -> pushed.stream().anyMatch(r -> r instanceof GoodbyeNotification));
        // Lets any late deliveries arrive before the counts below are taken.
        Thread.sleep(200);
        assertEquals("bye", ((GoodbyeNotification) pushed.stream().filter(r -> r instanceof GoodbyeNotification)
                .findFirst().get()).getMessage());
        assertEquals("only the final error reaches listeners", 1,
                pushed.stream().filter(r -> r instanceof ErrorResponse).count());
        assertEquals("login reply, push and final error; junk frames dropped", 3, pushed.size());
        assertEquals("junk frames keep the connection", 1, server.connections.get());
    }

    @Test
    public void waitingRequestsFailByTimeoutOrLostConnection() throws Exception {
        // Holds back the login reply, so the client stays connected but unauthorized until
        // countDown.
        CountDownLatch answerLogin = new CountDownLatch(1);
        RawServer server = new RawServer((s, op, id, out) -> {
            if (op == ObjectTypeId.LoginRequestId_VALUE) {
                try {
                    answerLogin.await();
                } catch (InterruptedException e) {
                    // Wrapped because Handler.frame may throw only IOException; the server loop
                    // then ends this connection.
                    throw new IOException(e);
                }
                send(out, login(id));
            } else if (op == ObjectTypeId.GetSettingsRequestId_VALUE) {
                // Closing the socket's output stream closes the socket, so the client sees the
                // connection end.
                out.close();   // drops the connection
            } else {
                s.requests.add(id);  // never answered
            }
        });
        Client client = client(Collections.singletonList(server.address()));
        await("connected", () -> states.contains(Client.STATE_AUTHORIZATION));

        // Sent with a 1000 ms timeout while sign-in is still pending. Advancing the Robolectric
        // clock by 1500 ms expires it before it is written, which gives NotSentException.
        ITask<SuccessResponse> queued = client.<SuccessResponse, CallOperatorRequest>send(new CallOperatorRequest(), 1000);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        Exception notSent = outcome(queued).getException();
        assertTrue(String.valueOf(notSent), notSent instanceof NetErrors.NotSentException);

        answerLogin.countDown();
        await("sign-in", () -> states.contains(Client.STATE_AUTHORIZED));
        ITask<SuccessResponse> unanswered = client.<SuccessResponse, CallOperatorRequest>send(new CallOperatorRequest(), 1000);
        // Waits until the server has the request, so the expired timeout below counts as an
        // unanswered request rather than an unsent one.
        await("the request on the wire", () -> server.requests.size() == 1);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        Exception noAnswer = outcome(unanswered).getException();
        assertTrue(String.valueOf(noAnswer), noAnswer instanceof NetErrors.NoAnswerException);
        assertTrue("no answer is a timeout", noAnswer instanceof TimeoutException);

        // Cleared so that the await below needs a sign-in after the reconnect, not the first one.
        states.clear();
        Exception lost = outcome(client.<GetSettingsResponse, GetSettingsRequest>send(new GetSettingsRequest())).getException();
        assertTrue(String.valueOf(lost), lost instanceof NetErrors.ConnectionLostException);
        await("signed in again", () -> states.contains(Client.STATE_AUTHORIZED));
        // One connection before the drop and one after the client reconnected.
        assertEquals(2, server.connections.get());
        // All three failures are classed as connection errors, unlike the flagged server error in
        // the previous test.
        for (Exception e : new Exception[]{notSent, noAnswer, lost})
            assertTrue(e.toString(), NetErrors.isConnection(e));
    }

    // ---------- helpers ----------

    private Client client(List<String> hosts) {
        Client client = new Client("79001234567", "12345", hosts, "driver",
                new DeviceMetadata(RuntimeEnvironment.getApplication()));
        // Subscribes before connect, so no state or message from the start of the connection is
        // missed.
        client.getStateChangedEvent().Next(collect(states));
        client.getMessageRecivedEvent().Next(collect(pushed));
        // Registered for tearDown before connecting, so a client is closed even if the test fails
        // early.
        closing.push(client::close);
        client.connect(true);
        return client;
    }

    /**
     * Wraps a list as an event listener that appends the result carried by each TaskResult it
     * receives.
     */
    private static <T> TaskRunnable<TaskResult<T>, Void> collect(List<T> into) {
        return new TaskRunnable<TaskResult<T>, Void>() {
            @Override
            protected Void run(TaskResult<T> result) {
                into.add(result.getResult());
                return null;
            }
        };
    }

    /**
     * Polls the condition every 20 ms. It throws an AssertionError naming what was awaited if the
     * condition is still false after 15000 ms.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the task has a result and returns it. The result may carry either a value or an
     * exception.
     */
    static <T> TaskResult<T> outcome(ITask<T> task) throws InterruptedException {
        await("an outcome", task::hasResult);
        return task.getResult();
    }

    /** host:port where nothing listens. */
    private static String deadAddress() throws IOException {
        // Binds a free loopback port and closes the socket on return, so the address it gives has
        // no listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort();
        }
    }

    private static Packages.LoginResponse login(int id) {
        return Packages.LoginResponse.newBuilder().setRequestId(id).setSessionId("sid").build();
    }

    private static Packages.ErrorResponse error(int id, int code, String text) {
        return Packages.ErrorResponse.newBuilder().setRequestId(id).setError(code).setErrorDescription(text).build();
    }

    private static void send(OutputStream out, Message message) throws IOException {
        // The operation code comes from the objectTypeId option on the message's protobuf
        // descriptor, so each message type is framed with its own code.
        frame(out, (short) message.getDescriptorForType().getOptions().getExtension(ObjectIds.objectTypeId).getNumber(),
                message.toByteArray());
    }

    private static void frame(OutputStream out, short op, byte[] data) throws IOException {
        out.write(0);  // a byte between frames, as the server writes it
        // makeData builds the whole frame, header and data together, as the client's receiver
        // expects it.
        out.write(TransportPackage.makeData(op, data));
        out.flush();
    }

    /** One connection at a time; every frame but pings goes to the handler. */
    private final class RawServer {
        /**
         * Port 0 lets the system choose a free loopback port, and address() reports it.
         */
        final ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final AtomicInteger connections = new AtomicInteger();
        /**
         * Request ids that handlers chose to record, in arrival order.
         */
        final List<Integer> requests = new CopyOnWriteArrayList<>();

        RawServer(Handler handler) throws IOException {
            // Closing the socket in tearDown makes accept throw, which ends the accept loop.
            closing.push(socket);
            Thread thread = new Thread(() -> {
                while (!socket.isClosed()) {
                    // Connections are served one after another. A second client connection waits
                    // in the backlog until this one ends.
                    try (Socket connection = socket.accept()) {
                        connections.incrementAndGet();
                        DataInputStream in = new DataInputStream(connection.getInputStream());
                        while (true) {
                            // Scans for the four sync bytes. On a mismatch it restarts at 1 if the
                            // byte equals the first sync byte, otherwise at 0. For example, the
                            // bytes S0 S0 S1 give matched values 1, then 1 again, then 2.
                            for (int matched = 0; matched < 4; ) {
                                int b = in.read();
                                if (b < 0) throw new EOFException();
                                matched = b == (TransportPackage.SYNC_BYTES[matched] & 0xFF) ? matched + 1
                                        : b == (TransportPackage.SYNC_BYTES[0] & 0xFF) ? 1 : 0;
                            }
                            // The twelve header bytes after the sync bytes, little-endian. The
                            // operation code is at offset 6 and the data length is an int at
                            // offset 8.
                            byte[] head = new byte[12];
                            in.readFully(head);
                            ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                            short op = header.getShort(6);
                            byte[] data = new byte[header.getInt(8)];
                            in.readFully(data);
                            // Code 0 frames are pings and are skipped. For other frames the
                            // request id is read as the first varint of protobuf field 1, without
                            // knowing the message type.
                            if (op != 0)
                                handler.frame(this, op, UnknownFieldSet.parseFrom(data).getField(1).getVarintList().get(0).intValue(),
                                        connection.getOutputStream());
                        }
                    } catch (IOException ignored) {
                        // connection ended; wait for the next one
                    }
                }
            }, "raw-server");
            // Daemon, so a thread blocked in accept or read does not keep the JVM alive after the
            // tests.
            thread.setDaemon(true);
            thread.start();
        }

        String address() {
            return socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort();
        }
    }

    /**
     * Called once for each non-ping frame with the connection's output stream, so a handler can
     * reply, stay silent or close the connection.
     */
    private interface Handler {
        void frame(RawServer server, short op, int requestId, OutputStream out) throws IOException;
    }
}
