/*
 * On bundle start, builds an X509 trust manager and an X509 key manager from system-property
 * configuration and registers each as an OSGi service under its interface name, with a parsed
 * dictionary as the service properties; stop unregisters them. The trust store may be a directory
 * of certificate files, served by an anonymous trust manager that checks server chains through
 * checkChain, checkLinks, checkCertificate and checkValid, or a key store handed to the default
 * TrustManagerFactory. The key store may be a comma list of a private key resource followed by its
 * certificate chain (type "dir"), served by an anonymous key manager with one alias, or a key
 * store handed to the default KeyManagerFactory. Resources are opened as files first, then as
 * class resources. All settings are read once into static fields when the class loads, so later
 * property changes have no effect.
 */
package com.zalnoren.mprm.secctx;

import com.zalnoren.mprm.util.jca.Converter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;

public class SecureCtx implements BundleActivator {

  /**
   * The prefix itself is configurable, and every property name below is built from it; with the
   * default, the key store location is read from mprm.secctx.keyStore.
   */
  private static final String PROPS_PREFIX = System.getProperty("mprm.secureCtx.prefix", "mprm.secctx.");
  private static final String KEY_STORE = System.getProperty(PROPS_PREFIX + "keyStore");
  private static final String KEY_STORE_TYPE = System.getProperty(PROPS_PREFIX + "keyStore.type", "PKCS12");
  private static final String KEY_STORE_PROVIDER = System.getProperty(PROPS_PREFIX + "keyStore.provider");
  private static final String KEY_STORE_PASS = System.getProperty(PROPS_PREFIX + "keyStore.pass", "");
  /**
   * When no separate key password is set, the store password is used to recover keys as well.
   */
  private static final String KEY_STORE_KEY_PASS = System.getProperty(PROPS_PREFIX + "keyStore.keyPass", KEY_STORE_PASS);
  /**
   * Boolean.getBoolean is true only when the property equals "true" ignoring case, so issuer
   * matching in the directory key manager is off unless explicitly enabled.
   */
  private static final boolean KEY_STORE_CHECK_REQUIRED_ISSUER = Boolean.getBoolean(PROPS_PREFIX + "keyStore.checkRequiredIssuer");

  private static final String TRUST_STORE = System.getProperty(PROPS_PREFIX + "trustStore");
  private static final String TRUST_STORE_TYPE = System.getProperty(PROPS_PREFIX + "trustStore.type", "JKS");
  private static final String TRUST_STORE_PROVIDER = System.getProperty(PROPS_PREFIX + "trustStore.provider");
  private static final String TRUST_STORE_PASS = System.getProperty(PROPS_PREFIX + "trustStore.pass", "");

  private static final String X509_CERT_FACTORY = System.getProperty(PROPS_PREFIX + "x509CertFactory", "X509");

  /**
   * Unlike the Boolean.getBoolean flags, this defaults to true and is true only for the exact
   * lowercase string "true".
   */
  private static final boolean TRUST_IF_HAS_TRUSTED = "true".equals(System.getProperty(PROPS_PREFIX + "checkIfHasTrusted", "true"));

  /**
   * The millisecond property wins when set; otherwise a day count is converted, e.g. 2 days gives
   * 2*24*3600*1000 = 172800000 ms. A value of zero or below disables this side of the grace window
   * in checkValid.
   */
  private static final long GRATIS_PERIOD_AFTER = Long.getLong(PROPS_PREFIX + "gratisPeriod.afterMS",
                                                               Long.getLong("mprm.certman.gratisPeriod.after", 0L).longValue() * 24L * 3600L * 1000L);
  private static final long GRATIS_PERIOD_BEFORE = Long.getLong(PROPS_PREFIX + "gratisPeriod.beforeMS",
                                                                Long.getLong("mprm.certman.gratisPeriod.before", 0L).longValue() * 24L * 3600L * 1000L);

  /**
   * Parsed as properties text, so the default gives one entry, key foundation.certmanexp.domain
   * with value "mPRM TLS Client", used as the trust manager service properties.
   */
  private static final Dictionary TM_PROPS = toDictionary(System.getProperty(PROPS_PREFIX + "tmProps", "foundation.certmanexp.domain=mPRM TLS Client"));
  private static final Dictionary KM_PROPS = toDictionary(System.getProperty(PROPS_PREFIX + "kmProps", "foundation.certmanexp.domain=mPRM TLS Client"));

  /**
   * Volatile because start and stop may run on different framework threads; null means nothing was
   * registered.
   */
  private volatile ServiceRegistration tmReg;
  private volatile ServiceRegistration kmReg;

  private static final boolean DEBUG = Boolean.getBoolean(PROPS_PREFIX + "debug");

  @Override
  public void start(BundleContext bc) throws BundleException {
    // Any failure while building or registering either manager is wrapped in a BundleException,
    // which makes the framework treat the start as failed.
    try {
      TrustManager trustManager = getTrustManager();
      if (trustManager != null) {
        // The interface's name is used as the service interface.
        tmReg = bc.registerService(X509TrustManager.class.getName(),
                                   trustManager,
                                   TM_PROPS);
      }
      KeyManager keyManager = getKeyManager();
      if (keyManager != null) {
        kmReg = bc.registerService(X509KeyManager.class.getName(),
                                   keyManager,
                                   KM_PROPS);
      }
    } catch (Exception e) {
      // err prints only in debug mode, so the exception is also rethrown to reach the framework.
      err("Error while initializing!", e);
      throw new BundleException("Error while initializing!", e);
    }
  }

  @Override
  public void stop(BundleContext bc) {
    // Each registration is handled in its own try so a failure on the first does not skip the
    // second.
    if (tmReg != null) {
      try {
        tmReg.unregister();
      } catch (Exception e) {
        tmReg = null;
      }
    }
    if (kmReg != null) {
      try {
        kmReg.unregister();
      } catch (Exception e) {
        kmReg = null;
      }
    }
  }

  private TrustManager getTrustManager() throws NoSuchAlgorithmException, KeyStoreException, CertificateException, UnrecoverableKeyException, IOException, NoSuchProviderException {
    // Without a configured trust store no trust manager is built and start registers nothing for
    // it.
    if (TRUST_STORE == null || TRUST_STORE.trim().length() == 0) {
      return null;
    }
    final File file = new File(TRUST_STORE.trim());
    // A directory is read as a set of separate certificate files instead of as a key store.
    if (fileExists(file) && file.isDirectory()) {
      List trustedCertList = new ArrayList();
      File[] children = file.listFiles();
      if (children != null) {
        CertificateFactory cf = CertificateFactory.getInstance(X509_CERT_FACTORY);
        for (int i = 0; i < children.length; i++) {
          File child = children[i];
          // Subdirectories are skipped, and only one certificate is read from each file.
          if (child.isFile()) {
            try {
              InputStream is = new FileInputStream(child);
              try {
                trustedCertList.add((X509Certificate) cf.generateCertificate(is));
              } finally {
                is.close();
              }
            } catch (Throwable t) {
              // Files that fail to parse are skipped; no error is printed for names ending in
              // .p12, .keystore or .key, so key material kept in the same directory stays quiet.
              if (!child.getName().endsWith(".p12") && !child.getName().endsWith(".keystore") && !child.getName().endsWith(".key")) {
                err(t.getMessage(), t);
              }
            }
          }
        }
      }
      // The array is captured by the anonymous trust manager and fixed for its lifetime; an empty
      // directory gives an empty array, so checkCertificate finds no match and every chain is
      // rejected.
      final X509Certificate[] trustedCerts = (X509Certificate[]) trustedCertList.toArray(new X509Certificate[trustedCertList.size()]);
      if (isDebugOn()) {
        debug("Create trust manager from dir " + file.getAbsolutePath() + ". Trusted certificates: " + trustedCertList + ".");
      }
      // This manager validates only server chains; checkClientTrusted throws, so it cannot act as
      // the trust manager of a TLS server.
      return new X509TrustManager() {

        @Override
        public X509Certificate[] getAcceptedIssuers() {
          debug("Get Accepted Issuers");
          return trustedCerts;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          debug("Check Server Trusted");
          checkChain(chain, trustedCerts);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          err("UNEXPECTED: Check Client Trusted!", null);
          throw new UnsupportedOperationException();
        }
      };
    }
    // For a non-directory path, getResource opens a file or class resource and throws
    // IllegalArgumentException when neither exists.
    InputStream ksIs = getResource(TRUST_STORE.trim());
    try {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // The provider is used only when it is non-blank after trimming; otherwise the default
      // lookup for the type applies.
      KeyStore ks = TRUST_STORE_PROVIDER != null && TRUST_STORE_PROVIDER.trim().length() != 0 ? KeyStore.getInstance(TRUST_STORE_TYPE, TRUST_STORE_PROVIDER.trim()) : KeyStore.getInstance(TRUST_STORE_TYPE);
      ks.load(ksIs, TRUST_STORE_PASS.toCharArray());
      tmf.init(ks);
      // Only the first manager returned by the factory is registered.
      return tmf.getTrustManagers()[0];
    } finally {
      ksIs.close();
    }
  }

  private KeyManager getKeyManager() throws Exception {
    if (KEY_STORE == null || KEY_STORE.trim().length() == 0) {
      return null;
    }
    // For type "dir" the value is "keyResource, cert0, cert1, ..." with the end-entity certificate
    // first; e.g. "k, c0, c1" yields a two-element chain read from c0 and c1.
    if ("dir".equalsIgnoreCase(KEY_STORE_TYPE)) {
      String[] keyAndCertChain = split(KEY_STORE.trim());
      // A value holding only a key gives a zero-length chain, and certChain[0] below then throws
      // ArrayIndexOutOfBoundsException, which start wraps.
      final X509Certificate[] certChain = new X509Certificate[keyAndCertChain.length - 1];
      CertificateFactory cf = CertificateFactory.getInstance(X509_CERT_FACTORY);
      for (int i = 0; i < certChain.length; i++) {
        InputStream is = getResource(keyAndCertChain[i+1]);
        try {
          certChain[i] = (X509Certificate) cf.generateCertificate(is);
        } finally {
          is.close();
        }
      }
      // The key bytes are converted together with the first (end-entity) certificate of the chain.
      final PrivateKey privateKey = toPrivateKey(keyAndCertChain[0].trim(), certChain[0]);
      return new X509KeyManager() {

        // The only alias this manager knows; lookups by any other alias return null for both key
        // and chain.
        private final String ALIAS = "alias";

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
          debug("Get Server aliases: " + keyType + ", " + (issuers == null ? "null" : Arrays.asList(issuers).toString()));
          return getAliases(keyType, issuers);
        }
        @Override
        public PrivateKey getPrivateKey(String alias) {
          debug("Get Private key: " + alias);
          return ALIAS.equals(alias) ? privateKey : null;
        }
        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
          debug("Get Client aliases: " + keyType + ", " + (issuers == null ? "null" : Arrays.asList(issuers).toString()));
          return getAliases(keyType, issuers);
        }
        @Override
        public X509Certificate[] getCertificateChain(String alias) {
          debug("Get Certificate chain: " + alias);
          return ALIAS.equals(alias) ? certChain : null;
        }
        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
          debug("Choose Server aliases: " + keyType + ", " + (issuers == null ? "null" : Arrays.asList(issuers).toString()));
          String[] aliases = getAliases(keyType, issuers);
          // Returns the first matching alias, or null when the key does not match the requested
          // type or issuers.
          return aliases == null || aliases.length == 0 ? null : aliases[0];
        }
        @Override
        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
          debug("Choose Client aliases: " + (keyTypes == null ? "null" : Arrays.asList(keyTypes).toString()) + ", " + (issuers == null ? "null" : Arrays.asList(issuers).toString()));
          // Key types are tried in the caller's order and the first one that matches wins;
          // keyTypes must not be null.
          for (int i = 0; i < keyTypes.length; i++) {
            String[] aliases = getAliases(keyTypes[i], issuers);
            if (aliases != null && aliases.length != 0) {
              return aliases[0];
            }
          }
          return null;
        }

        private String[] getAliases(String keyType, Principal[] issuers) {
          debug("Get Aliases: " + keyType + ", " + (issuers == null ? "null" : Arrays.asList(issuers).toString()));
          return match(keyType, issuers) ? new String[] {ALIAS} : new String[0];
        }

        // The requested type must equal the key's algorithm name, with "EC_EC" also accepted for
        // an "EC" key. With no issuers given, or issuer checking off, the type match alone
        // decides; otherwise the end-entity certificate's issuer must equal one of the given
        // principals.
        private boolean match(String keyType, Principal[] issuers) {
          debug("Match: " + keyType + ", " + (issuers == null ? "null" : Arrays.asList(issuers).toString()));
          String type = privateKey.getAlgorithm();
          if (keyType.equals(type) || ("EC_EC".equals(keyType) && "EC".equals(type))) {
            if (issuers == null || issuers.length == 0 ) {
              debug(" -> yes (issuers empty)");
              return true;
            }
            if (!KEY_STORE_CHECK_REQUIRED_ISSUER) {
              debug(" -> yes (KEY_STORE_CHECK_REQUIRED_ISSUER=false)");
              return true;
            }
            Principal issuer = certChain[0].getIssuerX500Principal();
            // Scans from the last issuer to the first; order does not change the result.
            for (int i = issuers.length; i-- > 0;) {
              if (issuer.equals(issuers[i])) {
                debug(" -> yes (issuer found)");
                return true;
              }
              debug("   -> issuer not matching: " + issuer + " != " + issuers[i]);
            }
            debug(" -> yes (issuer not found)");
          } else  {
            debug(" -> no (type = " + type + ")");
          }
          return false;
        }
      };
    }
    // Otherwise the resource is loaded as a key store of the configured type; the store password
    // opens it and the key password recovers its keys.
    InputStream ksIs = getResource(KEY_STORE.trim());
    try {
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      KeyStore ks = KEY_STORE_PROVIDER != null && KEY_STORE_PROVIDER.trim().length() != 0 ? KeyStore.getInstance(KEY_STORE_TYPE, KEY_STORE_PROVIDER.trim()) : KeyStore.getInstance(KEY_STORE_TYPE);
      ks.load(ksIs, KEY_STORE_PASS.toCharArray());
      kmf.init(ks, KEY_STORE_KEY_PASS.toCharArray());
      return kmf.getKeyManagers()[0];
    } finally {
      ksIs.close();
    }
  }

  /**
   * Tries a regular file first and swallows any error while probing, so the class resource lookup
   * still runs. Class.getResourceAsStream resolves a name without a leading slash relative to this
   * class's package. Never returns null; the caller must close the stream.
   */
  private static final InputStream getResource(String resourceName) {
    try {
      File file = new File(resourceName);
      if (file.isFile()) {
        return new FileInputStream(file);
      }
    } catch (Throwable t) {}
    InputStream resource = SecureCtx.class.getResourceAsStream(resourceName);
    if (resource == null) {
      throw new IllegalArgumentException("No such resource: " + resourceName + "!");
    }
    return resource;
  }

  /**
   * With TRUST_IF_HAS_TRUSTED, a chain passes when some certificate i is trusted and every link
   * before it holds. E.g. for [leaf, intermediate, root] where only the intermediate is signed by
   * a trusted certificate: i=0 fails, i=1 passes checkCertificate, and checkLinks checks leaf
   * validity, the intermediate's CA flag and the leaf signature.
   */
  private void checkChain(X509Certificate[] chain, X509Certificate[] trustedCerts) throws CertificateException {
    debug("Check chain, TRUST_IF_HAS_TRUSTED: " + TRUST_IF_HAS_TRUSTED);
    if (TRUST_IF_HAS_TRUSTED) {
      for (int i = 0; i < chain.length; i++) {
        try {
          checkCertificate(chain[i], trustedCerts);
          checkLinks(chain, i);
          if (isDebugOn()) {
            debug("Chain is accepted because the certificate [" + i + "] is trusted.");
          }
          return;
        } catch (Exception e) {
          // A failure at this index only moves the search to the next certificate.
          continue;
        }
      }
      throw new CertificateException("Bad Certificate! None of the certificates into the chain is trusted!");
    }
    // Without the flag only the leaf is checked against the trusted set, and intermediate
    // certificates are ignored.
    checkCertificate(chain[0], trustedCerts);
  }

  /*
   * Every certificate before the trusted one must be valid and signed by its successor in the chain,
   * and every such successor must be a CA certificate.
   */
  private void checkLinks(X509Certificate[] chain, int trustedIndex) throws Exception {
    // For trustedIndex 0 nothing is checked here; the trusted certificate's own validity is
    // already checked in checkCertificate.
    for (int k = 0; k < trustedIndex; k++) {
      checkValid(chain[k]);
      // getBasicConstraints returns -1 for a certificate that is not a CA.
      if (chain[k + 1].getBasicConstraints() < 0) {
        throw new CertificateException("Certificate [" + (k + 1) + "] is not a CA certificate!");
      }
      chain[k].verify(chain[k + 1].getPublicKey());
    }
  }

  /**
   * The certificate must be valid and then either be signed by the key of some trusted certificate
   * (first pass) or equal a trusted certificate (second pass).
   */
  private void checkCertificate(X509Certificate cert, X509Certificate[] trustedCerts) throws CertificateException {
    if (isDebugOn()) {
      debug("Checking certificate:\n" + cert + "...");
    }
    try {
      checkValid(cert);
      for (int i = 0; i < trustedCerts.length; i++) {
        final X509Certificate trustedCert = trustedCerts[i];
        try {
          cert.verify(trustedCert.getPublicKey());
        } catch (Exception e) {
          continue;
        }
        try {
          // Once a signer is found its validity decides the outcome; an expired signer rejects at
          // once without trying the other trusted certificates.
          checkValid(trustedCert);
        } catch (Exception e) {
          err("Certificate '" + trustedCert + "' is expired!", e);
          throw new CertificateException("Bad Certificate! The issuer (" + trustedCert + ") is expired!");
        }
        if (isDebugOn()) {
          debug("Certificate:\n" + cert + "\nis accepted. Reason: has trusted issuer -> '" + trustedCert + "'.");
        }
        return;
      }
      for (int i = 0; i < trustedCerts.length; i++) {
        final X509Certificate trustedCert = trustedCerts[i];
        if (trustedCert.equals(cert)) {
          if (isDebugOn()) {
            debug("Certificate:\n" + cert + "\nis accepted. Reason: is trusted.");
          }
          return;
        }
      }
      throw new CertificateException("Neither a trusted nor a trusted issuer found!");
    } catch (Exception e) {
      if (isDebugOn()) {
        debug("Certificate:\n" + cert + "'\nis not accepted. Reason: " + e.getMessage());
      }
      if (e instanceof CertificateException) {
        throw (CertificateException) e;
      }
      CertificateException ce = new CertificateException(e.getMessage());
      ce.setStackTrace(e.getStackTrace());
      throw ce;
    }
  }

  private void checkValid(X509Certificate cert) throws CertificateExpiredException, CertificateNotYetValidException {
    // With both grace periods zero or below the standard validity check applies. Otherwise dates
    // outside the window are tolerated up to the grace on that side, with a warning: with notAfter
    // at 10:00 and a one-day after-grace, 09:00 the next day only warns, while 11:00 the next day
    // throws CertificateExpiredException.
    if (GRATIS_PERIOD_AFTER <= 0 && GRATIS_PERIOD_BEFORE <= 0) {
      cert.checkValidity();
    } else {
      long now = System.currentTimeMillis();
      if (cert.getNotBefore().getTime() > now) {
        // A non-positive before-grace still rejects not-yet-valid certificates even when the
        // after-grace is positive.
        if (GRATIS_PERIOD_BEFORE <= 0) {
          throw new CertificateNotYetValidException();
        }
        if (cert.getNotBefore().getTime() - GRATIS_PERIOD_BEFORE > now) {
          throw new CertificateNotYetValidException();
        }
        warn("Now is in certificate's gratis period before (" + cert.getSubjectDN() + "/" + cert.getNotBefore() + ")!");
      }
      if (cert.getNotAfter().getTime() < now) {
        if (GRATIS_PERIOD_AFTER <= 0) {
          throw new CertificateExpiredException();
        }
        if (cert.getNotAfter().getTime() + GRATIS_PERIOD_AFTER < now) {
          throw new CertificateExpiredException();
        }
        warn("Now is in certificate's gratis period after (" + cert.getSubjectDN() + "/" + cert.getNotAfter() + ")!");
      }
    }
  }

  /**
   * Reads the whole resource into memory in 4096-byte chunks, then hands the bytes and the
   * certificate to Converter.
   */
  private static PrivateKey toPrivateKey(String resource, X509Certificate cert) throws Exception {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buff = new byte[4096];
    InputStream is = getResource(resource);
    try {
      for (int read; (read = is.read(buff)) != -1;) {
        baos.write(buff, 0, read);
      }
    } finally {
      is.close();
    }
    return Converter.toPrivateKey(cert, baos.toByteArray());
  }

  private static Dictionary toDictionary(String encoded) {
    // Null input gives null, which registerService accepts as no service properties.
    if (encoded == null) {
      return null;
    }
    // Entries are key=value lines, so "a=1\nb=2" gives two keys; an IOException here becomes
    // IllegalArgumentException during class loading.
    Properties props = new Properties();
    try {
      props.load(new ByteArrayInputStream(encoded.getBytes()));
    } catch (IOException ioe) {
      throw new IllegalArgumentException("Bad configuration! Could not parse '" + encoded + "' as dictionary! Must be a " +
                                         "properties file!");
    }
    return props;
  }

  /**
   * Any exception from exists, such as a SecurityException, counts as absent, so the path then
   * goes to the key store branch.
   */
  private static boolean fileExists(File file) {
    try {
      return file.exists();
    } catch (Exception e) {
      return false;
    }
  }

  private static String[] split(String value) {
    List split = new ArrayList();
    // StringTokenizer skips empty tokens, so "a,,b" gives two elements, while "a, ,b" gives three
    // with an empty middle one after trimming.
    StringTokenizer strTok = new StringTokenizer(value, ",");
    while (strTok.hasMoreElements()) {
      split.add(strTok.nextToken().trim());
    }
    return (String[]) split.toArray(new String[split.size()]);
  }

  /*
   * Logging.
   */

  protected boolean isDebugOn() {
    // Every logging helper below checks this, so warnings and errors are silent too unless debug
    // is on; a subclass may override it.
    return DEBUG;
  }

  protected void debug(String message) {
    if (isDebugOn()) {
      System.out.println("[DEBUG]: " + message);
    }
  }

  protected void warn(String message) {
    if (isDebugOn()) {
      System.out.println("[WARN]: " + message);
    }
  }

  /**
   * The message goes to System.out, while printStackTrace writes the trace to System.err.
   */
  protected void err(String message, Throwable t) {
    if (isDebugOn()) {
      System.out.println("[ERROR]: " + message);
      if (t != null) {
        t.printStackTrace();
      }
    }
  }
}
