/*
 * Stand-in for the maker's bridge to the system's certificate store (not to be had). The store is
 * the folder .watchsafe-certstore in the user's home, which holds each registered certificate as
 * <SHA-1 of its DER>.cer.
 */
package com.watchdata.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;

public class wdpkcsutil {
    /**
     * Registers a DER certificate with the store: 0 on success, 1 when the bytes are not a
     * certificate, 2 when the store cannot be written.
     */
    public long Install(byte[] der, int len) {
        byte[] cert = new byte[len];
        System.arraycopy(der, 0, cert, 0, len);
        try {
            CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
        } catch (Exception ex) {
            return 1;
        }
        try {
            File store = new File(System.getProperty("user.home"), ".watchsafe-certstore");
            store.mkdirs();
            String name = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(cert)).toString(16);
            FileOutputStream out = new FileOutputStream(new File(store, name + ".cer"));
            try {
                out.write(cert);
            } finally {
                out.close();
            }
            return 0;
        } catch (Exception ex) {
            return 2;
        }
    }
}
