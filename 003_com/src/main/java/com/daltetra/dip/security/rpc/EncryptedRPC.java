package com.daltetra.dip.security.rpc;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dss.shadelib.org.eclipse.jetty.util.ssl.SslContextFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class EncryptedRPC {

	private static final String B64PREFIX = "b64:";

	public static boolean enabled() {
		// Only the exact lowercase string "true" turns Encrypted RPC on. Any other value, or a
		// missing key, leaves it off.
		return "true".equals(DKUApp.getIniValue("rpc", "encrypted", "false"));
	}

	/**
	 * Returns the file containing the PEM certificate used in Encrypted RPC.
	 * @return the PEM certificate file for Encrypted RPC
	 */
	public static File getPEMCertificateFile() {
		return DKUApp.getFile("install-support", "encrypted-rpc", "cert.pem");
	}

	/**
	 * Returns the file containing the p12 certificate+key pair used in Encrypted RPC.
	 * @return the PFX certificate+key pair file for Encrypted RPC
	 */
	public static File getP12CertificateAndKeyFile() {
		return DKUApp.getFile("install-support", "encrypted-rpc", "certandkey.p12");
	}

	/**
	 * Returns the password to use to read the PFX certificate+key pair file returned by {@link #getP12CertificateAndKeyFile()}.
	 * @return the password to use to read the PFX certificate+key pair file for Encrypted RPC
	 */
	public static String getP12CertificateAndKeyStorePassword() {
		return "password";
	}

	/**
	 * Returns the textual content of the PEM certificate used in Encrypted RPC.
	 * 
	 * @return the PEM certificate used in Encrypted RPC
	 */
	public static String getPEMCertificateText() {
		try {
			return DKUFileUtils.readFileToStringUTF8(EncryptedRPC.getPEMCertificateFile());
		} catch (IOException e) {
			throw new RuntimeException("Failed to read Encrypted RPC certificate", e);
		}
	}

	/**
	 * Returns the textual content of the PEM certificate used in Encrypted RPC.
	 * The returned certificate text is base64 encoded and prefixed with the value of {@link #B64PREFIX}
	 * 
	 * @return the base64-encoded PEM certificate used in Encrypted RPC
	 */
	public static String getPEMCertificateTextB64() {
		final String rawText = getPEMCertificateText();
		return encodePEMCertificateTextB64(rawText);
	}

	static String encodePEMCertificateTextB64(final String text) {
		// The prefix marks the text as encoded. For example, "abc" becomes "b64:YWJj".
		return B64PREFIX + Base64.encodeBase64String(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String decodePEMCertificateTextB64(final String text) {
		// The prefix is dropped by length without being checked, so callers should test with
		// isEncodedTextB64 first. Otherwise the first four characters of the text are lost.
		return new String(Base64.decodeBase64(text.substring(B64PREFIX.length())), StandardCharsets.UTF_8);
	}

	public static boolean isEncodedTextB64(final String text) {
		return StringUtils.isNotBlank(text) && text.startsWith(B64PREFIX);
	}

	public static SSLContext getSSLContext() throws Exception {
		// Returns null when Encrypted RPC is off, so callers must handle a null context.
		if (!EncryptedRPC.enabled()) return null;
		final SslContextFactory.Server sslContextFactory = getSSLContextFactoryServer();
		try {
			// The factory has to be started before it yields a context. The finally block stops it
			// in every case, including when start fails.
			sslContextFactory.start();
			return sslContextFactory.getSslContext();
		} finally {
			sslContextFactory.stop();
		}
	}

	public static SslContextFactory.Server getSSLContextFactoryServer() {
		SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
		sslContextFactory.setKeyStorePath(getP12CertificateAndKeyFile().getAbsolutePath());
		sslContextFactory.setKeyStorePassword(getP12CertificateAndKeyStorePassword());
		sslContextFactory.setKeyStoreType("PKCS12");
		return sslContextFactory;
	}

	public static String getPEMCertificateTextB64orNA() {
		// "NA" replaces the certificate when the feature is off, so no certificate file is read.
		if (!EncryptedRPC.enabled()) return "NA";
		return getPEMCertificateTextB64();
	}
}
