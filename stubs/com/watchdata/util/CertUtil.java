/*
 * Stand-in for the maker's utility library (not to be had): reads a certificate file with the JDK.
 * CER/DER holds one X.509 certificate, PFX/P12 a PKCS#12 key store opened with the password, P7B
 * the certificates of a PKCS#7 file. The constructor never throws: a file it cannot read leaves
 * IsOK() false and the getters null.
 */
package com.watchdata.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class CertUtil {
    private boolean ok = false;
    private PrivateKey privateKey = null;
    private X509Certificate[] chain = null;

    public CertUtil(String path, FileType type, String password) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                if (type == FileType.PFX) {
                    char[] pwd = password == null ? new char[0] : password.toCharArray();
                    KeyStore ks = KeyStore.getInstance("PKCS12");
                    ks.load(in, pwd);
                    for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
                        String alias = e.nextElement();
                        if (ks.isKeyEntry(alias)) {
                            privateKey = (PrivateKey) ks.getKey(alias, pwd);
                            chain = new X509Certificate[] { (X509Certificate) ks.getCertificate(alias) };
                            break;
                        }
                    }
                } else {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    chain = cf.generateCertificates(in).toArray(new X509Certificate[0]);
                }
            } finally {
                in.close();
            }
            ok = chain != null && chain.length > 0;
        } catch (Exception ex) {
            privateKey = null;
            chain = null;
        }
    }

    public boolean IsOK() {
        return ok;
    }

    public X509Certificate getX509Certificate() {
        return ok ? chain[0] : null;
    }

    public X509Certificate[] getX509CertificateChain() {
        return ok ? chain : null;
    }

    public PrivateKey getPrivateKey() {
        return ok ? privateKey : null;
    }

    public PublicKey getPublicKey() {
        return ok ? chain[0].getPublicKey() : null;
    }
}
