/*
 * Stand-in for the PKCS#11 module (the maker's native library) and the token device behind it,
 * neither of which can be had here. It is a plain in-process device: slot 0 holds one token,
 * slot 1 is empty. The token's label, PINs, retry counters and objects live for the whole JVM and
 * survive C_Finalize and a new module; sessions, searches and the login end at C_Finalize.
 * Factory state: user PIN 123456 that must be changed, SO PIN 12345678, 10 user and 15 SO tries,
 * no objects, 32 KiB of memory.
 */
package watchdata.pkcs.pkcs11.wrapper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PKCS11 {
    private static final long CKF_TOKEN_PRESENT = 0x1L;
    private static final long CKF_USER_PIN_TO_BE_CHANGED = 0x80000L;
    private static final long CKF_USER_PIN_LOCKED = 0x40000L;
    private static final long CKF_SO_PIN_LOCKED = 0x400000L;
    /** Token flags that always hold: RNG, login required, user PIN initialised, initialised. */
    private static final long CKF_BASE = 0x1L | 0x4L | 0x8L | 0x400L;
    public static final long CKA_CLASS = 0L;
    private static final long CKA_PRIVATE = 2L;
    public static final long CKA_ID = 258L;
    private static final long CKR_ATTRIBUTE_TYPE_INVALID = 0x12L;
    private static final long CKR_ATTRIBUTE_VALUE_INVALID = 0x13L;
    private static final long CKR_OBJECT_HANDLE_INVALID = 0x82L;
    private static final long CKR_USER_NOT_LOGGED_IN = 0x101L;
    private static final long CKR_CRYPTOKI_NOT_INITIALIZED = 0x190L;
    /** Login answers that the application decodes: wrong PIN (low nibble: tries left), locked, must change. */
    private static final long CKR_PIN_INCORRECT_TRIES = 0x60000000L;
    private static final long CKR_PIN_LOCKED = 0xA4L;
    private static final long CKR_PIN_EXPIRED = 0xA3L;
    /** Vendor attributes that write the token label: start, the label's bytes, end. */
    private static final long CKA_VENDOR_LABEL_BEGIN = 0x8000001EL;
    private static final long CKA_VENDOR_LABEL = 0x8000001FL;
    private static final long CKA_VENDOR_LABEL_END = 0x80000020L;

    public static final String FACTORY_USER_PIN = "123456";
    public static final String FACTORY_SO_PIN = "12345678";
    private static final int USER_TRIES = 10;
    private static final int SO_TRIES = 15;
    private static final long MEMORY = 32 * 1024;

    /* the device: kept for the life of the JVM */
    private static String label = "Security Token";
    private static char[] userPin = FACTORY_USER_PIN.toCharArray();
    private static char[] soPin = FACTORY_SO_PIN.toCharArray();
    private static int userTries = USER_TRIES;
    private static int soTries = SO_TRIES;
    private static boolean userPinToBeChanged = true;
    private static final Map<Long, Map<Long, Object>> objects = new LinkedHashMap<Long, Map<Long, Object>>();
    private static long nextHandle = 1;
    /** -1 nobody, 0 the SO, 1 the user (CKU_SO, CKU_USER). */
    private static long loginState = -1;
    private static long nextSession = 1;
    private static final Map<Long, Iterator<Long>> searches = new HashMap<Long, Iterator<Long>>();

    private boolean initialized = true;

    public synchronized void C_Finalize(Object reserved) {
        initialized = false;
        loginState = -1;
        searches.clear();
    }

    public long[] C_GetSlotList(boolean tokenPresent) {
        return tokenPresent ? new long[] { 0 } : new long[] { 0, 1 };
    }

    public boolean isTokenPresent(long slotID) {
        return slotID == 0;
    }

    public CK_INFO C_GetInfo() {
        CK_INFO info = new CK_INFO();
        info.manufacturerID = "Token stand-in".toCharArray();
        info.libraryDescription = "PKCS#11 module".toCharArray();
        return info;
    }

    public CK_SLOT_INFO C_GetSlotInfo(long slotID) {
        CK_SLOT_INFO info = new CK_SLOT_INFO();
        info.slotDescription = ("Slot " + slotID).toCharArray();
        info.manufacturerID = "Token stand-in".toCharArray();
        info.flags = isTokenPresent(slotID) ? CKF_TOKEN_PRESENT : 0;
        return info;
    }

    public synchronized CK_TOKEN_INFO C_GetTokenInfo(long slotID) {
        CK_TOKEN_INFO info = new CK_TOKEN_INFO();
        char[] padded = new char[32];
        Arrays.fill(padded, ' ');
        label.getChars(0, label.length(), padded, 0);
        info.label = padded;
        info.manufacturerID = "Token stand-in".toCharArray();
        info.model = "USB token".toCharArray();
        info.serialNumber = "0000000000000001".toCharArray();
        info.flags = CKF_BASE | (userPinToBeChanged ? CKF_USER_PIN_TO_BE_CHANGED : 0)
                | (userTries == 0 ? CKF_USER_PIN_LOCKED : 0) | (soTries == 0 ? CKF_SO_PIN_LOCKED : 0);
        info.ulTotalPublicMemory = MEMORY;
        info.ulFreePublicMemory = MEMORY - usedMemory();
        return info;
    }

    public synchronized long C_OpenSession(long slotID) {
        return isTokenPresent(slotID) ? nextSession++ : -1L;
    }

    public void C_GenerateRandom(long hSession, byte[] randomData) throws PKCS11Exception {
        if (!initialized) {
            throw new PKCS11Exception(CKR_CRYPTOKI_NOT_INITIALIZED);
        }
        new SecureRandom().nextBytes(randomData);
    }

    /** -1 when nobody is logged in, 0 for the SO, 1 for the user. */
    public synchronized long whoLogin() {
        return loginState;
    }

    /** Checks a PIN against the user's or the SO's counter: 0, wrong with tries left, or locked. */
    private static long checkPin(boolean user, char[] pin) {
        int max = user ? USER_TRIES : SO_TRIES;
        int tries = user ? userTries : soTries;
        if (tries == 0) {
            return CKR_PIN_LOCKED;
        }
        boolean right = Arrays.equals(pin, user ? userPin : soPin);
        tries = right ? max : tries - 1;
        if (user) {
            userTries = tries;
        } else {
            soTries = tries;
        }
        return right ? 0 : CKR_PIN_INCORRECT_TRIES | tries;
    }

    public synchronized long C_Login(long hSession, boolean user, char[] pin) {
        long rv = checkPin(user, pin);
        if (rv == 0 && user && userPinToBeChanged) {
            return CKR_PIN_EXPIRED;
        }
        if (rv == 0) {
            loginState = user ? 1 : 0;
        }
        return rv;
    }

    public synchronized void C_Logout(long hSession) {
        loginState = -1;
        searches.remove(hSession);
    }

    /** Changes the SO PIN while the SO is logged in, else the user PIN. */
    public synchronized long C_SetPIN(long hSession, char[] oldPin, char[] newPin) {
        boolean user = loginState != 0;
        long rv = checkPin(user, oldPin);
        if (rv == 0) {
            if (user) {
                userPin = newPin.clone();
                userPinToBeChanged = false;
            } else {
                soPin = newPin.clone();
            }
        }
        return rv;
    }

    /** The SO sets a new user PIN, which also unlocks it; it is no longer the factory PIN. */
    public synchronized boolean C_InitPIN(long hSession, char[] pin) {
        if (loginState != 0) {
            return false;
        }
        userPin = pin.clone();
        userTries = USER_TRIES;
        userPinToBeChanged = false;
        return true;
    }

    /** Wipes the objects, sets the label and the SO PIN, and resets the user PIN to the factory one. */
    public synchronized void C_InitToken(long slotID, char[] pin, char[] newLabel) throws PKCS11Exception {
        if (!isTokenPresent(slotID) || newLabel == null || newLabel.length > 32) {
            throw new PKCS11Exception(CKR_ATTRIBUTE_VALUE_INVALID);
        }
        objects.clear();
        label = new String(newLabel);
        soPin = pin.clone();
        soTries = SO_TRIES;
        userPin = FACTORY_USER_PIN.toCharArray();
        userTries = USER_TRIES;
        userPinToBeChanged = true;
        loginState = -1;
    }

    /** The bytes an attribute value takes on the token. */
    private static int size(Object value) {
        return value instanceof byte[] ? ((byte[]) value).length : 4;
    }

    private static int usedMemory() {
        int used = 0;
        for (Map<Long, Object> object : objects.values()) {
            for (Object value : object.values()) {
                used += size(value);
            }
        }
        return used;
    }

    /** A new object's handle, or 0 when the user is not logged in or the memory is full. */
    public synchronized long C_CreateObject(long hSession, CK_ATTRIBUTE[] template) {
        Map<Long, Object> object = new HashMap<Long, Object>();
        int size = 0;
        for (CK_ATTRIBUTE a : template) {
            object.put(a.type, a.pValue);
            size += size(a.pValue);
        }
        if (loginState != 1 || size > MEMORY - usedMemory()) {
            return 0;
        }
        objects.put(nextHandle, object);
        return nextHandle++;
    }

    /** Private objects are seen only while the user is logged in. */
    private static Map<Long, Object> visible(long hObject) throws PKCS11Exception {
        Map<Long, Object> object = objects.get(hObject);
        if (object == null || (Boolean.TRUE.equals(object.get(CKA_PRIVATE)) && loginState != 1)) {
            throw new PKCS11Exception(CKR_OBJECT_HANDLE_INVALID);
        }
        return object;
    }

    public synchronized void C_DestroyObject(long hSession, long hObject) throws PKCS11Exception {
        visible(hObject);
        objects.remove(hObject);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    public synchronized void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] template) {
        List<Long> found = new ArrayList<Long>();
        for (Long h : objects.keySet()) {
            try {
                Map<Long, Object> object = visible(h);
                boolean match = true;
                for (CK_ATTRIBUTE a : template) {
                    match &= same(object.get(a.type), a.pValue);
                }
                if (match) {
                    found.add(h);
                }
            } catch (PKCS11Exception hidden) {
                // a private object while the user is not logged in
            }
        }
        searches.put(hSession, found.iterator());
    }

    public synchronized long[] C_FindObjects(long hSession, int max) {
        Iterator<Long> it = searches.get(hSession);
        List<Long> found = new ArrayList<Long>();
        while (it != null && it.hasNext() && found.size() < max) {
            found.add(it.next());
        }
        long[] handles = new long[found.size()];
        for (int i = 0; i < handles.length; i++) {
            handles[i] = found.get(i);
        }
        return handles;
    }

    public synchronized void C_FindObjectsFinal(long hSession) {
        searches.remove(hSession);
    }

    public synchronized void C_GetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] template) throws PKCS11Exception {
        Map<Long, Object> object = visible(hObject);
        for (CK_ATTRIBUTE a : template) {
            a.pValue = object.get(a.type);
        }
    }

    /** The vendor write on the token itself: begin, the new label's bytes, end. The user must be logged in. */
    public synchronized void C_SetAttributeValue(long hSession, CK_ATTRIBUTE[] template) throws PKCS11Exception {
        if (template.length != 3 || template[0].type != CKA_VENDOR_LABEL_BEGIN
                || template[1].type != CKA_VENDOR_LABEL || template[2].type != CKA_VENDOR_LABEL_END) {
            throw new PKCS11Exception(CKR_ATTRIBUTE_TYPE_INVALID);
        }
        if (loginState != 1) {
            throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
        }
        byte[] bytes = (byte[]) template[1].pValue;
        if (bytes == null || bytes.length > 32) {
            throw new PKCS11Exception(CKR_ATTRIBUTE_VALUE_INVALID);
        }
        label = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
