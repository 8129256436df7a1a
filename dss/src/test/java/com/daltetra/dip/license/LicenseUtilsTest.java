/*
 * Builds two licences by hand and passes each to LicenseUtils.verify. The first has empty content
 * and no keys or signatures. The second uses a fresh RSA pair as its issuer key, and its r1PubSig
 * is a copy of its own public key.
 */
package com.daltetra.dip.license;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.ApplicativeException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;

/**
 * The licence stays in force: an unsigned licence is refused, and so is one signed with any key
 * that the root key has not signed.
 */
public class LicenseUtilsTest {
    @Test
    public void refusesUnsignedAndSelfSignedLicenses() throws Exception {
        License unsigned = new License();
        unsigned.content = new License.Content();
        // A licence with empty content and no keys must be refused with an ApplicativeException.
        assertThrows(ApplicativeException.class, () -> LicenseUtils.verify(unsigned));

        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        License selfSigned = new License();
        selfSigned.content = new License.Content();
        selfSigned.content.licenseId = "test";
        selfSigned.r1Pub = Base64.encodeBase64String(pair.getPublic().getEncoded());
        // r1PubSig holds the public key itself, not a signature over it made by another key.
        selfSigned.r1PubSig = selfSigned.r1Pub;
        // r1Sig signs the two bytes of {} with the fresh private key, given in its encoded form.
        selfSigned.r1Sig = LicenseUtils.sign("{}".getBytes("utf8"), pair.getPrivate().getEncoded());
        Exception refused = assertThrows(Exception.class, () -> LicenseUtils.verify(selfSigned));
        // Either exception type counts as a refusal, and the message shows which one was thrown.
        assertTrue(refused instanceof IllegalStateException || refused instanceof ApplicativeException, refused.toString());
    }
}
