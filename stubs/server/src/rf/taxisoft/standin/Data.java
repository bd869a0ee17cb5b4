package rf.taxisoft.standin;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;

/**
 * Stand-in for the taxi server that can't be had here: the data file of the stand-in server
 * (taxi-server.txt) and the accounts built from it.
 *
 * Format: "[section]" or "[section id]" starts a section, "key = value" lines fill it, a key may
 * repeat (lists), lines starting with "#" are comments. Most keys are field names of the protocol
 * messages and are set through the protobuf descriptors; a message-typed value lists its fields in
 * declaration order separated by "|", a message inside that by ",". Sections:
 * company (server behaviour), settings (Settigns), banks (Banks), rate N (Rate), area N (Area, plus
 * "centre = zone|lat|lon|radius m" to place zones), city N (GeoArea), cancel_reasons
 * (GetCancelReasonsResponse; a fourth list field "close" or "release" says what a cancel does),
 * arrival_times, address_tags, addresses (responses; an address id "tag/name" carries its tag),
 * order N (Order, orders present at start; "in = seconds" sets its time from the start) and account LOGIN (password, token, blocked, and the
 * fields of DriverInfoResponse, DriverOptionsResponse, ReferralsResponse, AccountBalanceResponse,
 * AccountTransactionsResponse and MessagesResponse; times of 0 or less are seconds before start).
 */
final class Data {
    final Map<String, String> company = new HashMap<>();
    final Objects.Settigns.Builder settings = Objects.Settigns.newBuilder();
    final Packages.Banks.Builder banks = Packages.Banks.newBuilder();
    final List<Objects.Rate> rates = new ArrayList<>();
    final List<Objects.Area> areas = new ArrayList<>();
    final List<double[]> centres = new ArrayList<>(); // zone id, lat, lon, radius in metres
    final List<Objects.GeoArea> cities = new ArrayList<>();
    final Packages.GetCancelReasonsResponse.Builder cancelReasons = Packages.GetCancelReasonsResponse.newBuilder();
    final Map<Integer, String> cancelActions = new HashMap<>();
    final Packages.GetArrivalTimesResponse.Builder arrivalTimes = Packages.GetArrivalTimesResponse.newBuilder();
    final Packages.AddressTagsResponse.Builder tags = Packages.AddressTagsResponse.newBuilder();
    final Packages.AddressSearchResponse.Builder addresses = Packages.AddressSearchResponse.newBuilder();
    final List<Objects.Order.Builder> orders = new ArrayList<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();

    /** A driver account: what the data file gives plus the live state the server keeps. */
    static final class Account {
        final String login;
        String password, token, blocked;
        final Packages.DriverInfoResponse.Builder info = Packages.DriverInfoResponse.newBuilder();
        final Packages.DriverOptionsResponse.Builder options = Packages.DriverOptionsResponse.newBuilder();
        final Packages.ReferralsResponse.Builder referrals = Packages.ReferralsResponse.newBuilder();
        final Packages.AccountBalanceResponse.Builder balance = Packages.AccountBalanceResponse.newBuilder();
        final Packages.AccountTransactionsResponse.Builder transactions = Packages.AccountTransactionsResponse.newBuilder();
        final Packages.MessagesResponse.Builder messages = Packages.MessagesResponse.newBuilder();

        TaxiServer.Session session;
        String pushToken;
        boolean onBreak;
        /** His order ended or was called off: his next one is sent once his app asks for its orders again. */
        boolean nextDue;
        Objects.Location location;
        int zoneId;
        long zoneSince;
        Objects.Workday.Builder workday;
        int statDay, rides, rideSeconds;
        double kilometres, earned;
        Approval approval;
        int offer;
        long offerUntil;

        Account(String login) {
            this.login = login;
        }

        String name() {
            return info.getName();
        }

        boolean online() {
            return session != null && session.account == this;
        }
    }

    /** A line approval the dispatcher asked for: photos wanted and the parts received so far. */
    static final class Approval {
        final long deadline;
        final Map<Integer, String> wanted = new LinkedHashMap<>();
        final Map<Integer, java.io.ByteArrayOutputStream> received = new HashMap<>();
        final Map<Integer, Integer> parts = new HashMap<>();
        final Map<Integer, Integer> partCounts = new HashMap<>();

        Approval(long deadline) {
            this.deadline = deadline;
        }
    }

    static Data load(InputStream in) throws IOException {
        final Data d = new Data();
        final long now = System.currentTimeMillis() / 1000;
        final BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String section = "", id = "";
        Message.Builder target = null;
        Account account = null;
        int lineNo = 0;
        for (String line; (line = r.readLine()) != null; ) {
            lineNo++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            try {
                if (line.startsWith("[") && line.endsWith("]")) {
                    target = d.finishSection(section, id, target);
                    final String[] head = line.substring(1, line.length() - 1).trim().split("\\s+", 2);
                    section = head[0];
                    id = head.length > 1 ? head[1] : "";
                    account = null;
                    switch (section) {
                        case "company": target = null; break;
                        case "settings": target = d.settings; break;
                        case "banks": target = d.banks; break;
                        case "rate": target = Objects.Rate.newBuilder().setId(Integer.parseInt(id)); break;
                        case "area": target = Objects.Area.newBuilder().setId(Integer.parseInt(id)); break;
                        case "city": target = Objects.GeoArea.newBuilder().setId(Integer.parseInt(id)); break;
                        case "order": target = Objects.Order.newBuilder().setId(Integer.parseInt(id)); break;
                        case "cancel_reasons": target = d.cancelReasons; break;
                        case "arrival_times": target = d.arrivalTimes; break;
                        case "address_tags": target = d.tags; break;
                        case "addresses": target = d.addresses; break;
                        case "account":
                            target = null;
                            account = new Account(id);
                            d.accounts.put(id, account);
                            break;
                        default: throw new IllegalArgumentException("unknown section " + section);
                    }
                    continue;
                }
                final int eq = line.indexOf('=');
                if (eq < 0)
                    throw new IllegalArgumentException("no '='");
                final String key = line.substring(0, eq).trim();
                final String value = line.substring(eq + 1).trim();
                if (section.equals("company"))
                    d.company.put(key, value);
                else if (account != null)
                    d.setAccountField(account, key, value);
                else if (section.equals("area") && key.equals("centre")) {
                    final String[] p = value.split("\\|");
                    d.centres.add(new double[]{Integer.parseInt(p[0].trim()), Double.parseDouble(p[1].trim()),
                            Double.parseDouble(p[2].trim()), Double.parseDouble(p[3].trim())});
                } else if (section.equals("order") && key.equals("in")) {
                    ((Objects.Order.Builder) target).setTime((int) (now + Long.parseLong(value)));
                } else {
                    set(target, key, value);
                    if (section.equals("cancel_reasons")) {
                        final String[] p = value.split("\\|");
                        d.cancelActions.put(Integer.parseInt(p[0].trim()), p.length > 3 ? p[3].trim() : "close");
                    }
                }
            } catch (RuntimeException e) {
                throw new IOException("taxi-server data, line " + lineNo + ": " + e.getMessage(), e);
            }
        }
        d.finishSection(section, id, target);
        // times of 0 or less count back from the start of the server
        for (Account a : d.accounts.values()) {
            for (Objects.AccountTransaction.Builder t : a.transactions.getTransactionsBuilderList())
                if (t.getTime() <= 0) t.setTime((int) (now + t.getTime()));
            for (Objects.Message.Builder m : a.messages.getMessagesBuilderList())
                if (m.getTimestamp() <= 0) m.setTimestamp((int) (now + m.getTimestamp()));
        }
        return d;
    }

    private Message.Builder finishSection(String section, String id, Message.Builder target) {
        switch (section) {
            case "rate": rates.add(((Objects.Rate.Builder) target).build()); break;
            case "area": areas.add(((Objects.Area.Builder) target).build()); break;
            case "city": cities.add(((Objects.GeoArea.Builder) target).build()); break;
            case "order": orders.add((Objects.Order.Builder) target); break;
        }
        return null;
    }

    private void setAccountField(Account a, String key, String value) {
        switch (key) {
            case "password": a.password = value; return;
            case "token": a.token = value; return;
            case "blocked": a.blocked = value; return;
        }
        for (Message.Builder b : new Message.Builder[]{a.info, a.options, a.referrals, a.balance, a.transactions, a.messages}) {
            if (b.getDescriptorForType().findFieldByName(key) != null && !key.equals("request_id")) {
                set(b, key, value);
                return;
            }
        }
        throw new IllegalArgumentException("unknown account key " + key);
    }

    /** Sets (or adds, for a list) the field named key of b from its text form. */
    static void set(Message.Builder b, String key, String value) {
        final FieldDescriptor f = b.getDescriptorForType().findFieldByName(key);
        if (f == null)
            throw new IllegalArgumentException("no field " + key + " in " + b.getDescriptorForType().getName());
        final Object v = f.getJavaType() == FieldDescriptor.JavaType.MESSAGE
                ? message(b.newBuilderForField(f), value, "\\|") : scalar(f, value.trim());
        if (f.isRepeated())
            b.addRepeatedField(f, v);
        else
            b.setField(f, v);
    }

    /** Fills a message from its fields in declaration order; empty parts are left unset. */
    static Message message(Message.Builder b, String value, String separator) {
        final String[] parts = value.split(separator, -1);
        int i = 0;
        for (FieldDescriptor f : b.getDescriptorForType().getFields()) {
            if (i >= parts.length)
                break;
            final String p = parts[i++].trim();
            if (p.isEmpty())
                continue;
            final Object v = f.getJavaType() == FieldDescriptor.JavaType.MESSAGE
                    ? message(b.newBuilderForField(f), p, ",") : scalar(f, p);
            if (f.isRepeated())
                b.addRepeatedField(f, v);
            else
                b.setField(f, v);
        }
        return b.build();
    }

    private static Object scalar(FieldDescriptor f, String v) {
        switch (f.getJavaType()) {
            case INT: return Integer.parseInt(v);
            case LONG: return Long.parseLong(v);
            case FLOAT: return Float.parseFloat(v);
            case DOUBLE: return Double.parseDouble(v);
            case BOOLEAN: return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equals("1");
            case STRING: return v;
            case BYTE_STRING: return ByteString.copyFromUtf8(v);
            case ENUM: {
                Object e = f.getEnumType().findValueByName(v);
                if (e == null && v.matches("-?\\d+"))
                    e = f.getEnumType().findValueByNumber(Integer.parseInt(v));
                if (e == null)
                    throw new IllegalArgumentException("no value " + v + " in " + f.getEnumType().getName());
                return e;
            }
            default: throw new IllegalArgumentException("field type of " + f.getName());
        }
    }

    String companyValue(String key, String fallback) {
        final String v = company.get(key);
        return v == null ? fallback : v;
    }

    double companyNumber(String key, double fallback) {
        final String v = company.get(key);
        return v == null ? fallback : Double.parseDouble(v);
    }

    /** Finds an account by login (phone logins compare by digits) and password, or by token. */
    Account find(String login, String password) {
        if (login == null || password == null)
            return null;
        if (login.equals("token") && password.startsWith("tok:")) {
            final String token = password.substring(4);
            for (Account a : accounts.values())
                if (a.token != null && a.token.equals(token))
                    return a;
            return null;
        }
        final Account a = byLogin(login);
        return a != null && password.equals(a.password) ? a : null;
    }

    Account byLogin(String login) {
        if (login == null)
            return null;
        final Account a = accounts.get(login);
        if (a != null)
            return a;
        final String digits = login.replaceAll("\\D", "");
        if (digits.isEmpty())
            return null;
        for (Account b : accounts.values())
            if (b.login.replaceAll("\\D", "").equals(digits))
                return b;
        return null;
    }

    Objects.Rate rate(int id) {
        for (Objects.Rate r : rates)
            if (r.getId() == id)
                return r;
        return rates.isEmpty() ? null : rates.get(0);
    }

    boolean zoneExists(int zoneId) {
        for (Objects.Area a : areas)
            for (Objects.Zone z : a.getZonesList())
                if (z.getId() == zoneId)
                    return true;
        return false;
    }

    /** Zone whose centre is nearest to the point and within its radius, or 0. */
    int zoneAt(Objects.Location l) {
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (double[] c : centres) {
            final double d = Orders.metres(l.getLatitude(), l.getLongitude(), c[1], c[2]);
            if (d <= c[3] && d < bestDistance) {
                best = (int) c[0];
                bestDistance = d;
            }
        }
        return best;
    }

    /** City whose polygon holds the point, or 0. */
    int cityAt(Objects.Location l) {
        for (Objects.GeoArea c : cities) {
            boolean in = false;
            final List<Objects.PolygonPoint> p = c.getPointsList();
            for (int i = 0, j = p.size() - 1; i < p.size(); j = i++) {
                final Objects.PolygonPoint a = p.get(i), b = p.get(j);
                if ((a.getLongitude() > l.getLongitude()) != (b.getLongitude() > l.getLongitude())
                        && l.getLatitude() < (b.getLatitude() - a.getLatitude()) * (l.getLongitude() - a.getLongitude())
                        / (b.getLongitude() - a.getLongitude()) + a.getLatitude())
                    in = !in;
            }
            if (in)
                return c.getId();
        }
        return 0;
    }

    Objects.Address address(String id) {
        for (Objects.Address a : addresses.getAddressesList())
            if (a.getId().equals(id))
                return a;
        return null;
    }
}
