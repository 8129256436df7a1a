/*
 * Translates one ProxySettings value (host, port, optional username and password) into the proxy
 * setup of many HTTP stacks: Apache HttpClient, a Nimbus request, Google NetHttpTransport, the
 * JVM-wide Authenticator, AWS SDK Apache and Netty clients, gRPC and HTTP/JSON channel providers,
 * plain maps, a JDBC URL suffix and OkHttp. Each target follows the same pattern: route through
 * host:port when hasProxy is true, then add credentials only when hasAuthentication is true. The
 * overloads up to applyProxyAuthentication tolerate null settings; the later ones call methods on
 * proxySettings directly and need a non-null value.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dss.shadelib.com.nimbusds.jose.util.Base64;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.daltetra.dss.shadelib.org.apache.http.HttpHost;
import com.daltetra.dss.shadelib.org.apache.http.auth.AuthScope;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.client.builder.SdkSyncClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.SdkHttpConfigurationOption;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.apache.ApacheHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.apache.ProxyConfiguration;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.utils.AttributeMap;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.javanet.NetHttpTransport;
import com.daltetra.dss.shadelibgcp.com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.daltetra.dss.shadelibgcp.com.google.api.gax.httpjson.InstantiatingHttpJsonChannelProvider;
import com.daltetra.dss.shadelibgcp.io.grpc.HttpConnectProxiedSocketAddress;
import com.daltetra.dss.shadelibgcp.io.grpc.ManagedChannelBuilder;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.jspecify.annotations.Nullable;

public class ProxyUtils {

    /**
     * Both check methods return without throwing, so any certificate chain is accepted;
     * applyToOkHttpClient installs it when trustAllCerts is set.
     */
    public static TrustManager TRUST_ALL_CERTS = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

	/**
	 * Mutates the client in place: the default-proxy parameter routes every request through
	 * proxyHost, and the credentials are scoped to that host and port, so they are offered only to
	 * the proxy.
	 */
	public static void applyProxySettings(ProxySettings proxySettings, DefaultHttpClient client) {
		if (proxySettings != null && proxySettings.hasProxy()) {
			HttpHost proxyHost = new HttpHost(proxySettings.host, proxySettings.port);
			client.getParams().setParameter("http.route.default-proxy", proxyHost);
			if (proxySettings.hasAuthentication()) {
				client.getCredentialsProvider().setCredentials(new AuthScope(proxyHost),
						new com.daltetra.dss.shadelib.org.apache.http.auth.UsernamePasswordCredentials(
								proxySettings.username, proxySettings.password));
			}
		}
	}

	/**
	 * Installs a new BasicCredentialsProvider, replacing any default provider already set on the
	 * builder; returns the same builder for chaining.
	 */
	public static HttpClientBuilder applyProxySettings(ProxySettings proxySettings, HttpClientBuilder builder) {
		if (proxySettings != null && proxySettings.hasProxy()) {
			HttpHost proxyHost = new HttpHost(proxySettings.host, proxySettings.port);
			builder.setProxy(proxyHost);
			if (proxySettings.hasAuthentication()) {
				com.daltetra.dss.shadelib.org.apache.http.impl.client.BasicCredentialsProvider credentialsProvider = new com.daltetra.dss.shadelib.org.apache.http.impl.client.BasicCredentialsProvider();
				credentialsProvider.setCredentials(new AuthScope(proxyHost),
						new com.daltetra.dss.shadelib.org.apache.http.auth.UsernamePasswordCredentials(
								proxySettings.username, proxySettings.password));
				
				
				builder.setDefaultCredentialsProvider(credentialsProvider);
			}
		}
		return builder;
    }
    
	/**
	 * The header is sent preemptively rather than after a 407 challenge; for user "u" and password
	 * "p" it reads "Basic dTpw".
	 */
	public static void applyProxySettings(ProxySettings proxySettings, HTTPRequest httpRequest) {
		if (proxySettings != null && proxySettings.hasProxy()) {
			httpRequest.setProxy(proxySettings.getProxy());
			if (proxySettings.hasAuthentication()) {
				httpRequest.setHeader("Proxy-Authorization", "Basic " + com.daltetra.dss.shadelib.com.nimbusds.jose.util.Base64.encode(proxySettings.username + ":" + proxySettings.password));
			}
		}
	}

	/**
	 * With credentials, a custom connection factory opens every connection through the proxy and
	 * adds a preemptive Basic Proxy-Authorization header; without them, setProxy alone suffices.
	 */
	public static void applyProxySettings(@Nullable ProxySettings proxySettings, NetHttpTransport.Builder builder) {
		if (proxySettings != null && proxySettings.hasProxy()) {
			if (proxySettings.hasAuthentication()) {
                builder.setConnectionFactory(url -> {
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection(proxySettings.getProxy());
                    httpURLConnection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.encode(proxySettings.username + ":" + proxySettings.password));
                    return httpURLConnection;
                });
			} else {
			    builder.setProxy(proxySettings.getProxy());
			}
		}
	}

	/**
	 * Same logic as the overload above, applied to the other copy of the Google HTTP client
	 * builder.
	 */
	public static void applyProxySettings(@Nullable ProxySettings proxySettings, com.daltetra.fm.legacy.shadelibgcp.com.google.api.client.http.javanet.NetHttpTransport.Builder builder) {
		if (proxySettings != null && proxySettings.hasProxy()) {
			if (proxySettings.hasAuthentication()) {
                builder.setConnectionFactory(url -> {
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection(proxySettings.getProxy());
                    httpURLConnection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.encode(proxySettings.username + ":" + proxySettings.password));
                    return httpURLConnection;
                });
			} else {
			    builder.setProxy(proxySettings.getProxy());
			}
		}
	}

	public static NetHttpTransport getNetHttpTransport(@Nullable ProxySettings proxySettings) {
	    return getNetHttpTransport(proxySettings, false);
	}

	/**
	 * Certificate checks are disabled before the proxy is applied; a GeneralSecurityException from
	 * that step becomes an unchecked RuntimeException.
	 */
	public static NetHttpTransport getNetHttpTransport(@Nullable ProxySettings proxySettings, boolean trustAllSSLCertificates) {
		NetHttpTransport.Builder builder = new NetHttpTransport.Builder();
		
		if (trustAllSSLCertificates) {
		    try {
                builder.doNotValidateCertificate();
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
		}
		
		applyProxySettings(proxySettings, builder);
		return builder.build();
	}

	public static void registerProxyAuthenticator(Supplier<ProxySettings> proxySettingsSupplier) {
		// Authenticator.setDefault is JVM-wide, so this replaces any previously registered default
		// authenticator.
		java.net.Authenticator.setDefault(getProxyAuthenticator(proxySettingsSupplier));
	}

	/**
	 *
	 * @param proxySettingsSupplier NB: Called each time a proxy auth is needed
	 */
	public static java.net.Authenticator getProxyAuthenticator(Supplier<ProxySettings> proxySettingsSupplier) {
        return new java.net.Authenticator() {
	        public java.net.PasswordAuthentication getPasswordAuthentication() {
	            // Credentials are returned only for proxy challenges whose host matches
	            // case-insensitively and whose port matches exactly; returning null lets the
	            // request go on without credentials.
	            if (getRequestorType() == RequestorType.PROXY) {
	            	ProxySettings proxySettings = proxySettingsSupplier.get();
	            	if (proxySettings != null && proxySettings.hasProxy() && proxySettings.hasAuthentication()
							&& getRequestingHost().equalsIgnoreCase(proxySettings.host) && proxySettings.port == getRequestingPort()) {
	                    return new java.net.PasswordAuthentication(proxySettings.username, proxySettings.password.toCharArray());
	                }
	            }
	            return null;
	        }
	    };
	}

	/**
	 * Adds only the header; the connection must already be opened through the proxy and not yet
	 * connected, since request properties cannot be set after connecting.
	 */
	public static void applyProxyAuthentication(ProxySettings proxySettings, HttpURLConnection httpURLConnection) {
		if (proxySettings != null && proxySettings.hasProxy() && proxySettings.hasAuthentication()) {
			httpURLConnection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.encode(proxySettings.username + ":" + proxySettings.password));
		}
	}


	public static void addHttpClientBuilderAndApplyProxySettings(ProxySettings proxySettings, SdkSyncClientBuilder<?, ?> clientBuilder) {
		addHttpClientBuilderAndApplyProxySettings(proxySettings, clientBuilder, false);
	}

	/**
	 * When hasProxy is false nothing is set, so the SDK keeps its default HTTP client and
	 * disableSSLVerification has no effect.
	 */
	public static void addHttpClientBuilderAndApplyProxySettings(ProxySettings proxySettings, SdkSyncClientBuilder<?, ?> clientBuilder, boolean disableSSLVerification) {
		if (proxySettings.hasProxy()) {
			ApacheHttpClient.Builder httpClientBuilder = ApacheHttpClient.builder();
			if (disableSSLVerification) {
				disableSslVerification(httpClientBuilder);
			}
			applyProxySettings(proxySettings, httpClientBuilder);
			clientBuilder.httpClientBuilder(httpClientBuilder);
		}
	}

    public static void applyProxySettings(ProxySettings proxySettings, ApacheHttpClient.Builder httpClientBuilder) {
		if (proxySettings.hasProxy()) {
			ProxyConfiguration.Builder proxyConfigurationBuilder = ProxyConfiguration.builder();
			proxyConfigurationBuilder.endpoint(URI.create("http://" + proxySettings.host + ":" + proxySettings.port));
			if (proxySettings.hasAuthentication()) {
				proxyConfigurationBuilder.username(proxySettings.username);
				proxyConfigurationBuilder.password(proxySettings.password);
			}
			httpClientBuilder.proxyConfiguration(proxyConfigurationBuilder.build());
		}
	}

	/**
	 * Same as the Apache variant, but the Netty configuration takes host and port separately
	 * rather than as a URI.
	 */
	public static void applyProxySettings(ProxySettings proxySettings, NettyNioAsyncHttpClient.Builder asyncHttpClientBuilder) {
		if (proxySettings.hasProxy()) {
			com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.nio.netty.ProxyConfiguration.Builder proxyConfigurationBuilder = com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.nio.netty.ProxyConfiguration.builder();
			proxyConfigurationBuilder.host(proxySettings.host).port(proxySettings.port);
			if (proxySettings.hasAuthentication()) {
				proxyConfigurationBuilder.username(proxySettings.username);
				proxyConfigurationBuilder.password(proxySettings.password);
			}
			asyncHttpClientBuilder.proxyConfiguration(proxyConfigurationBuilder.build());
		}
	}

	public static void applyProxySettings(ProxySettings proxySettings, InstantiatingGrpcChannelProvider.Builder channelProviderBuilder) {
		if (proxySettings.hasProxy()) {
			channelProviderBuilder.setChannelConfigurator(configBuilder -> {
				ManagedChannelBuilder managedChannelBuilder = (ManagedChannelBuilder) configBuilder;
				// The detector returns a proxied address for every target, so every gRPC
				// connection tunnels through HTTP CONNECT to the proxy.
				return managedChannelBuilder.proxyDetector(socketAddress -> {
					HttpConnectProxiedSocketAddress.Builder addressBuilder = HttpConnectProxiedSocketAddress.newBuilder();
					addressBuilder.setProxyAddress(new InetSocketAddress(proxySettings.host, proxySettings.port)).setTargetAddress((InetSocketAddress) socketAddress);
					if (proxySettings.hasAuthentication()) {
                        addressBuilder.setUsername(proxySettings.username).setPassword(proxySettings.password);
					}
					return addressBuilder.build();
				});
			});
		}
	}

	public static void applyProxySettings(ProxySettings proxySettings, InstantiatingHttpJsonChannelProvider.Builder channelProviderBuilder) {
		if (proxySettings.hasProxy()) {
			// Reuses getNetHttpTransport with certificate validation left on.
			NetHttpTransport httpTransport = ProxyUtils.getNetHttpTransport(proxySettings);
			channelProviderBuilder.setHttpTransport(httpTransport);
		}
	}

	public static void applyProxySettings(ProxySettings proxySettings, Map<String, String> accessInfo) {
		if (proxySettings.hasProxy()) {
			// Writes into the caller's map, overwriting existing proxy keys; port is stored as
			// decimal text.
			accessInfo.put("proxyHost", proxySettings.host);
			accessInfo.put("proxyPort", Integer.toString(proxySettings.port));
			if (proxySettings.hasAuthentication()) {
				accessInfo.put("proxyUser", proxySettings.username);
				accessInfo.put("proxyPassword", proxySettings.password);
			}
		}
	}

	public static String getJdbcUrlProxySettings(ProxySettings proxySettings) {
		StringBuilder jdbcUrlProxySettings = new StringBuilder();
		if (proxySettings.hasProxy()) {
			// Example: host h and port 8080 without credentials give
			// ";ProxyHost=h;ProxyPort=8080"; no proxy gives an empty string.
			jdbcUrlProxySettings.append(";ProxyHost=").append(proxySettings.host)
					.append(";ProxyPort=").append(proxySettings.port);
			if (proxySettings.hasAuthentication()) {
				jdbcUrlProxySettings.append(";ProxyUid=").append(proxySettings.username)
						.append(";ProxyPwd=").append(proxySettings.password);
			}
		}

		return jdbcUrlProxySettings.toString();
	}

	/**
	 * Returns proxy properties for Simba-like drivers.
	 */
	public static Map<String, String> getSimbaLikeProxyProperties(ProxySettings proxySettings) {
		// A fresh map each call; empty when there is no proxy, and the "1" flags switch on proxy
		// use and proxy authentication.
		Map<String, String> props = new HashMap<>();
		if (proxySettings.hasProxy()) {
			props.put("UseProxy", "1");
			props.put("ProxyHost", proxySettings.host);
			props.put("ProxyPort", "" + proxySettings.port);
			if (proxySettings.hasAuthentication()) {
				props.put("ProxyAuth", "1");
				props.put("ProxyUID", proxySettings.username);
				props.put("ProxyPWD", proxySettings.password);
			}
		}
		return props;
	}

	public static void applyToOkHttpClient(ProxySettings proxySettings, boolean trustAllCerts, com.daltetra.dss.shadelibazure.okhttp3.OkHttpClient.Builder clientBuilder)
			throws NoSuchAlgorithmException, KeyManagementException {
		// hasProxy is not consulted, so host and port must be set.
		InetSocketAddress proxyInetAddress = new InetSocketAddress(proxySettings.host, proxySettings.port);
		Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyInetAddress);
		clientBuilder.proxy(proxy);
		if (proxySettings.hasAuthentication()) {
			com.daltetra.dss.shadelibazure.okhttp3.Authenticator proxyAuthenticator = (route, response) -> {
				String credential = com.daltetra.dss.shadelibazure.okhttp3.Credentials.basic(proxySettings.username, proxySettings.password);
				// Answer the proxy challenge once, so rejected credentials are not sent again
				if (response.request().header("Proxy-Authorization") == null) {
					return response.request().newBuilder()
							.header("Proxy-Authorization", credential).build();
				}
				return null;
			};
			clientBuilder.proxyAuthenticator(proxyAuthenticator);
		}
		if (trustAllCerts) {
			// OkHttp's sslSocketFactory takes the matching X509TrustManager along with the
			// factory, so the same TRUST_ALL_CERTS instance is used for both.
			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, new TrustManager[]{TRUST_ALL_CERTS}, new SecureRandom());
			clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) TRUST_ALL_CERTS);
		}
	}

	public static void disableSslVerification(ApacheHttpClient.Builder httpClientBuilder) {
		try {
			// getDeclaredField looks only at the builder's concrete class; the option is set
			// inside its private standardOptions map, and a missing or inaccessible field becomes
			// a RuntimeException.
			Field standardOptionsField = httpClientBuilder.getClass().getDeclaredField("standardOptions");
			standardOptionsField.setAccessible(true);
			AttributeMap.Builder attributeMapBuilder = (AttributeMap.Builder) standardOptionsField.get(httpClientBuilder);
			attributeMapBuilder.put(SdkHttpConfigurationOption.TRUST_ALL_CERTIFICATES, true);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

}
