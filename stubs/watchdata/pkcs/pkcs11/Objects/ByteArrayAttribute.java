/*
 * Stand-in for the maker's PKCS#11 wrapper (not to be had): a byte array attribute of an object;
 * two are equal when their bytes are.
 */
package watchdata.pkcs.pkcs11.Objects;

import java.util.Arrays;

public class ByteArrayAttribute {
    private final byte[] value;

    public ByteArrayAttribute(byte[] value) {
        this.value = value;
    }

    public byte[] getByteArrayValue() {
        return value;
    }

    public boolean equals(Object other) {
        return other instanceof ByteArrayAttribute && Arrays.equals(value, ((ByteArrayAttribute) other).value);
    }

    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
