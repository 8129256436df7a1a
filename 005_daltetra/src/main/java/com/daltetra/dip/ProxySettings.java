/*
 * Holds an HTTP proxy's host, port and credentials, converts them to a java.net.Proxy or a host
 * string, and encrypts or decrypts the stored password. The fields are public and mutable;
 * encryptFields and decryptFields overwrite the password in place.
 */
package com.daltetra.dip;

import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.apache.commons.lang.StringUtils;

public class ProxySettings {
    public String host;
    public int port;
    public String username;
    public String password;

    public ProxySettings() {}

    /**
     * Copies field by field; the strings are shared, which is harmless because strings cannot
     * change.
     */
    public ProxySettings(ProxySettings proxySettings) {
        this.host = proxySettings.host;
        this.port = proxySettings.port;
        this.username = proxySettings.username;
        this.password = proxySettings.password;
    }

    public ProxySettings deepCopy() {
        return new ProxySettings(this);
    }

    public boolean hasProxy() {
        // A proxy counts only with a non-blank host and a port from 1 to 65535; anything else
        // means a direct connection.
        return !StringUtils.isBlank(host) && port > 0 && port < 65536;
    }

    public boolean hasAuthentication() {
        return !StringUtils.isBlank(username);
    }

    /**
     * Always true, so getProxy builds only HTTP proxies and isSOCKS is always false.
     */
    public boolean isHTTP() {
        return true;
    }

    public boolean isSOCKS() {
        return !isHTTP();
    }

    public Proxy getProxy() {
        return hasProxy() ? new Proxy(isHTTP() ? Proxy.Type.HTTP : Proxy.Type.SOCKS, new InetSocketAddress(host, port))
                : Proxy.NO_PROXY;
    }

    /**
     * Replaces the password with the service's result under a DSS_CORE secret context for the
     * field "Password", tied to the caller's auth context.
     */
    public void encryptFields(AuthCtx authCtx, PasswordEncryptionService cryptoService) {
        password = cryptoService.encryptIfNotEncryptedOrEmpty(
                DKUSecretAccessCtx.forEncryption()
                        .authCtx(authCtx)
                        .category(DKUSecretAccessCtx.Category.DSS_CORE)
                        .field("Password")
                        .build(), password);
    }

    /**
     * Mirrors encryptFields, but uses the internal admin context and asks for the secret to be
     * visible.
     */
    public void decryptFields(PasswordEncryptionService cryptoService) {
        password = cryptoService.decryptIfEncrypted(
                DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.VISIBLE)
                        .internalAdminAuthCtx()
                        .category(DKUSecretAccessCtx.Category.DSS_CORE)
                        .field("Password")
                        .build(),
                password);
    }


    /**
     * Uses looser checks than hasProxy: a whitespace-only host or a negative port still gives
     * output. With host "proxy", port 3128, username "u" and password "p", the result is
     * "u:p@proxy:3128"; without a password, "u@proxy:3128".
     */
    public String getAsString() {
        String proxy = "";
        if (StringUtils.isNotEmpty(host) && port != 0) {
            proxy = host + ":" + port;
            if (StringUtils.isNotEmpty(username)) {
                if (StringUtils.isNotEmpty(password)) {
                    proxy = username + ":" + password + "@" + proxy;
                } else {
                    proxy = username + "@" + proxy;
                }
            }
        }
        return proxy;
    }

    /**
     * Returns an empty string when there is no host or the port is 0.
     */
    public String getAsStringWithoutAuthentication() {
        if (StringUtils.isNotEmpty(host) && port != 0) {
            return host + ":" + port;
        }
        return "";
    }
}
