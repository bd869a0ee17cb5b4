package rf.taxisoft.driver.android_base.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

import rf.taxisoft.driver.android_base.AppHost;
import rf.taxisoft.driver.android_base.core.net.Client;
import rf.taxisoft.driver.android_base.core.tasks.Event;
import rf.taxisoft.standin.TaxiServer;

/**
 * Sign-in of the core: the login goes from TaxiCore through the client to the taxi server on this
 * machine and back; without a server address the auth server (HTTP /auth) names it, and its cached
 * answer serves when the auth server can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorizeTest {
    private static final String LOGIN = "79001234567", PASSWORD = "12345";
    private final Application app = RuntimeEnvironment.getApplication();
    private TaxiServer server;

    @After
    public void tearDown() {
        if (server != null) server.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loginRoundTripFromTaxiCoreThroughClient() throws Exception {
        server = new TaxiServer(0, 0).start();
        TaxiCore core = new TaxiCore(app);
        core.authorize(LOGIN, PASSWORD, server.tcpAddress(), "driver");
        AppHost.waitFor("online", 20000, () -> core.getState() == TaxiCore.STATE_AUTHORIZED_ONLINE);
        assertFalse("session id from the server", core.getCurrentSID().isEmpty());
        // the client's changes are handled on a pool: its connecting change, handled after its
        // sign-in, doesn't take the core offline
        Field field = TaxiCore.class.getDeclaredField("_client");
        field.setAccessible(true);
        ((Event<Integer>) ((Client) field.get(core)).getStateChangedEvent()).raise(Client.STATE_AUTHORIZATION);
        Thread.sleep(1000);
        assertEquals(TaxiCore.STATE_AUTHORIZED_ONLINE, core.getState());
        AppHost.waitFor("the server's company settings", 20000, () -> core.getCompanySettings().hasValue()
                && "Demo Taxi".equals(core.getCompanySettings().getValue().getCompanyName()));
        core.logout();
        assertEquals(null, core.getCurrentSID());
    }

    @Test
    public void authServerNamesTheHostAndIsRememberedForWhenItIsDown() throws Exception {
        server = new TaxiServer(0, 0).start();
        setAuthServer(server.httpUrl());
        TaxiCore core = new TaxiCore(app);
        signIn(core, "wrong");
        assertEquals("Сервер настроек:Wrong login or password", core.getLastAuthError());
        signIn(core, PASSWORD);
        assertEquals(TaxiCore.STATE_AUTHORIZED_ONLINE, core.getState());
        core.logout();

        String dead;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            dead = "http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort() + "/";
        }
        setAuthServer(dead);
        TaxiCore restarted = new TaxiCore(app);
        signIn(restarted, PASSWORD);
        assertEquals("the cached host", TaxiCore.STATE_AUTHORIZED_ONLINE, restarted.getState());
        restarted.logout();
        signIn(restarted, "other");
        assertEquals("nothing cached for other credentials",
                "Сервер настроек:Не удалось подключиться к серверу", restarted.getLastAuthError());
    }

    @Test
    public void authServerThatNeverAnswersEndsTheSignInWithAnError() throws Exception {
        // the system completes the connection on the socket's backlog, but nothing is ever sent
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            setAuthServer("http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort() + "/");
            TaxiCore core = new TaxiCore(app);
            signIn(core, PASSWORD);
            assertEquals(TaxiCore.STATE_NEED_AUTHORIZE, core.getState());
            assertEquals("Сервер настроек:Не удалось подключиться к серверу", core.getLastAuthError());
        }
    }

    /** Signs in without a server address and waits for the outcome. */
    private static void signIn(TaxiCore core, String password) {
        core.authorize(LOGIN, password, null, "driver");
        AppHost.waitFor("the outcome", 20000, () -> core.getState() == TaxiCore.STATE_NEED_AUTHORIZE
                || core.getState() == TaxiCore.STATE_AUTHORIZED_ONLINE);
    }

    /** The manifest's AuthServer meta-data, as the build would set it. */
    private void setAuthServer(String url) {
        AppHost.metaData().putString("AuthServer", url);
    }
}
