/*
 * Holds proxy host, port and optional credentials and builds a java.net.Proxy from them: NO_PROXY
 * unless the host is non-blank and the port is between 1 and 65535, otherwise HTTP, since isHTTP
 * returns true.
 */
package com.daltetra.dip;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.apache.commons.lang.StringUtils;

public class ProxySettings {
	public String host;
	public int port;

	public String username;
	public String password;

	public boolean hasProxy() {
		return !StringUtils.isBlank(host) && port > 0 && port < 65536;
	}

	public boolean hasAuthentication() {
		return !StringUtils.isBlank(username);
	}
	
	public boolean isHTTP() {
		return true;
	}

	public boolean isSOCKS() {
		return !isHTTP();
	}

	public Proxy getProxy() {
		return hasProxy() ? new Proxy(isHTTP() ? Proxy.Type.HTTP : Proxy.Type.SOCKS, new InetSocketAddress(host, port)) : Proxy.NO_PROXY;
	}

}
