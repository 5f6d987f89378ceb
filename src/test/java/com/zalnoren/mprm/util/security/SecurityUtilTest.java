/*
 * SecurityUtil: a mprm.security.<kind>.<type> property replaces the algorithm name.
 */
package com.zalnoren.mprm.util.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.NoSuchAlgorithmException;

import org.junit.jupiter.api.Test;

class SecurityUtilTest
{
    @Test
    void propertyRedirectsMessageDigest() throws Exception
    {
        // The property name is the prefix plus the requested name, and its value is the algorithm
        // actually used.
        System.setProperty(SecurityUtil.MESSAGE_DIGEST_PREFIX + "Fingerprint", "SHA-256");
        try
        {
            assertEquals("SHA-256", SecurityUtil.getMessageDigest("Fingerprint").getAlgorithm());
        }
        finally
        {
            // Cleared in finally, so a failed assertion does not leave the redirect set for later
            // tests.
            System.clearProperty(SecurityUtil.MESSAGE_DIGEST_PREFIX + "Fingerprint");
        }
        // Without the property, Fingerprint itself is used as the algorithm name, and no provider
        // offers it.
        assertThrows(NoSuchAlgorithmException.class, () -> SecurityUtil.getMessageDigest("Fingerprint"));
    }
}
