/*
 * Starts the packaged bundle in an embedded Felix framework, one framework per configuration,
 * since SecureCtx reads its settings when its class loads; the mprm.secctx.* properties are set
 * only while the bundle starts.
 */
package com.zalnoren.mprm.secctx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import com.zalnoren.mprm.Certs;

class SecureCtxIT {

  /**
   * Shorthand for one day in milliseconds; the validity windows below are offsets from the current
   * time in these units, so DAY / 24 is one hour.
   */
  private static final long DAY = Certs.DAY;

  /**
   * Static, so JUnit creates the folder once for the whole class; the material written in
   * material() stays there for every test and every framework started.
   */
  @TempDir
  static Path dir;

  /**
   * The CA key signs the leaf, the intermediates and the EC leaf, and the leaf key is reused by
   * several certificates so that they differ only in issuer or subject.
   */
  static KeyPair caKeys, leafKeys;
  /**
   * unrelated, pinned and leafOfExpired carry the leaf key but have other issuers; interCa and
   * interNonCa differ only in the CA basic constraint.
   */
  static X509Certificate ca, leaf, unrelated, pinned, leafOfExpired, interCa, leafOfInter, interNonCa;
  static String trustFolder, keyFile, leafFile, caFile, ecKeyFile, ecLeafFile;

  /**
   * The framework of the running test; start() replaces it and stopFramework() clears it after
   * each test.
   */
  private Framework framework;

  @BeforeAll
  static void material() throws Exception {
    caKeys = Certs.keys("RSA");
    leafKeys = Certs.keys("RSA");
    KeyPair expiredKeys = Certs.keys("RSA"), otherKeys = Certs.keys("RSA"), interKeys = Certs.keys("RSA");
    KeyPair ecKeys = Certs.keys("EC");
    // Self-signed CA, valid from one day ago to ten days ahead.
    ca = Certs.cert("CN=Test CA", caKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), true, -DAY, 10 * DAY);
    // Self-signed CA that expired one day ago, so anything it signed hangs from an expired issuer.
    X509Certificate expiredCa = Certs.cert("CN=Expired CA", expiredKeys.getPublic(), "CN=Expired CA", expiredKeys.getPrivate(), true, -10 * DAY, -DAY);
    leaf = leafOfCa(-DAY, 10 * DAY);
    // Same subject and key as leaf, but its issuer CN=Other CA is never written to the trust
    // folder.
    unrelated = Certs.cert("CN=Leaf", leafKeys.getPublic(), "CN=Other CA", otherKeys.getPrivate(), false, -DAY, 10 * DAY);
    // Also issued by CN=Other CA; it is trusted only because its own DER file goes into the
    // folder.
    pinned = Certs.cert("CN=Pinned", leafKeys.getPublic(), "CN=Other CA", otherKeys.getPrivate(), false, -DAY, 10 * DAY);
    leafOfExpired = Certs.cert("CN=Leaf", leafKeys.getPublic(), "CN=Expired CA", expiredKeys.getPrivate(), false, -DAY, 10 * DAY);
    interCa = Certs.cert("CN=Inter", interKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), true, -DAY, 10 * DAY);
    interNonCa = Certs.cert("CN=Inter", interKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), false, -DAY, 10 * DAY);
    leafOfInter = Certs.cert("CN=Leaf", leafKeys.getPublic(), "CN=Inter", interKeys.getPrivate(), false, -DAY, 10 * DAY);
    // An EC leaf signed with the RSA CA key.
    X509Certificate ecLeaf = Certs.cert("CN=EC Leaf", ecKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), false, -DAY, 10 * DAY);

    // The trust folder holds PEM and DER certificates and a key file, which is skipped.
    File folder = dir.resolve("trust").toFile();
    // The result of mkdir is ignored; the temporary folder is new for each class run.
    folder.mkdir();
    trustFolder = folder.getPath();
    // The CA file is also the last element of the key store list in startWithFolderAndKeyFile.
    caFile = write("trust/ca.pem", Certs.pem("CERTIFICATE", ca.getEncoded()));
    write("trust/expired.pem", Certs.pem("CERTIFICATE", expiredCa.getEncoded()));
    write("trust/pinned.der", pinned.getEncoded());
    // A PEM private key inside the trust folder; folderTrustManagerAcceptsChainsSignedByTrustedCa
    // still expects only 3 accepted issuers: ca.pem, expired.pem and pinned.der.
    keyFile = write("trust/leaf.key", Certs.pem("PRIVATE KEY", leafKeys.getPrivate().getEncoded()));
    leafFile = write("leaf.pem", Certs.pem("CERTIFICATE", leaf.getEncoded()));
    // Both EC files are raw DER with no PEM wrapping.
    ecKeyFile = write("ec.key", ecKeys.getPrivate().getEncoded());
    ecLeafFile = write("ec.pem", ecLeaf.getEncoded());
  }

  /** A leaf of leafKeys signed by the test CA, valid from now + fromMS to now + toMS. */
  private static X509Certificate leafOfCa(long fromMS, long toMS) throws Exception {
    return Certs.cert("CN=Leaf", leafKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), false, fromMS, toMS);
  }

  private static String write(String name, byte[] data) throws Exception {
    return Files.write(dir.resolve(name), data).toString();
  }

  /**
   * Stores the key store under the password secret, which the tests pass back as trustStore.pass
   * or keyStore.pass.
   */
  private static String save(KeyStore ks, String name) throws Exception {
    String store = dir.resolve(name).toString();
    try (OutputStream os = new FileOutputStream(store)) {
      ks.store(os, "secret".toCharArray());
    }
    return store;
  }

  /** Starts a new framework with the bundle started under the given setting names and values. */
  private Bundle start(String... settings) throws Exception {
    // Stops any earlier framework first, so a second start in one test loads the bundle again and
    // its settings are read anew.
    stopFramework();
    Map config = new HashMap();
    // Each framework gets a new storage folder that is cleaned on first init, so no installed
    // bundle carries over from an earlier start.
    config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory(dir, "felix").toString());
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    // Takes the first FrameworkFactory the ServiceLoader finds; with none on the class path,
    // next() throws NoSuchElementException.
    framework = ((FrameworkFactory) ServiceLoader.load(FrameworkFactory.class).iterator().next()).newFramework(config);
    framework.start();
    // The bundle.jar system property must give the path of the packaged bundle.
    Bundle bundle = framework.getBundleContext().installBundle(new File(System.getProperty("bundle.jar")).toURI().toString());
    try {
      // Settings come in name and value pairs; an odd count makes settings[i + 1] throw
      // ArrayIndexOutOfBoundsException.
      for (int i = 0; i < settings.length; i += 2) {
        System.setProperty("mprm.secctx." + settings[i], settings[i + 1]);
      }
      // The properties must be set before this call, because the settings are read when the
      // bundle's class loads.
      bundle.start();
    } finally {
      // Cleared in finally, so a failing start such as missingTrustStoreFailsStart leaves no
      // property behind for the next test.
      for (int i = 0; i < settings.length; i += 2) {
        System.clearProperty("mprm.secctx." + settings[i]);
      }
    }
    return bundle;
  }

  @AfterEach
  void stopFramework() throws Exception {
    // Null when the test never started a framework or when start() calls this before its first
    // framework.
    if (framework != null) {
      framework.stop();
      // Waits at most 10 seconds for the framework to stop.
      framework.waitForStop(10000);
      framework = null;
    }
  }

  /**
   * Returns null when no service of that type is registered, which the tests use to check that
   * nothing was registered.
   */
  private Object service(Class type) {
    ServiceReference ref = framework.getBundleContext().getServiceReference(type.getName());
    return ref == null ? null : framework.getBundleContext().getService(ref);
  }

  private Bundle startWithFolderAndKeyFile() throws Exception {
    // Key file, leaf certificate and CA certificate, separated by a comma and a space;
    // ecKeyAnswersEcEc uses a comma with no space.
    return start("trustStore", trustFolder, "keyStore.type", "dir", "keyStore", keyFile + ", " + leafFile + ", " + caFile,
                 "keyStore.checkRequiredIssuer", "true");
  }

  /**
   * Turns only a CertificateException into false; any other exception propagates and fails the
   * test. Each check uses checkServerTrusted with auth type RSA.
   */
  private static boolean trusted(X509TrustManager tm, X509Certificate... chain) {
    try {
      tm.checkServerTrusted(chain, "RSA");
      return true;
    } catch (CertificateException e) {
      return false;
    }
  }

  // Job 1
  @Test
  void folderTrustManagerAcceptsChainsSignedByTrustedCa() throws Exception {
    startWithFolderAndKeyFile();
    ServiceReference ref = framework.getBundleContext().getServiceReference(X509TrustManager.class.getName());
    // The trust manager service is expected to carry this domain property.
    assertEquals("mPRM TLS Client", ref.getProperty("foundation.certmanexp.domain"));
    X509TrustManager tm = (X509TrustManager) framework.getBundleContext().getService(ref);
    assertTrue(trusted(tm, leaf, ca));
    // Rejected because the issuer of unrelated is not in the folder.
    assertTrue(!trusted(tm, unrelated));
    assertEquals(3, tm.getAcceptedIssuers().length);
  }

  // Job 2
  @Test
  void pkcs12TrustStoreGivesTrustManager() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    // load(null, null) creates an empty store; KeyStore refuses entries until it has been loaded.
    ks.load(null, null);
    ks.setCertificateEntry("ca", ca);
    String store = save(ks, "trust.p12");
    start("trustStore", store, "trustStore.type", "PKCS12", "trustStore.pass", "secret");
    X509TrustManager tm = (X509TrustManager) service(X509TrustManager.class);
    assertTrue(trusted(tm, leaf, ca));
    assertTrue(!trusted(tm, unrelated));
  }

  // Job 3
  @Test
  void keyFileAndChainGiveKeyManager() throws Exception {
    startWithFolderAndKeyFile();
    X509KeyManager km = (X509KeyManager) service(X509KeyManager.class);
    // The key manager built from files is expected to name its one entry "alias".
    assertEquals("alias", km.chooseClientAlias(new String[] {"RSA"}, null, null));
    assertArrayEquals(leafKeys.getPrivate().getEncoded(), km.getPrivateKey("alias").getEncoded());
    // The chain follows the order of the certificate files after the key file: leaf, then CA.
    assertArrayEquals(new X509Certificate[] {leaf, ca}, km.getCertificateChain("alias"));
    assertNull(km.getPrivateKey("other"));
  }

  // Job 4
  @Test
  void pkcs12KeyStoreGivesKeyManager() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    // The entry password equals the store password, and no keyStore.type is set for this start.
    ks.setKeyEntry("client", leafKeys.getPrivate(), "secret".toCharArray(), new Certificate[] {leaf, ca});
    String store = save(ks, "client.p12");
    start("keyStore", store, "keyStore.pass", "secret");
    X509KeyManager km = (X509KeyManager) service(X509KeyManager.class);
    assertEquals("client", km.chooseClientAlias(new String[] {"RSA"}, null, null));
    assertArrayEquals(leafKeys.getPrivate().getEncoded(), km.getPrivateKey("client").getEncoded());
  }

  // Job 5
  @Test
  void stopRemovesBothServices() throws Exception {
    Bundle bundle = startWithFolderAndKeyFile();
    assertNotNull(service(X509TrustManager.class));
    assertNotNull(service(X509KeyManager.class));
    // Stopping only the bundle, with the framework still running, must unregister both services.
    bundle.stop();
    assertNull(service(X509TrustManager.class));
    assertNull(service(X509KeyManager.class));
  }

  // Job 6
  @Test
  void missingTrustStoreFailsStart() throws Exception {
    String missing = dir.resolve("missing.p12").toString();
    // The setting names a file that is never written.
    BundleException e = assertThrows(BundleException.class, () -> start("trustStore", missing));
    Throwable cause = e;
    // Walks to the innermost cause, since the framework wraps the start failure in a
    // BundleException.
    while (cause.getCause() != null) {
      cause = cause.getCause();
    }
    assertTrue(cause instanceof IllegalArgumentException);
    assertTrue(cause.getMessage().contains(missing));
    // A failed start registers no trust manager.
    assertNull(service(X509TrustManager.class));
  }

  @Test
  void noSettingsRegistersNothing() throws Exception {
    // With no settings the bundle still reaches ACTIVE but offers neither service.
    assertEquals(Bundle.ACTIVE, start().getState());
    assertNull(service(X509TrustManager.class));
    assertNull(service(X509KeyManager.class));
  }

  @Test
  void folderTrustRules() throws Exception {
    startWithFolderAndKeyFile();
    X509TrustManager tm = (X509TrustManager) service(X509TrustManager.class);
    // A trusted certificate is accepted as it is, though its own issuer is not trusted.
    assertTrue(trusted(tm, pinned));
    // The signer of a link must be a CA.
    assertTrue(trusted(tm, leafOfInter, interCa));
    assertTrue(!trusted(tm, leafOfInter, interNonCa));
    // An expired trusted issuer rejects what it signed.
    assertTrue(!trusted(tm, leafOfExpired));
    // Checking client chains is expected to be unsupported.
    assertThrows(UnsupportedOperationException.class, () -> tm.checkClientTrusted(new X509Certificate[] {leaf}, "RSA"));
  }

  @Test
  void leafOnlyWithoutCheckIfHasTrusted() throws Exception {
    // checkIfHasTrusted is turned off.
    start("trustStore", trustFolder, "checkIfHasTrusted", "false");
    X509TrustManager tm = (X509TrustManager) service(X509TrustManager.class);
    // Accepted even though a certificate with an untrusted issuer follows the leaf.
    assertTrue(trusted(tm, leaf, unrelated));
    // Rejected even though interCa is signed by the trusted CA.
    assertTrue(!trusted(tm, leafOfInter, interCa));
  }

  @Test
  void gracePeriods() throws Exception {
    // Expired one hour ago.
    X509Certificate expiredLately = leafOfCa(-10 * DAY, -DAY / 24);
    // Expired two days ago.
    X509Certificate expiredLong = leafOfCa(-10 * DAY, -2 * DAY);
    // Becomes valid in one hour.
    X509Certificate validSoon = leafOfCa(DAY / 24, 10 * DAY);
    // Becomes valid in two days.
    X509Certificate validLater = leafOfCa(2 * DAY, 10 * DAY);
    start("trustStore", trustFolder);
    X509TrustManager tm = (X509TrustManager) service(X509TrustManager.class);
    // Without grace periods, being one hour outside the validity window is already enough to fail.
    assertTrue(!trusted(tm, expiredLately));
    assertTrue(!trusted(tm, validSoon));

    // With one day of grace on each side, one hour outside passes, while two days outside still
    // fails.
    start("trustStore", trustFolder, "gratisPeriod.afterMS", String.valueOf(DAY), "gratisPeriod.beforeMS", String.valueOf(DAY));
    tm = (X509TrustManager) service(X509TrustManager.class);
    assertTrue(trusted(tm, expiredLately));
    assertTrue(!trusted(tm, expiredLong));
    assertTrue(trusted(tm, validSoon));
    assertTrue(!trusted(tm, validLater));
  }

  @Test
  void keyManagerMatchesTypeAndIssuer() throws Exception {
    startWithFolderAndKeyFile();
    X509KeyManager km = (X509KeyManager) service(X509KeyManager.class);
    Principal[] caIssuer = new Principal[] {ca.getSubjectX500Principal()};
    // The issuer name CN=Other CA, which does not match the leaf's issuer CN=Test CA.
    Principal[] otherIssuer = new Principal[] {unrelated.getIssuerX500Principal()};
    assertEquals("alias", km.chooseServerAlias("RSA", caIssuer, null));
    assertNull(km.chooseServerAlias("RSA", otherIssuer, null));
    // No EC key is loaded in this configuration, so the answer is null.
    assertNull(km.chooseServerAlias("EC", null, null));
    // An unmatched key type gives an empty array, not null.
    assertEquals(0, km.getClientAliases("DSA", null).length);
    // Key types are tried in order until one matches.
    assertEquals("alias", km.chooseClientAlias(new String[] {"DSA", "RSA"}, caIssuer, null));
    // Neither type matches, so the answer is null.
    assertNull(km.chooseClientAlias(new String[] {"DSA", "EC"}, null, null));
  }

  @Test
  void ecKeyAnswersEcEc() throws Exception {
    start("keyStore.type", "dir", "keyStore", ecKeyFile + "," + ecLeafFile);
    X509KeyManager km = (X509KeyManager) service(X509KeyManager.class);
    // The EC key answers the key type EC_EC.
    assertEquals("alias", km.chooseServerAlias("EC_EC", null, null));
    // Without keyStore.checkRequiredIssuer the issuers are not compared.
    assertEquals("alias", km.chooseServerAlias("EC", new Principal[] {unrelated.getIssuerX500Principal()}, null));
    // The one key is EC, so RSA finds nothing.
    assertNull(km.chooseServerAlias("RSA", null, null));
  }
}
