/*
 * Helpers shared by connection code: they look up a named connection to answer write and truncate
 * questions, flatten custom property lists into Params, close JDBC connections with per-dialect
 * handling, build an HTTP client on a scheme registry that skips certificate and host checks, and
 * gate reads of key files on disk. Key-file reads go through one check before the whole file is
 * loaded: existence and readability, then an optional path allow-list, then a size cap. The scheme
 * registry is built lazily once and shared by every client made here.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FilesSelectionRule;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.DB2SQLDialect;
import com.daltetra.dip.sql.DremioSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.http.conn.scheme.PlainSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.conn.scheme.Scheme;
import com.daltetra.dss.shadelib.org.apache.http.conn.scheme.SchemeRegistry;
import com.daltetra.dss.shadelib.org.apache.http.conn.ssl.SSLSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.SingleClientConnManager;
import com.daltetra.dss.shadelib.org.apache.http.params.HttpParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.StringUtils;

public class ConnectionUtils {
	
	 /**
	  * Names of connection types treated as SQL; isSQLConnectionType upper-cases its input before
	  * the lookup, so "postgresql" gives true and "mongodb" gives false.
	  */
	 public enum SQLConnectionType {
        MYSQL,
        POSTGRESQL,
        ALLOYDB,
        VERTICA,
        REDSHIFT,
        GREENPLUM,
        ORACLE,
        SQLSERVER,
        SYNAPSE,
        TERADATA,
        IMPALA,
        HIVESERVER2,
        NETEZZA,
        SAPHANA,
        BIGQUERY,
        SNOWFLAKE,
        CLICKHOUSE,
        H2,
        JDBC,
        SPARKLIVY,
        SPARK_SQL_DATABRICKS, // Spark SQL over Databricks
        ATHENA,
        TRINO,
        DENODO,
        TREASUREDATA,
        KDBPLUS,
        DATABRICKS,
        DATABRICKSLAKEBASE,
        FABRICWAREHOUSE,
        SQLITE;
	 }

	 public static boolean isIndexable(DSSConnection connection) {
		 return (connection instanceof AbstractSQLConnection) || (connection instanceof IcebergConnection);
	 }

	/**
	 * A blank name counts as writable without any lookup; otherwise the named connection's
	 * allowWrite flag decides.
	 */
	public static boolean isConnectionWritable(AuthCtx authCtx, String connectionName) throws DKUSecurityException {
		if (StringUtils.isNotBlank(connectionName)) {
			DSSConnection connection = ConnectionsDAO.get().getConnectionUncheckedException(authCtx, connectionName);
			return connection.allowWrite;
		}
		return true;
	}

	public static Params getParamsFromProperties(List<AbstractSQLConnection.CustomDatabaseProperty> properties) {
		Map<String, String> stringMap = new HashMap<>();
		// When two properties share a name, the later one in the list overwrites the earlier in
		// the map.
		for (AbstractSQLConnection.CustomDatabaseProperty cdp : properties) {
			stringMap.put(cdp.name, cdp.value);
		}
		return new Params(stringMap);
	}

	public static Params getParamsFromProperties(AuthCtx authCtx, FSProviderizableConnection conn) {
		return getParamsFromProperties(conn.getDkuProperties(authCtx));
	}

	public static Params getParamsFromProperties(AuthCtx authCtx, AbstractSQLConnection conn) {
		return getParamsFromProperties(conn.getDkuProperties(authCtx));
	}

	public static Params getParamsFromProperties(AuthCtx authCtx, ElasticSearchConnection conn) {
		return getParamsFromProperties(conn.getDkuProperties(authCtx));
	}

	/**
	 * Scans in list order and returns the value of the first property with this name, or null if
	 * none matches; name must be non-null because equals is called on it.
	 */
	public static String geDkuPropertyOrNull(AuthCtx authCtx, DSSConnection conn, String name) {
		List<AbstractSQLConnection.CustomDatabaseProperty> properties = conn.getDkuProperties(authCtx);
		for (AbstractSQLConnection.CustomDatabaseProperty property : properties) {
			if (name.equals(property.name)) {
				return property.value;
			}
		}
		return null;
	}

	/**
	 * Turns a false answer into an IllegalArgumentException naming the connection, so a blank name
	 * always passes.
	 */
	public static void checkConnectionWritable(AuthCtx authCtx, String connectionName) throws DKUSecurityException {
		if(!isConnectionWritable(authCtx, connectionName)) {
			throw new IllegalArgumentException("Cannot write on connection '" + connectionName + "'");
		}
	}
	
	public static boolean shouldPreferTruncateTable(AuthCtx authCtx, String connectionName) throws DKUSecurityException {
		if (StringUtils.isNotBlank(connectionName)) {
			AbstractSQLConnection connection = ConnectionsDAO.get().getConnectionNoExceptionAs(authCtx, connectionName, AbstractSQLConnection.class);
			return connection.shouldPreferTruncateTable();
		}
		return false;
	}
	
	/**
	 * The enum lookup serves only as a membership test: an unknown name raises
	 * IllegalArgumentException, mapped to false, while a null type fails on toUpperCase with an
	 * uncaught NullPointerException.
	 */
	public static boolean isSQLConnectionType(String type) {
		try {	
			SQLConnectionType.valueOf(type.toUpperCase());
		} catch(IllegalArgumentException e) {
			return false;
		}
		return true;
	}

	public static DefaultHttpClient newNonValidatingHttpClient() {
		return newNonValidatingHttpClient(null);
	}

	/**
	 * The client uses a single-connection manager over the shared registry, and every request
	 * passes the performance-marking interceptor.
	 */
	public static DefaultHttpClient newNonValidatingHttpClient(HttpParams httpParams) {
		DefaultHttpClient client = new DefaultHttpClient(new SingleClientConnManager(getNonValidatingSchemeRegistry()), httpParams);
		client.addRequestInterceptor(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
		return client;
	}

	// Accepts every server certificate and host name: only for clients where validation is deliberately disabled
	public static SchemeRegistry getNonValidatingSchemeRegistry() {
		// Double-checked lazy init: the unlocked read skips the lock once the registry exists, and
		// the second check inside the lock stops two threads from each building one.
		if (nonValidatingSchemeRegistry == null) {
			synchronized(ConnectionUtils.class) {
				if (nonValidatingSchemeRegistry == null) {
					SSLContext sslContext;
					// Both failures are rethrown as RuntimeException before the field is assigned,
					// so it stays null and a later call tries again.
					try {
						sslContext = SSLContext.getInstance("TLS");
						sslContext.init(null, new TrustManager[]{new X509TrustManager() {
							@Override
							public X509Certificate[] getAcceptedIssuers() {
								return null;
							}

							@Override
							public void checkClientTrusted(X509Certificate[] certs, String authType) {
							}

							@Override
							public void checkServerTrusted(X509Certificate[] certs, String authType) {
							}
						}}, new SecureRandom());
					} catch (NoSuchAlgorithmException e) {
						throw new RuntimeException("Couldn't create SSL Context", e);
					} catch (KeyManagementException e) {
						throw new RuntimeException("Couldn't initialize SSL Context", e);
					}
					// Only http on port 80 and https on port 443 are registered, the latter with
					// the lenient socket factory.
					SSLSocketFactory sf = new SSLSocketFactory(sslContext, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
					Scheme httpScheme = new Scheme("http", 80, PlainSocketFactory.getSocketFactory());
					Scheme httpsScheme = new Scheme("https", 443, sf);

					SchemeRegistry registry = new SchemeRegistry();
					registry.register(httpScheme);
					registry.register(httpsScheme);
					nonValidatingSchemeRegistry = registry;
				}
			}
		}
		return nonValidatingSchemeRegistry;
	}

	private static volatile SchemeRegistry nonValidatingSchemeRegistry = null;
	
	/**
	 * The Dremio branch closes and returns early, so the final close runs only for other dialects;
	 * for DB2 a failed rollback is only logged and the close is still attempted, with its errors
	 * passed to the caller.
	 */
	public static void actuallyCloseJdbcConnection(Connection connection, SQLDialect sqlDialect) throws SQLException {
		// Errors raised while closing a Dremio connection are ignored
		if (sqlDialect instanceof DremioSQLDialect) {
			try {
				connection.close();
			} catch (SQLException e) {
				logger.debug("Caught and ignored Dremio close exception: " + ExceptionUtils.getMessageWithCauses(e));
			}
			return;
		}
		if (sqlDialect instanceof DB2SQLDialect) {
			// DB2 connections are rolled back before being closed
   			try {
   				connection.rollback();
   			} catch (Exception e) {
   				logger.warn("Failed to rollback", e);
   			}
		}
		connection.close();
	}

	/**
	 * When the general-settings list of allowed key paths is empty, the regex in
	 * dku.connections.allowedFiles.pattern is used instead, and if that is blank too every path is
	 * accepted; otherwise the path must match one of the glob rules.
	 */
	public static boolean isAllowedKeyFileFilePath(File file) {
		List<String> allowedPrivateKeyPaths = ApplicationConfigurator.getGeneralSettings().security.allowedPrivateKeyPaths;
		if (allowedPrivateKeyPaths.isEmpty()) {
			String allowedPatternStr = DKUApp.getParams().getParam("dku.connections.allowedFiles.pattern");
			if (StringUtils.isBlank(allowedPatternStr)) {
				// no limitations
				return true;
			}
			// matches() requires the regex to cover the whole path, not a part; the pattern is
			// recompiled on each call and an invalid one throws PatternSyntaxException.
			Pattern allowedPattern = Pattern.compile(allowedPatternStr);
			String path = getPrivateKeyPathToCheck(file);
			return allowedPattern.matcher(path).matches();
		} else {
			String path = getPrivateKeyPathToCheck(file);
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			for (String allowedPrivateKeyPath : allowedPrivateKeyPaths) {
				FilesSelectionRule rule = new FilesSelectionRule();
				rule.matchingMode = FilesSelectionRule.MatchingMode.FULL_PATH;
				rule.mode = FilesSelectionRule.Mode.GLOB;
				if (allowedPrivateKeyPath.startsWith("/")) {
					allowedPrivateKeyPath = allowedPrivateKeyPath.substring(1);
				}
				rule.expr = allowedPrivateKeyPath;
				if (rule.matches(path)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * The canonical form resolves "." and ".." segments, so the allow-list sees the resolved
	 * location rather than the spelling given; if that fails, the absolute path, which keeps such
	 * segments, is checked instead.
	 */
	private static String getPrivateKeyPathToCheck(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			logger.warn("Unable to canonicalize path, using absolute path", e);
			return file.getAbsolutePath();
		}
	}

	public static boolean isAllowedKeyFileSize(File keyFile) {
		// The limit is inclusive: with the default 1000000, a file of exactly 1000000 bytes passes
		// and one of 1000001 is refused.
		long maxLength = DKUApp.getParams().getLongParam("dku.connections.allowedFiles.maxLengthBytes", 1000000L); // default 1M
		return keyFile.length() <= maxLength;
	}

	public static byte[] getByteContentsAndCheckKeyFile(String path, boolean checkPath, String desc) throws IOException {
		File keyFile = new File(path);
		return getByteContentsAndCheckKeyFile(keyFile, checkPath, desc);
	}

	public static byte[] getByteContentsAndCheckKeyFile(File keyFile, boolean checkPath, String desc) throws IOException {
		checkKeyFile(keyFile, checkPath, desc);
		return FileUtils.readFileToByteArray(keyFile);
	}

	public static String getStringContentsAndCheckKeyFile(String path, boolean checkPath, String desc) throws IOException {
		File keyFile = new File(path);
		return getStringContentsAndCheckKeyFile(keyFile, checkPath, desc);
	}

	public static String getStringContentsAndCheckKeyFile(File keyFile, boolean checkPath, String desc) throws IOException {
		checkKeyFile(keyFile, checkPath, desc);
		return FileUtils.readFileToString(keyFile, StandardCharsets.UTF_8);
	}

	/**
	 * Existence and readability are tested first, the path allow-list only when checkPath is true,
	 * and the size cap always; each refusal is a FileNotFoundException embedding desc, e.g. desc
	 * "private key" on an oversized file gives "Not allowed to read private key large file".
	 */
	private static void checkKeyFile(File keyFile, boolean checkPath, String desc) throws FileNotFoundException {
		if (keyFile.exists() && keyFile.canRead()) {
			if (checkPath && !isAllowedKeyFileFilePath(keyFile)) {
				throw new FileNotFoundException("Not allowed to read " + desc + " file");
			}
			if (!isAllowedKeyFileSize(keyFile)) {
				throw new FileNotFoundException("Not allowed to read " + desc + " large file");
			}
		} else {
			throw new FileNotFoundException("Cannot read " + desc + " file");
		}
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.sql.connection.utils");
}
