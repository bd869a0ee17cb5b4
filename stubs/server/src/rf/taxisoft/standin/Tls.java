package rf.taxisoft.standin;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the taxi server that can't be had here: the TLS of its Worker API. A self-signed
 * certificate for the loopback address and "localhost" is made in memory at each start (P-256
 * key, ECDSA with SHA-256, DER written here, so nothing binary is shipped and no internal JDK
 * class is needed); the app's runs trust it through {@link #certificate()}.
 */
final class Tls {
    private final X509Certificate certificate;
    private final SSLContext context;

    Tls() throws GeneralSecurityException {
        final KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        final KeyPair keys = g.generateKeyPair();
        final byte[] name = seq(set(seq(oid(2, 5, 4, 3), tlv(0x0C, "Taxi stand-in".getBytes(StandardCharsets.UTF_8)))));
        final byte[] algorithm = seq(oid(1, 2, 840, 10045, 4, 3, 2));
        final long now = System.currentTimeMillis();
        final byte[] san = seq(tlv(0x87, InetAddress.getLoopbackAddress().getAddress()),
                tlv(0x82, "localhost".getBytes(StandardCharsets.US_ASCII)));
        final byte[] tbs = seq(tlv(0xA0, integer(BigInteger.valueOf(2))),
                integer(BigInteger.valueOf(now)),
                algorithm, name,
                seq(time(now - 86_400_000L), time(now + 3650L * 86_400_000L)),
                name, keys.getPublic().getEncoded(),
                tlv(0xA3, seq(seq(oid(2, 5, 29, 17), tlv(0x04, san)))));
        final Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(keys.getPrivate());
        s.update(tbs);
        final byte[] signature = s.sign();
        final byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        final byte[] der = seq(tbs, algorithm, tlv(0x03, bits));
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(der));
        final KeyStore store = KeyStore.getInstance("PKCS12");
        try {
            store.load(null, null);
        } catch (java.io.IOException e) {
            throw new GeneralSecurityException(e);
        }
        final char[] password = "standin".toCharArray();
        store.setKeyEntry("server", keys.getPrivate(), password, new X509Certificate[]{certificate});
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
    }

    X509Certificate certificate() {
        return certificate;
    }

    SSLContext context() {
        return context;
    }

    // ---------- DER ----------

    private static byte[] tlv(int tag, byte[] content) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        final int n = content.length;
        if (n < 128)
            out.write(n);
        else if (n < 256) {
            out.write(0x81);
            out.write(n);
        } else {
            out.write(0x82);
            out.write(n >> 8);
            out.write(n & 0xFF);
        }
        out.write(content, 0, n);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static byte[] seq(byte[]... parts) {
        return tlv(0x30, concat(parts));
    }

    private static byte[] set(byte[]... parts) {
        return tlv(0x31, concat(parts));
    }

    private static byte[] integer(BigInteger v) {
        return tlv(0x02, v.toByteArray());
    }

    private static byte[] oid(int... arcs) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(arcs[0] * 40 + arcs[1]);
        for (int i = 2; i < arcs.length; i++) {
            final int v = arcs[i];
            for (int shift = 28; shift > 0; shift -= 7)
                if (v >= 1 << shift)
                    out.write(0x80 | (v >> shift) & 0x7F);
            out.write(v & 0x7F);
        }
        return tlv(0x06, out.toByteArray());
    }

    private static byte[] time(long ms) {
        final SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return tlv(0x17, f.format(new Date(ms)).getBytes(StandardCharsets.US_ASCII));
    }
}
