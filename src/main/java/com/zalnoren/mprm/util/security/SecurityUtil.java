/*
 * Creates JCA service objects (message digests, certificate, key and key pair factories, ciphers,
 * signatures and SSL contexts) through their standard getInstance methods. Each factory method
 * first reads a system property formed from a fixed prefix plus the requested type; if it is set,
 * its value is passed to getInstance in place of the type, otherwise the type itself is used.
 * Properties are read afresh on every call, so changing one affects later calls. The constants
 * name the algorithm and certificate types used by callers such as the certificate converter.
 */
package com.zalnoren.mprm.util.security;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.SSLContext;

/**
 * All members are static and the methods keep no state of their own between calls.
 */
public class SecurityUtil
{
    /**
     * The prefix for configuring the <code>MessageDigest</code> class
     * implementation to be used. Its value is <code>mprm.security.md.</code>
     * For example: the property <code>mprm.security.md.SHA1</code> indicates
     * the message digest implementation to be used when creating a SHA1 message
     * digest
     */
    public static final String MESSAGE_DIGEST_PREFIX = "mprm.security.md."; //$NON-NLS-1$

    /**
     * The prefix for configuring the <code>CertificateFactory</code> class
     * implementation to be used. Its value is
     * <code>mprm.security.certfactory.</code> For example: the property
     * <code>mprm.security.certfactory.X.509</code> indicates the certificate
     * factory implementation to be used when creating an X.509
     * CertificateFactory
     */
    public static final String CERTIFICATE_FACTORY_PREFIX = "mprm.security.certfactory."; //$NON-NLS-1$
    
    /**
     * The prefix for configuring the <code>KeyFactory</code> class
     * implementation to be used. Its value is <code>mprm.security.keyfactory.</code>
     * For example: the property <code>mprm.security.keyfactory.RSA</code>
     * indicates the key factory implementation to be used when creating 
     * RSA KeyFactory
     */
    public static final String KEY_FACTORY_PREFIX = "mprm.security.keyfactory."; //$NON-NLS-1$
    
    /**
     * The prefix for configuring the <code>KeyPairGenerator</code> class
     * implementation to be used. Its value is <code>mprm.security.keypairgenerator.</code>
     * For example: the property <code>mprm.security.keypairgenerator.RSA</code>
     * indicates the key pair generator implementation to be used when creating 
     * RSA KeyPairGenerator
     */
    public static final String KEY_PAIR_GENERATOR_PREFIX = "mprm.security.keypairgenerator."; //$NON-NLS-1$
    
    /**
     * The prefix for configuring the <code>Cipher</code> class
     * implementation to be used. Its value is <code>mprm.security.cipher.</code>
     * For example: the property <code>mprm.security.cipher.RSA</code>
     * indicates the cipher implementation to be used when creating 
     * Cipher with RSA algorithm.
     */
    public static final String CIPHER_PREFIX = "mprm.security.cipher."; //$NON-NLS-1$
    
    /**
     * Prefix for configuring  signature algorithm. For example:
     * <p/>
     * "mprm.security.signature.MD5_RSA" property means the instance of Java 
     * Cryptographic Architecture Signature class for "MD5_RSA" algorithm will be created.
     */
    public static final String SIGNATURE_PREFIX = "mprm.security.signature."; //$NON-NLS-1$
    
    /**
     * Prefix for configuring the <code>SSLContext</code> implementation. For example:
     * <p/>
     * "mprm.security.sslcontext.TLS" indicates the SSLContext implementation to be
     * used when creating a TLS SSLContext.
     */
    public static final String SSLCONTEXT_PREFIX = "mprm.security.sslcontext."; //$NON-NLS-1$
    
    /**
     * Message-Digest algorithms
     */
    public static final String MD2 = "MD2"; //$NON-NLS-1$
                                                // 128 bits
    public static final String MD5 = "MD5"; //$NON-NLS-1$
                                                // 128 bits
    public static final String SHA1 = "SHA1"; //$NON-NLS-1$
                                                // 160 bits
    /**
     * Certificate Factory
     */
    public static final String X509 = "X.509"; //$NON-NLS-1$
    
    /**
     * Key algorithms
     */
    public static final String RSA = "RSA"; //$NON-NLS-1$
    /**
     * The converter compares RSA and DSA with the certificate key algorithm ignoring case to pick
     * its manual parser.
     */
    public static final String DSA = "DSA"; //$NON-NLS-1$
    
    /**
     * Method is used to instantiate an instance of <code>MessageDigest</code>
     * class. The message digest implementation can be configured:
     * <li> mprm.security.md.MD2
     * <li> mprm.security.md.MD5
     * <li> mprm.security.md.SHA1
     * <p/>
     * If the property is missing, the given type is used as the algorithm name.
     * 
     * @param type
     *            The algorithm used for instantiating the MessageDigest
     * @return MessageDigest
     * @throws NoSuchAlgorithmException
     */
    public static MessageDigest getMessageDigest(String type)
            throws NoSuchAlgorithmException
    {
        // Example: SHA1 reads mprm.security.md.SHA1 and, if unset, requests SHA1; the property
        // value replaces the algorithm name, not a provider, and System.getProperty may throw
        // SecurityException when a security manager denies access.
        return MessageDigest.getInstance(System.getProperty(MESSAGE_DIGEST_PREFIX
                + type, type));
    } // getMessageDigest

    /**
     * Method is used to instantiate an instance of <code>CertificateFactory</code>
     * class. The certificate factory implementation can be configured:
     * <li> mprm.security.certfactory.X.509
     * <p/>
     * If the property is missing, the given type is used as the certificate type.
     * 
     * @param type
     *            The algorithm used for instantiating the CertificateFactory
     * @return CertificateFactory
     * @throws CertificateException, NoSuchAlgorithmException
     */
    public static CertificateFactory getCertificateFactory(String type)
            throws NoSuchAlgorithmException, CertificateException
    {
        // The key joins prefix and type literally, so X.509 gives mprm.security.certfactory.X.509;
        // an unknown type throws CertificateException from getInstance.
        return CertificateFactory.getInstance(System.getProperty(
                CERTIFICATE_FACTORY_PREFIX + type, type));
    } // getCertificateFactory
    
    /**
     * @param type
     *            the standard name of the requested key algorithm
     * @return the new KeyFactory
     * @throws NoSuchAlgorithmException
     */
    public static KeyFactory getKeyFactory(String type)
            throws NoSuchAlgorithmException
    {
        // Same lookup as the others; the converter builds its KeyFactory directly, so this
        // property does not affect it.
        return KeyFactory.getInstance(System.getProperty(KEY_FACTORY_PREFIX + type, 
                type));
    } // getKeyFactory
    
    /**
     * Returns a KeyPairGenerator object that generates public/private key pairs 
     * for the specified algorithm.
     * 
     * @param type
     *            the standard name of the requested key algorithm
     * @return the new KeyPairGenerator.
     * @throws NoSuchAlgorithmException
     */
    public static KeyPairGenerator getKeyPairGenerator(String type)
            throws NoSuchAlgorithmException
    {
        // The property value must itself be a key algorithm name; an unsupported one surfaces as
        // NoSuchAlgorithmException.
        return KeyPairGenerator.getInstance(System.getProperty(KEY_PAIR_GENERATOR_PREFIX + type, 
                type));
    } // getKeyPairGenerator
    
    /**
     * Returns a Cipher object that implements the specified transformation.
     * 
     * @param type
     *            the name of the transformation, e.g., RSA/ECB/OAEPPadding
     * @return a Cipher object that implements the specified transformation
     * @throws NoSuchAlgorithmException 
     * @throws NoSuchPaddingException 
     */
    public static Cipher getCipher(String type) throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        // The type is a full transformation, so the key contains it verbatim, for example
        // mprm.security.cipher.RSA/ECB/OAEPPadding, and the value must be a transformation too; an
        // unknown padding raises NoSuchPaddingException.
        return Cipher.getInstance(System.getProperty(CIPHER_PREFIX + type, 
                type));
    } // getCipher
    
    /**
     * Returns a Signature object that implements the specified signature algorithm.
     * 
     * @param type
     *            the standard name of the algorithm requested
     * @return the new Signature object.
     * @throws NoSuchAlgorithmException
     */
    public static Signature getSignature(String type)
            throws NoSuchAlgorithmException
    {
        // Example: MD5_RSA reads mprm.security.signature.MD5_RSA; the value used must be a name
        // the installed providers know, otherwise NoSuchAlgorithmException.
        return Signature.getInstance(System.getProperty(SIGNATURE_PREFIX + type, 
                type));
    } // getSignature
    
    /**
     * Returns a SSLContext object that implements the specified secure socket protocol.
     * 
     * @param type
     *            the standard name of the requested protocol
     * @return the new SSLContext object.
     * @throws NoSuchAlgorithmException
     */
    public static SSLContext getSSLContext(String type)
            throws NoSuchAlgorithmException
    {
        // Only the protocol name can be redirected; the returned context still needs init before
        // sockets can be created from it.
        return SSLContext.getInstance(System.getProperty(SSLCONTEXT_PREFIX + type, 
                type));
    } // getSSLContext
    
}
