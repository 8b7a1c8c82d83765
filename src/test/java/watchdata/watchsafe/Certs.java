/*
 * Test helper that makes throw-away RSA key pairs and self-signed certificates, and writes them
 * into a given directory. They are written as DER .cer files, PKCS#12 .pfx files protected by
 * PFX_PASSWORD, or PKCS#7 .p7b chains. cer and p7b make a new key pair for each certificate. pfx
 * stores its key pair together with that key's own certificate.
 */
package watchdata.watchsafe;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

/** Makes the RSA certificates and the .cer, .pfx and .p7b files that the tests import. */
@SuppressWarnings("deprecation")
final class Certs {
    /**
     * Milliseconds in a day. The long literal keeps products such as 400 * DAY out of int
     * overflow.
     */
    static final long DAY = 24L * 3600 * 1000;
    static final String PFX_PASSWORD = "secret";

    private Certs() {
    }

    static KeyPair rsa() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return g.generateKeyPair();
    }

    /** A self-signed certificate for CN=cn that ends this many days from now; its serial has the top bit set. */
    static X509Certificate cert(String cn, KeyPair kp, double daysLeft) throws Exception {
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        // Bit 63 is set on the nanoTime value; a nanoTime of 5, for example, gives the serial
        // 0x8000000000000005.
        g.setSerialNumber(BigInteger.valueOf(System.nanoTime()).setBit(63));
        g.setIssuerDN(new X500Principal("CN=" + cn));
        g.setSubjectDN(new X500Principal("CN=" + cn));
        // Validity starts 400 days back. A daysLeft of -1 therefore gives a certificate that
        // expired a day ago, and 0.5 gives one that ends in twelve hours.
        g.setNotBefore(new Date(System.currentTimeMillis() - 400 * DAY));
        g.setNotAfter(new Date(System.currentTimeMillis() + (long) (daysLeft * DAY)));
        g.setPublicKey(kp.getPublic());
        g.setSignatureAlgorithm("SHA256withRSA");
        return g.generate(kp.getPrivate());
    }

    static File cer(File dir, String cn, double daysLeft) throws Exception {
        File f = new File(dir, cn + ".cer");
        write(f, cert(cn, rsa(), daysLeft).getEncoded());
        return f;
    }

    static File pfx(File dir, String cn) throws Exception {
        KeyPair kp = rsa();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with a null stream and password creates an empty keystore, which has to happen
        // before any entry is set.
        ks.load(null, null);
        ks.setKeyEntry(cn, kp.getPrivate(), PFX_PASSWORD.toCharArray(),
                new X509Certificate[] { cert(cn, kp, 365) });
        // pfx uses a unique temporary name, while cer and p7b write cn.cer and chain.p7b, which a
        // later call in the same directory overwrites.
        File f = File.createTempFile("key", ".pfx", dir);
        try (FileOutputStream out = new FileOutputStream(f)) {
            ks.store(out, PFX_PASSWORD.toCharArray());
        }
        return f;
    }

    static File p7b(File dir, String... cns) throws Exception {
        X509Certificate[] chain = new X509Certificate[cns.length];
        for (int i = 0; i < cns.length; i++) {
            chain[i] = cert(cns[i], rsa(), 365);
        }
        return p7b(dir, chain);
    }

    static File p7b(File dir, X509Certificate... chain) throws Exception {
        File f = new File(dir, "chain.p7b");
        // The certificates are encoded as a PKCS#7 certificate path in the order given.
        write(f, CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)).getEncoded("PKCS7"));
        return f;
    }

    static void write(File f, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
    }
}
