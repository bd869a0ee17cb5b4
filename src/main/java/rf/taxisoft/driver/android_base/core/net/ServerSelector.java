package rf.taxisoft.driver.android_base.core.net;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.StaticConfig;

/**
 * Round-robin list of servers given as "host[:port]" ("[v6-address]:port" for IPv6); the port
 * defaults to StaticConfig.DEFAULT_SERVER_PORT.
 */
class ServerSelector {
    private static final Logger logger = Logger.getForCurrentClass();

    private static class Server {
        final String host;
        final int port;

        Server(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    private final List<Server> _servers = new ArrayList<>();
    private int _current = 0;

    ServerSelector() {
    }

    /**
     * Replaces the list. The current server stays current if it is still listed, otherwise the
     * first one becomes current. Entries that cannot be parsed are skipped.
     */
    synchronized void update(List<String> hosts) {
        final Server current = getCurrent();
        _servers.clear();
        _current = 0;
        if (hosts == null)
            return;
        for (String entry : hosts) {
            final Server server = parse(entry);
            if (server == null) {
                logger.warning("Server entry skipped: %s", entry);
                continue;
            }
            if (current != null && current.host.equals(server.host) && current.port == server.port)
                _current = _servers.size();
            _servers.add(server);
        }
    }

    synchronized void NextServer() {
        if (!_servers.isEmpty())
            _current = (_current + 1) % _servers.size();
    }

    synchronized int getServersCount() {
        return _servers.size();
    }

    synchronized boolean isEmpty() {
        return _servers.isEmpty();
    }

    /**
     * Unresolved when the host name cannot be resolved; connecting to it then fails.
     */
    synchronized SocketAddress getCurrentAsSocketAddress() {
        final Server server = getCurrent();
        if (server == null)
            return null;
        return new InetSocketAddress(server.host, server.port);
    }

    /**
     * Host of the current server without the port, or null when there is none.
     */
    synchronized String getCurrentIPAddress() {
        final Server server = getCurrent();
        return server == null ? null : server.host;
    }

    private Server getCurrent() {
        if (_servers.isEmpty())
            return null;
        return _servers.get(Math.min(_current, _servers.size() - 1));
    }

    private static Server parse(String entry) {
        if (entry == null)
            return null;
        entry = entry.trim();
        if (entry.isEmpty())
            return null;

        String host = entry;
        String port = null;
        if (entry.startsWith("[")) {
            final int end = entry.indexOf(']');
            if (end < 0)
                return null;
            host = entry.substring(1, end);
            final String rest = entry.substring(end + 1);
            if (rest.startsWith(":"))
                port = rest.substring(1);
            else if (!rest.isEmpty())
                return null;
        } else {
            final int colon = entry.indexOf(':');
            // More than one colon without brackets is a bare IPv6 address.
            if (colon >= 0 && colon == entry.lastIndexOf(':')) {
                host = entry.substring(0, colon);
                port = entry.substring(colon + 1);
            }
        }
        if (host.isEmpty())
            return null;

        int portNumber = StaticConfig.DEFAULT_SERVER_PORT;
        if (port != null && !port.trim().isEmpty()) {
            try {
                portNumber = Integer.parseInt(port.trim());
            } catch (NumberFormatException e) {
                return null;
            }
            if (portNumber <= 0 || portNumber > 65535)
                return null;
        }
        return new Server(host, portNumber);
    }
}
