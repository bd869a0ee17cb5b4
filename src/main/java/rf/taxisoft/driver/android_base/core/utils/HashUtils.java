/*
 * Computes the MD5 digest of a string and returns it as lowercase hexadecimal with two digits per
 * byte.
 */
package rf.taxisoft.driver.android_base.core.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    public static final String  md5(final String toEncrypt) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash of non-ASCII text depends on
            // that charset.
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for(int offset=0; offset < bytes.length; offset++){
                int i = bytes[offset] & 0xff;
                String hex = Integer.toHexString(i);
                // toHexString drops a leading zero, so 0x0a gives a; padding restores 0a and keeps
                // the result at 32 characters.
                while(hex.length() < 2){
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable, in which case the result is an empty string.
        return "";
    }
}
