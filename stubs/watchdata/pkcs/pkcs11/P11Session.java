/*
 * Stand-in for the maker's PKCS#11 wrapper (not to be had): a session with the token. Login and
 * PIN calls answer with the module's code: 0, 0x60000000 | tries left, 0xA4 locked, 0xA3 the user
 * PIN must be changed first.
 */
package watchdata.pkcs.pkcs11;

import watchdata.pkcs.pkcs11.Objects.P11Certificate;
import watchdata.pkcs.pkcs11.Objects.P11Object;
import watchdata.pkcs.pkcs11.Objects.P11PrivateKey;
import watchdata.pkcs.pkcs11.Objects.X509PublicKeyCertificate;
import watchdata.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import watchdata.pkcs.pkcs11.wrapper.PKCS11;
import watchdata.pkcs.pkcs11.wrapper.PKCS11Exception;

public class P11Session {
    private static final long CKO_CERTIFICATE = 1L;
    private static final long CKO_PRIVATE_KEY = 3L;
    private static final long CKA_VALUE = 17L;
    private static final long CKA_CERTIFICATE_TYPE = 128L;
    private static final long CKC_X_509 = 0L;

    private final PKCS11 pkcs11;
    private final long hSession;

    P11Session(PKCS11 pkcs11, long hSession) {
        this.pkcs11 = pkcs11;
        this.hSession = hSession;
    }

    public long getSessionHandle() {
        return hSession;
    }

    public long login(boolean user, char[] pin) {
        return pkcs11.C_Login(hSession, user, pin);
    }

    public void logout() {
        pkcs11.C_Logout(hSession);
    }

    public boolean isUserLogin() {
        return pkcs11.whoLogin() == 1;
    }

    public boolean isSoLogin() {
        return pkcs11.whoLogin() == 0;
    }

    /** The SO PIN while the SO is logged in, else the user PIN. */
    public long setPin(char[] oldPin, char[] newPin) {
        return pkcs11.C_SetPIN(hSession, oldPin, newPin);
    }

    public boolean initpin(char[] pin) {
        return pkcs11.C_InitPIN(hSession, pin);
    }

    public long createObject(CK_ATTRIBUTE[] template) {
        return pkcs11.C_CreateObject(hSession, template);
    }

    public boolean findObjectsInit(CK_ATTRIBUTE[] template) {
        pkcs11.C_FindObjectsInit(hSession, template);
        return true;
    }

    /** A certificate or private key template finds the objects of its class. */
    public boolean findObjectsInit(P11Object template) {
        CK_ATTRIBUTE[] byClass = { new CK_ATTRIBUTE() };
        byClass[0].type = PKCS11.CKA_CLASS;
        byClass[0].pValue = template instanceof P11Certificate ? CKO_CERTIFICATE : CKO_PRIVATE_KEY;
        return findObjectsInit(byClass);
    }

    public long[] findObjectsEx(int max) {
        return pkcs11.C_FindObjects(hSession, max);
    }

    /** X.509 certificates come back as X509PublicKeyCertificate, private keys as P11PrivateKey. */
    public P11Object[] findObjects(int max) {
        long[] handles = findObjectsEx(max);
        P11Object[] found = new P11Object[handles.length];
        for (int i = 0; i < handles.length; i++) {
            CK_ATTRIBUTE[] t = new CK_ATTRIBUTE[4];
            long[] types = { PKCS11.CKA_CLASS, CKA_CERTIFICATE_TYPE, PKCS11.CKA_ID, CKA_VALUE };
            for (int j = 0; j < t.length; j++) {
                t[j] = new CK_ATTRIBUTE();
                t[j].type = types[j];
            }
            try {
                getAttributeValue(handles[i], t);
            } catch (PKCS11Exception gone) {
                // destroyed since the search started: returned without attributes
            }
            byte[] id = (byte[]) t[2].pValue;
            if (Long.valueOf(CKO_CERTIFICATE).equals(t[0].pValue) && Long.valueOf(CKC_X_509).equals(t[1].pValue)) {
                found[i] = new X509PublicKeyCertificate(handles[i], id, (byte[]) t[3].pValue);
            } else if (Long.valueOf(CKO_PRIVATE_KEY).equals(t[0].pValue)) {
                found[i] = new P11PrivateKey(handles[i], id);
            } else {
                found[i] = new P11Object(handles[i]);
            }
        }
        return found;
    }

    public void findObjectsFinal() {
        pkcs11.C_FindObjectsFinal(hSession);
    }

    public void getAttributeValue(long hObject, CK_ATTRIBUTE[] template) throws PKCS11Exception {
        pkcs11.C_GetAttributeValue(hSession, hObject, template);
    }

    public void setAttributeValues(CK_ATTRIBUTE[] template) throws PKCS11Exception {
        pkcs11.C_SetAttributeValue(hSession, template);
    }
}
