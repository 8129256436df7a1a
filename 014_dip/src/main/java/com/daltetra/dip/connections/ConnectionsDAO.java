/*
 * Reads, filters and writes named connection definitions kept in a ConnectionsFile; subclasses
 * supply the storage through read, readUnsafe and write. Lookups by name go through listUnsafe,
 * which copies each map key onto its connection's name. getConnection then deep-copies the stored
 * entry and expands variables from the global and user context, while the Unexpanded variants
 * return the stored objects as they are. Names matching the virtual pattern are never stored: they
 * are built on demand as Hive, Impala, Spark or job-temporary file connections. Listing methods
 * stream the file's entries through a type filter plus usage and managed-folder checks.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hive.HiveConfigurator;
import com.daltetra.dip.hive.HiveServer2ConnectionPoolService;
import com.daltetra.dip.impala.ImpalaConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkConfigurator;
import com.daltetra.dip.spark.SparkSQLConnectionPoolService;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.eclipse.jetty.io.RuntimeIOException;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class ConnectionsDAO {

	/**
	 * Spring injects this; getConnection uses it to build the global and user variable context for
	 * parameter expansion.
	 */
	@Autowired
	private VariablesService variablesService;

	public static class ConnectionsFile {
		/**
		 * The map key is the connection name. Stored values have their name field cleared by
		 * writeList and refilled from the key by list and listUnsafe.
		 */
		public Map<String, DSSConnection> connections = new HashMap<String, DSSConnection>();
	}

	/**
	 * Returns whichever concrete subclass is registered as the Spring bean, so callers never
	 * construct a DAO themselves.
	 */
	public static synchronized ConnectionsDAO get() {
		return SpringUtils.getBean(ConnectionsDAO.class);
	}

	/**
	 * Subclasses provide storage. list, writeList and the stream filters go through read, while
	 * listUnsafe and every getConnection variant go through readUnsafe.
	 */
	protected abstract ConnectionsFile read() throws IOException;

	protected abstract ConnectionsFile readUnsafe() throws IOException;

	protected abstract void write(ConnectionsFile connectionsFile) throws IOException;

	public List<String> getConnectionNames(String type, AuthCtx authCtx, boolean checkAllowManagedFolders)
			throws IOException {
		// Keeps only the names, in the order produced by getConnectionTypesAndNames.
		List<String> ret = new ArrayList<>();
		for (ConnectionTypeAndName tn : getConnectionTypesAndNames(type, authCtx, checkAllowManagedFolders))
			ret.add(tn.name);
		return ret;
	}

	public List<CloudStorageConnectionWithPredictionLogsRoot> listCloudStorageConnectionWithPredictionLogsRoot(
			String type, AuthCtx authCtx, boolean checkAllowManagedFolders) throws IOException {
		// Only these three exact, case-sensitive type strings are accepted. The later filter
		// compares types case-insensitively, but an argument like "gcs" is rejected here before
		// that filter runs.
		if (!type.equals("EC2") && !type.equals("GCS") && !type.equals("Azure"))
			throw new IllegalArgumentException(String.format(
					"The connection type %s is not a supported cloud storage connection type.", type));
		// Matching connections that are not AbstractCloudStorageConnection instances are dropped
		// silently rather than failing the cast.
		return streamFilteredConnections(type, authCtx, checkAllowManagedFolders)
				.filter(dssConnection -> dssConnection instanceof AbstractCloudStorageConnection)
				.map(dssConnection -> (AbstractCloudStorageConnection) dssConnection).map(
						connection -> new CloudStorageConnectionWithPredictionLogsRoot(connection.name, connection.type,
								connection.getPredictionLogsRoot()))
				.collect(Collectors.toList());
	}

	public static class CloudStorageConnectionWithPredictionLogsRoot {
		public String name;
		public String type;
		public String predictionLogsRoot;

		public CloudStorageConnectionWithPredictionLogsRoot(String name, String type, String predictionLogsRoot) {
			this.name = name;
			this.type = type;
			this.predictionLogsRoot = predictionLogsRoot;
		}
	}

	public List<ConnectionTypeAndName> getConnectionTypesAndNames(String type, AuthCtx authCtx,
			boolean checkAllowManagedFolders) throws IOException {
		List<ConnectionTypeAndName> list = streamFilteredConnections(type, authCtx, checkAllowManagedFolders)
				.map(connection -> new ConnectionTypeAndName(connection.name, connection))
				.collect(Collectors.toList());
		// A "DatabricksVolume" request also appends every usable "Databricks" connection. For
		// example, one volume connection plus two Databricks ones gives three entries, with the
		// volume entries first.
		if ("DatabricksVolume".equals(type)) {
			String superType = "Databricks";
			List<ConnectionTypeAndName> sublist = streamFilteredConnections(superType, authCtx,
					checkAllowManagedFolders).map(connection -> new ConnectionTypeAndName(connection.name, connection))
							.collect(Collectors.toList());
			list.addAll(sublist);
		}
		return list;
	}

	public static class ConnectionTypeAndName {
		public String type;
		public String name;
		public String description;
		public List<String> fsTypes;

		public ConnectionTypeAndName(String name, DSSConnection c) {
			this.type = c.getType();
			this.name = name;
			this.description = c.description;
			// fsTypes stays null for connections that do not implement FSProviderizableConnection.
			if (c instanceof FSProviderizableConnection) {
				this.fsTypes = ((FSProviderizableConnection) c).getProviderTypes();
			}
		}
	}

	private Stream<DSSConnection> streamFilteredConnections(String type, AuthCtx authCtx,
			boolean checkAllowManagedFolders) throws IOException {
		ConnectionsFile cf = read();

		// An admin parameter can switch off the allowManagedFolders check. The check stays on when
		// the parameter is absent, because its default is false.
		if (checkAllowManagedFolders && DKUApp.getParams()
				.getBoolParam("dku.security.unsafe.securityBypasses.allowManagedFoldersDespiteConnectionRejectingThem",
						false)) {
			logger.warn(
					"UNSECURE: Disabling security check for 'allowManagedFolders' flag on connections (requested by admin)");
			checkAllowManagedFolders = false;
		}
		// Lambdas need an effectively final copy, since the parameter was reassigned above.
		final boolean fCheckAllowManagedFolders = checkAllowManagedFolders;

		return cf.connections.entrySet().stream().map(entry -> {
			DSSConnection connection = entry.getValue();
			// Sets the name from the map key on the object that read returned, so filters and
			// callers see the connection's name.
			connection.name = entry.getKey();
			return connection;
		}).filter(dssConnection -> connectionShouldBeAdded(authCtx, type, dssConnection, fCheckAllowManagedFolders));

	}

	private boolean connectionShouldBeAdded(AuthCtx authCtx, String type, DSSConnection connection,
			boolean checkAllowManagedFolders) {
		// The type argument is either a keyword or a concrete type. "sql" keeps connections whose
		// upper-cased type is a constant of SQLConnectionType, valueOf throwing for any other.
		// "hdfsable" keeps HDFSAbleConnection instances. "all" keeps everything. Any other value
		// must equal the connection type, ignoring case.
		if ("sql".equalsIgnoreCase(type)) {
			try {
				ConnectionUtils.SQLConnectionType.valueOf(connection.getType().toUpperCase());
			} catch (IllegalArgumentException e) {
				return false;
			}
		} else if ("hdfsable".equalsIgnoreCase(type)) {
			if (!(connection instanceof HDFSAbleConnection)) {
				return false;
			}
		} else if (!"all".equalsIgnoreCase(type) && !connection.getType().equalsIgnoreCase(type)) {
			return false;
		}

		// Even after the type matches, the connection must be freely usable by the caller. When
		// the flag check is active, it must also allow managed folders.
		return connection.isFreelyUsableBy(authCtx)
				&& (!checkAllowManagedFolders || connection.allowManagedFolders);
	}

	public void writeList(Map<String, DSSConnection> list) throws IOException {
		// Reads the current file first so that any other content of ConnectionsFile is written
		// back unchanged.
		ConnectionsFile cf = read();
		for (Map.Entry<String, DSSConnection> c : list.entrySet())
			c.getValue().name = null;
		cf.connections = list;

		write(cf);
	}

	public Map<String, DSSConnection> list() throws IOException {
		ConnectionsFile cf = read();
		for (Map.Entry<String, DSSConnection> c : cf.connections.entrySet())
			c.getValue().name = c.getKey();
		return cf.connections;
	}

	public Map<String, DSSConnection> listUnsafe() throws IOException {
		ConnectionsFile cf = readUnsafe();
		for (Map.Entry<String, DSSConnection> connection : cf.connections.entrySet()) {
			connection.getValue().name = connection.getKey();
		}
		return cf.connections;
	}

	/**
	 * Same as getMandatoryConnection, but an IOException is wrapped in RuntimeIOException.
	 * DKUSecurityException remains checked.
	 */
	public DSSConnection getConnectionUncheckedException(AuthCtx authCtx, String name) throws DKUSecurityException {
		try {
			return getMandatoryConnection(authCtx, name);
		} catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	/**
	 * Wraps IOException the same way around getMandatoryConnectionAs.
	 */
	public <T extends DSSConnection> T getConnectionNoExceptionAs(AuthCtx authCtx, String name, Class<T> clazz)
			throws DKUSecurityException {
		try {
			return getMandatoryConnectionAs(authCtx, name, clazz);
		} catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	public <T extends DSSConnection> T getMandatoryConnectionAs(AuthCtx authCtx, String name, Class<T> clazz)
			throws IOException, DKUSecurityException {
		// getMandatoryConnection never returns null, so the cast below either succeeds or fails on
		// a real type mismatch.
		DSSConnection conn = getMandatoryConnection(authCtx, name);
		try {
			// A mismatched class makes cast throw. The error is logged with both class names, then
			// reported as the connection type through ErrorContext.iaef.
			return clazz.cast(conn);
		} catch (Exception e) {
			logger.error("Failed to convert connection from " + conn.getClass().getName() + " to " + clazz.getName(),
					e);
			throw ErrorContext.iaef("Unexpected connection type for %s: %s", clazz.getName(), conn.getType());
		}
	}

	public DSSConnection getMandatoryConnection(AuthCtx authCtx, String name) throws IOException, DKUSecurityException {
		DSSConnection conn = getConnection(authCtx, name);
		// A missing name and a virtual name that built no connection both end here, as the same
		// "does not exist" error.
		if (conn == null)
			throw ErrorContext.iaef("Connection '%s' does not exist", name);
		return conn;
	}

	public DSSConnection getMandatoryConnectionUnsafeUnexpanded(AuthCtx authCtx, String name)
			throws IOException, DKUSecurityException {
		DSSConnection conn = getConnectionUnsafeUnexpanded(authCtx, name);
		if (conn == null)
			throw ErrorContext.iaef("Connection '%s' does not exist", name);
		return conn;
	}

	/**
	 * /!\ Do not make any modification on returned connection /!\
	 * Returns the connection without expanding its variables.
	 * @return non-expanded connection
	 */
	public <T extends DSSConnection> T getMandatoryConnectionUnsafeUnexpandedAs(AuthCtx authCtx, String name,
			Class<T> clazz) throws IOException, DKUSecurityException {
		// The result is the stored object itself, or a freshly built virtual connection, which is
		// why the Javadoc warns against changing it.
		DSSConnection connection = getMandatoryConnectionUnsafeUnexpanded(authCtx, name);
		try {
			return clazz.cast(connection);
		} catch (Exception e) {
			logger.error(
					"Failed to convert connection from %s to %s".formatted(connection.getClass().getName(),
							clazz.getName()),
					e);
			throw ErrorContext.iaef("Unexpected connection type for %s: %s", clazz.getName(), connection.getType());
		}
	}

	public DSSConnection getConnection(AuthCtx authCtx, String name) throws IOException, DKUSecurityException {
		Preconditions.checkArgument(StringUtils.isNotBlank(name), "Connection name not specified");
		// find() is enough because the pattern is anchored at both ends, so only a full
		// "@virtual(...)" name takes this branch.
		if (virtualConnectionPattern.matcher(name).find()) {
			return getVirtualConnection(authCtx, name);
		} else {
			// Work on a deep copy so that parameter expansion does not modify
			// the stored connection.
			DSSConnection connection = listUnsafe().get(name);
			if (connection == null)
				return null;
			else {
				connection = JSON.deepCopy(connection);
				// Variables are resolved from the global context and the caller's login only, per
				// the method name used below.
				VariablesContext vc = variablesService.getForGlobalAndUserLogin(authCtx);
				// Sets the name explicitly, since the deep copy is a new object.
				connection.name = name;
				connection.expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(vc);
				return connection;
			}
		}
	}

	public List<DSSConnection> getConnections(AuthCtx authCtx, Collection<String> names)
			throws IOException, DKUSecurityException {
		List<DSSConnection> connections = new ArrayList<DSSConnection>();
		// Keeps input order. An unknown name adds null instead of throwing.
		for (String name : names)
			connections.add(getConnection(authCtx, name));
		return connections;
	}

	public DSSConnection getConnectionUnsafeUnexpanded(AuthCtx authCtx, String name)
			throws IOException, DKUSecurityException {
		Preconditions.checkArgument(StringUtils.isNotBlank(name), "Connection name not specified");
		if (virtualConnectionPattern.matcher(name).find()) {
			return getVirtualConnection(authCtx, name);
		} else {
			// Returns the stored instance without copying or variable expansion.
			return listUnsafe().get(name);
		}
	}

	public DSSConnection getConnectionUnexpanded(AuthCtx authCtx, String name)
			throws IOException, DKUSecurityException {
		Preconditions.checkArgument(StringUtils.isNotBlank(name), "Connection name not specified");
		if (virtualConnectionPattern.matcher(name).find()) {
			return getVirtualConnection(authCtx, name);
		} else {
			// Like getConnectionUnsafeUnexpanded, but goes through read instead of readUnsafe.
			return list().get(name);
		}
	}

	private DSSConnection getVirtualConnection(AuthCtx authCtx, String name)
			throws IOException, DKUSecurityException {
		Preconditions.checkArgument(StringUtils.isNotBlank(name), "Connection name not specified");

		DSSConnection conn = null;
		Matcher matcher = virtualConnectionPattern.matcher(name);
		if (matcher.find()) {

			String database = null;
			// A non-empty middle segment switches to indirect mode. Here the last segment is
			// looked up as an HDFS connection, and that connection's default Hive database becomes
			// the target. Without a middle segment, the last segment is the database itself.
			if (matcher.group(2) != null && matcher.group(2).length() > 0) {
				// This recursive lookup expands variables on the referenced connection and applies
				// the caller's AuthCtx, so the resolved default database reflects expanded
				// settings.
				DSSConnection connection = getConnection(authCtx, matcher.group(3));
				if (connection == null)
					throw new IOException("Virtual connection is referencing an unknown connection " + matcher.group(3));

				if (!(connection instanceof HDFSConnection)) {
					throw new IOException("Virtual connection is referencing the non-hdfs connection "
							+ connection.name + " of type " + connection.getType());
				}

				database = ((HDFSConnection) connection).getParams().defaultDatabase;
				if (database == null || database.length() == 0) {
					throw new IOException("Hdfs connection " + connection.name
							+ " referenced by virtual connection has no default hive database set");
				}
			} else {
				database = matcher.group(3);
			}

			// Group 1 is the type id inside the parentheses. Types without a branch below,
			// hive-hproxy included, reach the "Unrecognized" error.
			String virtualConnectionType = matcher.group(1);
			if (VirtualConnectionType.HIVE_JDBC.getId().equals(virtualConnectionType)) {
				conn = HiveConfigurator.configureConnectionForDatabase(authCtx, database, null,
						SpringUtils.getBean(HiveServer2ConnectionPoolService.class));
			} else if (VirtualConnectionType.IMPALA_JDBC.getId().equals(virtualConnectionType)) {
				conn = ImpalaConfigurator.configureConnectionForDatabase(authCtx, database);
			} else if (VirtualConnectionType.SPARK_LIVY.getId().equals(virtualConnectionType)) {
				conn = SparkConfigurator.configureConnectionForDatabase(database, null,
						SpringUtils.getBean(SparkSQLConnectionPoolService.class));
			} else if (VirtualConnectionType.JOB_TEMP.getId().equals(virtualConnectionType)) {
				// A job-temporary connection is an FsConnection rooted at the current job's
				// activity folder, with writes and managed datasets allowed.
				conn = new FsConnection();
				conn.name = name;
				((FsConnection) conn).params.root = FlowJobUtils.getCurrentJobActivityFolder().getAbsolutePath();
				conn.allowWrite = true;
				conn.allowManagedDatasets = true;
			} else {
				throw ErrorContext.iaef("Unrecognized virtual connection type: %s", virtualConnectionType);
			}
		}

		// Stays null only if find() fails, which getConnection and its variants avoid by matching
		// first.
		return conn;
	}

	// Format: @virtual(<type>):[<connection>:]<database or connection>
	public static final Pattern virtualConnectionPattern = Pattern.compile("^@virtual\\((.+)\\):([^:]*:)?(.+)$");

	public enum VirtualConnectionType {
		HIVE_HPROXY("hive-hproxy", "hive"),
		HIVE_JDBC("hive-jdbc", "hive"),
		IMPALA_JDBC("impala-jdbc", "impala"),
		SPARK_LIVY("spark-livy", "spark"),
		JOB_TEMP("job-tmp", "job");

		private final String id;
		private final String group;

		/**
		 * Linear scan over the constants with exact, case-sensitive id matching. Unknown ids throw
		 * instead of returning null.
		 */
		public static VirtualConnectionType forId(String id) {
			for (VirtualConnectionType v : VirtualConnectionType.values()) {
				if (v.id.equals(id))
					return v;
			}
			throw new IllegalArgumentException("Unknown virtual connection type " + id);
		}

		VirtualConnectionType(String id, String group) {
			this.id = id;
			this.group = group;
		}

		public String getId() {
			return id;
		}

		public String getGroup() {
			return group;
		}
	}

	/**
	 * Parsed parts of a virtual connection name. The id keeps the whole original string so it can
	 * be used again as a connection name.
	 */
	public static class VirtualConnectionId {

		public final String type;
		public final String db;
		public final String connection;

		private final String virtualConnection;

		public String getId() {
			return virtualConnection;
		}

		/**
		 * Resolves lazily, so an unknown type string only fails when this is called.
		 */
		public VirtualConnectionType getType() {
			return VirtualConnectionType.forId(type);
		}

		private VirtualConnectionId(String virtualConnection, String type, String db, String connection) {
			this.virtualConnection = virtualConnection;
			this.type = type;
			this.db = db;
			this.connection = connection;
		}
	}

	public static VirtualConnectionId parseVirtualConnection(String connection) {
		Matcher matcher = virtualConnectionPattern.matcher(connection);
		if (!matcher.find())
			return null;
		else {
			if (matcher.group(2) != null && matcher.group(2).length() > 0)
				return new VirtualConnectionId(connection, matcher.group(1), matcher.group(3),
						matcher.group(2).replace(":", ""));
			else
				return new VirtualConnectionId(connection, matcher.group(1), matcher.group(3), null);
		}
	}

	private static Logger logger = Logger.getLogger(ConnectionsDAO.class);

}
