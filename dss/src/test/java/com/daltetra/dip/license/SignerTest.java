/*
 * Writes a fresh RSA issuer key pair, a three-byte r1pubsig file and a licence content to the test
 * folder, runs Signer on them in a child JVM, and parses the signed licence from its output. The
 * signature is then checked against the issuer's public key. Finally the signed licence is written
 * back to a file and given to Verifier in another child JVM.
 */
package com.daltetra.dip.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.ChildJvm;
import com.daltetra.dip.utils.JSON;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The signing tool signs a licence's content with an issuer key of the test's own; the verifying tool
 * still refuses it, as the product's root key is absent.
 */
public class SignerTest {
    @TempDir
    Path dir;

    @Test
    public void signsContentWithTheGivenKeyAndVerifierRefusesIt() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair r1 = gen.generateKeyPair();
        // The keys are written in their encoded binary forms and passed to the signer by path
        // below.
        Files.write(dir.resolve("r1priv"), r1.getPrivate().getEncoded());
        Files.write(dir.resolve("r1pub"), r1.getPublic().getEncoded());
        // Three plain bytes, which come back in r1PubSig.
        Files.write(dir.resolve("r1pubsig"), new byte[] {1, 2, 3});
        Files.writeString(dir.resolve("in.json"), "{\"content\": {\"licenseId\": \"tool-check\", \"licenseKind\": \"TEST\"}}");

        ChildJvm signer = ChildJvm.run(null, Map.of(), 60, Signer.class.getName(),
                dir.resolve("r1priv").toString(), dir.resolve("r1pub").toString(), dir.resolve("r1pubsig").toString(), dir.resolve("in.json").toString());
        String out = signer.output();
        assertEquals(0, signer.process.exitValue(), out);
        // The output may have other text before the licence, so the JSON is cut from the first {.
        License signed = JSON.parse(out.substring(out.indexOf('{')), License.class);
        // The bytes 1, 2, 3 come back base64-encoded as AQID.
        assertEquals("AQID", signed.r1PubSig);
        // The signature covers the content serialised compactly, with no spaces and the keys in
        // input order.
        assertTrue(LicenseUtils.verifySignature(r1.getPublic().getEncoded(), Base64.decodeBase64(signed.r1Sig),
                "{\"licenseId\":\"tool-check\",\"licenseKind\":\"TEST\"}".getBytes("utf8")));

        Files.writeString(dir.resolve("signed.json"), out.substring(out.indexOf('{')));
        ChildJvm verifier = ChildJvm.run(null, Map.of(), 60, Verifier.class.getName(), dir.resolve("signed.json").toString());
        // The verifier must exit non-zero and report that no root licence key is present.
        assertNotEquals(0, verifier.process.exitValue());
        assertTrue(verifier.output().contains("No root license key"), verifier.output());
    }
}
