/*
 * Test material made on the fly with BouncyCastle: key pairs, X.509 certificates signed by a
 * given issuer key, and PEM text.
 */
package com.zalnoren.mprm;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class Certs
{
    public static final long DAY = 24L * 3600L * 1000L;

    private static long serial = 1;

    public static KeyPair keys(final String algorithm) throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize("EC".equals(algorithm) ? 256 : 2048);
        return generator.generateKeyPair();
    }

    /**
     * A certificate for subject and key, signed by issuerKey in the name of issuer, valid from
     * now + fromMS to now + toMS, with a CA basic constraint when ca is set.
     */
    public static X509Certificate cert(final String subject, final PublicKey key, final String issuer,
            final PrivateKey issuerKey, final boolean ca, final long fromMS, final long toMS) throws Exception
    {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(serial++), new Date(now + fromMS), new Date(now + toMS), new X500Name(subject), key);
        if (ca)
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256with" + issuerKey.getAlgorithm()).build(issuerKey)));
    }

    public static byte[] pem(final String type, final byte[] der)
    {
        return ("-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type
                + "-----\n").getBytes();
    }
}
