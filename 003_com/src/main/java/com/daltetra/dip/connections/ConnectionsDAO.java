/*
 * Stores and looks up named connection definitions kept in a ConnectionsFile map, leaving the
 * reading and writing of that file to subclasses through read, readUnsafe and write. Listing
 * methods copy each map key into the connection's name field, and the filtered listings pass every
 * entry through connectionShouldBeAdded, which checks type, caller access and managed folders.
 * Single lookups first test the name against virtualConnectionPattern. Virtual names become Hive,
 * Impala, Spark or Databricks connections built on demand, while stored ones are deep-copied and
 * have their variables expanded against the global context. The mandatory, typed and unchecked
 * variants sit on top of getConnection and turn a null result or an IOException into other errors.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.DKUApp;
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jetty.io.RuntimeIOException;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class ConnectionsDAO {
    /**
     * The map key is the connection name: list and listUnsafe copy it into each value's name field
     * after reading, and writeList clears that field before writing.
     */
    public static class ConnectionsFile {
        public Map<String, DSSConnection> connections = new HashMap<String, DSSConnection>();
    }

    /**
     * Returns the Spring-managed instance, so callers get the concrete subclass along with its
     * injected VariablesService.
     */
    public static synchronized ConnectionsDAO get() {
        return SpringUtils.getBean(ConnectionsDAO.class);
    }

    protected abstract ConnectionsFile read() throws IOException;
    protected abstract ConnectionsFile readUnsafe() throws IOException;
    protected abstract void write(ConnectionsFile cf) throws IOException;

    /**
     * Keeps only the names from getConnectionTypesAndNames, in the same order and with the same
     * filtering.
     */
    public List<String> getConnectionNames(String type, AuthCtx authCtx, boolean checkAllowManagedFolders) throws IOException {
        List<String> ret = new ArrayList<>();
        for (ConnectionTypeAndName tn : getConnectionTypesAndNames(type, authCtx, checkAllowManagedFolders)) {
            ret.add(tn.name);
        }
        return ret;
    }

    public static class ConnectionTypeAndName {
        public String type;
        public String name;
        /**
         * Stays null unless the connection is an FSProviderizableConnection.
         */
        public List<String> fsTypes;

        public ConnectionTypeAndName(String name, DSSConnection c) {
            type = c.getType();
            this.name = name;

            if (c instanceof FSProviderizableConnection) {
                fsTypes = ((FSProviderizableConnection)c).getProviderTypes();
            }
        }
    }

    public List<ConnectionTypeAndName> getConnectionTypesAndNames(String type, AuthCtx authCtx, boolean checkAllowManagedFolders) throws IOException {

        ConnectionsFile cf = read();
        // An admin parameter, false by default, switches off the allowManagedFolders filter for
        // this call, and the warning is logged each time that happens.
        if (checkAllowManagedFolders && DKUApp.getParams().getBoolParam("dku.security.unsafe.securityBypasses.allowManagedFoldersDespiteConnectionRejectingThem", false)) {
            logger.warn("UNSECURE: Disabling security check for 'allowManagedFolders' flag on connections (requested by admin)");
            checkAllowManagedFolders = false;
        }
        // The lambda needs an effectively final variable, and checkAllowManagedFolders may have
        // been reassigned above.
        final boolean fCheckAllowManagedFolders = checkAllowManagedFolders;
        return cf.connections.entrySet().stream()
                             .filter(entry -> connectionShouldBeAdded(authCtx, type, entry.getValue(), fCheckAllowManagedFolders))
                             .map(entry -> new ConnectionTypeAndName(entry.getKey(), entry.getValue()))
                             .collect(Collectors.toList());

    }

    /**
     * Applies three tests in order: the type filter, then isFreelyUsableBy for the caller, then
     * the allowManagedFolders flag when requested. Failing any one drops the connection.
     */
    private static boolean connectionShouldBeAdded(AuthCtx authCtx, String type, DSSConnection connection, boolean checkAllowManagedFolders) {
        // The pseudo-type "sql" matches a connection whose type, uppercased, names a
        // ConnectionUtils.SQLConnectionType constant. If valueOf throws IllegalArgumentException,
        // the connection does not match.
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

        if (!connection.isFreelyUsableBy(authCtx)) {
            return false;
        }
        if (checkAllowManagedFolders && !connection.allowManagedFolders) {
            return false;
        }

        return true;
    }

    /**
     * Replaces the whole stored map with conns, so connections missing from it are gone after the
     * write. Names are cleared on the caller's own objects because the map key carries the name
     * and is copied back on reading.
     */
    public void writeList(Map<String, DSSConnection> conns) throws IOException {
        ConnectionsFile cf = read();
        for (Map.Entry<String, DSSConnection> c : conns.entrySet()) {
            c.getValue().name = null;
        }
        cf.connections = conns;
        write(cf);
    }

    /**
     * Sets each value's name from its key before returning. The returned objects are whatever read
     * produced, and no copy is made here.
     */
    public Map<String, DSSConnection> list() throws IOException {
        ConnectionsFile cf = read();
        for (Map.Entry<String, DSSConnection> c : cf.connections.entrySet()) {
            c.getValue().name = c.getKey();
        }
        return cf.connections;
    }

    /**
     * Works like list but goes through readUnsafe. Both single-connection lookups below go through
     * this method.
     */
    public Map<String, DSSConnection> listUnsafe() throws IOException {
        ConnectionsFile cf = readUnsafe();
        for (Map.Entry<String, DSSConnection> connection : cf.connections.entrySet()) {
            connection.getValue().name = connection.getKey();
        }
        return cf.connections;
    }

    /**
     * Turns an IOException into Jetty's unchecked RuntimeIOException. The security exception and
     * the missing-connection error pass through unchanged.
     */
    public DSSConnection getConnectionUncheckedException(AuthCtx authCtx, String name) throws DKUSecurityException {
        try {
            return getMandatoryConnection(authCtx, name);
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }

    /**
     * Wraps the typed lookup in the same way, so only the IOException becomes unchecked.
     */
    public <T extends DSSConnection> T getConnectionNoExceptionAs(AuthCtx authCtx, String name, Class<T> clazz) throws DKUSecurityException {
        try {
            return getMandatoryConnectionAs(authCtx, name, clazz);
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        }
    }


    /**
     * When the stored type does not match, clazz.cast throws ClassCastException. That exception is
     * logged with both class names and rethrown as an error naming the requested class and the
     * connection type.
     */
    public <T extends DSSConnection> T getMandatoryConnectionAs(AuthCtx authCtx, String name, Class<T> clazz) throws IOException, DKUSecurityException {
        DSSConnection conn = getMandatoryConnection(authCtx, name);
        try {
            return clazz.cast(conn);
        } catch (Exception e) {
            logger.error("Failed to convert connection from " + conn.getClass().getName() + " to " + clazz.getName(), e);
            throw ErrorContext.iaef("Unexpected connection type for %s: %s", clazz.getName(), conn.getType());
        }
    }

    /**
     * Same as getConnection, except that an unknown name raises an error instead of returning
     * null.
     */
    public DSSConnection getMandatoryConnection(AuthCtx authCtx, String name) throws IOException, DKUSecurityException {
        DSSConnection conn = getConnection(authCtx, name);
        if (conn == null) {
            throw ErrorContext.iaef("Connection '%s' does not exist", name);
        }
        return conn;
    }

    /**
     * Like getMandatoryConnection, but the result is neither copied nor variable-expanded.
     */
    public DSSConnection getMandatoryConnectionUnsafeUnexpanded(AuthCtx authCtx, String name) throws IOException, DKUSecurityException {
        DSSConnection conn = getConnectionUnsafeUnexpanded(authCtx, name);
        if (conn == null) {
            throw ErrorContext.iaef("Connection '%s' does not exist", name);
        }
        return conn;
    }

    public DSSConnection getConnection(AuthCtx authCtx, String name) throws IOException, DKUSecurityException {
        // A blank name fails here with IllegalArgumentException before any lookup, and a name
        // matching virtualConnectionPattern never reaches the stored map.
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "Connection name not specified");

        if (virtualConnectionPattern.matcher(name).find()) {
            return getVirtualConnection(authCtx, name);
        }

        DSSConnection d = listUnsafe().get(name);
        if (d == null) {
            return null;
        }

        // Never modify the connections that may be in the ConnectionsFile: work on a copy
        d = JSON.deepCopy(d);

        VariablesContext vc = variablesService.getGlobalContext();

        // The name is set on the copy so that callers see the lookup key. Expansion then fills in
        // parameters using the global variables context.
        d.name = name;
        d.expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(vc);
        return d;
    }

    /**
     * Returns one entry per name, in order, with null for any name that does not exist, since
     * getConnection returns null for those.
     */
    public List<DSSConnection> getConnections(AuthCtx authCtx, Collection<String> names) throws IOException, DKUSecurityException {
        List<DSSConnection> connections = new ArrayList<>();
        for (String name : names) {
            connections.add(getConnection(authCtx, name));
        }
        return connections;
    }

    /**
     * Returns the instance from listUnsafe itself, so any change a caller makes is made to that
     * object and not to a copy.
     */
    public DSSConnection getConnectionUnsafeUnexpanded(AuthCtx authCtx, String name) throws IOException, DKUSecurityException {
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "Connection name not specified");

        if (virtualConnectionPattern.matcher(name).find()) {
            return getVirtualConnection(authCtx, name);
        }

        return listUnsafe().get(name);
    }

    /**
     * Injected by Spring, so getConnection needs an instance obtained from the container, for
     * example through get().
     */
    @Autowired
    private VariablesService variablesService;

    private DSSConnection getVirtualConnection(AuthCtx authCtx, String name) throws IOException, DKUSecurityException {
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "Connection name not specified");

        DSSConnection conn = null;
        Matcher matcher = virtualConnectionPattern.matcher(name);
        if (matcher.find()) {
            String database = null;
            // A non-empty middle segment means the database is not given directly. It is taken
            // from the defaultDatabase of an HDFS connection, and an IOException is raised if that
            // connection is missing, is not HDFS, or has no default database.
            if (matcher.group(2) != null && matcher.group(2).length() > 0) {
                DSSConnection connection = getConnection(authCtx, matcher.group(3));

                if (connection == null) {
                    throw new IOException("Virtual connection is referencing an unknown connection " + matcher.group(3));
                } else if (! (connection instanceof HDFSConnection)) {
                    throw new IOException("Virtual connection is referencing the non-hdfs connection " + connection.name + " of type " + connection.getType());
                } else {
                    database =  ((HDFSConnection) connection).getParams().defaultDatabase;
                    if (database == null || database.length() == 0)
                        throw new IOException("Hdfs connection " + connection.name + " referenced by virtual connection has no default hive database set");
                }
            } else {
                database = matcher.group(3);
            }
            // Only these four ids produce a connection. Any other id, including hive-hproxy and
            // metastore-over-sparksql-thrift, ends in the unrecognized-type error.
            String virtualConnectionType = matcher.group(1);
            if (VirtualConnectionType.HIVE_JDBC.getId().equals(virtualConnectionType)) {
                conn = HiveConfigurator.configureConnectionForDatabase(authCtx, database, null, SpringUtils.getBean(HiveServer2ConnectionPoolService.class));
            } else if (VirtualConnectionType.IMPALA_JDBC.getId().equals(virtualConnectionType)) {
                conn = ImpalaConfigurator.configureConnectionForDatabase(authCtx, database);
            } else if (VirtualConnectionType.SPARK_LIVY.getId().equals(virtualConnectionType)){
                conn = SparkConfigurator.configureConnectionForDatabase(authCtx, database, null, SpringUtils.getBean(SparkSQLConnectionPoolService.class));
            } else if(VirtualConnectionType.SPARKSQL_DATABRICKS_JDBC.getId().equals(virtualConnectionType)) {
                conn = new DatabricksSparkSQLConnection(database);
            } else {
                throw ErrorContext.iaef("Unrecognized virtual connection type: %s", virtualConnectionType);
            }
        }
        // conn stays null only when the pattern does not match, which the callers here rule out by
        // matching first.
        return conn;
    }

    private static Logger logger = Logger.getLogger(ConnectionsDAO.class);



    // Syntax: @virtual(type):[hdfs_connection_name:]name
    // If hdfs_connection name is set and is an HDFS connection, use its default database
    // if no hdfs_connection is set, then :name is the database name
    // @virtual(hive-hproxy):default
    // @virtual(hive-jdbc):default
    // @virtual(hive-jdbc):hdfs_with_database:default
    public static final Pattern virtualConnectionPattern = Pattern.compile("^@virtual\\((.+)\\):([^:]*:)?(.+)$");

    /**
     * Ids are compared exactly and case-sensitively by forId and getVirtualConnection. The group
     * value puts related engines together: hive-hproxy and hive-jdbc both report "hive", and
     * spark-livy and sparksql-databricks-jdbc both report "spark".
     */
    public enum VirtualConnectionType {
        
        HIVE_HPROXY("hive-hproxy", "hive"),
        HIVE_JDBC("hive-jdbc", "hive"),
        IMPALA_JDBC("impala-jdbc", "impala"),
        SPARK_LIVY("spark-livy", "spark"),
        SPARKSQL_DATABRICKS_JDBC("sparksql-databricks-jdbc", "spark"),
        METASTORE_OVER_SPARKSQL_THRIFT("metastore-over-sparksql-thrift", "metastore")
        ;

        private final String id;
        private final String group;

        /**
         * Scans values() in order, and an unknown id raises IllegalArgumentException instead of
         * returning null.
         */
        public static VirtualConnectionType forId(String id) {
            for (VirtualConnectionType v : VirtualConnectionType.values()) {
                if (v.id.equals(id)) {
                    return v;
                }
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
     * Holds the parsed parts of a virtual connection string. Only parseVirtualConnection creates
     * one, through the private constructor.
     */
    public static class VirtualConnectionId {
        public final String type;
        public final String db;
        /**
         * Holds the optional middle segment with its colon removed, or null when that segment is
         * absent.
         */
        public final String connection;
        private final String virtualConnection;

        public String getId() {
            return virtualConnection;
        }
        
        /**
         * Resolves the stored id through forId, so an unknown type throws here and not at parse
         * time.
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
        Matcher matcher = ConnectionsDAO.virtualConnectionPattern.matcher(connection);
        if (!matcher.find()) {
            return null;
        }
        if (matcher.group(2) != null && matcher.group(2).length() > 0) {
            return new VirtualConnectionId(connection, matcher.group(1), matcher.group(3), matcher.group(2).replace(":", ""));
        } else {
            return new VirtualConnectionId(connection, matcher.group(1), matcher.group(3), null);
        }
    }
}
