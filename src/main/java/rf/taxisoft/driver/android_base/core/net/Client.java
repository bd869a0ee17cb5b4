/*
 * Keeps one TCP connection to a set of servers, logs in on it and exchanges framed request and
 * response packages. A state machine in setClientState drives the cycle: connecting on a
 * background task opens the socket and starts Reader and Writer threads, afterConnect writes the
 * login, and OnLogin stores the session id and moves to authorized, which starts the pinger.
 * Outgoing jobs wait in _writingQueue until the Writer can send them once authorized. Jobs that
 * expect a reply wait in _waitResponses by request id until PackageReciver completes them,
 * TimeoutCleaner fails them or a lost connection fails them. Each error goes through STATE_ERROR
 * and then to a reconnect or to STATE_CLOSED.
 */
package rf.taxisoft.driver.android_base.core.net;

import android.os.ConditionVariable;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import rf.taxisoft.driver.android_base.core.BankManager;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.StaticConfig;
import rf.taxisoft.driver.android_base.core.net.commands.ErrorResponse;
import rf.taxisoft.driver.android_base.core.net.commands.LoginRequest;
import rf.taxisoft.driver.android_base.core.net.commands.LoginResponse;
import rf.taxisoft.driver.android_base.core.tasks.Event;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.IntervalTask;
import rf.taxisoft.driver.android_base.core.tasks.TaskFactory;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.core.utils.DeviceMetadata;

public class Client {
    /**
     * State values are ordered: checks such as > STATE_CONNECTING and >= STATE_AUTHORIZED treat
     * larger values as further along the connection, so any new state must keep this order.
     */
    public static final int STATE_ERROR = -100;
    public static final int STATE_CLOSED = 0;
    public static final int STATE_DISCONNECTED = 100;
    public static final int STATE_CONNECTING = 200;
    public static final int STATE_AUTHORIZATION = 300;
    public static final int STATE_AUTHORIZED = 400;

    /**
     * Internal marker meaning no follow-up state; setClientState never stores it or raises it to
     * listeners.
     */
    private static final int STATE_NO_STATE = -1000;
    /**
     * High bit marking fatal codes. A fatal last error closes the client instead of reconnecting,
     * and a server error code with this bit lets a job be resent.
     */
    private static final int FATAL_ERRORS_FLAG = 0x80000000;
    private static final int FATAL_ERROR_WRONG_VERSION = FATAL_ERRORS_FLAG | 0x01;

    private static final int THREADS_PRIORITY = Thread.MIN_PRIORITY;

    private static final Logger logger = Logger.getForCurrentClass();

    private static final int CONNECT_TIMEOUT = 3000;

    private static final int ERROR_CONNECT = 1;
    private static final int FATAL_ERROR_AUTHORIZE = 2;
    private static final int ERROR_COMMUNICATE = 3;
    private static final int ERROR_PING_TIMEOUT = 4;

    /**
     * True until the first authorization; while true, failed attempts are capped and can close the
     * client.
     */
    private boolean _testingConnection = true;
    /**
     * Failed connect and communicate attempts since the last STATE_AUTHORIZATION, which resets it
     * to zero.
     */
    private int _tryConnects;
    /**
     * Set by close so that every state winds down to STATE_DISCONNECTED and then STATE_CLOSED
     * instead of reconnecting.
     */
    private boolean _stoping = false;
    private int _lastError;
    private String _lastErrorDescription;

    /**
     * Serializes socket writes from the Writer thread, the login and the pinger, and keeps
     * registering a waiting job together with its write.
     */
    private final Object _writeSync = new Object();

    private LoginResponse _lastLoginResponse;

    private final String _appId;
    private final DeviceMetadata _metadata;
    private final ServerSelector _servers;
    private final DataReciver _dataReciver;
    private final String _login;
    private final String _password;

    private Socket _socket;
    private InputStream _inputStream;
    private OutputStream _outputStream;
    private Reader _reader;
    private Writer _writer;
    private String _sid;

    /**
     * Opened whenever a job is queued or the connection is cleaned up, so the Writer wakes before
     * its 300 ms wait runs out.
     */
    private final ConditionVariable _writingQueueAvailable = new ConditionVariable(false);

    private final ConcurrentLinkedQueue<ISendJob> _writingQueue = new ConcurrentLinkedQueue<>();
    private final ConcurrentHashMap<Integer, ISendJob> _waitResponses = new ConcurrentHashMap<>();

    private Event<Integer> _stateChanged;
    private Event<IResponse> _messageRecived;
    private int _state;

    private long _lastPingResponseTime;

    /**
     * Resolved once, so PackageReciver can tell error responses apart by their operation code.
     */
    private static short ErrorOperationCode;

    static {
        try {
            ErrorOperationCode = ResponseBase.getResponseOperationCode(ErrorResponse.class);
        } catch (Exception e) {
            logger.error(e, "static initialize error");
        }
    }

    /**
     * Only login, password and hosts are checked. The timeout cleaner starts running here, and
     * PackageReciver subscribes to every package the DataReciver assembles.
     */
    public Client(final String login, final String password,
                  final List<String> hosts, final String appId,
                  final DeviceMetadata metadata) throws IllegalArgumentException {
        if (null == login || login.isEmpty())
            throw new IllegalArgumentException("login is empty");
        if (null == password || password.isEmpty())
            throw new IllegalArgumentException("password is empty");
        if (null == hosts || hosts.isEmpty())
            throw new IllegalArgumentException("hosts is empty");

        _appId = appId;
        _metadata = metadata;
        _login = login;
        _password = password;
        _servers = new ServerSelector();
        _servers.update(hosts);
        _dataReciver = new DataReciver();

        _stateChanged = new Event<>();

        _intervalTimeout = new IntervalTask<>(StaticConfig.NET_TIMEOUT_CLEANING_INTERVAL, new TimeoutCleaner());
        _dataReciver.getOnReciveEvent().Next(new PackageReciver());

        _messageRecived = new Event<>();
    }

    public synchronized int getClientState() {
        return _state;
    }

    /**
     * Stores the new state, runs its side effects, raises it to listeners, and then recurses into
     * a follow-up state if there is one. Example with a refused connection: STATE_ERROR with
     * ERROR_CONNECT counts the attempt and moves to the next server, then STATE_DISCONNECTED
     * cleans up and calls asyncConnect. Listeners therefore see STATE_ERROR followed by
     * STATE_DISCONNECTED.
     */
    private void setClientState(final int newState) {
        int oldState;
        synchronized (this) {
            oldState = _state;
            _state = newState;
        }
        logger.warning("setClientState new=%d old=%d stop=%b", newState, oldState, _stoping);
        // state to switch to after listeners are notified
        int nextState = STATE_DISCONNECTED;
        switch (_state) {
            case STATE_CLOSED:
                cleanUpFull();
                nextState = STATE_NO_STATE;
                break;
            case STATE_ERROR:
                if (!_stoping) {
                    switch (_lastError) {
                        case ERROR_CONNECT:
                            _tryConnects++;
                            _servers.NextServer();
                            break;
                        case FATAL_ERROR_AUTHORIZE:
                            // While _testingConnection is still true, this makes the next
                            // STATE_DISCONNECTED step close rather than retry.
                            _tryConnects = Integer.MAX_VALUE;
                            break;
                        case ERROR_COMMUNICATE:
                            _tryConnects++;
                            break;
                    }
                    // Codes carrying the fatal flag, such as a wrong version, close the client
                    // instead of retrying.
                    if ((_lastError & FATAL_ERRORS_FLAG) == FATAL_ERRORS_FLAG)
                        nextState = STATE_CLOSED;
                }
                break;
            case STATE_DISCONNECTED:
                cleanup();
                if (_stoping)
                    nextState = STATE_CLOSED;
                else {
                    // The cap is servers times the multiplier. For example, with 2 servers and a
                    // multiplier of 3, the sixth failed attempt before the first login closes the
                    // client.
                    if (_testingConnection && _tryConnects >= _servers.getServersCount() * StaticConfig.NET_TRY_CONNECTS_MULTIPLIER_BEFORE_FIRST_AUTHORIZATION)
                        nextState = STATE_CLOSED;
                    else {
                        asyncConnect();
                        nextState = STATE_NO_STATE;
                    }
                }
                break;
            case STATE_CONNECTING:
                if (!_stoping) {
                    nextState = STATE_NO_STATE;
                }
                break;
            case STATE_AUTHORIZATION:
                if (!_stoping) {
                    _tryConnects = 0;
                    _dataReciver.reset();
                    nextState = STATE_NO_STATE;
                }
                break;
            case STATE_AUTHORIZED:
                if (!_stoping) {
                    // After one successful login the retry cap no longer applies, and reconnects
                    // go on indefinitely.
                    _testingConnection = false;
                    afterAuth();
                    nextState = STATE_NO_STATE;
                }
                break;
            default:
                nextState = STATE_NO_STATE;
                break;
        }

        logger.debug("State changed from %d to %d", oldState, newState);
        _stateChanged.raise(newState);
        if (STATE_NO_STATE != nextState)
            setClientState(nextState);
    }

    /**
     * Maps a code to a log message. FATAL_ERROR_WRONG_VERSION is passed with its own message
     * through the other overload instead.
     */
    private void setLastError(final int code) {
        final String msg;
        switch (code) {
            case ERROR_CONNECT:
                msg = "Connecting error";
                break;
            case FATAL_ERROR_AUTHORIZE:
                msg = "Authorization error";
                break;
            case ERROR_COMMUNICATE:
                msg = "Write or read error";
                break;
            case ERROR_PING_TIMEOUT:
                msg = "Ping timeout";
                break;
            default:
                msg = "Unknown";
                break;
        }

        setLastError(code, msg);
    }

    /**
     * Every error ends in STATE_ERROR, whose handling reads _lastError, so the code must be stored
     * before the state changes.
     */
    private void setLastError(final int code, final String msg) {
        _lastError = code;
        _lastErrorDescription = msg;
        logger.debug("setLastError: State:%d Code:%d Msg:%s",
                getClientState(), code, msg);
        setClientState(STATE_ERROR);
    }

    public String getCurrentSID() {
        return _sid;
    }

    public String getCurrentServerIPAddress() {
        return _servers.getCurrentIPAddress();
    }

    public String getLastErrorDescription() {
        return _lastErrorDescription;
    }

    public ITask<Integer> getStateChangedEvent() {
        return _stateChanged;
    }

    public ITask<IResponse> getMessageRecivedEvent() {
        return _messageRecived;
    }

    public void updateHosts(final List<String> hosts) {
        _servers.update(hosts);
    }

    /**
     * Pass true to cap the connect attempts until the first successful login.
     */
    public void connect(final boolean testingConnection) {
        _testingConnection = testingConnection;
        asyncConnect();
    }

    /**
     * With _stoping set, STATE_DISCONNECTED cleans up and goes on to STATE_CLOSED, which also
     * cancels the timeout cleaner.
     */
    public void close() {
        _stoping = true;
        setClientState(STATE_DISCONNECTED);
    }

    /**
     * Drops an authorized connection through a communicate error, so the state machine reconnects
     * and logs in again. In any other state nothing happens.
     */
    public void relogin(){
        TaskFactory.RunAsync(new TaskRunnable<Object, Object>() {
            @Override
            protected Object run(Object s) {
                if (getClientState() == STATE_AUTHORIZED)
                    setLastError(ERROR_COMMUNICATE, "Relogin");
                return null;
            }
        });
    }

    public <TRequest extends IRequest>
    void send(final TRequest request) {
        send(request, -1);
    }

    public <TRequest extends IRequest>
    void send(final TRequest request, int messageTime) {
        addSendJob(new SendJob<>(request, messageTime));
    }

    public <TResponse extends IResponse, TRequest extends IRequestWithResponse<TResponse>>
    ITask<TResponse> send(final TRequest request) {
        return send(request, -1);
    }

    /**
     * The returned task is completed when a reply with the same request id arrives. It fails on a
     * server error, a timeout, or the loss of the connection while it waits.
     */
    public <TResponse extends IResponse, TRequest extends IRequestWithResponse<TResponse>>
    ITask<TResponse> send(final TRequest request, int messageTime) {
        SendJobWithResult<TResponse, TRequest> job = new SendJobWithResult<>(request, messageTime, request.getResponseClass());
        addSendJob(job);
        return job.getTask();
    }

    /**
     * Jobs can be queued in any state; they stay queued until a connection is authorized.
     */
    private void addSendJob(final ISendJob job) {
        _writingQueue.add(job);
        _writingQueueAvailable.open();
    }

    /**
     * Starts a connect only from STATE_DISCONNECTED or a lower state. internalConnect checks again
     * because the state can change before the task runs.
     */
    private void asyncConnect() {
        if (getClientState() > STATE_DISCONNECTED)
            return;
        TaskFactory.RunAsync(new TaskRunnable<Object, Object>() {
            @Override
            protected Object run(Object s) {
                internalConnect();
                return null;
            }
        });
    }

    private void internalConnect() {
        try {
            logger.debug("begin connect");
            // A second check that stops a duplicate connect when two tasks were started.
            if (getClientState() > STATE_DISCONNECTED) {
                logger.debug("Connect not need(by state %d)", getClientState());
                return;
            }
            setClientState(STATE_CONNECTING);

            if (_servers.isEmpty())
                throw new Exception("Server not defined");

            // A fresh socket each time, connected to the server the selector currently points at,
            // with a 3000 ms timeout.
            _socket = new Socket();
            _socket.connect(_servers.getCurrentAsSocketAddress(),
                    CONNECT_TIMEOUT);

            _inputStream = _socket.getInputStream();
            _outputStream = _socket.getOutputStream();

            _reader = new Reader();
            _writer = new Writer();
            // The state moves past STATE_CONNECTING before the threads start, because the Reader
            // and Writer loops exit at STATE_CONNECTING or below.
            setClientState(STATE_AUTHORIZATION);

            _reader.start();
            _writer.start();

            // Any failure in this sequence, including an empty server list, becomes ERROR_CONNECT,
            // which moves to the next server.
            afterConnect();
        } catch (Exception e) {
            logger.error(e, "internalConnect error");
            setLastError(ERROR_CONNECT);
        }
    }

    private void cleanUpFull() {
        cleanup();

        if (null != _intervalTimeout) {
            _intervalTimeout.cancel();
            _intervalTimeout = null;
        }
    }

    /**
     * Clears the session, fails jobs awaiting replies and stops the pinger. Closing the streams
     * and socket ends a blocked read. Nulling _reader makes the old Reader loop stop.
     */
    private void cleanup() {
        _sid = null;

        failPendingResponses();

        if (null != _intervalPing) {
            _intervalPing.cancel();
            _intervalPing = null;
        }

        if (null != _inputStream) {
            try {
                _inputStream.close();
            } catch (Exception e) {
                logger.error(e, "cleanup _inputStream error");
            }
            _inputStream = null;
        }
        if (null != _outputStream) {
            try {
                _outputStream.close();
            } catch (Exception e) {
                logger.error(e, "cleanup _outputStream error");
            }
            _outputStream = null;
        }
        if (null != _socket) {
            try {
                _socket.close();
            } catch (Exception e) {
                logger.error(e, "cleanup _socket error");
            }
            _socket = null;
        }
        if (null != _reader) {
            _reader = null;
        }
        if (null != _writer) {
            // Wakes a Writer blocked on the queue so it sees the new state and stops sooner.
            _writingQueueAvailable.open();
            _writer = null;
        }
    }

    /**
     * The login job of the current connection; OnLogin ignores answers for any other job.
     */
    private volatile ISendJob _loginJob;

    /**
     * Complete all requests awaiting response with exception ConnectionLostException.
     *
     * The login job is ignored here - it's handled separately.
     */
    private void failPendingResponses() {
        // The login job is removed without being failed. Because _loginJob is cleared, any later
        // answer for it is ignored by OnLogin.
        ISendJob skippedJob = _loginJob;
        _loginJob = null;
        // Iterates over a copy of the keys. remove returns null when TimeoutCleaner or
        // PackageReciver took the job first, so this pass fails each job at most once.
        for (int key : new ArrayList<>(_waitResponses.keySet())) {
            ISendJob job = _waitResponses.remove(key);
            if (job == null || job == skippedJob) continue;
            logger.debug("connection lost for task:%s", job.getIdentity());
            job.failed(new NetErrors.ConnectionLostException());
        }
    }

    /**
     * The login is written directly instead of queued, because the Writer drains the queue only
     * from STATE_AUTHORIZED, while writeData already accepts STATE_AUTHORIZATION.
     */
    private void afterConnect() {
        SendJobWithResult<LoginResponse, LoginRequest> job = new SendJobWithResult<>(
                new LoginRequest(_login, _password, _appId, _metadata), StaticConfig.NET_LOGIN_TIMEOUT, LoginResponse.class);
        // Set before the write so that OnLogin accepts this job's answer.
        _loginJob = job;
        if (writeJob(job))
            job.getTask().Next(new OnLogin(job));
        else
            setLastError(ERROR_COMMUNICATE);
    }

    /**
     * Resets the ping clock so that the first Pinger run does not measure against a previous
     * connection's time.
     */
    private void afterAuth() {
        if (null != _intervalPing) {
            _intervalPing.cancel();
            _intervalPing = null;
        }
        _lastPingResponseTime = SystemClock.elapsedRealtime();
        _intervalPing = new IntervalTask<>(StaticConfig.NET_PING_INTERVAL, new Pinger());
    }

    private boolean writeJob(final ISendJob job) {
        // The session id is stamped at write time, so jobs queued before a reconnect carry the
        // current session.
        job.getRequest().setSID(_sid);
        final byte[] data = TransportPackage.makeData(
                job.getRequest().getOperationCode(),
                job.getRequest().getData()
        );
        logger.debug("writeJob %s", job.getIdentity());
        // the job waits before it is written, so its reply finds it and a connection lost during the
        // write fails it (failPendingResponses) instead of leaving it waiting
        synchronized (_writeSync) {
            if (job.hasResponse())
                _waitResponses.put(job.getRequest().getRequestId(), job);
            if (writeData(data))
                return true;
            // not written: it waits for the next connection, unless the lost one has failed it already
            return job.hasResponse() && null == _waitResponses.remove(job.getRequest().getRequestId());
        }
    }

    /**
     * Refuses to write below STATE_AUTHORIZATION. writeJob already holds _writeSync, and Java
     * monitors are reentrant, so this nests without blocking.
     */
    private boolean writeData(final byte[] data) {
        if (getClientState() < STATE_AUTHORIZATION)
            return false;

        synchronized (_writeSync) {
            try {
                // Copied locally because cleanup can null the field from another thread.
                final OutputStream out = _outputStream;
                if (null == out)
                    throw new IOException("Stream closed");
                out.write(data, 0, data.length);
                out.flush();
            } catch (final IOException e) {
                logger.error(e, "Write error");
                // Errors during teardown are only logged, so a closing connection does not start
                // another error cycle.
                if (getClientState() > STATE_CONNECTING) {
                    setLastError(ERROR_COMMUNICATE);
                }

                return false;
            }
        }
        return true;
    }

    /* tasks and events */

    class Reader extends Thread {
        public Reader() {
            setName("CLIENT_READER");
            setPriority(THREADS_PRIORITY);
        }

        @Override
        public void run() {
            logger.debug("Reader started");

            int readData;
            // Reads one byte at a time and feeds it to the DataReciver, which assembles packages
            // and raises them to PackageReciver.
            final byte[] readBuff = new byte[1];
            // a reader of a lost connection stops, or it would take bytes from the next one's stream
            while (getClientState() > STATE_CONNECTING && this == _reader) {
                readData = -1;

                try {
                    // End of stream (-1) means the server closed the connection, and the byte is
                    // then not processed.
                    if (-1 == (readData = _inputStream.read(readBuff)))
                        setLastError(ERROR_COMMUNICATE);
                } catch (IOException e) {
                    logger.error(e, "Read IO error");
                    if (getClientState() > STATE_CONNECTING) {
                        setLastError(ERROR_COMMUNICATE);
                    }
                } catch (Exception e) {
                    logger.error(e, "Read error");
                }

                if (readData > 0) try {
                    _dataReciver.process(readBuff[0]);
                } catch (final RuntimeException | OutOfMemoryError e) {
                    logger.error(e, "Process package error");
                    _dataReciver.reset();
                    if (getClientState() > STATE_CONNECTING) {
                        setLastError(ERROR_COMMUNICATE);
                    }
                }
            }

            logger.debug("Reader stoped");
        }
    }

    class Writer extends Thread {
        public Writer() {
            setName("CLIENT_WRITER");
            setPriority(THREADS_PRIORITY);
        }

        @Override
        public void run() {
            logger.debug("Writer started");
            while (getClientState() > STATE_CONNECTING) {
                // Wakes at least every 300 ms to recheck the state even with nothing queued.
                if (!_writingQueueAvailable.block(300))
                    continue;
                // Closed before draining, so a job added during draining opens it again and is not
                // missed.
                _writingQueueAvailable.close();
                while (getClientState() >= STATE_AUTHORIZED && !_writingQueue.isEmpty()) {
                    // peek keeps the job at the head until it is written. A failed write moves the
                    // state below authorized, which ends this loop and leaves the job for the next
                    // connection.
                    final ISendJob top = _writingQueue.peek();
                    boolean written;
                    try {
                        written = writeJob(top);
                    } catch (Exception e) {
                        // A job whose request cannot be built or written is dropped and failed, so
                        // it cannot block the head of the queue.
                        _writingQueue.remove(top);
                        top.failed(e);
                        written = false;
                    }
                    if (written)
                        _writingQueue.remove(top);
                }
            }

            logger.debug("Writer stoped");
        }
    }

    private IntervalTask<Void, Void> _intervalPing;

    class Pinger extends TaskRunnable<Void, Void> {
        @Override
        protected Void run(final Void s) {
            // No ping reply within the response timeout drops the connection. Otherwise an empty
            // package with operation code 0 is written, which PackageReciver treats as the ping
            // reply.
            if (SystemClock.elapsedRealtime() - _lastPingResponseTime > StaticConfig.NET_PING_RESPONSE_TIMEOUT)
                setLastError(ERROR_PING_TIMEOUT);
            else {
                logger.debug("sending ping");
                writeData(TransportPackage.makeData((short) 0, null));
            }
            return null;
        }
    }

    private IntervalTask<Void, Void> _intervalTimeout;

    class TimeoutCleaner extends TaskRunnable<Void, Void> {
        @Override
        protected Void run(final Void s) {
            long now = SystemClock.elapsedRealtime();
            Vector<ISendJob> toRemoveJobs = new Vector<>();
            // Matches are collected first and removed afterwards, so the collections are not
            // changed during iteration.
            for (ISendJob job : _writingQueue) {
                if (job.isTimeout(now))
                    toRemoveJobs.add(job);
            }
            for (ISendJob job : toRemoveJobs) {
                _writingQueue.remove(job);
                logger.debug("timeout for task:%s", job.getIdentity());
                // Queued jobs that were never written fail with NotSentException, while sent jobs
                // with no reply fail with NoAnswerException below.
                job.failed(new NetErrors.NotSentException());
            }
            Vector<Integer> toRemoveWaits = new Vector<>();
            for (Map.Entry<Integer, ISendJob> entry : _waitResponses.entrySet()) {
                if (entry.getValue().isTimeout(now))
                    toRemoveWaits.add(entry.getKey());
            }
            for (int key : toRemoveWaits) {
                // A null result means a reply or a lost connection took the job first, so it is
                // not failed twice.
                ISendJob job = _waitResponses.remove(key);
                if (job != null) {
                    logger.debug("timeout for task:%s", job.getIdentity());
                    job.failed(new NetErrors.NoAnswerException());
                }
            }
            return null;
        }
    }

    class OnLogin extends TaskRunnable<TaskResult<LoginResponse>, Void> {
        private final ISendJob _job;

        OnLogin(final ISendJob job) {
            _job = job;
        }

        @Override
        protected Void run(final TaskResult<LoginResponse> result) {
            if (_job != _loginJob) {
                logger.debug("login answer of a previous connection ignored: %s", _job.getIdentity());
                return null;
            }

            if (!result.isComplete()) {
                final Exception e = result.getException();
                if (e instanceof ServerException) {
                    // Server error code 3 becomes the fatal wrong-version error, which closes the
                    // client. Any other server error is an authorization failure. Non-server
                    // failures, such as a timeout or a lost connection, are communicate errors
                    // that retry.
                    if (((ServerException) e).getCode() == 3) {
                        setLastError(FATAL_ERROR_WRONG_VERSION, e.getMessage());
                    } else {
                        setLastError(FATAL_ERROR_AUTHORIZE, e.getMessage());
                    }
                } else
                    setLastError(ERROR_COMMUNICATE);
            } else {
                final LoginResponse response = result.getResult();
                setLastLoginResponse(response);
                // The session id is set before STATE_AUTHORIZED, because the Writer starts
                // draining at that state and stamps _sid on each job.
                _sid = response.getSessionId();
                setClientState(STATE_AUTHORIZED);
                if (response.hasBanks()) {
                    try {
                        BankManager.getInstance().updateBanks(response.getBanks());
                        logger.debug("Авторизация успешна. BankManager обновлен "
                                + response.getBanks().getBankItemsCount() + " банков");
                    } catch (Exception e) {
                        logger.error(e, "Ошибка при обновлении BankManager");
                    }
                } else {
                    logger.debug("Авторизация успешна. Информация о банках отсутствует");
                }
            }
            return null;
        }
    }

    class PackageReciver extends TaskRunnable<TaskResult<TransportPackage>, Void> {
        @Override
        protected Void run(final TaskResult<TransportPackage> result) {
            // A failed result carries no package and is ignored.
            final TransportPackage transportPackage = result.getResult();
            if (null == transportPackage)
                return null;

            logger.debug("Package recived OpCode:%d", result.getResult().getOperationCode());

            // Operation code 0 is only the ping reply; it refreshes the ping clock and goes to no
            // listener.
            if (transportPackage.getOperationCode() == 0) { //ping
                logger.debug("recived ping");
                _lastPingResponseTime = SystemClock.elapsedRealtime();
                return null;
            }

            final IResponse response = ResponseFactory.parse(transportPackage.getOperationCode(), transportPackage.getData());
            // Packages that ResponseFactory cannot parse are dropped.
            if (null == response) {
                return null;
            }

            if (!response.isResponse() || response.getRequestId() == -1){
                //send to all listeners
                _messageRecived.raise(response);
                return null;
            }

             //request
            final ISendJob job = _waitResponses.remove(response.getRequestId());
            if (null != job) {
                if (response.getOperationCode() == ErrorOperationCode) {
                    final ErrorResponse errorResponse = (ErrorResponse) response;
                    // An error code carrying the fatal flag requeues the job if prepareForResend
                    // allows it. Other error responses fail the job with a ServerException.
                    if ((errorResponse.getErrorCode() & FATAL_ERRORS_FLAG) == FATAL_ERRORS_FLAG) {
                        if (job.prepareForResend()) {
                            addSendJob(job);
                            //don't send to listeners
                            return null;
                        }
                    }
                    job.failed(new ServerException(errorResponse));
                } else {
                    job.complete(response);
                }
            }

            // Replies reach listeners as well, whether or not a job was waiting for them.
            _messageRecived.raise(response);
            return null;
        }
    }

    public LoginResponse getLastLoginResponse() {
        return _lastLoginResponse;
    }

    /**
     * Called by OnLogin on each successful login.
     */
    public void setLastLoginResponse(final LoginResponse response) {
        _lastLoginResponse = response;
    }
}
