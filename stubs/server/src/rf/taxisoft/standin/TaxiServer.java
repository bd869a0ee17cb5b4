package rf.taxisoft.standin;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.ObjectIds.ObjectTypeId;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;
import rf.taxisoft.standin.Data.Account;
import rf.taxisoft.standin.chat.ChatServer;

/**
 * Stand-in for the taxi server that can't be had here. It speaks the app's TCP protocol (frames of
 * sync, CRC32, flags, operation code, length and protobuf data, little-endian; pings echoed;
 * request ids echoed) on loopback, answers every request of the app from the state it holds
 * (accounts and data from taxi-server.txt, orders, workdays, zones, money), and runs the HTTP side
 * (sign-in resolver, files, phrase audio, dispatcher commands) in HttpSide, the Worker REST
 * API (https) in WorkerApi and the chat and call server its rooms are on in {@link #chat}.
 *
 * Use: new TaxiServer(tcpPort, httpPort).start() (0 = any free port; the worker API takes a free
 * port unless worker.port(n) is set before the start, the chat side a free one, which the Worker
 * API's room links name), close() to stop; or run main [tcpPort [httpPort [data file
 * [workerPort]]]], default 4005 4080, taxi-server.txt from the class path or stubs/server/data,
 * and 4443.
 */
public final class TaxiServer implements AutoCloseable {
    /** Same bytes as the app's TransportPackage.SYNC_BYTES. */
    static final byte[] SYNC = {(byte) 0xA7, (byte) 0x5E, (byte) 0xC1, (byte) 0x3B};
    static final short FLAG_COMPRESSED = 0x0001;
    static final int COMPRESS_ABOVE = 100000;
    static final int MAX_DATA = 16777216;

    final Data data;
    final Orders orders;
    final Path dataDir;
    final HttpSide http;
    /** The Worker REST API of the modern screens (https). */
    public final WorkerApi worker;
    /** The chat and call server of the Worker API's rooms. */
    public final ChatServer chat = new ChatServer(0);
    private final int wantedTcpPort;
    private ServerSocket tcp;
    private ScheduledExecutorService ticker;
    private final Map<Integer, Parser<? extends Message>> parsers = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final List<String> events = new ArrayList<>();
    final Map<Integer, Question> questions = new LinkedHashMap<>();
    private int nextWorkdayId = 1, nextQuestionId = 1, nextMessageId = 1000;

    static final class Question {
        final int id;
        final String login, title;
        final List<String> answers;
        String answer;

        Question(int id, String login, String title, List<String> answers) {
            this.id = id;
            this.login = login;
            this.title = title;
            this.answers = answers;
        }
    }

    /** An error the app gets as ErrorResponse(code, text). */
    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    /** Data from taxi-server.txt on the class path (or stubs/server/data). */
    public TaxiServer(int tcpPort, int httpPort) throws IOException {
        this(tcpPort, httpPort, null);
    }

    public TaxiServer(int tcpPort, int httpPort, Path dataFile) throws IOException {
        if (dataFile == null && TaxiServer.class.getResource("/taxi-server.txt") == null)
            dataFile = Paths.get("stubs/server/data/taxi-server.txt");
        try (InputStream in = dataFile != null ? Files.newInputStream(dataFile)
                : TaxiServer.class.getResourceAsStream("/taxi-server.txt")) {
            data = Data.load(in);
        }
        dataDir = dataFile != null ? dataFile.toAbsolutePath().getParent() : null;
        wantedTcpPort = tcpPort;
        orders = new Orders(this, data);
        http = new HttpSide(this, httpPort);
        worker = new WorkerApi(this, dataFile);
        for (Descriptor d : Packages.getDescriptor().getMessageTypes()) {
            if (!d.getOptions().hasExtension(ObjectIds.objectTypeId))
                continue;
            try {
                final Message m = (Message) Class.forName(Packages.class.getName() + "$" + d.getName())
                        .getMethod("getDefaultInstance").invoke(null);
                parsers.put(d.getOptions().getExtension(ObjectIds.objectTypeId).getNumber(), m.getParserForType());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public TaxiServer start() throws IOException {
        tcp = new ServerSocket();
        tcp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), wantedTcpPort));
        http.start();
        worker.start();
        chat.start();
        worker.setChat(chat);
        CallRooms.link(this, chat);
        final Thread acceptor = new Thread(this::accept, "taxi-server-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        ticker = Executors.newSingleThreadScheduledExecutor(r -> {
            final Thread t = new Thread(r, "taxi-server-tick");
            t.setDaemon(true);
            return t;
        });
        // expired offers free their drivers for the next free order
        ticker.scheduleWithFixedDelay(() -> {
            synchronized (this) {
                orders.offerFree();
            }
        }, 1, 1, TimeUnit.SECONDS);
        return this;
    }

    @Override
    public void close() {
        if (ticker != null)
            ticker.shutdownNow();
        http.stop();
        worker.close();
        chat.close();
        try {
            if (tcp != null)
                tcp.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            for (Account a : data.accounts.values())
                if (a.session != null)
                    a.session.close();
        }
    }

    public int getTcpPort() {
        return tcp.getLocalPort();
    }

    public int getHttpPort() {
        return http.port();
    }

    /** Loopback host of both ports, for the app's Server setting ("host:port"). */
    public static String host() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /** "host:port" of the TCP side, as the manifest meta-data Server or the /auth reply. */
    public String tcpAddress() {
        return host() + ":" + getTcpPort();
    }

    /** "http://host:port/" of the HTTP side, as the meta-data AuthServer. */
    public String httpUrl() {
        return "http://" + host() + ":" + getHttpPort() + "/";
    }

    public static void main(String[] args) throws Exception {
        final int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 4005;
        final int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 4080;
        final TaxiServer server = new TaxiServer(tcpPort, httpPort, args.length > 2 ? Paths.get(args[2]) : null);
        server.worker.port(args.length > 3 ? Integer.parseInt(args[3]) : 4443);
        server.start();
        System.out.println("taxi server stand-in: TCP " + server.tcpAddress() + ", HTTP " + server.httpUrl()
                + ", worker API " + server.worker.url() + ", chats and calls " + server.chat.origin());
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        Thread.currentThread().join();
    }

    // ---------- state shared with Orders and HttpSide ----------

    synchronized void event(String format, Object... args) {
        final String line = LocalTime.now().withNano(0) + " " + String.format(format, args);
        events.add(line);
        if (events.size() > 200)
            events.remove(0);
    }

    synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    /** Sends a notification to the driver if he is online. */
    void push(Account a, Message m) {
        if (a.online())
            a.session.send(m);
    }

    void message(Account a, String title, String text) {
        final Objects.Message m = Objects.Message.newBuilder().setId(nextMessageId++).setTitle(title)
                .setText(text).setTimestamp((int) Orders.now()).build();
        a.messages.addMessages(m);
        push(a, Packages.NewMessageNotification.newBuilder().setMessage(m).build());
    }

    void transaction(Account a, String comment, double amount) {
        a.transactions.addTransactions(0, Objects.AccountTransaction.newBuilder().setComment(comment)
                .setAmount((float) amount).setTime((int) Orders.now()));
        a.balance.setBalance((float) (a.balance.getBalance() + amount));
        event("%s: %s %.2f", a.login, comment, amount);
    }

    int question(Account a, String title, String text, List<String> answers, int timeout, int timeoutAnswer,
                 Orders.Order order) {
        final Question q = new Question(nextQuestionId++, a.login, title, answers);
        questions.put(q.id, q);
        final Packages.ShowQuestionNotification.Builder n = Packages.ShowQuestionNotification.newBuilder()
                .setQuestionId(q.id).setTitle(title);
        if (!text.isEmpty())
            n.setText(text);
        if (order != null)
            n.setOrder(orders.proto(order, a));
        if (timeout > 0) {
            n.setTimeout(timeout);
            if (timeoutAnswer > 0)
                n.setTimeoutAnswerId(timeoutAnswer);
        }
        for (int i = 0; i < answers.size(); i++)
            n.addAnswers(Objects.QuestionAnswer.newBuilder().setAnswerId(i + 1).setTitle(answers.get(i)));
        push(a, n.build());
        return q.id;
    }

    /** Asks the driver for line-approval photos: LineApproveNotification with the photos wanted. */
    void approval(Account a, List<String> photos, int remainSeconds) {
        a.approval = new Data.Approval(System.currentTimeMillis() + remainSeconds * 1000L);
        for (int i = 0; i < photos.size(); i++)
            a.approval.wanted.put(i + 1, photos.get(i));
        pushApproval(a);
        event("%s asked for %d photos", a.login, photos.size());
    }

    private void pushApproval(Account a) {
        final Packages.LineApproveNotification.Builder n = Packages.LineApproveNotification.newBuilder()
                .setRemainTime((int) Math.max(0, (a.approval.deadline - System.currentTimeMillis()) / 1000));
        for (Map.Entry<Integer, String> e : a.approval.wanted.entrySet())
            n.addResults(Objects.LineApproveResult.newBuilder().setFileId(e.getKey()).setDescription(e.getValue()));
        push(a, n.build());
    }

    void goodbye(Account a, String text) {
        if (!a.online())
            return;
        final Session s = a.session;
        s.send(Packages.GoodbyeNotification.newBuilder().setMessage(text).build());
        s.account = null;
        a.session = null;
        s.close();
        event("%s: session ended (%s)", a.login, text);
    }

    // ---------- TCP side ----------

    private void accept() {
        while (!tcp.isClosed()) {
            try {
                final Socket socket = tcp.accept();
                socket.setTcpNoDelay(true);
                new Session(socket).begin();
            } catch (IOException e) {
                if (!tcp.isClosed())
                    e.printStackTrace();
            }
        }
    }

    static byte[] frame(int op, byte[] body) {
        short flags = 0;
        if (body.length > COMPRESS_ABOVE) {
            final Deflater deflater = new Deflater();
            deflater.setInput(body);
            deflater.finish();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[8192];
            while (!deflater.finished())
                out.write(buf, 0, deflater.deflate(buf));
            deflater.end();
            body = out.toByteArray();
            flags |= FLAG_COMPRESSED;
        }
        // One filler byte (no sync byte) first: it clears a sync prefix left by the last frame's tail.
        final ByteBuffer b = ByteBuffer.allocate(1 + 16 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0).put(SYNC).putInt(0).putShort(flags).putShort((short) op).putInt(body.length).put(body);
        final CRC32 crc = new CRC32();
        crc.update(b.array(), 9, b.capacity() - 9);
        b.putInt(5, (int) crc.getValue());
        return b.array();
    }

    static int opOf(Message m) {
        return m.getDescriptorForType().getOptions().getExtension(ObjectIds.objectTypeId).getNumber();
    }

    /** One connection of the app: reads frames, answers them, writes queued frames. */
    final class Session {
        final Socket socket;
        final BlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
        Account account;
        String sessionId;
        Objects.DeviceMeta meta;

        Session(Socket socket) {
            this.socket = socket;
        }

        void begin() {
            final Thread reader = new Thread(this::read, "taxi-server-read");
            reader.setDaemon(true);
            reader.start();
            final Thread writer = new Thread(this::write, "taxi-server-write");
            writer.setDaemon(true);
            writer.start();
        }

        void send(Message m) {
            out.add(frame(opOf(m), m.toByteArray()));
        }

        /** Closes once the frames queued before are written. */
        void close() {
            out.add(new byte[0]);
        }

        private void write() {
            try (OutputStream os = socket.getOutputStream()) {
                for (byte[] f; (f = out.take()).length > 0; ) {
                    os.write(f);
                    os.flush();
                }
            } catch (IOException | InterruptedException ignored) {
            } finally {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        private void read() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                final byte[] head = new byte[12];
                while (true) {
                    for (int matched = 0; matched < 4; ) {
                        final int c = in.read();
                        if (c < 0)
                            throw new EOFException();
                        matched = (byte) c == SYNC[matched] ? matched + 1 : (byte) c == SYNC[0] ? 1 : 0;
                    }
                    in.readFully(head);
                    final ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                    final int crc = h.getInt();
                    final short flags = h.getShort();
                    final int op = h.getShort();
                    final int length = h.getInt();
                    if (length < 0 || length > MAX_DATA)
                        continue;
                    byte[] body = new byte[length];
                    in.readFully(body);
                    final CRC32 check = new CRC32();
                    check.update(head, 4, 8);
                    check.update(body);
                    if ((int) check.getValue() != crc)
                        continue;
                    if ((flags & FLAG_COMPRESSED) != 0)
                        body = inflate(body);
                    if (op == 0)
                        out.add(frame(0, new byte[0]));
                    else
                        answer(this, op, body);
                }
            } catch (IOException | DataFormatException ignored) {
            } finally {
                synchronized (TaxiServer.this) {
                    if (account != null && account.session == this) {
                        account.session = null;
                        event("%s offline", account.login);
                    }
                    account = null;
                }
                close();
            }
        }

        boolean sameDevice(Objects.DeviceMeta other) {
            return meta != null && meta.equals(other);
        }
    }

    private static byte[] inflate(byte[] body) throws DataFormatException {
        final Inflater inflater = new Inflater();
        inflater.setInput(body);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        while (!inflater.finished()) {
            final int n = inflater.inflate(buf);
            if (n == 0 && inflater.needsInput())
                throw new DataFormatException("truncated");
            out.write(buf, 0, n);
        }
        inflater.end();
        return out.toByteArray();
    }

    /** Parses a request, runs it under the server lock and writes the reply with its request id. */
    private void answer(Session s, int op, byte[] body) {
        int requestId = -1;
        try {
            final Parser<? extends Message> parser = parsers.get(op);
            if (parser == null) {
                final UnknownFieldSet fields = UnknownFieldSet.parseFrom(body);
                if (fields.hasField(1) && !fields.getField(1).getVarintList().isEmpty())
                    requestId = fields.getField(1).getVarintList().get(0).intValue();
                throw new Fail(1, "operation " + op + " is not supported");
            }
            final Message request = parser.parseFrom(body);
            requestId = (Integer) request.getField(request.getDescriptorForType().findFieldByName("request_id"));
            final Message.Builder reply;
            synchronized (this) {
                reply = handle(s, op, requestId, request);
            }
            if (reply != null)
                s.send(reply.setField(reply.getDescriptorForType().findFieldByName("request_id"), requestId).build());
        } catch (Fail f) {
            s.send(error(requestId, f.code, f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            s.send(error(requestId, 1, "server error: " + e));
        }
    }

    private static Packages.ErrorResponse error(int requestId, int code, String text) {
        return Packages.ErrorResponse.newBuilder().setRequestId(requestId).setError(code)
                .setErrorDescription(text == null ? "" : text).build();
    }

    private static Packages.SuccessResponse.Builder ok() {
        return Packages.SuccessResponse.newBuilder();
    }

    private Message.Builder handle(Session s, int op, int requestId, Message m) throws Fail {
        if (op == ObjectTypeId.LoginRequestId_VALUE) {
            login(s, requestId, (Packages.LoginRequest) m);
            return null;
        }
        final Account a = s.account;
        if (a == null)
            throw new Fail(401, "not signed in");
        switch (op) {
            case ObjectTypeId.ZoneRequestId_VALUE:
                return Packages.ZoneResponse.newBuilder().addAllAreas(data.areas);
            case ObjectTypeId.GetOrdersRequestId_VALUE: {
                final Packages.GetOrdersResponse.Builder list = Packages.GetOrdersResponse.newBuilder()
                        .addAllOrders(orders.list(a, ((Packages.GetOrdersRequest) m).getTypes()));
                if (!a.nextDue)
                    return list;
                // the answer, then the driver's next order: the app asks for its orders once it has let an ended one go
                a.nextDue = false;
                s.send(list.setRequestId(requestId).build());
                orders.assigned(orders.active(a), a);
                return null;
            }
            case ObjectTypeId.MyLocationId_VALUE:
                orders.location(a, ((Packages.MyLocation) m).getLocation());
                return null;
            case ObjectTypeId.NextOrderStateRequestId_VALUE: {
                final Packages.NextOrderStateRequest r = (Packages.NextOrderStateRequest) m;
                orders.next(a, r.getOrderId(), r.hasStateId() ? r.getStateId() : null, r.getParam());
                return ok();
            }
            case ObjectTypeId.AddMarkupId_VALUE:
                orders.markup(a, ((Packages.AddMarkup) m).getOrderId(), ((Packages.AddMarkup) m).getMarkupId(), true);
                return ok();
            case ObjectTypeId.RemoveMarkupId_VALUE:
                orders.markup(a, ((Packages.RemoveMarkup) m).getOrderId(), ((Packages.RemoveMarkup) m).getMarkupId(), false);
                return ok();
            case ObjectTypeId.ConfirmOrderId_VALUE:
                orders.confirm(a, ((Packages.ConfirmOrder) m).getOrderId());
                return ok();
            case ObjectTypeId.CancelOrderId_VALUE: {
                final Packages.CancelOrder r = (Packages.CancelOrder) m;
                orders.cancel(a, r.getOrderId(), r.getReasonId(), r.getMessage());
                a.nextDue = true;
                return ok();
            }
            case ObjectTypeId.GetRatesRequestId_VALUE:
                return Packages.GetRatesResponse.newBuilder().addAllRates(data.rates);
            case ObjectTypeId.GetOrderStateRequestId_VALUE: {
                final Packages.GetOrderStateRequest r = (Packages.GetOrderStateRequest) m;
                return Packages.GetOrderStateResponse.newBuilder()
                        .setOrderState(orders.orderState(a, r.getOrderId(), r.getTaximeterRevision()));
            }
            case ObjectTypeId.UpdateOrderStateRequestId_VALUE:
                orders.update(a, ((Packages.UpdateOrderStateRequest) m).getOrderState());
                return ok();
            case ObjectTypeId.GetCancelReasonsRequestId_VALUE:
                return data.cancelReasons.clone();
            case ObjectTypeId.GetMyActiveOrderRequestId_VALUE: {
                final Orders.Order o = orders.active(a);
                final Packages.GetMyActiveOrderResponse.Builder r = Packages.GetMyActiveOrderResponse.newBuilder();
                return o == null ? r : r.setOrder(orders.proto(o, a));
            }
            case ObjectTypeId.GetArrivalTimesRequestId_VALUE:
                return data.arrivalTimes.clone();
            case ObjectTypeId.FinishOrderRequestId_VALUE:
                orders.finish(a, (Packages.FinishOrderRequest) m);
                a.nextDue = true;
                return ok();
            case ObjectTypeId.CallOperatorRequestId_VALUE:
                event("%s asks the operator to call back", a.login);
                return ok();
            case ObjectTypeId.CallClientRequestId_VALUE: {
                final int id = ((Packages.CallClientRequest) m).getOrderId();
                orders.clientLocation(a, id);
                event("%s asks to connect him with the client of order %d", a.login, id);
                return ok();
            }
            case ObjectTypeId.CurbRequestId_VALUE:
                return Packages.CurbResponse.newBuilder().setOrder(orders.curb(a));
            case ObjectTypeId.RejectOrderRequestId_VALUE: {
                final Packages.RejectOrderRequest r = (Packages.RejectOrderRequest) m;
                orders.reject(a, r.getOrderId(), r.getFlags());
                return ok();
            }
            case ObjectTypeId.HelpRequestId_VALUE:
                event("%s asks for help at %s", a.login, a.location == null ? "an unknown place"
                        : a.location.getLatitude() + "," + a.location.getLongitude());
                return ok();
            case ObjectTypeId.BreakRequestId_VALUE:
                a.onBreak = ((Packages.BreakRequest) m).getEnabled();
                event("%s %s", a.login, a.onBreak ? "on a break" : "back from the break");
                orders.offerFree();
                return ok();
            case ObjectTypeId.GetSettingsRequestId_VALUE:
                return Packages.GetSettingsResponse.newBuilder().setSettings(data.settings);
            case ObjectTypeId.LineApproveFileId_VALUE:
                return photoPart(a, (Packages.LineApprovePhoto) m);
            case ObjectTypeId.LineApproveCheckStateId_VALUE:
                checkApproval(a);
                return null;
            case ObjectTypeId.ZoneStatisticsRequestId_VALUE:
                return Packages.ZoneStatisticsResponse.newBuilder().addAllStatistics(orders.zoneStatistics(a));
            case ObjectTypeId.RegistrateInZoneRequestId_VALUE:
                if (!data.settings.getAllowManualZoneRegistration())
                    throw new Fail(403, "registration in a zone by hand is off");
                orders.registerInZone(a, ((Packages.RegistrateInZoneRequest) m).getZoneId());
                return ok();
            case ObjectTypeId.AccountBalanceRequestId_VALUE:
                return a.balance.clone().setText(String.format("Balance %.2f, bonuses %.2f, credit %.2f",
                        a.balance.getBalance(), a.balance.getBonuses(), a.balance.getCredits()));
            case ObjectTypeId.AccountTransactionsRequestId_VALUE:
                return a.transactions.clone();
            case ObjectTypeId.GetPhrasesRequestId_VALUE:
                return phrases((Packages.GetPhrasesRequest) m);
            case ObjectTypeId.GetCitiesRequestId_VALUE: {
                final int stamp = (int) data.companyNumber("cities_timestamp", 1);
                final Packages.GetCitiesResponse.Builder r = Packages.GetCitiesResponse.newBuilder().setTimestamp(stamp);
                return ((Packages.GetCitiesRequest) m).getTimestamp() == stamp ? r : r.addAllCities(data.cities);
            }
            case ObjectTypeId.BuildRouteRequestId_VALUE:
                return Packages.BuildRouteResponse.newBuilder()
                        .addAllPoints(orders.route(((Packages.BuildRouteRequest) m).getPointsList()));
            case ObjectTypeId.PromisePaymentRequestId_VALUE: {
                if (a.balance.getCredits() > 0)
                    throw new Fail(409, "the promised payment is in use already");
                final double amount = data.companyNumber("promise_payment", 500);
                a.balance.setCredits((float) amount);
                transaction(a, "Promised payment", amount);
                return ok();
            }
            case ObjectTypeId.ChangeWaitStateRequestId_VALUE: {
                final Packages.ChangeWaitStateRequest r = (Packages.ChangeWaitStateRequest) m;
                orders.waiting(a, r.getOrderId(), r.getState());
                return ok();
            }
            case ObjectTypeId.QuestionResultRequestId_VALUE: {
                final Packages.QuestionResultRequest r = (Packages.QuestionResultRequest) m;
                final Question q = questions.get(r.getQuestionId());
                if (q == null || !q.login.equals(a.login))
                    throw new Fail(404, "no question " + r.getQuestionId());
                final int i = r.getAnswerId() - 1;
                q.answer = i >= 0 && i < q.answers.size() ? q.answers.get(i) : "timeout (" + r.getAnswerId() + ")";
                event("%s answered \"%s\": %s", a.login, q.title, q.answer);
                return ok();
            }
            case ObjectTypeId.MessagesRequestId_VALUE:
                return messages(a, (Packages.MessagesRequest) m);
            case ObjectTypeId.DriverInfoRequestId_VALUE:
                return a.info.clone();
            case ObjectTypeId.AddressTagsRequestId_VALUE:
                return data.tags.clone();
            case ObjectTypeId.AddressSearchRequestId_VALUE:
                return searchAddresses((Packages.AddressSearchRequest) m);
            case ObjectTypeId.UpdateOrderAddressesRequestId_VALUE: {
                final Packages.UpdateOrderAddressesRequest r = (Packages.UpdateOrderAddressesRequest) m;
                orders.updateAddresses(a, r.getOrderId(), r.getAddressesList());
                return ok();
            }
            case ObjectTypeId.TodayStatisticsRequestId_VALUE:
                orders.today(a);
                return Packages.TodayStatisticsResponse.newBuilder().setRides(a.rides).setTime(a.rideSeconds)
                        .setDistance((float) a.kilometres).setEarned((float) a.earned);
            case ObjectTypeId.ReferralsRequestId_VALUE:
                return a.referrals.clone();
            case ObjectTypeId.DriverOptionsRequestId_VALUE:
                return a.options.clone();
            case ObjectTypeId.UpdateDriverOptionRequestsId_VALUE: {
                final Packages.UpdateDriverOptionRequests r = (Packages.UpdateDriverOptionRequests) m;
                for (Objects.DriverOption.Builder o : a.options.getOptionsBuilderList())
                    if (o.getId() == r.getOptionId()) {
                        o.setEnabled(r.getEnabled());
                        return ok();
                    }
                throw new Fail(404, "no option " + r.getOptionId());
            }
            case ObjectTypeId.ArrivalTimeRequestId_VALUE:
                return orders.arrival(a, ((Packages.ArrivalTimeRequest) m).getOrderId());
            case ObjectTypeId.CurrentWorkdayRequestId_VALUE:
                return Packages.WorkdayResponse.newBuilder().setWorkday(workday(a));
            case ObjectTypeId.WorkdayActionRequestId_VALUE:
                return workdayAction(a, (Packages.WorkdayActionRequest) m);
            case ObjectTypeId.ClientLocationRequestId_VALUE:
                return Packages.ClientLocationResponse.newBuilder()
                        .setLocation(orders.clientLocation(a, ((Packages.ClientLocationRequest) m).getOrderId()));
            case ObjectTypeId.PushTokenRequestId_VALUE:
                a.pushToken = ((Packages.PushTokenRequest) m).getToken();
                return ok();
            default:
                throw new Fail(1, "operation " + op + " is not supported");
        }
    }

    private void login(Session s, int requestId, Packages.LoginRequest r) throws Fail {
        final Account a = data.find(r.getLogin(), r.getPassword());
        if (a == null) {
            event("sign-in of %s refused", r.getLogin());
            throw new Fail(2, "Wrong login or password");
        }
        if (a.blocked != null)
            throw new Fail(4, a.blocked);
        final String minVersion = data.company.get("min_app_version");
        if (minVersion != null && compareVersions(r.getAppVersion(), minVersion) < 0)
            throw new Fail(3, "App version " + minVersion + " or newer is needed");
        final String appId = data.company.get("app_id");
        if (appId != null && !appId.equals(r.getAppId()))
            throw new Fail(5, "Unknown app " + r.getAppId());
        if (a.session != null && a.session != s) {
            final Session old = a.session;
            if (old.sameDevice(r.getMeta())) {
                old.account = null;
                old.close();
            } else
                goodbye(a, "Signed in on another device");
        }
        if (s.account != null && s.account != a)
            s.account.session = null;
        final byte[] sid = new byte[16];
        random.nextBytes(sid);
        s.sessionId = String.format("%032x", new java.math.BigInteger(1, sid));
        s.account = a;
        s.meta = r.getMeta();
        a.session = s;
        final Packages.LoginResponse.Builder reply = Packages.LoginResponse.newBuilder().setRequestId(requestId)
                .setSessionId(s.sessionId).setDriverName(a.name());
        if (data.banks.getBankItemsCount() > 0)
            reply.setBanks(data.banks);
        s.send(reply.build());
        event("%s online (app %s %s)", a.login, r.getAppId(), r.getAppVersion());
        if (a.approval != null)
            pushApproval(a);
        orders.offerFree();
    }

    static int compareVersions(String a, String b) {
        final String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            final int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            final int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q)
                return Integer.compare(p, q);
        }
        return 0;
    }

    // ---------- workday ----------

    Objects.Workday.Builder workday(Account a) {
        if (a.workday == null)
            a.workday = Objects.Workday.newBuilder().setId(nextWorkdayId++).setStatus(Objects.WorkdayStatus.CREATE);
        return a.workday;
    }

    Message.Builder workdayAction(Account a, Packages.WorkdayActionRequest r) throws Fail {
        Objects.Workday.Builder w = workday(a);
        if (r.getWorkdayId() != w.getId())
            throw new Fail(404, "workday " + r.getWorkdayId() + " is not the current one");
        final Objects.WorkdayStatus status = w.getStatus();
        final int now = (int) Orders.now();
        switch (r.getAction()) {
            case ACTION_START:
                if (status != Objects.WorkdayStatus.CREATE && status != Objects.WorkdayStatus.ENDED)
                    throw new Fail(409, "the workday is " + status);
                if (status == Objects.WorkdayStatus.ENDED)
                    w = a.workday = Objects.Workday.newBuilder().setId(nextWorkdayId++);
                w.setStatus(Objects.WorkdayStatus.WORKS).setStart(now).setPauseTime(0);
                break;
            case ACTION_PAUSE:
                if (status != Objects.WorkdayStatus.WORKS)
                    throw new Fail(409, "the workday is " + status);
                w.setStatus(Objects.WorkdayStatus.PAUSE).setPauseStart(now);
                break;
            case ACTION_UNPAUSE:
                if (status != Objects.WorkdayStatus.PAUSE)
                    throw new Fail(409, "the workday is " + status);
                w.setStatus(Objects.WorkdayStatus.WORKS).setPauseTime(w.getPauseTime() + now - w.getPauseStart()).clearPauseStart();
                break;
            case ACTION_END:
                if (status != Objects.WorkdayStatus.WORKS && status != Objects.WorkdayStatus.PAUSE)
                    throw new Fail(409, "the workday is " + status);
                if (orders.busy(a))
                    throw new Fail(409, "finish your current order first");
                if (status == Objects.WorkdayStatus.PAUSE)
                    w.setPauseTime(w.getPauseTime() + now - w.getPauseStart()).clearPauseStart();
                w.setStatus(Objects.WorkdayStatus.ENDED);
                break;
            default:
                throw new Fail(400, "unknown workday action");
        }
        event("%s workday %d: %s", a.login, w.getId(), w.getStatus());
        push(a, Packages.CurrentWorkdayChangedNotification.newBuilder().setWorkday(w).build());
        orders.offerFree();
        return Packages.WorkdayResponse.newBuilder().setWorkday(w);
    }

    // ---------- photos for line approval ----------

    /** Parts come one by one; every part but the last is answered with error 20 ("send the next"). */
    private Message.Builder photoPart(Account a, Packages.LineApprovePhoto p) throws Fail {
        final Data.Approval ap = a.approval;
        if (ap == null || !ap.wanted.containsKey(p.getFileId()))
            throw new Fail(404, "no photo " + p.getFileId() + " is wanted");
        final int expected = ap.parts.getOrDefault(p.getFileId(), 0);
        if (p.getPartNum() == 0) {
            ap.received.put(p.getFileId(), new ByteArrayOutputStream());
            ap.partCounts.put(p.getFileId(), p.getPartCount());
        } else if (p.getPartNum() != expected)
            throw new Fail(400, "part " + expected + " of photo " + p.getFileId() + " was expected");
        ap.received.get(p.getFileId()).write(p.getPartData().toByteArray(), 0, p.getPartData().size());
        ap.parts.put(p.getFileId(), p.getPartNum() + 1);
        if (p.getPartNum() + 1 < p.getPartCount())
            throw new Fail(20, "part " + p.getPartNum() + " received");
        http.store("approve/" + a.login + "/" + p.getFileId() + ".jpg", ap.received.get(p.getFileId()).toByteArray());
        event("%s sent photo %d (%d bytes)", a.login, p.getFileId(), ap.received.get(p.getFileId()).size());
        return ok();
    }

    /** Once every wanted photo is in, each is checked to be an image; the result is pushed. */
    private void checkApproval(Account a) {
        final Data.Approval ap = a.approval;
        if (ap == null)
            return;
        final Packages.LineApproveResultNotification.Builder result = Packages.LineApproveResultNotification.newBuilder();
        for (Map.Entry<Integer, String> e : ap.wanted.entrySet()) {
            final int id = e.getKey();
            final Integer count = ap.partCounts.get(id);
            if (count == null || ap.parts.getOrDefault(id, 0) < count)
                return; // still uploading
            final byte[] photo = ap.received.get(id).toByteArray();
            final boolean image = photo.length > 3 && (photo[0] == (byte) 0xFF && photo[1] == (byte) 0xD8
                    || photo[0] == (byte) 0x89 && photo[1] == 'P' && photo[2] == 'N' && photo[3] == 'G');
            if (!image)
                result.addErrors(Objects.LineApproveResult.newBuilder().setFileId(id).setDescription(e.getValue())
                        .setErrors("The file is not a photo, take it again"));
        }
        for (Objects.LineApproveResult r : result.getErrorsList()) {
            ap.parts.remove(r.getFileId());
            ap.partCounts.remove(r.getFileId());
            ap.received.remove(r.getFileId());
        }
        if (result.getErrorsCount() == 0)
            a.approval = null;
        event("%s line approval: %s", a.login, result.getErrorsCount() == 0 ? "approved" : result.getErrorsCount() + " photos rejected");
        push(a, result.build());
    }

    // ---------- phrases, messages, addresses ----------

    /** Fills the parts into the phrase and gives one audio file (HttpSide /phrases/) per word. */
    private Message.Builder phrases(Packages.GetPhrasesRequest r) {
        String text = r.getPhrase();
        for (Objects.PhrasePart p : r.getPartsList())
            text = text.replace(p.getKey(), p.getValue());
        final Packages.GetPhrasesResponse.Builder out = Packages.GetPhrasesResponse.newBuilder();
        for (String word : text.trim().split("\\s+")) {
            if (word.isEmpty())
                continue;
            final String hex = HttpSide.hex(word);
            out.addPhrases(Objects.Phrase.newBuilder().setPhraseId("phrase_" + hex + ".wav")
                    .setUrl(":" + getHttpPort() + "/phrases/" + hex + ".wav"));
        }
        return out;
    }

    /** Newest first; with start_id, the ones older than that message. */
    private Message.Builder messages(Account a, Packages.MessagesRequest r) {
        final List<Objects.Message> all = new ArrayList<>(a.messages.getMessagesList());
        all.sort((x, y) -> x.getTimestamp() != y.getTimestamp() ? Integer.compare(y.getTimestamp(), x.getTimestamp())
                : Integer.compare(y.getId(), x.getId()));
        final Packages.MessagesResponse.Builder out = Packages.MessagesResponse.newBuilder();
        boolean after = !r.hasStartId();
        final int count = r.hasCount() && r.getCount() > 0 ? r.getCount() : 20;
        for (Objects.Message m : all) {
            if (after && out.getMessagesCount() < count)
                out.addMessages(m);
            if (m.getId() == r.getStartId())
                after = true;
        }
        return out;
    }

    /**
     * Filters the address book by tag and text and sorts it by distance. The app puts its query
     * into tag_id, so a tag_id that is no tag is taken as text.
     */
    private Message.Builder searchAddresses(Packages.AddressSearchRequest r) {
        String tag = r.getTagId(), query = r.getQuery();
        boolean isTag = false;
        for (Objects.AddressTag t : data.tags.getTagsList())
            isTag |= t.getId().equals(tag);
        if (!isTag && !tag.isEmpty()) {
            if (query.isEmpty() || isTagName(query)) {
                final String swap = query;
                query = tag;
                tag = swap;
            } else
                tag = "";
        }
        final String q = query.toLowerCase();
        final List<Objects.Address> found = new ArrayList<>();
        for (Objects.Address ad : data.addresses.getAddressesList()) {
            if (!tag.isEmpty() && !ad.getId().startsWith(tag + "/"))
                continue;
            if (!q.isEmpty() && !ad.getName().toLowerCase().contains(q) && !ad.getDetail().toLowerCase().contains(q))
                continue;
            found.add(ad);
        }
        if (r.hasLocation()) {
            final Objects.Location l = r.getLocation();
            found.sort((x, y) -> Double.compare(
                    Orders.metres(l.getLatitude(), l.getLongitude(), x.getLocation().getLatitude(), x.getLocation().getLongitude()),
                    Orders.metres(l.getLatitude(), l.getLongitude(), y.getLocation().getLatitude(), y.getLocation().getLongitude())));
        }
        int from = 0;
        if (r.hasStartId())
            for (int i = 0; i < found.size(); i++)
                if (found.get(i).getId().equals(r.getStartId()))
                    from = i + 1;
        final int count = r.getCount() > 0 ? r.getCount() : 20;
        return Packages.AddressSearchResponse.newBuilder()
                .addAllAddresses(found.subList(from, Math.min(found.size(), from + count)));
    }

    private boolean isTagName(String s) {
        for (Objects.AddressTag t : data.tags.getTagsList())
            if (t.getId().equals(s))
                return true;
        return false;
    }
}
