/*
 * Converter: certificates from PEM and DER, and private keys in each form it reads.
 */
package com.zalnoren.mprm.util.jca;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateKey;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zalnoren.mprm.Certs;
import com.zalnoren.mprm.common.ManagementException;

class ConverterTest
{
    /**
     * The same key pair is both subject and issuer of rsaCert, so its private key matches that
     * certificate.
     */
    private static KeyPair ca;
    private static X509Certificate rsaCert;

    @BeforeAll
    static void material() throws Exception
    {
        ca = Certs.keys("RSA");
        // Valid from now until one day ahead.
        rsaCert = Certs.cert("CN=RSA", ca.getPublic(), "CN=RSA", ca.getPrivate(), false, 0, Certs.DAY);
    }

    /** The inner key structure of a PKCS#8 key, as openssl writes it in its traditional form. */
    private static byte[] traditional(final byte[] pkcs8) throws Exception
    {
        // Unwraps PKCS#8 and re-encodes only the inner private key structure: PKCS#1 for RSA, SEC1
        // for EC.
        return PrivateKeyInfo.getInstance(pkcs8).parsePrivateKey().toASN1Primitive().getEncoded();
    }

    @Test
    void buildsCertificateAndKey() throws Exception
    {
        // The same certificate is expected from PEM text and from raw DER.
        assertEquals(rsaCert, Converter.toCertificate(Certs.pem("CERTIFICATE", rsaCert.getEncoded())));
        assertEquals(rsaCert, Converter.toCertificate(rsaCert.getEncoded()));
        byte[] pkcs8 = ca.getPrivate().getEncoded();
        // Raw DER PKCS#8 comes back with the same encoding.
        assertArrayEquals(pkcs8, Converter.toPrivateKey(rsaCert, pkcs8).getEncoded());
    }

    @Test
    void readsPemKeyForms() throws Exception
    {
        byte[] pkcs8 = ca.getPrivate().getEncoded();
        assertArrayEquals(pkcs8, Converter.toPrivateKey(rsaCert, Certs.pem("PRIVATE KEY", pkcs8)).getEncoded());

        // The traditional RSA form is checked by modulus and private exponent, not by its encoded
        // bytes.
        RSAPrivateKey rsa = (RSAPrivateKey) Converter.toPrivateKey(rsaCert, Certs.pem("RSA PRIVATE KEY", traditional(pkcs8)));
        assertEquals(((RSAPrivateKey) ca.getPrivate()).getModulus(), rsa.getModulus());
        assertEquals(((RSAPrivateKey) ca.getPrivate()).getPrivateExponent(), rsa.getPrivateExponent());

        // OpenSSL's DSA layout: SEQUENCE { 0, p, q, g, y, x }.
        KeyPair dsa = Certs.keys("DSA");
        // Its public key is the DSA key, so the converted private key is tied to DSA; it is signed
        // with the RSA key.
        X509Certificate dsaCert = Certs.cert("CN=DSA", dsa.getPublic(), "CN=RSA", ca.getPrivate(), false, 0, Certs.DAY);
        DSAPublicKey pub = (DSAPublicKey) dsa.getPublic();
        BigInteger x = ((DSAPrivateKey) dsa.getPrivate()).getX();
        // Built by hand from the public parameters, the public value y and the private value x.
        byte[] openssl = new DERSequence(new ASN1Encodable[] {new ASN1Integer(0), new ASN1Integer(pub.getParams().getP()),
                new ASN1Integer(pub.getParams().getQ()), new ASN1Integer(pub.getParams().getG()), new ASN1Integer(pub.getY()),
                new ASN1Integer(x)}).getEncoded();
        // Only x is compared.
        assertEquals(x, ((DSAPrivateKey) Converter.toPrivateKey(dsaCert, Certs.pem("DSA PRIVATE KEY", openssl))).getX());
    }

    @Test
    void unsupportedKeyThrows() throws Exception
    {
        KeyPair ec = Certs.keys("EC");
        X509Certificate ecCert = Certs.cert("CN=EC", ec.getPublic(), "CN=RSA", ca.getPrivate(), false, 0, Certs.DAY);
        // An EC key in SEC1 form under the EC PRIVATE KEY label.
        byte[] sec1 = Certs.pem("EC PRIVATE KEY", traditional(ec.getPrivate().getEncoded()));
        // This form is expected to be rejected with ManagementException.
        assertThrows(ManagementException.class, () -> Converter.toPrivateKey(ecCert, sec1));
    }
}
