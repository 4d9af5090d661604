/*
 * Round-trips a password through RsaUtils. The public key comes from a PEM in the app's assets and
 * the private key from a PEM file read relative to the test's working directory; the decrypted
 * text must equal the input. The test also checks that oversized input yields null and that a
 * malformed key string raises the message RsaUtils sets.
 */
package com.app.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sign-in pages' password encryption with the key in assets, checked with the backend's private key. */
@RunWith(RobolectricTestRunner.class)
public class RsaUtilsTest {
    @Test
    public void thePasswordEncryptedWithTheAssetKeyDecryptsWithThePrivateKey() throws Exception {
        PublicKey key = RsaUtils.getPublicKeyFromString(RsaUtils.readPemFromAssets("login_rsa_public_key.pem"));
        byte[] secret = RsaUtils.encrypt("Passw0rd123".getBytes(), key, RsaUtils.TRANSFORMATION_RSA);
        // The path is relative, so the test must run from the directory that holds stubs/server;
        // the regex on the next line strips the PEM header and footer lines before the key is
        // parsed.
        String pem = new String(Files.readAllBytes(Paths.get("stubs/server/login_rsa_private_key.pem")), StandardCharsets.US_ASCII);
        PrivateKey privateKey = RsaUtils.getPrivateKeyFromString(pem.replaceAll("-----[A-Z ]+-----", ""));
        assertEquals("Passw0rd123", new String(RsaUtils.decrypt(secret, privateKey, RsaUtils.TRANSFORMATION_RSA)));

        // more than one block holds: no result, so the caller keeps the text
        assertNull(RsaUtils.encrypt(new byte[246], key, RsaUtils.TRANSFORMATION_RSA));
        try {
            // The input is all zeros; only its length matters for the size check above.
            RsaUtils.getPublicKeyFromString("AAAA");
            // fail() throws AssertionError, which is an Error and not an Exception, so the catch
            // below cannot swallow it.
            fail();
        } catch (Exception e) {
            assertEquals("公钥非法", e.getMessage());
        }
    }
}
