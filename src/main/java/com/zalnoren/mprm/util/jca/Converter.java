/*
 * Converts encoded X.509 certificates into X509Certificate objects, and encoded private key bytes
 * into PrivateKey objects whose algorithm is taken from the certificate's public key. Key decoding
 * tries PKCS#8 first, then PKCS#8 again after ToDERConvertor.toDERForm. Only after both fail does
 * it parse RSA or DSA values by hand, either with ASN.decode or from a length-prefixed layout read
 * through get and toBigInteger. For an RSA key that yields no encoding, the nested
 * KeyPairToCRTConvertor recovers a prime factor of n from e and d and builds a CRT spec.
 */
package com.zalnoren.mprm.util.jca;

import com.zalnoren.mprm.common.ManagementException;
import com.zalnoren.mprm.debug.Log;
import com.zalnoren.mprm.util.asn.ASN;
import com.zalnoren.mprm.util.asn.ASNObj;
import com.zalnoren.mprm.util.asn.x509cert.ToDERConvertor;
import com.zalnoren.mprm.util.security.SecurityUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Date;

/**
 * Converts encoded certificates and RSA/DSA private keys into JCA objects.
 */
public class Converter
{
    /**
     * Log category for the start and end debug messages of the CRT conversion.
     */
    private static final String CAT = "FOUNDATION.CERTIFICATE.CONVERTOR"; //$NON-NLS-1$

    /**
     * Byte pattern compared with the start of the decoded RSA content; a full match means the key
     * numbers sit in a further nested structure held in element 2.
     */
    private static final byte[] RSA_ENCRYPTION_PREFIX = new byte[] { 2, 1, 0,
            48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0};

    public static X509Certificate toCertificate(final byte[] cert) throws CertificateException, NoSuchAlgorithmException
    {
        // The factory comes from SecurityUtil, so the property mprm.security.certfactory.X.509 can
        // select the implementation.
        return toCertificate(cert, SecurityUtil.getCertificateFactory(SecurityUtil.X509));
    }

    public static X509Certificate toCertificate(final byte[] cert, final CertificateFactory cf) throws CertificateException
    {
        // Parses one certificate from the start of the array; the cast throws ClassCastException
        // if the factory returns a non-X.509 certificate.
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));
    }

    public static PrivateKey toPrivateKey(final X509Certificate cert, final byte[] keyPair) throws Exception
    {
        return toPrivateKey(cert, keyPair, SecurityUtil.getCertificateFactory(SecurityUtil.X509));
    }

    public static PrivateKey toPrivateKey(final X509Certificate cert, byte[] keyPair, final CertificateFactory cf) throws Exception
    {
        PrivateKey pk;
        // The key bytes must belong to the certificate's key algorithm, since that name picks the
        // KeyFactory and the manual parser.
        String pkAlg = cert.getPublicKey().getAlgorithm();
        // Taken from the JCA directly, so the mprm.security.keyfactory property is not consulted
        // here.
        KeyFactory keyFactory = KeyFactory.getInstance(pkAlg);

        try
        {
            // First attempt treats the bytes as PKCS#8; any exception falls through to the
            // conversions below.
            pk = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyPair));
        }
        catch (Exception pkcs8Error)
        {
            // The converted bytes replace keyPair, so the manual parsing below also works on them.
            keyPair = ToDERConvertor.toDERForm(keyPair);

            try
            {
                pk = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyPair));
            }
            catch (Exception ex)
            {
                if (SecurityUtil.RSA.equalsIgnoreCase(pkAlg))
                {
                    BigInteger n;
                    BigInteger e;
                    BigInteger d;
                    RSAPrivateKeySpec spec;

                    // A leading SEQUENCE tag selects ASN.1 decoding; any other first byte selects
                    // the length-prefixed layout.
                    if (keyPair[0] == ASNObj.SEQUENCE)
                    {
                        // keyPair becomes the content of the first decoded element, which is then
                        // decoded into its own elements.
                        keyPair = (byte[]) ASN.decode(keyPair)[0].value;
                        ASNObj[] asn = ASN.decode(keyPair);
                        int i = RSA_ENCRYPTION_PREFIX.length;
                        // Compares from the last prefix byte down to the first; i ends at -1 only
                        // when every byte matches, and input shorter than the prefix throws
                        // ArrayIndexOutOfBoundsException.
                        while (i-- > 0 && keyPair[i] == RSA_ENCRYPTION_PREFIX[i])
                            ;
                        if (i == -1)
                        {
                            keyPair = (byte[]) ASN.decode((byte[]) asn[2].value)[0].value;
                            asn = ASN.decode(keyPair);
                        }
                        // Elements 1, 2 and 3 are used as modulus, public exponent and private
                        // exponent; element 0 is not read.
                        n = (BigInteger) asn[1].value;
                        e = (BigInteger) asn[2].value;
                        d = (BigInteger) asn[3].value;
                    }
                    else
                    {
                        // Three header bytes are skipped; each value then follows its two-byte
                        // big-endian length, read by get.
                        ByteArrayInputStream bais = new ByteArrayInputStream(keyPair);

                        bais.read();
                        bais.read();
                        bais.read();

                        // This first block holds e, then n; d follows the block in the outer
                        // stream.
                        ByteArrayInputStream bais0 = new ByteArrayInputStream(get(bais,
                                2));

                        e = toBigInteger(get(bais0, 2));
                        n = toBigInteger(get(bais0, 2));
                        d = toBigInteger(get(bais, 2));
                    }

                    // Only n and d are needed here; e is kept for the CRT fallback.
                    spec = new RSAPrivateKeySpec(n, d);

                    pk = keyFactory.generatePrivate(spec);
                    // A key with no encoding is rebuilt from a CRT spec, which requires factoring
                    // n and can try up to 499 bases.
                    if (pk.getEncoded() == null)
                        pk = keyFactory.generatePrivate(KeyPairToCRTConvertor.toCRTKeySpec(n, e, d));
                }
                else if (SecurityUtil.DSA.equalsIgnoreCase(pkAlg))
                {
                    DSAPrivateKeySpec spec;
                    if (keyPair[0] == ASNObj.SEQUENCE)
                    {
                        keyPair = (byte[]) ASN.decode(keyPair)[0].value;
                        ASNObj[] asn = ASN.decode(keyPair);
                        // Elements 5, 1, 2 and 3 are used as x, p, q and g; elements 0 and 4 are
                        // not read.
                        spec = new DSAPrivateKeySpec((BigInteger) asn[5].value,
                                (BigInteger) asn[1].value, (BigInteger) asn[2].value,
                                (BigInteger) asn[3].value);
                    }
                    else
                    {
                        // Same three-byte header as the RSA layout; the second block holds p, q
                        // and g, and x follows it in the outer stream.
                        ByteArrayInputStream bais = new ByteArrayInputStream(keyPair);
                        bais.read();
                        bais.read();
                        bais.read();

                        ByteArrayInputStream bais0 = new ByteArrayInputStream(get(bais,
                                2));
                        // skip the leading field
                        get(bais0, 2);

                        // Replacing bais0 drops whatever remains of the first block.
                        bais0 = new ByteArrayInputStream(get(bais, 2));

                        BigInteger p = toBigInteger(get(bais0, 2));
                        BigInteger q = toBigInteger(get(bais0, 2));
                        BigInteger g = toBigInteger(get(bais0, 2));

                        BigInteger x = toBigInteger(get(bais, 2));

                        spec = new DSAPrivateKeySpec(x, p, q, g);
                    }

                    pk = keyFactory.generatePrivate(spec);
                }
                else
                {
                    // Reached for any other key algorithm, only after both PKCS#8 attempts failed.
                    throw new ManagementException("Only RSA and DSA key pairs are supported!"); //$NON-NLS-1$
                }
            }
        }

        return pk;
    }

    /**
     * Transform byte array into a non-negative BigInteger by prepending a
     * zero byte, so the highest bit of the first byte is not taken as a sign.
     */
    private static BigInteger toBigInteger(final byte[] temp)
    {
        // Example: {0x80} becomes {0x00, 0x80} and gives 128 rather than -128; empty input gives
        // zero.
        byte[] local = new byte[temp.length + 1];
        System.arraycopy(temp, 0, local, 1, temp.length);
        return new BigInteger(local);
    }

    /**
     * Reads a big-endian length of lengthSize bytes, then that many content bytes.
     */
    private static byte[] get(final InputStream bais, final int lengthSize)
            throws IllegalArgumentException
    {
        int length = 0;
        byte[] result = null;
        try
        {
            // Cases fall through, so lengthSize 3 reads three length bytes, 2 two, 1 one;
            // bytes 0x01 0x02 with lengthSize 2 give 258.
            switch (lengthSize)
            {
                case 3:
                    length |= (bais.read() & 0xFF) << 16;
                case 2:
                    length |= (bais.read() & 0xFF) << 8;
                case 1:
                    length |= bais.read() & 0xFF;
            }
            if (length == -1)
                throw new IllegalArgumentException();
            result = new byte[length];
            if (length == 0)
                return result;
            // A read returning fewer bytes than the length, or -1 at end of stream, counts as
            // truncated input.
            if (bais.read(result) < result.length)
                throw new Exception();
        }
        catch (Exception e)
        {
            // Failures inside the try are rethrown as IllegalArgumentException carrying the
            // cause's message.
            throw new IllegalArgumentException(e.getMessage());
        }
        return result;
    }

    /**
     * Rebuilds an RSA CRT private key spec from n, e and d once guessP finds a factor of n.
     */
    private static class KeyPairToCRTConvertor
    {
        private static BigInteger TWO = new BigInteger("2"); //$NON-NLS-1$

        public static RSAPrivateCrtKeySpec toCRTKeySpec(final BigInteger n,
                final BigInteger e, final BigInteger d) throws Exception
        {
            Log.debug(CAT, new StringBuffer().append("Convert to RSA CRT Private Key.").append(" Start at ") //$NON-NLS-1$  //$NON-NLS-2$
                    .append(new Date(System.currentTimeMillis())).toString());
            
            BigInteger p = guessP(n, e, d);
            
            try
            {
                // The exception leaves toPrivateKey; the finally block still logs the failure.
                if (p == null)
                    throw new Exception("Can't convert key pair to CRT private key. Guess p and q work exhausted without success..."); //$NON-NLS-1$

                BigInteger q = n.divide(p);

                // Example: n=33, e=3, d=7, p=3 give q=11, dP=7 mod 2=1, dQ=7 mod 10=7 and qInv=2,
                // since 11·2=22≡1 mod 3.
                return new RSAPrivateCrtKeySpec(n, e, d, p, q,
                        d.mod(p.subtract(BigInteger.ONE)), d.mod(q.subtract(BigInteger.ONE)),
                        q.modInverse(p));
            }
            finally
            {
                Log.debug(CAT, new StringBuffer().append("Convertion finished ") //$NON-NLS-1$ 
                        .append((p == null ? "with fault" : "successfully")).append(" at ") //$NON-NLS-1$ //$NON-NLS-2$
                        .append(new Date(System.currentTimeMillis())).toString());
            }
        }

        /**
         * Tries to find a prime factor of n from the exponents e and d by
         * searching, for odd bases up to 999, a non-trivial square root of one
         * modulo n. Returns null if none of the bases yields a factor.
         */
        static BigInteger guessP(final BigInteger n, final BigInteger e,
                final BigInteger d) throws Exception
        {
            // ed-1 is split into 2^t times odd s; e=3, d=7 give 20=2^2·5, so t=2 and s=5.
            BigInteger s = e.multiply(d).subtract(BigInteger.ONE);
            int degreeOfTwo = s.getLowestSetBit();
            s = s.shiftRight(degreeOfTwo);
            BigInteger n_1 = n.subtract(BigInteger.ONE);
            BigInteger base = new BigInteger("3"); //$NON-NLS-1$
            BigInteger limit = new BigInteger("999"); //$NON-NLS-1$
            while (base.compareTo(limit) <= 0)
            {
                BigInteger a = base.modPow(s, n);
                // Zero means base^s is a multiple of n, so n is rejected instead of searching
                // further.
                if (a.equals(BigInteger.ZERO))
                    throw new Exception("Bad RSA module: " + n + "! It is " + base + "^i");  //$NON-NLS-2$//$NON-NLS-1$ 
                // A base sharing a factor with n ends the search, and the base itself is returned.
                if (!n.gcd(a).equals(BigInteger.ONE))
                    return base;
                // Values 1 and n-1 give nothing; otherwise a is squared up to t times, and
                // reaching 1 from b means b is a non-trivial square root of one, so gcd(n, b+1) is
                // a factor.
                if (!a.equals(BigInteger.ONE) && !a.equals(n_1))
                {
                    int i = degreeOfTwo;
                    while (i-- > 0)
                    {
                        BigInteger b = a;
                        a = a.multiply(a).mod(n);
                        if (a.equals(BigInteger.ONE))
                            return n.gcd(b.add(BigInteger.ONE));
                        // n-1 squares to a trivial 1, so this base is abandoned.
                        if (a.equals(n_1))
                            break;
                    }
                }
                base = base.add(TWO);
            }
            return null;
        }
    }
}
