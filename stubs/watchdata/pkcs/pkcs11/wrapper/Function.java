/*
 * Stand-in for the maker's PKCS#11 wrapper (not to be had): conversions between Java values and
 * the byte and character arrays that PKCS#11 uses.
 */
package watchdata.pkcs.pkcs11.wrapper;

import java.math.BigInteger;

public class Function {
    /** The magnitude's bytes, big-endian, without the sign byte that toByteArray may add. */
    public static byte[] unsignedBigIntergerToByteArray(BigInteger value) {
        byte[] b = value.toByteArray();
        if (b.length > 1 && b[0] == 0) {
            byte[] r = new byte[b.length - 1];
            System.arraycopy(b, 1, r, 0, r.length);
            return r;
        }
        return b;
    }

    public static String ByteArraryToHEX(byte[] value) {
        StringBuilder sb = new StringBuilder();
        for (byte b : value) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static String CharArraryToString(char[] value) {
        return value == null ? null : new String(value);
    }
}
