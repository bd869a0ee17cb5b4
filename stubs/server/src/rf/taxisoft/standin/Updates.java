package rf.taxisoft.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's update server that can't be had here, on the HTTP side of the stand-in
 * taxi server (the manifest's UpdateUrl names its /update).
 *
 * GET  /update?package=&amp;version_code=  the release on offer when it is newer than version_code:
 *                              {"version_code", "version_name", "url", "size", "sha256", "notes",
 *                              "force", "share_url"}; 204 when there is none
 * GET  /update/app-N.apk      the package of release N
 * POST /update/release        puts a release on offer: version_code (0 takes the offer back),
 *                             version_name, notes, force, share_url, sha256 (announce this checksum
 *                             instead of the package's own, as a damaged download would show)
 *
 * The package is a small zip of the APK form holding a note, not an app: an installer given it
 * gets as far as the session, which is what the stand-in is for.
 */
final class Updates {
    private int code;
    private String name = "", notes = "", shareUrl = "", sha256;
    private boolean force;
    private byte[] apk;

    synchronized void serve(HttpExchange x, String path, Map<String, List<String>> p) throws IOException {
        if (path.equals("/update/release") && x.getRequestMethod().equals("POST")) {
            code = Integer.parseInt(one(p, "version_code", "0"));
            name = one(p, "version_name", String.valueOf(code));
            notes = one(p, "notes", "");
            shareUrl = one(p, "share_url", "");
            force = Boolean.parseBoolean(one(p, "force", "false"));
            apk = code > 0 ? apk(code) : null;
            final String announced = one(p, "sha256", "");
            sha256 = announced.isEmpty() && apk != null ? hex(apk) : announced;
            reply(x, 200, "application/json; charset=utf-8", "{\"version_code\":" + code + "}");
        } else if (path.equals("/update")) {
            if (code <= 0 || Integer.parseInt(one(p, "version_code", "0")) >= code) {
                x.sendResponseHeaders(204, -1);
                x.close();
                return;
            }
            reply(x, 200, "application/json; charset=utf-8", "{\"version_code\":" + code
                    + ",\"version_name\":" + quote(name) + ",\"url\":" + quote("/update/app-" + code + ".apk")
                    + ",\"size\":" + apk.length + ",\"sha256\":" + quote(sha256) + ",\"notes\":" + quote(notes)
                    + ",\"force\":" + force + ",\"share_url\":" + quote(shareUrl) + "}");
        } else if (apk != null && path.equals("/update/app-" + code + ".apk")) {
            x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            x.sendResponseHeaders(200, apk.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(apk);
            }
        } else {
            reply(x, 404, "text/plain", "no such release");
        }
    }

    private static byte[] apk(int code) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("stand-in.txt"));
            zip.write(("Stand-in package of release " + code + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private static String hex(byte[] content) {
        try {
            final StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(content))
                s.append(String.format("%02x", b & 0xFF));
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String one(Map<String, List<String>> p, String key, String otherwise) {
        final List<String> v = p.get(key);
        return v == null || v.isEmpty() || v.get(0).trim().isEmpty() ? otherwise : v.get(0).trim();
    }

    private static String quote(String s) {
        final StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray())
            if (c == '"' || c == '\\')
                out.append('\\').append(c);
            else if (c < 0x20)
                out.append(String.format("\\u%04x", (int) c));
            else
                out.append(c);
        return out.append('"').toString();
    }

    private static void reply(HttpExchange x, int status, String type, String body) throws IOException {
        HttpSide.reply(x, status, type, body.getBytes(StandardCharsets.UTF_8));
    }
}
