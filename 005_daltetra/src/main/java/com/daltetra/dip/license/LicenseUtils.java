/*
 * Static helpers that check license data. They sign and verify with RSA and SHA-256, and run a
 * two-level chain check: the root public key vouches for a per-license public key, which in turn
 * signs the JSON content. Node identity comes from network interface MAC addresses formatted as
 * colon-separated hex, with an MD5 of /etc/hostname as fallback. getMainNodeId picks one such id,
 * and verifyNode tests membership in an allowed list.
 */
package com.daltetra.dip.license;

import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.net.NetworkInterface;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class LicenseUtils {
    public static final String DEFAULT_GOOGLE_PARTNER_SOLUTION_URN = "YOUR_GOOGLE_PARTNER_SOLUTION_URN";

    /**
     * Expects X.509-encoded public key bytes and a raw signature. A mismatch returns false, but a
     * malformed key or badly encoded signature throws instead.
     */
    public static boolean verifySignature(byte[] pubkeyBytes, byte[] signature, byte[] signedData) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(pubkeyBytes));

        Signature signer = Signature.getInstance("SHA256WithRSA");
        signer.initVerify(pubKey);
        signer.update(signedData);
        return signer.verify(signature);
    }

    /**
     * Expects PKCS#8-encoded private key bytes. The signature comes back Base64-encoded, while
     * verifySignature takes raw bytes, so callers must decode before verifying.
     */
    public static String sign(byte[] dataToSign, byte[] privkeyBytes) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privkeyBytes));

        Signature signature = Signature.getInstance("SHA256WithRSA");
        signature.initSign(privKey);
        signature.update(dataToSign);
        byte[] signatureBytes = signature.sign();

        return org.apache.commons.codec.binary.Base64.encodeBase64String(signatureBytes);

    }

    /**
     * All three Base64 fields must be non-blank before any crypto runs. The content is
     * re-serialized with JSON.json and checked as UTF-8 bytes, so verification passes only if that
     * serialization reproduces the exact bytes that were signed.
     */
    public static void verify(License license) throws Exception {
        if (StringUtils.isBlank(license.r1Pub) || StringUtils.isBlank(license.r1Sig) || StringUtils.isBlank(license.r1PubSig)) {
            throw new ApplicativeException("Invalid license", "Your license key is not validly signed");
        }

        // First check user pubkey against the root key
        if (!verifySignature(Keys.getR0pubkey(), Base64.decodeBase64(license.r1PubSig), Base64.decodeBase64(license.r1Pub))) {
            throw new ApplicativeException("Invalid license", "Your license key is not validly signed");
        }

        // Then check the content against the user pubkey
        String licenseContent = JSON.json(license.content);
        if (!verifySignature(Base64.decodeBase64(license.r1Pub), Base64.decodeBase64(license.r1Sig), licenseContent.getBytes("utf8"))) {
            throw new ApplicativeException("Invalid license", "Your license is not validly signed");
        }
    }

    /**
     * MD5 hex of the file's raw bytes, including any trailing newline. A read failure is logged
     * and rethrown as IllegalArgumentException.
     */
    private static String hostnameHash() {
        try {
            return DigestUtils.md5Hex(FileUtils.readFileToByteArray(new File("/etc/hostname")));
        } catch (Exception e) {
            logger.error("Failed to read hostname", e);
            throw new IllegalArgumentException("Failed to compute node ID, please contact Examplesoft: "+e.getMessage(), e);
        }
    }

    /**
     * Collects each non-loopback interface's MAC as upper-case hex octets joined by colons, sorts
     * them, and returns the last one lowercased. For example, 0A:00:00:00:00:01 and
     * 1B:00:00:00:00:02 give 1b:00:00:00:00:02, whatever the enumeration order.
     */
    public static String getMainNodeId() throws Exception {
        List<String> nodeIds = new ArrayList<>();
        Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
        while (en.hasMoreElements()) {
            NetworkInterface ni = en.nextElement();
            if (ni.isLoopback()) {
                continue;
            }
            byte[] hwAddr = ni.getHardwareAddress();
            if (hwAddr == null) {
                continue;
            }
            String mac = "";
            for (byte b : ni.getHardwareAddress()) {
                if (mac.length() > 0) {
                    mac += ":";
                }
                mac += String.format("%02X", b);
            }
            nodeIds.add(mac);
        }
        // Falls back to the hostname hash only when no interface reported a MAC.
        if (nodeIds.size() == 0) {
            nodeIds.add(hostnameHash());
        }

        
        Collections.sort(nodeIds);
        return nodeIds.get(nodeIds.size() - 1).toLowerCase();
    }
    /**
     * A null list means no node restriction and passes. Loopback interfaces are not skipped here.
     * MACs are lowercased before lookup, so allowed entries must be lowercase, colon-separated
     * hex. The hostname hash is tried only after no MAC matches, and a failure to read it throws.
     */
    public static boolean verifyNode(List<String> allowedNodes) throws Exception {
        if (allowedNodes == null) {
            return true;
        }
        Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
        while (en.hasMoreElements()) {
            NetworkInterface ni = en.nextElement();
            byte[] hwAddr = ni.getHardwareAddress();
            if (hwAddr == null) {
                continue;
            }
            String mac = "";
            for (byte b : ni.getHardwareAddress()) {
                if (mac.length() > 0) {
                    mac += ":";
                }
                mac += String.format("%02X", b);
            }
            if (logger.isTraceEnabled()) {
                logger.trace("Checking if mac " + mac + " is allowed");
            }
            if (allowedNodes.contains(mac.toLowerCase())) {
                return true;
            }
        }

        logger.info("MAC not found: Fallback on hostname");
        return allowedNodes.contains(hostnameHash());
    }

    /**
     * Runs the same two-step chain as the License overload on the trial token's fields and
     * content.
     */
    public static void verify(TrialToken token) throws Exception {
        if (StringUtils.isBlank(token.r1Pub) || StringUtils.isBlank(token.r1Sig) || StringUtils.isBlank(token.r1PubSig)) {
            throw new ApplicativeException("Invalid trial token", "Your trial token is not validly signed");
        }

        // First check user pubkey against the root key
        if (!verifySignature(Keys.getR0pubkey(), Base64.decodeBase64(token.r1PubSig), Base64.decodeBase64(token.r1Pub))) {
            throw new ApplicativeException("Invalid trial token", "Your trial token is not validly signed");
        }

        // Then check the content against the user pubkey
        String tokenContent = JSON.json(token.content);
        if (!verifySignature(Base64.decodeBase64(token.r1Pub), Base64.decodeBase64(token.r1Sig), tokenContent.getBytes("utf8"))) {
            throw new ApplicativeException("Invalid trial token", "Your trial token is not validly signed");
        }
    }

    /**
     * Though declared last, this static field is set during class initialization, before any
     * static method can run.
     */
    private static Logger logger = Logger.getLogger("dku.license");

}
