/*
 * Supplies Google Cloud Storage OAuth access tokens to the Hadoop GCS connector. setConf stores
 * the Hadoop configuration and may seed the token from configured values. refresh reflectively
 * calls a static refreshCredentials method on a connection class and replaces the token with the
 * returned fields. getAccessToken returns the current token, which starts as an expired sentinel.
 * refresh reads the stored configuration, so setConf must first be given a non-null Configuration,
 * or refresh throws a NullPointerException.
 */
package com.daltetra.dip.hadoop.gcp;

import com.google.cloud.hadoop.util.AccessTokenProvider;
import com.google.gson.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

/**
 * AccessTokenProvider that gets Google Cloud Storage tokens from a remote DSS
 * instance
 */
public class RemoteDSSOAuth2Provider implements AccessTokenProvider {
	private static Logger logger = Logger.getLogger(RemoteDSSOAuth2Provider.class);
	private static DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
			.withZone(ZoneId.systemDefault());

	// Configuration values
	public static final String CONFIG_ACCESS_TOKEN_INITIAL_REFRESH = "fs.gs.auth.access.token.force.initial.refresh";
	public static final String CONFIG_ACCESS_TOKEN = "fs.gs.auth.access.token";
	public static final String CONFIG_ACCESS_TOKEN_EXPIRES_ON = "fs.gs.auth.access.token.expires.on";
	public static final String CONFIG_CONNECTION_NAME = "fs.gs.auth.dss.connection.name";
	public static final String CONFIG_PROJECT_KEY = "fs.gs.auth.dss.project.key";

	/**
	 * Sentinel with an empty value and an expiry of -1, used until setConf or refresh supplies a
	 * real token.
	 */
	private static final AccessToken EXPIRED_TOKEN = new AccessToken("", -1L);

	private Configuration config;
	private AccessToken accessToken = EXPIRED_TOKEN;

	public RemoteDSSOAuth2Provider() {
		logger.info("Getting access tokens from remote DSS");
	}

	@Override
	public AccessToken getAccessToken() {
		return accessToken;
	}

	@Override
	public void refresh() {
		String connectionName = config.get(CONFIG_CONNECTION_NAME);
		// Without a configured project key, this fixed placeholder is passed to
		// refreshCredentials.
		String projectKey = config.get(CONFIG_PROJECT_KEY, "__DKU_ANY_PROJECT__");

		// The AbstractCloudStorageConnection class may not be visible from the classloader
		// that loaded this class, so the context classloader is tried as a fallback.
		try {
			Class<?> cloudStorageConnectionClazz;
			try {
				cloudStorageConnectionClazz = this.getClass().getClassLoader().loadClass("com.daltetra.dip.connections.AbstractCloudStorageConnection");
			} catch (ClassNotFoundException e) {
				// Not available in hadoop classloader, try context classloader
				logger.warn("Class not found in hadoop's classloader");
				cloudStorageConnectionClazz = Thread.currentThread().getContextClassLoader().loadClass("com.daltetra.dip.connections.AbstractCloudStorageConnection");
			}
			// Looks up the exact (String, String, boolean, boolean) signature; any other signature
			// raises NoSuchMethodException.
			Method refreshCredentialsMethod = cloudStorageConnectionClazz.getDeclaredMethod("refreshCredentials", String.class, String.class, boolean.class, boolean.class);
			// The null receiver means refreshCredentials must be static; both flags are passed as
			// true.
			JsonObject creds = (JsonObject) refreshCredentialsMethod.invoke(null, connectionName, projectKey, true, true);
			logger.info("Retrieved creds from remote");

			// A JSON object missing either field makes get return null, so this line throws a
			// NullPointerException that the catch below does not handle.
			accessToken = new AccessToken(creds.get("oauthAccessToken").getAsString(),
					creds.get("oauthAccessTokenExpiresOn").getAsLong());
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
				| InvocationTargetException e) {
			// For InvocationTargetException, the exception thrown inside refreshCredentials is
			// kept as the cause.
			throw new RuntimeException("Can't access remote creds", e);
		}
	}

	@Override
	public void setConf(Configuration config) {
		this.config = config;
		logger.info("Config set");

		// A null configuration only clears the stored config and leaves the current token
		// unchanged.
		if (config != null) {

			// Only the exact lowercase string "true" forces a refresh; "TRUE" or a missing key
			// does not.
			boolean forceInitialRefresh = "true".equals(config.get(CONFIG_ACCESS_TOKEN_INITIAL_REFRESH));

			// An absent or empty token keeps the expired sentinel, so a later refresh must fetch
			// one.
			if (!forceInitialRefresh && config.get(CONFIG_ACCESS_TOKEN, "").length() > 0) {
				logger.info("Starting with token from config");

				// Ok, we have a token in the config
				String accessTokenValue = config.get(CONFIG_ACCESS_TOKEN);
				long accessTokenExpiresOn = -1L;

				try {
					// A missing expiry becomes -1; an unparsable value such as "abc" is logged and
					// also leaves -1.
					accessTokenExpiresOn = Long.parseLong(config.get(CONFIG_ACCESS_TOKEN_EXPIRES_ON, "-1"));
				} catch (Exception e) {
					logger.warn("Invalid token expiration value", e);
				}

				accessToken = new AccessToken(accessTokenValue, accessTokenExpiresOn);
			}
		}
	}

	@Override
	public Configuration getConf() {
		return config;
	}

}
